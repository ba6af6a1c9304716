/*
 * Adapts a Kotlin function to View.OnClickListener, passing the clicked view on unchanged.
 */
package pridaza.fluce.utilities

import android.view.View

internal class UtilsKtSamOnClickListener(private val function: (View) -> Unit) : View.OnClickListener {
	override fun onClick(view: View) {
		function(view)
	}

}
