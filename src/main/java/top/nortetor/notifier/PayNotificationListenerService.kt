/*
 * Turns WeChat and Alipay notifications into receipt reports for the gateway. Once the listener
 * connects, it goes to the foreground and starts a heartbeat that repeats every 30 seconds on the
 * main looper. Each posted notification must pass the package, expense-keyword, positive-amount,
 * saved-credential and income-keyword checks. It is then deduplicated by a hashed event id before
 * being passed to sendReceiptAsync.
 */
package top.nortetor.notifier

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * Listens for WeChat and Alipay payment notifications and reports incoming receipts
 * to the gateway, sending periodic heartbeats while connected.
 */
class PayNotificationListenerService : NotificationListenerService() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered, so the first element is always the oldest event id; access is guarded by
     * synchronizing on the set itself.
     */
    private val seenEvents = LinkedHashSet<String>()
    /**
     * Matches MP, six digits, then 8 to 16 letters or digits, and rejects a match that sits inside
     * a longer alphanumeric run.
     */
    private val oidRegex =
        Pattern.compile("(?<![A-Za-z0-9])(MP[0-9]{6}[0-9A-Za-z]{8,16})(?![A-Za-z0-9])")
    private val amtYuanRegex = Pattern.compile("([0-9]+(?:\\.[0-9]{1,2})?)\\s*元")
    private val amtSymRegex = Pattern.compile("[¥￥]\\s*([0-9]+(?:\\.[0-9]{1,2})?)")
    private val wechatIncomeRegex =
        Pattern.compile(
            "(微信支付收款|微信收款助手|微信收款小账本|微信收款商业版|店员收款|二维码收款.*到账|赞赏到账|收款到账|已收款|成功收款|收款通知|收款金额|收到转账|收款\\s*[0-9¥￥])",
        )
    /**
     * These keywords are broad, but Alipay notifications are reported only when they also contain
     * an order id.
     */
    private val alipayIncomeRegex = Pattern.compile("(收款|到账|向你付款|已收|收到|入账)")
    private val expenseRegex =
        Pattern.compile(
            "(付款成功|支付成功|消费|支出|转出|扣款|发红包|转账给)",
        )

    override fun onListenerConnected() {
        super.onListenerConnected()
        startKeepAliveNotification()
        // Removing before posting keeps a repeated connect from starting a second heartbeat chain.
        handler.removeCallbacks(heartbeatRunnable)
        handler.post(heartbeatRunnable)
    }

    private val heartbeatRunnable =
        object : Runnable {
            override fun run() {
                val config = loadConfig()
                if (config != null) {
                    GatewayClient.sendHeartbeatAsync(config, true, applicationContext)
                }
                // Reschedules even without saved credentials, so heartbeats start on their own
                // once credentials are stored.
                handler.postDelayed(this, 30_000L)
            }
        }

    override fun onDestroy() {
        handler.removeCallbacks(heartbeatRunnable)
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val pkg = sbn.packageName ?: return
        if (pkg != "com.tencent.mm" && pkg != "com.eg.android.AlipayGphone") return

        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        // Blank parts leave only newlines, which trim removes, so an empty notification fails the
        // next check.
        val content = "$title\n$text\n$big".trim()
        if (content.isBlank()) return
        // Expense words win over income words, so a notification containing both is dropped.
        if (expenseRegex.matcher(content).find()) return
        val amount = extractAmount(content) ?: return

        val config = loadConfig() ?: return

        val sourceApp: String
        if (pkg == "com.tencent.mm") {
            // Only report notifications that read like WeChat collection alerts.
            if (!wechatIncomeRegex.matcher(content).find()) return
            sourceApp = "wechat"
        } else {
            if (!alipayIncomeRegex.matcher(content).find()) return
            sourceApp = "alipay"
        }

        val order = extractOrderId(content).orEmpty()
        // Alipay notifications without an order id are skipped.
        if (sourceApp == "alipay" && order.isBlank()) {
            return
        }

        // Stable id per notification, used to drop duplicates (last 500 kept).
        val eventRaw = "$pkg|${sbn.postTime}|$amount|$order|$text"
        // postTime is part of the key, so the same text reposted at another time counts as a new
        // event; 24 hex characters keep 96 bits of the hash.
        val eventId = "and_" + sha256Hex(eventRaw).take(24)
        synchronized(seenEvents) {
            if (eventId in seenEvents) return
            seenEvents.add(eventId)
            if (seenEvents.size > 500) {
                // Evicts the oldest id, so at most 500 remain after each insert.
                seenEvents.remove(seenEvents.iterator().next())
            }
        }

        // A WeChat receipt without an order id sends the first 120 characters of the content in
        // its place.
        val excerpt = if (sourceApp == "wechat" && order.isBlank()) {
            content.take(120)
        } else order

        GatewayClient.sendReceiptAsync(
            config,
            sourceApp,
            amount,
            excerpt,
            eventId,
            applicationContext,
        )
    }

    private fun extractAmount(text: String): String? {
        val yuanMatcher = amtYuanRegex.matcher(text)
        val symMatcher = amtSymRegex.matcher(text)
        // The 元 pattern is tried first, whatever its position: for "¥8 共8.50元" the result is 8.50,
        // not 8.
        val raw = when {
            yuanMatcher.find() -> yuanMatcher.group(1)
            symMatcher.find() -> symMatcher.group(1)
            else -> null
        } ?: return null
        return try {
            // setScale(2) needs no rounding mode because the patterns allow at most two decimals;
            // "12.5" becomes "12.50", while "0" and "0.00" return null.
            val bd = BigDecimal(raw).setScale(2)
            if (bd.signum() <= 0) null else bd.toPlainString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only the first order id in the content is used.
     */
    private fun extractOrderId(text: String): String? {
        val m = oidRegex.matcher(text)
        return if (m.find()) m.group(1) else null
    }

    private fun loadConfig(): ClientConfig? {
        val config = GatewayClient.loadSavedConfig(this)
        // Null here makes both heartbeats and receipt reports skip.
        return if (GatewayClient.hasDeviceCreds(config)) config else null
    }

    private fun startKeepAliveNotification() {
        val mgr = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                "notifier_pay_keepalive",
                "收款监听保活",
                NotificationManager.IMPORTANCE_LOW,
            )
        mgr.createNotificationChannel(channel)
        val notification =
            NotificationCompat
                .Builder(this, "notifier_pay_keepalive")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Notifier 收款监听运行中")
                .setContentText("正在监听微信与支付宝收款通知并上报心跳")
                .setOngoing(true)
                .build()
        // Runs the service in the foreground under id 1001 with the ongoing low-importance
        // notification.
        startForeground(1001, notification)
    }

    private fun sha256Hex(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
