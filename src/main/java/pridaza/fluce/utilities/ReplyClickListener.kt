/*
 * Click listener that opens NewTweetActivity to reply, passing the tweet under the "reply" key,
 * then calls appendEnterTransition on the activity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.NewTweetActivity

class ReplyClickListener(private val activity: Activity, private val tweet: FluceTweet):
        View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, NewTweetActivity::class.java)
        intent.putExtra("reply", tweet)
        activity.startActivity(intent)
        activity.appendEnterTransition()
    }
}
