package pridaza.fluce.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View

/**
 * Makes the web addresses in a text clickable; a click hands the address to the given handler.
 */
object Tag {
    fun handleUrls(text: String, onUrl: (String) -> Unit): CharSequence {
        val spannable = SpannableString(text)
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            val url = matcher.group().let { if (it.contains("://")) it else "http://$it" }
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onUrl(url)
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }
}
