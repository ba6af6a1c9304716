/*
 * Runnable that applies the current design handler's styling to one dialog view group.
 */
package pridaza.fluce.ui

import android.view.ViewGroup
import pridaza.fluce.Fluce

class SwitchAccountDialogRefresher(private val switchAccountDialog: ViewGroup): Runnable {

    override fun run() {
        Fluce.designHandler.updateViewGroup(switchAccountDialog)
    }

}
