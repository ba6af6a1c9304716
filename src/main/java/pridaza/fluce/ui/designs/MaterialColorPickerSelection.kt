/*
 * Passes the picked color to the callback first, then dismisses the dialog offering the choice.
 */
package pridaza.fluce.ui.designs

import android.app.AlertDialog

class MaterialColorPickerSelection(
    private val callback: Function1<Int, Unit>,
    private val dialog: AlertDialog
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        callback.invoke(color)
        dialog.dismiss()
    }

}
