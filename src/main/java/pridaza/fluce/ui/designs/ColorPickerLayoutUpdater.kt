/*
 * Refreshes the color picker layout after a color change. With several colors the preview shows a
 * gradient in the given orientation, and with one color it shows a flat fill. The hex label always
 * gets the new text. For gradients, the list row at the shared gradientPosition also gets a new
 * swatch and hex.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import pridaza.fluce.R

import kotlin.jvm.internal.Ref

class ColorPickerLayoutUpdater(
    private val colorPickerLayout: View,
    private val gradientPosition: Ref.IntRef,
    private val circularDrawable: ColorDrawableFactory
) : (IntArray, GradientDrawable.Orientation, String) -> Unit {
    override fun invoke(colorArray: IntArray, orientation: GradientDrawable.Orientation, newHex: String) {
        //Update color rectangle
        if (colorArray.size > 1) {
            val circle =
                colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color)
            circle.background =
                GradientDrawable(
                    orientation,
                    colorArray
                )
        } else if (colorArray.size == 1) {
            val circle =
                colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color)
            // An empty array leaves the preview untouched.
            circle.setBackgroundColor(colorArray.get(0))
        }

        //Update hex
        colorPickerLayout.findViewById<TextView>(R.id.dcp_hex).setText(newHex)

        //Update list attributes
        if (colorArray.size > 1) {
            // gradientPosition must index both a child of the color list and colorArray; with
            // stops [red, blue] and position 1, the second row shows blue.
            val colorItem =
                colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                    .getChildAt(gradientPosition.element)
            colorItem.findViewById<ImageView>(R.id.cpci_color)
                .setBackground(circularDrawable(colorArray[gradientPosition.element]))
            colorItem.findViewById<TextView>(R.id.cpci_hex).setText(newHex)
        }
    }
}
