/*
 * On click, opens a text dialog prefilled with the seek bars' current color as "#RRGGBB". The
 * returned text is parsed with Color.parseColor and written into updatedColors at
 * gradientPosition. It is then passed to updateColors, which moves the bars and refreshes the
 * preview.
 */
package pridaza.fluce.ui.designs

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import pridaza.fluce.R
import pridaza.fluce.utilities.Utils

class ColorPickerHexClickListener(private val state: ColorPickerListeners) : View.OnClickListener {
    override fun onClick(view: View?) {
        val activity = (state.activity.instance as Activity)
        // Masking with 0xFFFFFF drops the alpha byte, so the prefill always has six hex digits.
        Utils.textInputDialog(
            activity, String.format("#%06X", 0xFFFFFF and Utils.getIntFromColor(
                state.colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_red).progress,
                state.colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_green).progress,
                state.colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_blue).progress
            )), activity.getString(R.string.customize_hex_dialog_title)) {
            // Color.parseColor throws on input it cannot parse; the empty catch leaves the colors
            // untouched in that case.
            try {
                val color = Color.parseColor(it)
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                state.updatedColors.element[state.gradientPosition.element] = color
                state.updateColors(red, green, blue, color, state.updatedColors.element, state.updatedOrientation.element)
            } catch (e: Exception) {}
        }
    }
}
