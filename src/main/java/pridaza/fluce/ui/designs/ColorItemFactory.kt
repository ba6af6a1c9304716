/*
 * Builds one row view for the color list: it inflates the item layout, fills in the hex text and
 * the swatch drawable, and shows the selected marker when asked. Each row gets a random UUID tag,
 * which the select and remove listeners use to find the row's current position in dcp_color_list,
 * because positions shift as rows are removed. The factory passes itself to both listeners, so
 * they read and write the same Ref holders for the selected index, the colors and the orientation.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pridaza.fluce.R
import java.util.UUID
import kotlin.jvm.internal.Ref

class ColorItemFactory(
    val activity: DesignConfigurationActivity,
    val circularDrawable: ColorDrawableFactory,
    val colorPickerLayout: View,
    val gradientPosition: Ref.IntRef,
    val updateColors: ColorPickerUpdateColors,
    val updatedColors: Ref.ObjectRef<IntArray>,
    val updatedOrientation: Ref.ObjectRef<GradientDrawable.Orientation>
) : (Int, String, Boolean) -> View {

    override fun invoke(color: Int, hexColor: String, selected: Boolean): View {
        // Inflating with a null parent returns a detached row and ignores the layout params of the
        // XML root, so whoever calls this must add the row to a container.
        val colorItem =
            activity.layoutInflater.inflate(R.layout.view_color_picker_color_item, null)
        colorItem.findViewById<TextView>(R.id.cpci_hex).text = hexColor
        colorItem.findViewById<ImageView>(R.id.cpci_color)
            .background = circularDrawable(color)
        colorItem.tag = UUID.randomUUID().toString()

        if (selected) {
            colorItem.findViewById<ImageView>(R.id.cpci_selected).visibility =
                View.VISIBLE
        }

        colorItem.setOnClickListener(
            ColorItemSelectListener(
                this,
                colorItem
            )
        )
        colorItem.findViewById<ImageView>(R.id.cpci_remove).setOnClickListener(
            ColorItemRemoveListener(
                this,
                colorItem
            )
        )

        return colorItem
    }
}
