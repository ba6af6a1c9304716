/*
 * When the dialog is confirmed, this ignores the clicked button index and passes the callback
 * whatever selection the shared IntRef holds.
 */
package pridaza.fluce.utilities

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class SwitchItemConfirmListener(private val callback: (Int) -> Unit,
                                         private val currentSelection: Ref.IntRef) : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface, i: Int) {
		callback(currentSelection.element)
	}
}
