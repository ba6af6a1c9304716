/*
 * Click listener that starts UserProfileActivity for the tweet's originalUser, passing that user's
 * id and object as extras, then calls appendEnterTransition on the activity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.UserProfileActivity

class OpenUserProfileClickListener(private val activity: Activity,
                                   private val tweet: FluceTweet):
        View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, UserProfileActivity::class.java)
        // The keys "user" and "userItem" must match those that UserProfileActivity reads.
        intent.putExtra("user", tweet.originalUser.id)
        intent.putExtra("userItem", tweet.originalUser)
        activity.startActivity(intent)
        activity.appendEnterTransition()
    }
}
