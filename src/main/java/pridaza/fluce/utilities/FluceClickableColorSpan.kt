/*
 * A clickable text span that runs a given callback on tap and paints its text with optional
 * foreground and background colours, bold and underline.
 */
package pridaza.fluce.utilities

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class FluceClickableColorSpan(var color: Int? = null,
                              var onclick: () -> Unit,
                              var bgColor: Int? = null,
                              var bold: Boolean? = false,
                              var underlined: Boolean? = false) : ClickableSpan() {

    override fun onClick(widget: View?) {
        onclick()
    }

    override fun updateDrawState(textPaint: TextPaint) {
        // A null colour leaves the paint unchanged; no super call, so the default link colour and
        // underline are not applied.
        if(color != null) textPaint.color = color!!
        if(bgColor != null) textPaint.bgColor = bgColor!!
        // Null for bold or underlined counts as false.
        textPaint.isFakeBoldText = (bold ?: false)
        textPaint.isUnderlineText = (underlined ?: false)
    }
}
