/*
 * Stores a new friendship state in the owner's row, then refreshes that row's friendship label.
 */
package pridaza.fluce.utilities

import android.widget.TextView
import pridaza.fluce.R

internal class FriendshipStateChangeCallback(private val owner: FollowClickListener) : (String) -> Unit {
    override fun invoke(it: String) {
        owner.row.type.element = it
        // The label shows the state read back from type.element, which was just set.
        owner.row.loader.updateFollowState(owner.row.type.element as String, owner.accountView.findViewById<TextView>(R.id.vaufs_friendship))
    }
}
