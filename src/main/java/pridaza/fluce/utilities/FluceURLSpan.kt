/*
 * A URL span that opens its link through Utils.openUrl with the given activity and picks its
 * colour from a flag.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View

import pridaza.fluce.R

class FluceURLSpan(url: String, var activity: Activity, var justUnderlined: Boolean = false, val textColor: Int? = Color.WHITE) : URLSpan(url) {

    override fun onClick(widget: View?) {
        Utils.openUrl(activity, url)
    }

    /**
     * With justUnderlined false the text gets the twitter_brand colour and no underline; with true
     * it is underlined and drawn in textColor, white by default.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.isUnderlineText = justUnderlined
        if(!justUnderlined) textPaint.color = ContextCompat.getColor(activity, R.color.twitter_brand)
        else textPaint.color = textColor!!
    }

}
