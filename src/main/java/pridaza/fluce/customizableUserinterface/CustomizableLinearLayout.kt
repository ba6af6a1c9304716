/*
 * Linear layout that reads its key from the Customizable styleable when built. It restyles its
 * background from design values, using either a solid colour or a gradient built from the value's
 * orientation and colour list. Null values and other value types leave the background unchanged.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableLinearLayout(
        context: Context,
        attrs: AttributeSet?) : LinearLayout(context, attrs), Customizable {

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
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_COLOR -> {
                setBackgroundColor(designValue.color)
            }
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_GRADIENT -> {
                // A new GradientDrawable replaces whatever background was there, including a solid
                // colour from an earlier update.
                background = GradientDrawable(designValue.gradientOrientation, designValue.gradientColors)
            }
        }
    }
}
