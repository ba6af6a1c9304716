/*
 * Stores the like state reported by a toggle in the shared state reference, then redraws that
 * account row's label from it.
 */
package pridaza.fluce.ui

import android.widget.TextView
import pridaza.fluce.R

class FriendshipStateCallback(val parent: LikeToggleClickListener) : (String) -> Unit {

    override fun invoke(state: String) {
        parent.parent.type.element = state
        parent.parent.setup.updateLikeState(
                parent.parent.type.element as String,
                parent.accountView.findViewById(R.id.vaufs_friendship) as TextView)
    }
}
