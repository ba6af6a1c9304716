/*
 * Hides the loading indicator in the owner's peek view. It is posted to the UI thread once the
 * preview image is ready.
 */
package pridaza.fluce.utilities

import android.view.View
import android.widget.LinearLayout
import pridaza.fluce.R

internal class HideLoadingRunnable(
        val listener: PreviewImageListener
)  : Runnable {
    override fun run() {
        val view = listener.owner.peekAndPop.peekView
        (view.findViewById(R.id.dmip_loading) as LinearLayout).visibility = View.GONE
    }
}
