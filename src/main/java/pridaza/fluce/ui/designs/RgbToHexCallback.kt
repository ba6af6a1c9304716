/*
 * Packs three channels into a color int with Utils.getIntFromColor, then passes the int and its
 * "#RRGGBB" text to the callback.
 */
package pridaza.fluce.ui.designs

import pridaza.fluce.utilities.Utils

class RgbToHexCallback(private val callback: (Int, String) -> Unit) : (Int, Int, Int) -> Unit {
    override fun invoke(red: Int, green: Int, blue: Int) {
        val colorInt = Utils.getIntFromColor(red, green, blue)
        // Masking drops the alpha bits so exactly six digits appear.
        val hexColor = String.format("#%06X", 0xFFFFFF and colorInt)
        callback(colorInt, hexColor)
    }
}
