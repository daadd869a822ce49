/*
 * Builds a single scrolling screen in code, with sections for gateway settings, heartbeat,
 * merchant login, order console, cashier and recent logs. Settings go to the "haxu_notifier"
 * preferences, and every action rereads them through GatewayClient.loadSavedConfig, so a field
 * that was edited but not saved has no effect. GatewayClient calls back off the main thread, and
 * each result is applied through runOnUiThread. A cashier order starts CashierPollRunnable on
 * handler, and activePollOrderId tells that loop which order to follow; onDestroy clears both.
 */
package top.nortetor.notifier

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one screen. Its views are built in code, as the app has no layouts. Every gateway call runs
 * on GatewayClient's workers, so results come back through runOnUiThread.
 */
class MainActivity : Activity() {
    /**
     * CashierPollRunnable is posted to this main-looper handler, and onDestroy removes everything
     * still queued on it.
     */
    val handler = Handler(Looper.getMainLooper())

    /** The order being polled; CashierPollRunnable stops once this is null. */
    var activePollOrderId: String? = null
    /**
     * These are visible outside the class, like handler and activePollOrderId; createOrder here
     * sets only their waiting or error state.
     */
    lateinit var posQrBadge: TextView
    lateinit var posQrHint: TextView
    /**
     * Each view helper below appends to root when it is called, so the order of calls in onCreate
     * is the order on screen; root must be assigned before the first helper runs.
     */
    private lateinit var root: LinearLayout
    // The screen's views are internal so that the tests can drive it.
    internal lateinit var originEdit: EditText
    internal lateinit var deviceIdEdit: EditText
    internal lateinit var deviceSecretEdit: EditText
    internal lateinit var apiKeyEdit: EditText
    internal lateinit var settingsStatus: TextView
    internal lateinit var heartbeatStatus: TextView
    internal lateinit var usernameEdit: EditText
    internal lateinit var passwordEdit: EditText
    internal lateinit var loginStatus: TextView
    internal lateinit var statusSpinner: Spinner
    internal lateinit var consoleText: TextView
    internal lateinit var amountEdit: EditText
    internal lateinit var channelSpinner: Spinner
    internal lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 0, 24, 24)
        }
        // The saved config is read once, only to prefill the four settings fields; the login
        // fields always start empty.
        val cfg = GatewayClient.loadSavedConfig(this)

        section("网关设置")
        originEdit = edit("网关地址", cfg.gatewayOrigin)
        deviceIdEdit = edit("设备 ID", cfg.deviceId)
        deviceSecretEdit = edit("设备密钥", cfg.deviceSecret)
        apiKeyEdit = edit("API Key", cfg.apiKey)
        button("保存设置") { saveSettings() }
        settingsStatus = text()

        section("设备心跳")
        button("发送心跳") { sendHeartbeat() }
        heartbeatStatus = text()

        section("商户登录")
        usernameEdit = edit("用户名", "")
        passwordEdit = edit("密码", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        button("登录") { login() }
        loginStatus = text()

        section("商户控制台")
        // Spinner positions follow STATUS_NAMES' insertion order, and refreshDashboard maps the
        // selected position back to a key by that same order.
        statusSpinner = spinner(STATUS_NAMES.values.toList())
        button("刷新订单") { refreshDashboard(false) }
        consoleText = text()

        section("收银下单")
        amountEdit = edit("金额（元）", "").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        // Position 0 must stay WeChat, because createOrder turns position 0 into "wechat" and any
        // other position into "alipay".
        channelSpinner = spinner(listOf("微信", "支付宝"))
        button("创建收款单") { createOrder() }
        posQrBadge = text()
        posQrHint = text()

        section("最近日志")
        logText = text()

        // The column is taller than a phone screen, so it is wrapped in a ScrollView.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // The log is reread each time the screen returns to the front.
        showLogs()
    }

    override fun onDestroy() {
        // Polling ends with the screen.
        activePollOrderId = null
        // Passing null removes every pending callback and message, including a queued poll, so
        // nothing runs against the destroyed screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun saveSettings() {
        // Values are trimmed before they are stored, under the keys that loadSavedConfig reads;
        // for example " dev1 " is stored as "dev1", while a trailing "/" on the origin is kept.
        getSharedPreferences("haxu_notifier", MODE_PRIVATE).edit()
            .putString("gateway_origin", originEdit.text.toString().trim())
            .putString("device_id", deviceIdEdit.text.toString().trim())
            .putString("device_secret", deviceSecretEdit.text.toString().trim())
            .putString("merchant_api_key", apiKeyEdit.text.toString().trim())
            .apply()
        settingsStatus.text = "设置已保存"
    }

    private fun sendHeartbeat() {
        // The saved config is used rather than the fields, and without device credentials nothing
        // is sent.
        val cfg = GatewayClient.loadSavedConfig(this)
        if (!GatewayClient.hasDeviceCreds(cfg)) {
            heartbeatStatus.text = "请先填写并保存网关地址、设备 ID 与设备密钥"
            return
        }
        heartbeatStatus.text = "发送中…"
        // The tests show that this manual heartbeat sends listener_ok as false and logs a line,
        // which is why showLogs runs after the result.
        GatewayClient.sendHeartbeatAsync(cfg, false, this) { ok, msg ->
            runOnUiThread {
                heartbeatStatus.text = "${if (ok) "心跳成功" else "心跳失败"}：$msg"
                showLogs()
            }
        }
    }

    private fun login() {
        // Only the origin comes from the saved config. The username is trimmed but the password is
        // passed as typed, so spaces in it are kept.
        val origin = GatewayClient.loadSavedConfig(this).gatewayOrigin
        loginStatus.text = "登录中…"
        GatewayClient.loginMerchantAsync(origin, usernameEdit.text.toString().trim(), passwordEdit.text.toString()) { ok, msg, token ->
            if (ok) getSharedPreferences("haxu_notifier", MODE_PRIVATE).edit().putString("merchant_session", token).apply()
            runOnUiThread {
                loginStatus.text = msg
                if (ok) refreshDashboard(false)
            }
        }
    }

    /**
     * Reloads orders and devices with the chosen status filter. A quiet refresh, as after a
     * payment, keeps the old content until the new one arrives.
     */
    fun refreshDashboard(quiet: Boolean) {
        if (!quiet) consoleText.text = "加载中…"
        // The spinner position picks a key, for example position 2 gives "paid" and position 0
        // gives "" for all.
        val status = STATUS_NAMES.keys.elementAt(statusSpinner.selectedItemPosition)
        GatewayClient.fetchConsoleBundleAsync(GatewayClient.loadSavedConfig(this), status) { ok, json, msg ->
            val text = if (ok && json != null) describeConsole(json) else msg
            runOnUiThread { consoleText.text = text }
        }
    }

    /**
     * Merchant, onboarding and devices are each optional, but orders must be present:
     * getJSONObject throws if it is missing. For example the order {id MP1, amount 8.00, channel
     * alipay, status paid} becomes "MP1  ¥8.00  支付宝  已支付".
     */
    private fun describeConsole(bundle: JSONObject): String = buildString {
        bundle.optJSONObject("me")?.optJSONObject("merchant")?.let { append("商户：${it.optString("name")}\n") }
        for (step in bundle.optJSONObject("onboarding")?.optJSONArray("steps").objects()) {
            append("${if (step.optBoolean("done")) "✓" else "○"} ${step.optString("title")}\n")
        }
        val orders = bundle.getJSONObject("orders")
        append("订单（共 ${orders.optInt("total")} 笔）\n")
        for (o in orders.optJSONArray("orders").objects()) {
            append("${o.optString("id")}  ¥${o.optString("amount")}  ${channelName(o.optString("channel"))}  ")
            // A status with no entry in STATUS_NAMES is shown raw.
            append("${STATUS_NAMES[o.optString("status")] ?: o.optString("status")}\n")
        }
        val devices = bundle.optJSONObject("devices") ?: return@buildString
        append("设备\n")
        for (d in devices.optJSONArray("devices").objects()) {
            append("${d.optString("device_id")}  ${if (d.optBoolean("listener_ok")) "监听正常" else "监听未挂接"}  ")
            // A blank last_seen shows a placeholder instead of an empty gap.
            append("最近心跳 ${d.optString("last_seen").ifBlank { "无" }}\n")
        }
    }

    private fun createOrder() {
        val cfg = GatewayClient.loadSavedConfig(this)
        val channel = if (channelSpinner.selectedItemPosition == 0) "wechat" else "alipay"
        // The amount goes out as the trimmed text, with no local check; a rejected amount comes
        // back as msg and is shown in the red badge.
        GatewayClient.createOrderAsync(cfg, channel, amountEdit.text.toString().trim(), deviceId = cfg.deviceId) { ok, order, msg ->
            runOnUiThread {
                if (ok && order != null) {
                    val id = order.optString("id")
                    val amount = order.optString("amount")
                    // The "wait" tone gives the amber badge.
                    UiTheme.applyBadgeTone(this, posQrBadge, "wait", "等待付款 ¥$amount")
                    posQrHint.text = "请用${channelName(channel)}付款 ¥$amount，并在付款备注中填写订单号 $id"
                    // A loop that is still running goes on with the new id instead of a second one.
                    if (activePollOrderId == null) handler.post(CashierPollRunnable(this))
                    activePollOrderId = id
                } else {
                    // A failed order leaves activePollOrderId alone, so a poll that is already
                    // running keeps following its order.
                    UiTheme.applyBadgeTone(this, posQrBadge, "bad", msg)
                    posQrHint.text = ""
                }
            }
        }
    }

    private fun showLogs() {
        logText.text = GatewayClient.readLogs(this)
    }

    /**
     * A null array gives an empty list. The !! is reached only when the length is above zero,
     * which means the array is not null.
     */
    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

    /**
     * Any channel other than "wechat" is named as Alipay.
     */
    private fun channelName(channel: String) = if (channel == "wechat") "微信" else "支付宝"

    private fun section(title: String) {
        text().apply {
            text = title
            textSize = 18f
            setPadding(0, 24, 0, 8)
        }
    }

    private fun text() = TextView(this).also { root.addView(it) }

    private fun edit(hint: String, value: String) =
        EditText(this).also {
            it.hint = hint
            it.setText(value)
            root.addView(it)
        }

    private fun button(label: String, onClick: () -> Unit) {
        root.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }

    private fun spinner(labels: List<String>) =
        Spinner(this).also {
            // The same dropdown item layout is used for both the closed spinner and its list.
            it.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
            root.addView(it)
        }

    private companion object {
        /** Status filter values, "" for all, with the names that the screen shows. */
        val STATUS_NAMES = linkedMapOf("" to "全部", "created" to "待支付", "paid" to "已支付", "expired" to "已过期")
    }
}
