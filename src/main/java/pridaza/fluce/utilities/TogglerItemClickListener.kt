/*
 * A click flips the shared boolean in defaultState, sets vsit_switch to match and passes the new
 * value to callback.
 */
package pridaza.fluce.utilities

import android.view.View
import android.widget.Switch
import pridaza.fluce.R
import kotlin.jvm.internal.Ref

internal class TogglerItemClickListener(
        private val toggler: View,
        private val defaultState: Ref.BooleanRef,
        private val callback: (Boolean) -> Unit): View.OnClickListener {

    override fun onClick(view: View) {
        // The work runs later from the runnable posted to the switch, not within onClick itself.
        toggler.findViewById<Switch>(R.id.vsit_switch).post {
            defaultState.element = !defaultState.element
            toggler.findViewById<Switch>(R.id.vsit_switch).isChecked = defaultState.element
            callback(defaultState.element)
        }
    }

}
