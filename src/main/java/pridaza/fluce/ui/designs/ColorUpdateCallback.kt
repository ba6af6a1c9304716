/*
 * Puts a newly chosen color into the slot at gradientPosition in the shared color array. It also
 * stores the color's red, green and blue parts in shared refs and redraws the picker through
 * updateColors, all on the UI thread.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import kotlin.jvm.internal.Ref

class ColorUpdateCallback(
    private val activity: DesignConfigurationActivity,
    private val updatedRed: Ref.IntRef,
    private val updatedGreen: Ref.IntRef,
    private val updatedBlue: Ref.IntRef,
    private val updatedColors: Ref.ObjectRef<IntArray>,
    private val gradientPosition: Ref.IntRef,
    private val updateColors: (Int, Int, Int, Int, IntArray, GradientDrawable.Orientation) -> Unit,
    private val updatedOrientation: Ref.ObjectRef<GradientDrawable.Orientation>
) : (Int, String) -> Unit {
    /**
     * On the UI thread this runs at once; from any other thread it is queued, so the refs may
     * change after this returns.
     */
    override fun invoke(colorInt: Int, oppositeHex: String) {
        //Layout updates have to be executed on the UI thread
        activity.runOnUiThread {
            //Update distinct colors
            updatedRed.element = Color.red(colorInt)
            // For 0xFF336699 the three refs become 51, 102 and 153, and alpha is dropped.
            updatedGreen.element = Color.green(colorInt)
            updatedBlue.element = Color.blue(colorInt)

            //Update color array
            (updatedColors.element as IntArray)[gradientPosition.element] = colorInt

            //Update UI
            updateColors.invoke(
                updatedRed.element,
                updatedGreen.element,
                updatedBlue.element,
                colorInt,
                updatedColors.element as IntArray,
                updatedOrientation.element as GradientDrawable.Orientation
            )
        }
    }
}
