/*
 * Opens the activity's material color picker on click. For each color the picker returns, it
 * writes that color into the shared array at gradientPosition and redraws the picker through
 * updateColors with the color's red, green and blue parts.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

import kotlin.jvm.internal.Ref

class MaterialPickerClickListener(
    private val activity: DesignConfigurationActivity,
    private val updatedColors: Ref.ObjectRef<IntArray>,
    private val gradientPosition: Ref.IntRef,
    private val updateColors: (Int, Int, Int, Int, IntArray, GradientDrawable.Orientation) -> Unit,
    private val updatedOrientation: Ref.ObjectRef<GradientDrawable.Orientation>
) : View.OnClickListener {

    override fun onClick(p0: View) {
        activity.createMaterialColorPicker { colorInt ->
            //Update distinct colors
            val updatedRed = Color.red(colorInt)
            val updatedGreen = Color.green(colorInt)
            val updatedBlue = Color.blue(colorInt)

            //Update color array
            (updatedColors.element as IntArray)[gradientPosition.element] = colorInt

            //Update UI
            updateColors.invoke(
                updatedRed,
                updatedGreen,
                updatedBlue,
                colorInt,
                updatedColors.element as IntArray,
                updatedOrientation.element as GradientDrawable.Orientation
            )
        }
    }
}
