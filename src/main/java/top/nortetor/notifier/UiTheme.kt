package top.nortetor.notifier

import android.app.Activity
import android.graphics.Color
import android.widget.TextView

object UiTheme {
    /**
     * "ok" is green and "bad" red, both with white text; any other tone means waiting and is amber
     * with dark text.
     */
    fun applyBadgeTone(
        activity: Activity,
        view: TextView,
        tone: String,
        text: String,
    ) {
        val (background, foreground) =
            when (tone) {
                "ok" -> Color.rgb(46, 125, 50) to Color.WHITE
                "bad" -> Color.rgb(198, 40, 40) to Color.WHITE
                else -> Color.rgb(255, 193, 7) to Color.rgb(33, 33, 33)
            }
        val pad = (8 * activity.resources.displayMetrics.density).toInt()
        view.setPadding(pad, pad, pad, pad)
        view.setBackgroundColor(background)
        view.setTextColor(foreground)
        view.text = text
    }
}
