/*
 * Commits the colors picked in a dialog to a design value on click, hands it to the callback with
 * a gradient flag, then closes the dialog.
 */
package pridaza.fluce.ui.designs

import android.app.AlertDialog
import android.view.View

import pridaza.fluce.app.FluceDesignHandler

import kotlin.jvm.internal.Ref

class ApplyColorsClickListener(
    private val designValue: FluceDesignHandler.DesignValue,
    private val updatedColors: Ref.ObjectRef<IntArray>,
    private val callback: (FluceDesignHandler.DesignValue, Boolean) -> Unit,
    private val gradientAllowed: Boolean,
    private val alertDialog: AlertDialog
) : View.OnClickListener {

    /**
     * Three colors with gradientAllowed true send true; one color, or gradientAllowed false, sends
     * false, and color always takes the first entry.
     */
    override fun onClick(p0: View) {
        //Set Primary Color
        designValue.color = (updatedColors.element as IntArray).first()

        //Set Color Array if gradient
        designValue.gradientColors = updatedColors.element as IntArray

        //Call Callback
        callback(
            designValue,
            (updatedColors.element as IntArray).size > 1 && gradientAllowed
        )

        //Close dialog
        alertDialog.dismiss()
    }
}
