/*
 * Talks to a payment gateway over HTTP: it sends device heartbeats and payment receipts, logs a
 * merchant in, and reads or creates orders. Each public async call queues its work on a shared
 * two-thread pool and reports back through its onDone callback on that pool thread. All traffic
 * goes through request, which picks auth headers by mode (device credentials, API key or session
 * cookie) and folds every outcome into an HttpResp instead of throwing. loadSavedConfig supplies
 * the settings, and heartbeat and receipt results are kept as a short rolling log that readLogs
 * returns.
 */
package top.nortetor.notifier

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object GatewayClient {
    /**
     * With two threads, at most two requests run at once, and any further submissions wait in the
     * pool's queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Missing keys fall back to the default origin or to empty strings, so every field is
     * non-null; empty device values then make hasDeviceCreds false.
     */
    fun loadSavedConfig(ctx: Context): ClientConfig {
        val sp = ctx.getSharedPreferences("haxu_notifier", Context.MODE_PRIVATE)
        return ClientConfig(
            gatewayOrigin = sp.getString("gateway_origin", "https://pay.gateway.example") ?: "https://pay.gateway.example",
            deviceId = sp.getString("device_id", "") ?: "",
            deviceSecret = sp.getString("device_secret", "") ?: "",
            apiKey = sp.getString("merchant_api_key", "") ?: "",
            sessionCookie = sp.getString("merchant_session", "") ?: "",
        )
    }

    /**
     * Both checks use isNotBlank, so a value of only whitespace counts as missing; merchant auth
     * needs the origin plus either an API key or a session cookie.
     */
    fun hasDeviceCreds(cfg: ClientConfig): Boolean = cfg.gatewayOrigin.isNotBlank() && cfg.deviceId.isNotBlank() && cfg.deviceSecret.isNotBlank()
    fun hasMerchantAuth(cfg: ClientConfig): Boolean = cfg.gatewayOrigin.isNotBlank() && (cfg.apiKey.isNotBlank() || cfg.sessionCookie.isNotBlank())

    /**
     * listenerOk is sent as listener_ok and also picks the log label; with a null ctx nothing is
     * logged.
     */
    fun sendHeartbeatAsync(
        cfg: ClientConfig,
        listenerOk: Boolean = false,
        ctx: Context? = null,
        onDone: (ok: Boolean, msg: String) -> Unit = { _, _ -> }
    ) {
        executor.execute {
            val body = JSONObject().apply {
                put("device_id", cfg.deviceId)
                put("app_version", "android-2.0.0")
                put("listener_ok", listenerOk)
            }.toString()
            val resp = request(cfg, "POST", "/api/v1/device/heartbeat", body, "device")
            // On failure the server's "message" is preferred; without one the raw body is
            // used, and with an empty body the HTTP status.
            val msg = if (resp.ok) "HTTP ${resp.status}" else (resp.json?.optString("message")?.ifBlank { null } ?: resp.body.ifBlank { "HTTP ${resp.status}" })
            ctx?.appendLog("心跳(${if (listenerOk) "监听已挂接" else "手动"}) -> ${if (resp.ok) "成功" else "失败"}: $msg")
            onDone(resp.ok, msg)
        }
    }

    /**
     * The amount goes out as the given string, unparsed. Whether the request succeeds or fails,
     * the message has the status and at most 140 characters of the body.
     */
    fun sendReceiptAsync(
        cfg: ClientConfig,
        channel: String,
        amount: String,
        note: String,
        eventId: String,
        ctx: Context? = null,
        onDone: (ok: Boolean, msg: String) -> Unit = { _, _ -> }
    ) {
        executor.execute {
            val body = JSONObject().apply {
                put("channel", channel)
                put("amount", amount)
                put("note", note)
                put("event_id", eventId)
            }.toString()
            val resp = request(cfg, "POST", "/api/v1/receipts", body, "device")
            val msg = "HTTP ${resp.status}: ${resp.body.take(140)}"
            // Only channel "wechat" is labelled 微信; any other value is logged as 支付宝, and the note
            // is cut to 18 characters.
            ctx?.appendLog("上报[${if (channel == "wechat") "微信" else "支付宝"} ¥${amount} ${if (note.isBlank()) "无单号" else note.take(18)}] -> $msg")
            onDone(resp.ok, msg)
        }
    }

    /**
     * Mode "none" matches no branch in request, so login sends no auth header. The token is handed
     * to onDone and not stored here.
     */
    fun loginMerchantAsync(
        origin: String,
        username: String,
        password: String,
        onDone: (ok: Boolean, msg: String, sessionToken: String?) -> Unit
    ) {
        executor.execute {
            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
            }.toString()
            val cfg = ClientConfig(gatewayOrigin = origin, deviceId = "", deviceSecret = "")
            val resp = request(cfg, "POST", "/api/v1/auth/login", body, "none")
            // A 2xx reply without a non-blank haxu_session cookie is still treated as a failed
            // login.
            if (resp.ok && !resp.setCookieToken.isNullOrBlank()) {
                // optString returns "" for a missing name, so the username fallback applies only
                // when the merchant object itself is absent.
                val merchantName = resp.json?.optJSONObject("merchant")?.optString("name") ?: username
                onDone(true, "已登录商户：$merchantName", resp.setCookieToken)
            } else {
                // The error text tries message, then error when message is blank, then the status
                // with the first 100 characters of the body.
                onDone(false, resp.json?.optString("message")?.ifBlank { resp.json?.optString("error") }?.ifBlank { null } ?: "HTTP ${resp.status}: ${resp.body.take(100)}", null)
            }
        }
    }

    /**
     * Collects me, onboarding, orders and devices into one JSONObject. If both a session cookie
     * and an API key are set, the session is used.
     */
    fun fetchConsoleBundleAsync(
        cfg: ClientConfig,
        statusFilter: String = "",
        onDone: (ok: Boolean, json: JSONObject?, msg: String) -> Unit
    ) {
        executor.execute {
            if (!hasMerchantAuth(cfg)) {
                onDone(false, null, "尚未登录商户控制台或配置 API Key")
                return@execute
            }
            val authMode = if (cfg.sessionCookie.isNotBlank()) "session" else "apikey"
            val out = JSONObject()
            // In session mode the session check must pass before anything else is fetched;
            // onboarding is optional and is left out if it fails.
            if (authMode == "session") {
                val me = request(cfg, "GET", "/api/v1/auth/me", null, "session")
                if (!me.ok || me.json == null) {
                    onDone(false, null, "会话校验失败(${me.json?.optString("error") ?: "HTTP ${me.status}"})，请重新登录")
                    return@execute
                }
                out.put("me", me.json)
                val onboard = request(cfg, "GET", "/api/v1/onboarding", null, "session")
                if (onboard.ok && onboard.json != null) out.put("onboarding", onboard.json)
            }
            val orderPath = buildString {
                append("/api/v1/orders?limit=25&offset=0")
                // For example, statusFilter "paid" gives
                // "/api/v1/orders?limit=25&offset=0&status=paid".
                if (statusFilter.isNotBlank()) append("&status=").append(statusFilter)
            }
            val orders = request(cfg, "GET", orderPath, null, authMode)
            if (orders.ok && orders.json != null) {
                out.put("orders", orders.json)
            } else {
                // Orders are required: any failure here abandons the bundle, while a devices
                // failure below only leaves that key out.
                onDone(false, null, "读取订单失败：${orders.json?.optString("message")?.ifBlank { orders.json?.optString("error") }?.ifBlank { null } ?: "HTTP ${orders.status}"}")
                return@execute
            }
            val dev = request(cfg, "GET", "/api/v1/devices?limit=20&offset=0", null, authMode)
            if (dev.ok && dev.json != null) out.put("devices", dev.json)
            onDone(true, out, "OK")
        }
    }

    /**
     * Unlike fetchConsoleBundleAsync, this prefers the API key over the session. Blank optional
     * fields are left out of the body rather than sent empty.
     */
    fun createOrderAsync(
        cfg: ClientConfig,
        channel: String,
        amount: String,
        outTradeNo: String = "",
        deviceId: String = "",
        onDone: (ok: Boolean, detail: JSONObject?, msg: String) -> Unit
    ) {
        executor.execute {
            val body = JSONObject().apply {
                put("amount", amount)
                put("channel", channel)
                if (outTradeNo.isNotBlank()) put("out_trade_no", outTradeNo)
                if (deviceId.isNotBlank()) put("device_id", deviceId)
            }.toString()
            val authMode = if (cfg.apiKey.isNotBlank()) "apikey" else "session"
            val resp = request(cfg, "POST", "/api/v1/orders", body, authMode)
            val order = resp.json?.optJSONObject("order")
            // Success needs both a 2xx status and an "order" object in the reply.
            if (resp.ok && order != null) {
                onDone(true, order, "创建成功")
            } else {
                onDone(false, null, resp.json?.optString("message")?.ifBlank { resp.json?.optString("error") }?.ifBlank { null } ?: "HTTP ${resp.status}: ${resp.body.take(120)}")
            }
        }
    }

    /**
     * orderId is placed straight into the path, and a failure reports only the status code.
     */
    fun getOrderAsync(
        cfg: ClientConfig,
        orderId: String,
        onDone: (ok: Boolean, detail: JSONObject?, msg: String) -> Unit
    ) {
        executor.execute {
            val authMode = if (cfg.apiKey.isNotBlank()) "apikey" else "session"
            val resp = request(cfg, "GET", "/api/v1/orders/$orderId", null, authMode)
            val order = resp.json?.optJSONObject("order")
            if (resp.ok && order != null) {
                onDone(true, order, "OK")
            } else {
                onDone(false, null, "HTTP ${resp.status}")
            }
        }
    }

    /**
     * Returns the stored log text, newest line first, or a placeholder when nothing has been
     * written yet.
     */
    fun readLogs(ctx: Context): String {
        return ctx.getSharedPreferences("haxu_notifier_logs", Context.MODE_PRIVATE)
            .getString("recent_logs", "暂无心跳或通知上报记录") ?: "暂无心跳或通知上报记录"
    }

    /**
     * Synchronized on the object, so two pool threads can't interleave the read-modify-write and
     * drop a line; exceptions are swallowed so logging never stops a callback.
     */
    @Synchronized
    private fun Context.appendLog(line: String) {
        try {
            val sp = getSharedPreferences("haxu_notifier_logs", Context.MODE_PRIVATE)
            val ts = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val prev = sp.getString("recent_logs", "") ?: ""
            // The new line goes in front, blank lines are dropped and only 18 are kept, so when a
            // nineteenth arrives the oldest falls off.
            val list = (listOf("[$ts] $line") + prev.lines().filter { it.isNotBlank() }).take(18)
            sp.edit().putString("recent_logs", list.joinToString("\n")).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Never throws: a blank origin or any exception comes back as status 0 with a text message in
     * the body.
     */
    private fun request(
        cfg: ClientConfig,
        method: String,
        path: String,
        jsonBody: String?,
        authMode: String,
    ): HttpResp {
        val origin = cfg.gatewayOrigin.trim().trimEnd('/')
        if (origin.isBlank()) return HttpResp(false, 0, "网关基址为空")
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(origin + path)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx comes back as a response that is not ok.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "HaxuPayAndroid/2.0.0")
                setRequestProperty("Origin", origin)
                setRequestProperty("Referer", "$origin/console.html")
                // An unknown mode such as "none" adds no auth header, and apikey or session add
                // theirs only when the value is non-blank.
                when (authMode) {
                    "device" -> {
                        setRequestProperty("X-Device-Id", cfg.deviceId)
                        setRequestProperty("X-Device-Secret", cfg.deviceSecret)
                    }
                    "apikey" -> if (cfg.apiKey.isNotBlank()) setRequestProperty("X-Api-Key", cfg.apiKey)
                    "session" -> if (cfg.sessionCookie.isNotBlank()) setRequestProperty("Cookie", "haxu_session=${cfg.sessionCookie}")
                }
                // doOutput has to be set before the output stream is opened further down.
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (jsonBody != null) {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
            }
            val code = conn.responseCode
            // errorStream can be null, in which case the body text is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            val json: JSONObject? = try {
                // Only a body that starts with "{" is parsed; arrays or plain text leave json null
                // but keep the raw text in the body.
                if (text.trimStart().startsWith("{")) JSONObject(text) else null
            } catch (_: Exception) {
                null
            }
            // First non-blank haxu_session value from the Set-Cookie headers
            val setCookies = conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"] ?: emptyList()
            val setToken = setCookies.asSequence()
                .filter { it.contains("haxu_session=") }
                .map { it.substringAfter("haxu_session=").substringBefore(";").trim() }
                .firstOrNull { it.isNotBlank() }
            HttpResp(code in 200..299, code, text, json, setToken)
        } catch (e: Exception) {
            // Status 0 marks a failure before any HTTP status was read, kept apart from real HTTP
            // codes.
            HttpResp(false, 0, e.message ?: "网络异常")
        } finally {
            conn?.disconnect()
        }
    }
}
