/*
 * A clickable text span that runs a callback on tap but leaves the text's look unchanged.
 */
package pridaza.fluce.utilities

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class FluceClickableSpan(var onclick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View?) {
        onclick()
    }

    /**
     * Empty, so no link colour or underline is applied.
     */
    override fun updateDrawState(textPaint: TextPaint) { }
}
