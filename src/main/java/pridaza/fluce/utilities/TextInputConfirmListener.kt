/*
 * When the dialog is confirmed, this passes the EditText's text to the callback, or defaultValue
 * when the field is empty; the clicked button index is ignored.
 */
package pridaza.fluce.utilities

import android.content.DialogInterface
import android.widget.EditText

internal class TextInputConfirmListener(private val callback: (String) -> Unit,
                                        private val editText: EditText,
                                        private val defaultValue: String) : DialogInterface.OnClickListener {
	override fun onClick(di: DialogInterface, i: Int) {
		callback(if (editText.text.isNotEmpty()) editText.text.toString() else defaultValue)
	}
}
