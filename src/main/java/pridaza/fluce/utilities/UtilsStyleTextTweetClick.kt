/*
 * A click action that starts TweetActivity for the stored tweet, putting its originalId under
 * "status" and the tweet itself under "statusItem", then calls appendEnterTransition after
 * startActivity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.TweetActivity

internal class UtilsStyleTextTweetClick(private val activity: Activity,
                                        private val fluceTweet: FluceTweet) : () -> Unit {
	override fun invoke() {
		val startIntent = Intent(activity, TweetActivity::class.java)
		startIntent.putExtra("status", fluceTweet.originalId)
		startIntent.putExtra("statusItem", fluceTweet)
		activity.startActivity(startIntent)
		activity.appendEnterTransition()
	}
}
