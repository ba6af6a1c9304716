/*
 * Image view that reads its key from the Customizable styleable when built. When it gets a tint
 * colour design value, it applies that colour as a colour filter over its image. Null values and
 * other value types do nothing.
 */
package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableImageView(
        context: Context,
        attrs: AttributeSet?) : ImageView(context, attrs), Customizable {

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

    override fun handleDesignUpdate(designValue: FluceDesignHandler.DesignValue?){
        if (designValue == null) {
            return;
        }

        when (designValue.designValueType) {
            FluceDesignHandler.DesignValue.DesignValueType.TINT_COLOR -> {
                // A single-colour filter blends in source-atop mode, so the colour fills the
                // image's opaque areas.
                setColorFilter(designValue.color)
            }
        }
    }

}
