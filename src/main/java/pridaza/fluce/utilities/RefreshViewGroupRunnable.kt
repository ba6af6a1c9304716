/*
 * Reapplies the design handler's styling to the given view group whenever this runnable is
 * executed.
 */
package pridaza.fluce.utilities

import android.view.ViewGroup
import pridaza.fluce.Fluce

/**
 * Update the viewGroup's theme.
 */
internal class RefreshViewGroupRunnable(val likeFromAccountsDialog: ViewGroup) : Runnable {
    override fun run() {
        Fluce.designHandler.updateViewGroup(likeFromAccountsDialog)
    }
}
