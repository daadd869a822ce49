/*
 * Holds the gateway origin and device credentials, with the API key and session cookie defaulting
 * to empty.
 */
package top.nortetor.notifier

data class ClientConfig(
    val gatewayOrigin: String,
    val deviceId: String,
    val deviceSecret: String,
    val apiKey: String = "",
    val sessionCookie: String = "",
)
