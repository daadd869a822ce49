/*
 * Each run fetches the active order's status and hands it to a new CashierPollCallback, which
 * decides whether to repost this runnable.
 */
package top.nortetor.notifier

internal const val POLL_INTERVAL_MS = 3_000L

internal class CashierPollRunnable(
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        val orderId = activity.activePollOrderId ?: return
        GatewayClient.getOrderAsync(
            GatewayClient.loadSavedConfig(activity),
            orderId,
            CashierPollCallback(activity, this, orderId),
        )
    }
}
