/*
 * Toolbar that takes its design key from layout attributes and applies incoming design values to
 * itself. It handles background color or gradient, overflow icon tint, and title or subtitle
 * color, chosen by the value's own key; other types, keys and null values are ignored.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableToolbar(context: Context, attributes: AttributeSet?): Toolbar(context, attributes), Customizable{
    private var innerKey = ""

    // The key is only taken from the layout attributes; assignments are ignored.
    override var key
        set(value) {}
        get() = innerKey

    init {
        val typedArray = context.theme.obtainStyledAttributes(attributes, R.styleable.Customizable, 0, 0)
        try {
            // A missing attribute throws here the same way as in the text view, leaving the key
            // empty.
            innerKey = typedArray.getString(R.styleable.Customizable_style_key)
        } catch (e: Exception) {}
        typedArray.recycle()
    }

    override fun handleDesignUpdate(designValue: FluceDesignHandler.DesignValue?) { if(designValue!=null){
        when(designValue.designValueType) {
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_COLOR    -> setBackgroundColor(designValue.color)
            // Skipped when the toolbar has no overflow icon; SRC_ATOP tints only the icon's drawn
            // pixels.
            FluceDesignHandler.DesignValue.DesignValueType.TINT_COLOR          -> overflowIcon?.setColorFilter(designValue.color, PorterDuff.Mode.SRC_ATOP)
            FluceDesignHandler.DesignValue.DesignValueType.TEXT_COLOR          -> when(designValue.key) {
                "toolbar_primary_text_color"    ->  setTitleTextColor   (designValue.color)
                "toolbar_secondary_text_color"  ->  setSubtitleTextColor(designValue.color)
                else -> {}
            }
            // This replaces the whole background drawable, so this gradient and a BACKGROUND_COLOR
            // update overwrite each other, and whichever is applied last wins.
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_GRADIENT -> { background = GradientDrawable(designValue.gradientOrientation, designValue.gradientColors) }
            else -> {}
        }
    }else{} }
}
