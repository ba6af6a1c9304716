package pridaza.fluce.utilities

import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import java.util.concurrent.Future

/**
 * Toggles the tweet's like state for this row's account.
 */
internal class FriendshipClickListener(val outer: AccountRowRunnable, private val currentAction: Ref.ObjectRef<Future<Unit>?>, val accountView: ViewGroup) : View.OnClickListener {
    /**
     * [currentAction] holds the last Future for this row only.
     */
    override fun onClick(v: View?) {
        if (currentAction.element != null && !currentAction.element!!.isDone) {
            currentAction.element!!.cancel(true)
        }
        // Starts from the stored state. The callback fires right away and again when the request
        // succeeds or fails.
        currentAction.element = ToggleLikeStateAction(outer.status.id, outer.oauthAccount, outer.likeState.element!!, FriendshipStateCallback(this))
    }
}
