/*
 * Runnable that re-applies the design handler to the dialog's view group.
 */
package pridaza.fluce.ui

import android.view.ViewGroup
import pridaza.fluce.Fluce

class DesignUpdater(val likeFromAccountsDialog: ViewGroup) : Runnable {

    override fun run() {
        Fluce.designHandler.updateViewGroup(likeFromAccountsDialog)
    }
}
