package pridaza.fluce.views

import android.view.View
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

/**
 * Runnable to add a list of tweets on user media timeline
 * @property view view that display timeline
 * @property tweets tweets to display
 */
internal class UserMediaTweetsAdder(private val view: StatusTimelineView,
                                    private val tweets: ArrayList<FluceTweet>) : Runnable {

    override fun run() {
        view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
        // Clearing before adding makes this a full replacement of the media timeline, not an
        // append.
        view.mediaTimelineAdapter.tweetList.clear()
        view.mediaTimelineAdapter.tweetList.addAll(tweets)
        view.mediaTimelineAdapter.notifyDataSetChanged()
    }

}
