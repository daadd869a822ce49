/*
 * Drives MainActivity through its views under Robolectric against a fresh FakeGateway in each
 * test. Settings are entered and saved through the screen, so GatewayClient reads them from
 * preferences exactly as in the app. Answers come back on worker threads, so every check that
 * depends on one waits with waitFor. The cashier tests pass POLL_INTERVAL_MS as the advance, so
 * each scheduled poll comes due.
 */
package top.nortetor.notifier

import android.content.Context
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gateway = FakeGateway()
    private lateinit var activity: MainActivity
    /**
     * The paid and expired replies are made from this same JSON by replacing "created".
     */
    private val order = """{"order":{"id":"MP261216abcdef012345","amount":"12.50","status":"created"}}"""
    private val orderPath = "/api/v1/orders/MP261216abcdef012345"

    @Before
    fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() = gateway.close()

    /**
     * This picks the first Button whose text equals the label, and throws if there is none.
     */
    private fun click(label: String) = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()

    private fun save(apiKey: String = "") {
        // The trailing slash and the padded device id check what saveSettings trims and what it
        // keeps.
        activity.originEdit.setText(gateway.origin + "/")
        activity.deviceIdEdit.setText(" dev1 ")
        activity.deviceSecretEdit.setText("sec1")
        activity.apiKeyEdit.setText(apiKey)
        click("保存设置")
    }

    @Test
    fun savedSettingsAreWhatTheClientLoads() {
        save("key1")
        assertEquals(ClientConfig(gateway.origin + "/", "dev1", "sec1", "key1"), GatewayClient.loadSavedConfig(activity))
        assertEquals("设置已保存", activity.settingsStatus.text)
    }

    @Test
    fun heartbeatNeedsDeviceCredentialsAndSendsThem() {
        click("发送心跳")
        assertEquals("请先填写并保存网关地址、设备 ID 与设备密钥", activity.heartbeatStatus.text)
        // Without saved credentials the heartbeat stops before any request.
        assertTrue(gateway.calls.isEmpty())

        save()
        gateway.reply("/api/v1/device/heartbeat", 200, "{}")
        click("发送心跳")
        waitFor { activity.heartbeatStatus.text == "心跳成功：HTTP 200" }
        val call = gateway.calls.single()
        assertEquals("dev1", call.headers["X-Device-Id"])
        assertEquals("sec1", call.headers["X-Device-Secret"])
        assertFalse(call.body!!.getBoolean("listener_ok"))
        assertTrue(activity.logText.text.contains("心跳(手动) -> 成功: HTTP 200"))
    }

    @Test
    fun logShowsNewestFirstAndKeepsEighteenLines() {
        save()
        // Nineteen distinct failures are queued, one for each click, so every log line can be told
        // apart.
        for (i in 1..19) gateway.reply("/api/v1/device/heartbeat", 503, """{"message":"第${i}次"}""")
        for (i in 1..19) {
            click("发送心跳")
            waitFor { activity.heartbeatStatus.text == "心跳失败：第${i}次" }
        }
        val lines = activity.logText.text.lines()
        // Nineteen heartbeats leave 18 lines, newest first, so the line for the first failure is
        // gone.
        assertEquals(18, lines.size)
        assertTrue(lines.first().endsWith("失败: 第19次"))
        assertTrue(lines.last().endsWith("失败: 第2次"))
    }

    @Test
    fun loginStoresTheSessionAndShowsTheMerchant() {
        save()
        // Only the cookie's value "tok1" is stored, and later calls send it back as
        // "haxu_session=tok1".
        gateway.reply("/api/v1/auth/login", 200, """{"merchant":{"name":"小店"}}""", "haxu_session=tok1; Path=/; HttpOnly")
        activity.usernameEdit.setText("shop")
        activity.passwordEdit.setText("pw")
        click("登录")
        waitFor { activity.loginStatus.text == "已登录商户：小店" }
        assertEquals("tok1", GatewayClient.loadSavedConfig(activity).sessionCookie)
        assertEquals("pw", gateway.calls.first().body!!.getString("password"))
        // The login refreshes the console with the new session.
        waitFor { gateway.calls("/api/v1/auth/me").isNotEmpty() }
        assertEquals("haxu_session=tok1", gateway.calls("/api/v1/auth/me").single().headers["Cookie"])
    }

    @Test
    fun loginWithoutSessionCookieFails() {
        save()
        // A 200 without a session cookie still counts as a failed login, and the gateway's message
        // is shown.
        gateway.reply("/api/v1/auth/login", 200, """{"message":"未下发会话"}""")
        click("登录")
        waitFor { activity.loginStatus.text == "未下发会话" }
        assertEquals("", GatewayClient.loadSavedConfig(activity).sessionCookie)
    }

    @Test
    fun refreshShowsOrdersAndDevices() {
        save("key1")
        gateway.reply("/api/v1/orders", 200, """{"orders":[{"id":"MP1","amount":"8.00","channel":"alipay","status":"paid"}],"total":1}""")
        gateway.reply("/api/v1/devices", 200, """{"devices":[{"device_id":"dev1","listener_ok":true,"last_seen":"12:00"}]}""")
        activity.statusSpinner.setSelection(2)
        click("刷新订单")
        waitFor { activity.consoleText.text.contains("MP1") }
        assertTrue(activity.consoleText.text.contains("MP1  ¥8.00  支付宝  已支付"))
        assertTrue(activity.consoleText.text.contains("dev1  监听正常  最近心跳 12:00"))
        // With an API key the first request is the order list, carrying the key and the "paid"
        // filter chosen through position 2.
        assertEquals("key1", gateway.calls.first().headers["X-Api-Key"])
        assertTrue(gateway.calls.first().path.endsWith("&status=paid"))
    }

    @Test
    fun consoleStopsWithoutAuthOnRejectedSessionAndOnFailedOrders() {
        save()
        click("刷新订单")
        waitFor { activity.consoleText.text == "尚未登录商户控制台或配置 API Key" }

        // commit writes synchronously, so the next refresh sends the stale session.
        activity.getSharedPreferences("haxu_notifier", Context.MODE_PRIVATE).edit().putString("merchant_session", "old").commit()
        gateway.reply("/api/v1/auth/me", 401, """{"error":"bad_session"}""")
        // The 401 answers the first check once; this 200 then repeats, so the next refresh gets
        // past the session check to the orders.
        gateway.reply("/api/v1/auth/me", 200, """{"merchant":{"name":"小店"}}""")
        click("刷新订单")
        waitFor { activity.consoleText.text == "会话校验失败(bad_session)，请重新登录" }

        gateway.reply("/api/v1/orders", 500, """{"message":"库忙"}""")
        click("刷新订单")
        waitFor { activity.consoleText.text == "读取订单失败：库忙" }
        // A failed order read ends the refresh before any device request.
        assertTrue(gateway.calls("/api/v1/devices").isEmpty())
    }

    @Test
    fun cashierOrderPollsUntilPaid() {
        save("key1")
        gateway.reply("/api/v1/orders", 201, order)
        gateway.reply(orderPath, 200, order)
        // The detail path answers "created" once, then "paid" on every later poll.
        gateway.reply(orderPath, 200, order.replace("created", "paid"))
        activity.amountEdit.setText("12.5")
        click("创建收款单")
        waitFor { activity.posQrBadge.text == "等待付款 ¥12.50" }
        assertTrue(activity.posQrHint.text.contains("MP261216abcdef012345"))
        val sent = gateway.calls.first().body!!
        // The amount is sent as typed ("12.5") even though the gateway shows it as "12.50".
        assertEquals("wechat 12.5 dev1", "${sent["channel"]} ${sent["amount"]} ${sent["device_id"]}")

        waitFor(POLL_INTERVAL_MS) { activity.posQrBadge.text == "✓ 收款已确认到账" }
        assertNull(activity.activePollOrderId)
        // A query on the order list after payment shows that the console refreshes once the order
        // is paid.
        waitFor(POLL_INTERVAL_MS) { gateway.calls("/api/v1/orders?").isNotEmpty() }
        // Exactly two polls: one that saw "created" and one that saw "paid".
        assertEquals(2, gateway.calls(orderPath).size)
    }

    @Test
    fun cashierShowsGatewayErrorsRetriesAndStopsOnExpiry() {
        save("key1")
        gateway.reply("/api/v1/orders", 400, """{"error":"bad_amount","message":"金额须为正数"}""")
        // The first create is rejected with 400, and the retry gets the repeated 201.
        gateway.reply("/api/v1/orders", 201, order)
        click("创建收款单")
        waitFor { activity.posQrBadge.text == "金额须为正数" }

        // The poll must survive a 502 with an empty body and keep going until it reads "expired".
        gateway.reply(orderPath, 502, "")
        gateway.reply(orderPath, 200, order.replace("created", "expired"))
        click("创建收款单")
        waitFor(POLL_INTERVAL_MS) { activity.posQrBadge.text == "订单已超时关闭" }
        assertNull(activity.activePollOrderId)
        waitFor(POLL_INTERVAL_MS) { true }
        assertEquals(2, gateway.calls(orderPath).size)
    }
}
