/*
 * Appends a new gradient stop, copied from the last color, to the shared color array and mirrors
 * it in the picker's color list. The array and the selected position live in Ref holders, so
 * callers holding the same Refs see the change. Rows are added to the list and one is marked
 * selected, then the preview is refreshed with the new array, orientation and the copied color's
 * hex text.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import pridaza.fluce.R
import kotlin.jvm.internal.Ref

class AddGradientColor(
    private val updatedColors: Ref.ObjectRef<IntArray>,
    private val colorPickerLayout: View,
    private val colorItemFactory: ColorItemUnselectedFactory,
    private val gradientColorItemFactory: ColorItemFactory,
    private val gradientPosition: Ref.IntRef,
    private val colorPreviewUpdater: ColorPickerLayoutUpdater,
    private val updatedOrientation: Ref.ObjectRef<GradientDrawable.Orientation>
) : () -> Unit {

    override fun invoke() {
        // The new gradient stop starts as a copy of the last color
        val lastColor: Int = updatedColors.element.last()
        // The array grows by one slot, e.g. [A, B] becomes [A, B, B], with the loop copying every
        // old color and the last slot taking the copy.
        val newColors = IntArray(updatedColors.element.size + 1)
        var i = 0
        for (e in updatedColors.element) {
            newColors[i] = e
            i++
        }
        newColors[i] = lastColor
        updatedColors.element = newColors
        // Size two means only one color was present before this call, so the scroll list is made
        // visible and a row is added for each of the two colors.
        if (updatedColors.element.size == 2) {
            colorPickerLayout.findViewById<ScrollView>(R.id.dcp_color_scroll).visibility =
                View.VISIBLE
            val firstColor = updatedColors.element[0]
            colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .addView(
                    colorItemFactory.invoke(
                        firstColor,
                        String.format("#%06X", 0xFFFFFF and firstColor)
                    )
                )
            val secondColor = updatedColors.element[1]
            colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .addView(
                    gradientColorItemFactory.invoke(
                        secondColor,
                        String.format("#%06X", 0xFFFFFF and secondColor),
                        true
                    )
                )
        } else {
            // With three or more colors, the check mark of the currently selected row is hidden
            // before the new row is appended.
            val view = colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .getChildAt(gradientPosition.element)
            view.findViewById<ImageView>(R.id.cpci_selected).visibility =
                View.INVISIBLE
            val newColor = updatedColors.element.last()
            colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .addView(
                    gradientColorItemFactory.invoke(
                        newColor,
                        String.format("#%06X", 0xFFFFFF and newColor),
                        true
                    )
                )
        }
        // The new last stop becomes the selected position, e.g. index 2 for three colors.
        gradientPosition.element = updatedColors.element.size - 1
        colorPreviewUpdater.invoke(
            updatedColors.element,
            updatedOrientation.element,
            String.format("#%06X", 0xFFFFFF and lastColor)
        )
    }

}
