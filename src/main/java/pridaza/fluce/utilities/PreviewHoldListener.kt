/*
 * Reacts to a finger moving over the action views of a tweet's peek preview. Entering a view
 * vibrates briefly and runs its background transition forward, leaving runs it back, and releasing
 * triggers that view's action. Reply and expand are handled here, while like and retweet go to the
 * optional callback with the state they should change to.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Vibrator
import android.view.View
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.NewTweetActivity
import java.io.Serializable

class PreviewHoldListener(
        val activity: Activity,
        val fluceTweet: FluceTweet,
        val callback:((type:String,value:Boolean)->Unit)?
) : PeekAndPop.OnHoldAndReleaseListener {
    /**
     * The view must not be null and its background must be a TransitionDrawable, or these casts
     * throw.
     */
    override fun onHold(view: View?, position: Int) {
        // Vibrate
        val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(50)

        // Start transition
        (view!!.background as TransitionDrawable).startTransition(100)
    }

    override fun onLeave(view: View?, position: Int) {
        // Stop transition
        (view!!.background as TransitionDrawable).reverseTransition(100)
    }

    override fun onRelease(view: View, position: Int) {
        // Dispatch on the released action view
        when (view.id) {
            R.id.dmip_reply -> {
                // ***> Open reply composer
                val intent = Intent(activity,NewTweetActivity::class.java)
                intent.putExtra("reply",fluceTweet as Serializable)
                activity.startActivity(intent)
                appendEnterTransition(activity)
            }

            R.id.dmip_like -> {
                // The negated flag is the requested new state. For example, an already liked tweet
                // sends ("like", false).
                callback?.invoke("like", !fluceTweet.isFavorited)
            }

            R.id.dmip_retweet -> {
                callback?.invoke("retweet", !fluceTweet.isRetweetedByMe)
            }

            R.id.dmip_expand -> {
                // Check if there is media
                if (fluceTweet.mediaEntities.size <= position) return

                // This is reached only when the position indexes an existing media entity. The
                // whole tweet is handed over.
                Utils.showImage(activity, fluceTweet)
            }
        }
    }
}
