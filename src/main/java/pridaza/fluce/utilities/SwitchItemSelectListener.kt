/*
 * Stores each clicked item index in the shared IntRef; nothing is reported until something reads
 * it.
 */
package pridaza.fluce.utilities

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class SwitchItemSelectListener(private val currentSelection: Ref.IntRef) : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface?, element: Int) {
		currentSelection.element = element
	}
}
