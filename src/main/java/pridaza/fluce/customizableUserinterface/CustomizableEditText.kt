/*
 * Emoji-capable text field that reads its key from the Customizable styleable when built. It
 * applies text colour and hint colour design values to itself. A null value, or any other value
 * type, leaves the view unchanged.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.util.AttributeSet

import com.vanniktech.emoji.EmojiEditText

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableEditText(
        context: Context,
        attrs: AttributeSet?) : EmojiEditText(context, attrs), Customizable {

    private var innerKey = ""

    // The key is only taken from the layout attributes; assignments are ignored.
    override var key: String
        get() = innerKey
        set(value) {}

    init {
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
            FluceDesignHandler.DesignValue.DesignValueType.TEXT_COLOR -> {
                // Text colour and hint colour are set separately, so each update changes only one
                // of them.
                setTextColor(designValue.color)
            }
            FluceDesignHandler.DesignValue.DesignValueType.HINT_COLOR -> {
                setHintTextColor(designValue.color)
            }
        }

    }
}
