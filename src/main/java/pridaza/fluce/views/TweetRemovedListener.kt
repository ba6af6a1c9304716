/*
 * On the UI thread, removes every adapter entry whose id or originalId matches the given id, so
 * both a tweet and its retweets go. This happens only after the timeline's cache has loaded.
 */
package pridaza.fluce.views

import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.items.FluceTweet

import java.util.ArrayList

class TweetRemovedListener(private val view: StatusTimelineView,
                           private val homeTimeline: FluceHomeTimelineHandler.HomeTimeline) : ((Long) -> Unit) {
    override fun invoke(id: Long) {
        view.activity.runOnUiThread {
            if (homeTimeline.cacheLoaded) {
                // Matches are collected first and removed in a second pass, because removing while
                // iterating the same list would throw.
                val toRemove = ArrayList<FluceTweet>()
                for (tweet in view.statusTimelineAdapter.tweetList) {
                    if (tweet.originalId == id || tweet.id == id) {
                        toRemove.add(tweet)
                    }
                }

                for (tweet in toRemove) {
                    // Each position is looked up again because earlier removals shift the indices
                    // of later entries.
                    val position = view.statusTimelineAdapter.tweetList.indexOf(tweet)
                    view.statusTimelineAdapter.tweetList.removeAt(position)
                    view.statusTimelineAdapter.notifyItemRemoved(position)
                }
            }
        }
    }
}
