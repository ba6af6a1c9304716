/*
 * Wires the picker's hex field and three RGB seek bars to a color callback. Calling it wraps the
 * given callback in RgbToHexCallback, sets a hex click listener that receives this object, and
 * installs one seek-bar listener per channel. Each listener reacts only to user drags: it writes
 * the new value into its channel's label, reads the other two bars' current progress and passes
 * the full triple on. The set methods replace existing listeners, so calling invoke again rebinds
 * all four views to the newer callback.
 */
package pridaza.fluce.ui.designs

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import pridaza.fluce.R
import kotlin.jvm.internal.Ref

class ColorPickerListeners(
    val activity: DesignConfigurationActivity,
    val colorPickerLayout: View,
    val updatedColors: Ref.ObjectRef<IntArray>,
    val gradientPosition: Ref.IntRef,
    val updateColors: ColorPickerUpdateColors,
    val updatedOrientation: Ref.ObjectRef<GradientDrawable.Orientation>
) : (Function2<Int, String, Unit>) -> Unit {

    override fun invoke(ccallback: Function2<Int, String, Unit>) {
        // Each seek-bar listener below calls this wrapper with three channel values, never
        // ccallback directly.
        val callback = RgbToHexCallback(ccallback)
        colorPickerLayout.findViewById<TextView>(R.id.dcp_hex).setOnClickListener(
            ColorPickerHexClickListener(this)
        )
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_green)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Progress set from code is ignored, so updating bars programmatically neither
                    // rewrites the label nor triggers the callback.
                    if (!fromUser) return
                    colorPickerLayout.findViewById<TextView>(R.id.dcp_text_green).text = "" + progress
                    // The moved bar's value comes from progress while the other two are read live,
                    // e.g. dragging green to 128 with red at 255 and blue at 0 sends (255, 128,
                    // 0).
                    val r = colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_red).progress
                    val b =
                        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_blue).progress
                    callback.invoke(r, progress, b)
                }

                // Touch start and stop need no handling; only progress changes matter.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_red)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (!fromUser) return
                    colorPickerLayout.findViewById<TextView>(R.id.dcp_text_red).text = "" + progress
                    val g =
                        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_green).progress
                    val b =
                        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_blue).progress
                    // Argument order is red, green, blue whichever bar moved.
                    callback.invoke(progress, g, b)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_blue)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (!fromUser) return
                    colorPickerLayout.findViewById<TextView>(R.id.dcp_text_blue).text =
                        "" + progress
                    val r = colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_red).progress
                    val g =
                        colorPickerLayout.findViewById<SeekBar>(R.id.dcp_seekBar_green).progress
                    callback.invoke(r, g, progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
    }


}
