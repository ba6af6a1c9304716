package pridaza.fluce.utilities

import android.widget.TextView
import pridaza.fluce.R

/**
 * Updates the [likeState] with the new action performed by [ToggleLikeStateAction] and updates the friendship status using the [updateLikeState] lambda.
 */
internal class FriendshipStateCallback(private val outer: FriendshipClickListener) : (String) -> Unit {
    /**
     * Stores the state first, so the next click toggles from the state the UI now shows.
     */
    override fun invoke(state: String) {
        outer.outer.likeState.element = state
        val updateLikeState = outer.outer.outer.updateLikeState
        val friendship = outer.accountView.findViewById(R.id.vaufs_friendship) as TextView
        // Goes through UpdateLikeStateAction, which switches to the UI thread, because this can
        // run from the background task.
        updateLikeState.invoke(outer.outer.likeState.element!!, friendship)
    }
}
