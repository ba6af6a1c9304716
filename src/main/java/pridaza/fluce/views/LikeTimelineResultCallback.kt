/*
 * Applies the result of a liked-tweets load to the status timeline. A non-null list replaces the
 * adapter's tweets and hides the loading indicator, while null shows a failure toast. Both
 * branches run on the UI thread through runOnUiThread.
 */
package pridaza.fluce.views

import android.view.View
import android.widget.Toast
import android.support.v7.app.AppCompatActivity
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

class LikeTimelineResultCallback(private val view: StatusTimelineView, private val activity: AppCompatActivity) : (ArrayList<FluceTweet>?)->Unit {
    override fun invoke(tempTimeline: ArrayList<FluceTweet>?) {
        if(tempTimeline!=null) {
            activity.runOnUiThread {
                view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                // The previous contents are discarded, so an empty list leaves the timeline
                // showing no tweets.
                view.statusTimelineAdapter.tweetList.clear()
                view.statusTimelineAdapter.tweetList.addAll(tempTimeline)
                view.statusTimelineAdapter.notifyDataSetChanged()
            }
        }else{
            activity.runOnUiThread {
                Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
