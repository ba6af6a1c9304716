/*
 * When the swatch is tapped, parses the adapter's color string at this index and passes the
 * resulting int to the adapter's callback.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.view.View

class ColorSwatchClickListener(
    private val adapter: DesignConfigurationActivity.ColorPickerAdapter,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.callback(Color.parseColor(adapter.colors[index]))
    }
}
