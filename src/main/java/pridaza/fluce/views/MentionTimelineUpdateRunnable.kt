/*
 * Replaces the status timeline's tweets with the given list and hides the loading indicator.
 * Because it changes views, it has to be run on the UI thread.
 */
package pridaza.fluce.views

import android.view.View
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

class MentionTimelineUpdateRunnable(private val view: StatusTimelineView, private val tweets: ArrayList<FluceTweet>) : Runnable {
    override fun run() {
        view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
        view.statusTimelineAdapter.tweetList.clear()
        view.statusTimelineAdapter.tweetList.addAll(tweets)
        view.statusTimelineAdapter.notifyDataSetChanged()
    }
}
