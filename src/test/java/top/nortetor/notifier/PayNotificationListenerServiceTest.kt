/*
 * Feeds StatusBarNotifications straight into PayNotificationListenerService's callbacks, with
 * device credentials in preferences that point at a FakeGateway, and checks which notifications
 * become receipt posts and with what body. Every receipt post gets a 200. Sends are asynchronous,
 * so results are collected by count and sorted by amount rather than by arrival order.
 */
package top.nortetor.notifier

import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PayNotificationListenerServiceTest {
    private val gateway = FakeGateway()
    private lateinit var service: PayNotificationListenerService
    /**
     * Each built notification gets its own post time. Posting the same object twice reuses its
     * time.
     */
    private var postTime = 1_000L

    @Before
    fun start() {
        service = Robolectric.buildService(PayNotificationListenerService::class.java).create().get()
        service.getSharedPreferences("haxu_notifier", Context.MODE_PRIVATE).edit()
            .putString("gateway_origin", gateway.origin).putString("device_id", "dev1").putString("device_secret", "sec1").commit()
        gateway.reply("/api/v1/receipts", 200, "{}")
    }

    @After
    fun close() = gateway.close()

    private fun notification(pkg: String, title: String, text: String) =
        StatusBarNotification(
            pkg, pkg, 1, null, 0, 0,
            Notification.Builder(service, "c").setContentTitle(title).setContentText(text).build(),
            Process.myUserHandle(), null, postTime++,
        )

    private fun receipts(count: Int): List<FakeGateway.Call> {
        waitFor { gateway.calls.size >= count }
        // Sorting by amount gives a stable order when several receipts arrive in any order.
        return gateway.calls.sortedBy { it.body!!.getString("amount").toDouble() }
    }

    @Test
    fun connectingPostsKeepAliveAndSendsHeartbeat() {
        gateway.reply("/api/v1/device/heartbeat", 200, "{}")
        service.onListenerConnected()
        assertEquals("notifier_pay_keepalive", shadowOf(service).lastForegroundNotification.channelId)
        val call = receipts(1).single()
        // On connect the heartbeat reports listener_ok as true, unlike the manual heartbeat from
        // the screen.
        assertTrue(call.body!!.getBoolean("listener_ok"))
        assertEquals("dev1", call.headers["X-Device-Id"])
    }

    @Test
    fun wechatCollectionIsReportedOnce() {
        val sbn = notification("com.tencent.mm", "微信支付", "微信支付收款12.5元")
        service.onNotificationPosted(sbn)
        val body = receipts(1).single().body!!
        assertEquals("wechat", body["channel"])
        // The amount is normalised to two decimals, so "12.5元" becomes "12.50".
        assertEquals("12.50", body["amount"])
        // The note is the title and the text joined by a newline.
        assertEquals("微信支付\n微信支付收款12.5元", body["note"])
        assertTrue(body.getString("event_id").matches(Regex("and_[0-9a-f]{24}")))
        service.onNotificationPosted(sbn)
        // The pause gives a second send time to reach the gateway before the count is checked.
        Thread.sleep(300)
        assertEquals(1, gateway.calls.size)
    }

    @Test
    fun expensesAlipayWithoutOrderIdAndOtherAppsAreNotReported() {
        service.onNotificationPosted(notification("com.tencent.mm", "微信支付", "付款成功 微信支付收款5元"))
        service.onNotificationPosted(notification("com.eg.android.AlipayGphone", "支付宝", "成功收款6元"))
        service.onNotificationPosted(notification("com.example.bank", "微信支付", "微信支付收款7元"))
        // Of the four notifications, only this Alipay one with a standalone order id is sent, and
        // its note is the id alone.
        service.onNotificationPosted(notification("com.eg.android.AlipayGphone", "支付宝", "成功收款8元 MP261216abcdefgz0123"))
        val body = receipts(1).single().body!!
        assertEquals("alipay 8.00 MP261216abcdefgz0123", "${body["channel"]} ${body["amount"]} ${body["note"]}")
    }

    @Test
    fun amountAndOrderIdRules() {
        // Zero is no receipt.
        service.onNotificationPosted(notification("com.tencent.mm", "微信支付", "微信支付收款0.00元"))
        // "元" wins over "¥"; an id inside a longer run is no order id.
        service.onNotificationPosted(notification("com.tencent.mm", "微信支付", "收款 ¥3 实收5元 xMP261216abcdef012345"))
        // With no "元" amount, the "¥" amount is used, and a standalone id becomes the whole note.
        service.onNotificationPosted(notification("com.tencent.mm", "微信支付", "微信收款助手 ¥8 单号 MP261216abcdef012345"))
        val (first, second) = receipts(2).map { it.body!! }
        assertEquals("5.00", first["amount"])
        assertEquals("微信支付\n收款 ¥3 实收5元 xMP261216abcdef012345", first["note"])
        assertEquals("8.00 MP261216abcdef012345", "${second["amount"]} ${second["note"]}")
        // The zero-amount notification added no call.
        assertEquals(2, gateway.calls.size)
    }
}
