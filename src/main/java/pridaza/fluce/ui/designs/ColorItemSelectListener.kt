/*
 * Handles a tap on a row. It finds the row's current index by its tag and moves the selected
 * marker from the row at gradientPosition to this one. It then stores the index in
 * gradientPosition and sends that color's channels, the whole array and the orientation to
 * updateColors, so the seek bars and the preview follow the new selection.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import pridaza.fluce.R

class ColorItemSelectListener(
    private val owner: ColorItemFactory,
    private val itemView: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val index =
            (0 until owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list).childCount).lastOrNull {
                owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                    .getChildAt(it).tag == itemView.tag
            } ?: -1

        // An index of -1 means the row is no longer in the list, and the click is ignored.
        if (index != -1) {
            owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                .getChildAt(owner.gradientPosition.element)
                .findViewById<ImageView>(R.id.cpci_selected).visibility = View.INVISIBLE

            owner.colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list).getChildAt(index)
                .findViewById<ImageView>(R.id.cpci_selected).visibility = View.VISIBLE
            owner.gradientPosition.element = index

            owner.updateColors(
                Color.red(owner.updatedColors.element[owner.gradientPosition.element]),
                Color.green(owner.updatedColors.element[owner.gradientPosition.element]),
                Color.blue(owner.updatedColors.element[owner.gradientPosition.element]),
                owner.updatedColors.element[owner.gradientPosition.element],
                owner.updatedColors.element,
                owner.updatedOrientation.element
            )
        }
    }
}
