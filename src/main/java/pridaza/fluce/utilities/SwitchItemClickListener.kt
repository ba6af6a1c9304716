/*
 * A click opens Utils.switchItemDialog at the shared index in defaultState; the picked index is
 * stored back, its label from states is shown in the vsis_input view, and the index goes to
 * callback.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import kotlin.jvm.internal.Ref

internal class SwitchItemClickListener(
        private val activity: Activity,
        private val defaultState: Ref.IntRef,
        private val states: Array<String>,
        private val dialogTitle: String,
        private val textInput: View,
        private val callback: (Int) -> Unit): View.OnClickListener {

    override fun onClick(view: View) {
        Utils.switchItemDialog(activity, defaultState.element, states, dialogTitle) {
            defaultState.element = it
            // The picked index must lie within states, or this lookup throws.
            textInput.findViewById<CustomizableTextView>(R.id.vsis_input).text = states[defaultState.element]
            callback(defaultState.element)
        }
    }
}
