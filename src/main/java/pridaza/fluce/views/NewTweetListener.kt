/*
 * On the UI thread, puts a newly arrived tweet at the top of the adapter and shows a notification.
 * This happens only once the timeline's cache has loaded; calls made before that do nothing.
 */
package pridaza.fluce.views

import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.items.FluceTweet

class NewTweetListener(private val view: StatusTimelineView,
                       private val homeTimeline: FluceHomeTimelineHandler.HomeTimeline) : ((FluceTweet) -> Unit) {
    override fun invoke(tweet: FluceTweet) {
        view.activity.runOnUiThread {
            if (homeTimeline.cacheLoaded) {
                view.launcherActivity.showNotification(0)
                view.statusTimelineAdapter.tweetList.add(0, tweet)

                view.statusTimelineAdapter.notifyItemInserted(0)
            }
        }
    }
}
