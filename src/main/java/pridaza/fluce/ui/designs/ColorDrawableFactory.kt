/*
 * Builds a new circular swatch for one color on each call: a solid oval with a one-pixel outline
 * in the staticColor resource.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

import pridaza.fluce.R

class ColorDrawableFactory(private val activity: DesignConfigurationActivity) : (Int) -> Drawable {
    override fun invoke(color: Int): Drawable {
        val circularDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(color, color)
        )
        // The solid fill replaces the two equal gradient stops passed to the constructor.
        circularDrawable.setColor(color)
        circularDrawable.shape = GradientDrawable.OVAL
        circularDrawable.setStroke(1, activity.instance.resources.getColor(R.color.staticColor))
        return circularDrawable
    }
}
