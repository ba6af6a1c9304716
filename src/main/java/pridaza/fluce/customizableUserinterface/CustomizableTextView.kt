/*
 * Text view that reads a design key from its layout attributes and recolors its text when given a
 * TEXT_COLOR design value; other value types and null values leave it unchanged.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.util.AttributeSet

import com.vanniktech.emoji.EmojiTextView

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableTextView(context: Context, attributes: AttributeSet?): EmojiTextView(context, attributes), Customizable {
    private var innerKey = ""

    // The key is only taken from the layout attributes; assignments are ignored.
    override var key
        set(value) {}
        get() = innerKey

    init {
        val typedArray = context.theme.obtainStyledAttributes(attributes, R.styleable.Customizable, 0, 0)
        try {
            // If the attribute is missing, getString returns null, and storing that in the
            // non-null field throws; the catch keeps the empty default key, and recycle still
            // runs.
            innerKey = typedArray.getString(R.styleable.Customizable_style_key)
        } catch (e: Exception) {}
        typedArray.recycle()
    }

    override fun handleDesignUpdate(designValue: FluceDesignHandler.DesignValue?) = if (designValue!=null) {
        when(designValue.designValueType) {
            FluceDesignHandler.DesignValue.DesignValueType.TEXT_COLOR -> setTextColor (designValue.color )
            else -> {}
        }
    }else{ }
}
