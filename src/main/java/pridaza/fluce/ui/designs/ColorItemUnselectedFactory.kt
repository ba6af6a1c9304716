/*
 * Adapts ColorItemFactory to two arguments and always builds rows without the selected marker.
 */
package pridaza.fluce.ui.designs

import android.view.View

class ColorItemUnselectedFactory(private val colorItemFactory: ColorItemFactory) :
    (Int, String) -> View {
    override fun invoke(color: Int, hexColor: String): View {
        return colorItemFactory.invoke(color, hexColor, false)
    }
}
