/*
 * Makes a click anywhere on the item view flip its vrti_checkbox, so the box is not the only tap
 * target.
 */
package pridaza.fluce.ui

import android.view.View
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableCheckBox

/**
 * toggles the item's checkbox on click
 */

internal class CheckboxToggleListener(private val itemView: View) : View.OnClickListener {
    override fun onClick(p0: View?) {
        itemView.findViewById<CustomizableCheckBox>(R.id.vrti_checkbox).toggle()
    }
}
