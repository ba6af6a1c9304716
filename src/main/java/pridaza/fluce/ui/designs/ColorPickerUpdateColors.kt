/*
 * Puts the given channels into the red, green and blue seek bars and their number labels. It then
 * formats the color as a hex string and passes the colors, orientation and hex to
 * updateColorPreview.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import pridaza.fluce.R

class ColorPickerUpdateColors(
    private val colorPickerLayout: View,
    private val updateColorPreview: ColorPickerLayoutUpdater
) : (Int, Int, Int, Int, IntArray, GradientDrawable.Orientation) -> Unit {
    override fun invoke(
        red: Int,
        green: Int,
        blue: Int,
        color: Int,
        colors: IntArray,
        orientation: GradientDrawable.Orientation
    ) {
        // Setting progress from code can fire the bars' change listeners with fromUser set to
        // false.
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_red).progress = red
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_green).progress = green
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_blue).progress = blue
        colorPickerLayout.findViewById<TextView>(R.id.dcp_text_red).text = "$red"
        colorPickerLayout.findViewById<TextView>(R.id.dcp_text_green).text = "$green"
        colorPickerLayout.findViewById<TextView>(R.id.dcp_text_blue).text = "$blue"

        // The mask keeps the low 24 bits, so 0xFF336699 becomes "#336699".
        val hexColor = String.format("#%06X", 0xFFFFFF and color)
        updateColorPreview(colors, orientation, hexColor)
    }
}
