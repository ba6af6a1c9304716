/*
 * Handles a click on an account row's friendship control. It first cancels the row's previous
 * friendship request if that request is still running. It then starts a FriendshipToggle for the
 * row's account and its current type, and stores the toggle as the row's pending action.
 */
package pridaza.fluce.utilities

import android.view.View
import android.view.ViewGroup
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref

internal class FollowClickListener(
        val row: AccountViewRunnable,
        val currentAction: Ref.ObjectRef<Future<*>?>,
        val accountView: ViewGroup
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Cancel the still running action
        if (currentAction.element != null) {
            if (!currentAction.element!!.isDone) {
                currentAction.element!!.cancel(true)
            }
        }

        // Start the new action
        currentAction.element = FriendshipToggle(
                row.loader.userid,
                row.account,
                row.type.element,
                FriendshipStateChangeCallback(this@FollowClickListener)
        )
    }
}
