/*
 * A click opens Utils.textInputDialog prefilled with the shared string in defaultState; the
 * entered text is stored back, shown in the vsiti_input view and passed to callback.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import kotlin.jvm.internal.Ref

internal class TextInputItemClickListener(
        private val activity: Activity,
        private val defaultState: Ref.ObjectRef<String>,
        private val dialogTitle: String,
        private val textInput: View,
        private val callback: (String) -> Unit): View.OnClickListener {

    override fun onClick(view: View) {
        Utils.textInputDialog(activity, defaultState.element, dialogTitle) {
            // Because defaultState is a shared Ref, the next click prefills the dialog with this
            // new value.
            defaultState.element = it
            textInput.findViewById<CustomizableTextView>(R.id.vsiti_input).text = defaultState.element
            callback(defaultState.element)
        }
    }
}
