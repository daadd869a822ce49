/*
 * Handles each result of an order-status poll. A failed request or a missing body schedules the
 * runnable again after POLL_INTERVAL_MS. Otherwise, on the UI thread, it shows a paid or closed
 * badge and clears activePollOrderId, or it reposts for any other status. Clearing that id makes
 * the next CashierPollRunnable run return without polling.
 */
package top.nortetor.notifier

import org.json.JSONObject

internal class CashierPollCallback(
    private val activity: MainActivity,
    private val runnable: CashierPollRunnable,
    private val orderId: String,
) : (Boolean, JSONObject?, String) -> Unit {
    override fun invoke(
        ok: Boolean,
        json: JSONObject?,
        errText: String,
    ) {
        if (!ok || json == null) {
            activity.handler.postDelayed(runnable, POLL_INTERVAL_MS)
            return
        }
        // A missing status field reads as "created", which falls to the else branch and keeps
        // polling.
        val status = json.optString("status", "created")
        activity.runOnUiThread {
            when (status) {
                "paid" -> {
                    UiTheme.applyBadgeTone(activity, activity.posQrBadge, "ok", "✓ 收款已确认到账")
                    activity.posQrHint.text =
                        "订单 $orderId 已完成核销，可点击「刷新订单」核对详情。"
                    activity.activePollOrderId = null
                    activity.refreshDashboard(true)
                }

                "expired", "cancelled" -> {
                    UiTheme.applyBadgeTone(activity, activity.posQrBadge, "bad", "订单已超时关闭")
                    activity.activePollOrderId = null
                }

                else -> {
                    // Still waiting; keep polling.
                    activity.handler.postDelayed(runnable, POLL_INTERVAL_MS)
                }
            }
        }
    }
}
