/*
 * Linear layout shown as a chat bubble. It reads its key from the Customizable styleable when
 * built. When it gets a background colour design value, it swaps its background for a tinted chat
 * message drawable chosen by the value's key. Null values and other value types are ignored.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.widget.LinearLayout

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableChatBubble(
        context: Context,
        attrs: AttributeSet?) : LinearLayout(context, attrs), Customizable {

    private var innerKey = ""

    // The key is only taken from the layout attributes; assignments are ignored.
    override var key: String
        get() = innerKey
        set(value) {}

    private val densityPadding: Int

    init {
        // Ten density-independent pixels converted to pixels; for example, density 2.0 gives 20.
        densityPadding = (context.resources.displayMetrics.density * 10).toInt()

        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Customizable, 0, 0)
        try {
            // Reads index 0 of the styleable; if this fails, the key keeps its initial value.
            innerKey = attributes.getString(0)
        } catch (ignore: Exception) {
        }

        attributes.recycle()
    }

    override fun handleDesignUpdate(designValue: FluceDesignHandler.DesignValue?) {

        if (designValue == null) {
            return
        }

        when (designValue.designValueType) {
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_COLOR -> {
                // The key "chat_bubble_own" picks the own-message drawable; any other key picks
                // the other-message one.
                val drawable = ContextCompat.getDrawable(context, if (designValue.key == "chat_bubble_own") R.drawable.chat_message_own else R.drawable.chat_message_other)!!
                DrawableCompat.setTint(drawable, designValue.color)
                background = drawable
                // Setting a drawable background can replace the view's padding with the drawable's
                // own, so the uniform padding is set again afterwards.
                setPadding(densityPadding, densityPadding, densityPadding, densityPadding)
            }
        }

    }
}
