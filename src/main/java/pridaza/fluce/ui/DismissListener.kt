/*
 * Closes the given AlertDialog when the attached view is clicked.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View

/**
 * dismiss dialog
 */

internal class DismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
