/*
 * Handles a tap on a row's remove button. It finds the row's index by its tag, drops that entry
 * from updatedColors and removes the view at the same index, so the list and the array stay
 * aligned. It then shifts gradientPosition so it points at a remaining color, shows that row's
 * marker and sends its channels to updateColors. Once fewer than two colors remain, the list is
 * emptied and its scroll view hidden.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import pridaza.fluce.R

class ColorItemRemoveListener(private val owner: ColorItemFactory, private val itemView: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Yields -1 when no child carries this row's tag, for example after the list was cleared,
        // so a stale click does nothing.
        val index =
            (0 until owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list).childCount).lastOrNull {
                owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list).getChildAt(it).tag ==
                        itemView.tag
            } ?: -1

        if (index != -1) {
            val removedColors = owner.updatedColors.element.filterIndexed { pos, _ ->
                pos != index
            }.toIntArray()
            owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .removeViewAt(index)
            owner.updatedColors.element = removedColors
            // Example with four colors and index 2 selected: removing 2 selects 1, removing 0
            // selects 1, which is the same color shifted down, and removing 3 leaves 2. Removing 0
            // while 0 is selected gives -1, which is clamped to 0.
            if (owner.gradientPosition.element == index) {
                owner.gradientPosition.element -= 1
                if (owner.gradientPosition.element < 0) {
                    owner.gradientPosition.element = 0
                }
            } else if (owner.gradientPosition.element > index) {
                owner.gradientPosition.element -= 1
            } else if (owner.gradientPosition.element >= owner.updatedColors.element.size) {
                owner.gradientPosition.element = owner.updatedColors.element.size - 1
            }
            // The removed row may have carried the marker, so the marker is set on the row that
            // now holds the selection.
            owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .getChildAt(owner.gradientPosition.element).
                    findViewById<ImageView>(R.id.cpci_selected).visibility = View.VISIBLE
            owner.updateColors(
                Color.red(owner.updatedColors.element[owner.gradientPosition.element]),
                Color.green(owner.updatedColors.element[owner.gradientPosition.element]),
                Color.blue(owner.updatedColors.element[owner.gradientPosition.element]),
                owner.updatedColors.element[owner.gradientPosition.element],
                owner.updatedColors.element,
                owner.updatedOrientation.element
            )

            // With fewer than two colors left, clear and hide the color list
            if (owner.updatedColors.element.size < 2) {
                owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                    .removeAllViews()

                owner.colorPickerLayout.findViewById<ScrollView>(R.id.dcp_color_scroll).visibility = View.GONE
            }
        }
    }
}
