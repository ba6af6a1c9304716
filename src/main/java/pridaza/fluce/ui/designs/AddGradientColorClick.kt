/*
 * Forwards every click to the wrapped AddGradientColor action, ignoring the clicked view.
 */
package pridaza.fluce.ui.designs

import android.view.View

class AddGradientColorClick(
    private val addGradientColor: AddGradientColor
) : View.OnClickListener {

    override fun onClick(p0: View?) {
        addGradientColor.invoke()
    }

}
