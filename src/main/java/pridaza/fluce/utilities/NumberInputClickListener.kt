package pridaza.fluce.utilities

import android.content.DialogInterface
import android.widget.EditText

class NumberInputClickListener(private val callback: (Int) -> Unit, private val editText: EditText, private val defaultValue: Int): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Empty input falls back to the default value. Text that is not a number, or is out of Int
        // range, also falls back to the default value.
        callback(editText.text.toString().toIntOrNull() ?: defaultValue)
    }
}
