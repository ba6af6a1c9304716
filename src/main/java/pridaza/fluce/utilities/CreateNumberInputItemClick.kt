/*
 * Click listener that opens a number dialog starting from the shared IntRef value. Because the ref
 * is shared, the confirmed number persists for later clicks and for any other holder of the same
 * ref.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.View

import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView

import kotlin.jvm.internal.Ref

internal class CreateNumberInputItemClick(private val activity: Activity,
                                          private val defaultState : Ref.IntRef,
                                          private val dialogTitle : String,
                                          private val numberInput : View,
                                          private val callback : (state : Int) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        Utils.numberInputDialog(activity, defaultState.element, dialogTitle){
            // Written before the label and the callback so both read the newly chosen number.
            defaultState.element = it
            numberInput.findViewById<CustomizableTextView>(R.id.vsini_input).text = "${defaultState.element}"
            callback(defaultState.element)
        }
    }
}
