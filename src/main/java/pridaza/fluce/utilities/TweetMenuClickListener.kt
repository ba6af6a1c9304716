/*
 * Click listener that does no work of its own and hands its activity, tweet, userid and
 * deleteEvent to Utils.createTweetMenu on each click.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.View

import pridaza.fluce.items.FluceTweet


class TweetMenuClickListener(private val activity: Activity,
                             private val tweet: FluceTweet,
                             private val userid: String,
                             private val deleteEvent: (Long) -> Unit):
        View.OnClickListener {

    override fun onClick(view: View) {
        Utils.createTweetMenu(activity, tweet, userid, deleteEvent)
    }
}
