/*
 * Click listener that ignores the clicked view and runs the given action.
 */
package pridaza.fluce.utilities

import android.view.View

internal class CreateLabelItemClick(private val onClickAction : () -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        onClickAction()
    }
}
