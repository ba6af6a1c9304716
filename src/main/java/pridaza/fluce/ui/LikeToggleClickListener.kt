/*
 * Handles taps on one account row's like control. An unfinished earlier action for the row is
 * cancelled first. A new action then starts through performAction with the current shared state,
 * and its Future is kept for the next tap.
 */
package pridaza.fluce.ui

import android.view.View
import android.view.ViewGroup
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref

class LikeToggleClickListener(
        val parent: LikeAccountSetup,
        val currentAction: Ref.ObjectRef<Future<Unit>?>,
        val accountView: ViewGroup) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A pending action is cancelled here before a new one starts.
        if (currentAction.element?.isDone == false) {
            var future = currentAction.element
            if (future != null)
                future.cancel(true)
        }
        currentAction.element =
                parent.setup.performAction(
                        parent.tweet.id,
                        parent.viewer,
                        parent.type.element as String,
                        FriendshipStateCallback(this))
    }
}
