/*
 * Carries one HTTP call's outcome: a success flag, the status code, the raw body, and optional
 * parsed JSON and cookie token.
 */
package top.nortetor.notifier

import org.json.JSONObject

data class HttpResp(
    val ok: Boolean,
    val status: Int,
    val body: String,
    val json: JSONObject? = null,
    val setCookieToken: String? = null,
)
