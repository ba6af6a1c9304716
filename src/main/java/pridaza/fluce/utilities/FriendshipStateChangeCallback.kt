package pridaza.fluce.utilities

import android.widget.TextView
import pridaza.fluce.R

class FriendshipStateChangeCallback(private val owner: AccountFriendshipCallback) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the new state first so the next toggle starts from it, then refreshes the label.
        owner.each.type.element = it
        owner.each.panel.updateFollowState(owner.each.type.element as String, owner.accountView.findViewById<TextView>(R.id.vaufs_friendship))
    }
}
