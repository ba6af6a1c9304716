package pridaza.fluce.customizableUserinterface

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.design.widget.TabLayout
import android.util.AttributeSet

import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler

class CustomizableTabLayout(
        context: Context,
        attrs: AttributeSet?) : TabLayout(context, attrs), Customizable {

    private var innerKey = ""

    // The key is only taken from the layout attributes; assignments are ignored.
    override var key: String
        get() = innerKey
        set(value) {}

    init {

        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Customizable, 0, 0)
        try {
            // A missing attribute leaves the key empty rather than failing construction.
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
                // Primary text sets the unselected tab color and secondary sets the selected one;
                // each keeps the other's current value.
                when (designValue.key) {
                    "toolbar_primary_text_color" -> {
                        //Ternary to always use a color. Otherwise it can occur, that it is the selected one.
                        //Worst case is that all colors are the same.
                        val selectedColor = if(tabTextColors != null) {
                            // Falls back to the new color when no selected-state color exists, so
                            // both states may end up identical.
                            tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected)!!
                                    , designValue.color)
                        } else designValue.color

                        setTabTextColors(designValue.color, selectedColor)
                    }
                    "toolbar_secondary_text_color" -> {

                        //Ternary to always use a color. Otherwise it can occur, that it is the selected one.
                        //Worst case is that all colors are the same.
                        val defaultColor = if(tabTextColors != null) {
                            // Keeps the existing unselected color; with no colors yet, both states
                            // get the new color.
                            tabTextColors!!.defaultColor
                        } else designValue.color

                        setTabTextColors(defaultColor, designValue.color)
                    }
                }
            }
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_COLOR -> {
                setBackgroundColor(designValue.color)
            }
            // A gradient replaces any plain background color set earlier, and vice versa.
            FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_GRADIENT -> {
                background = GradientDrawable(designValue.gradientOrientation, designValue.gradientColors)
            }
        }
    }
}
