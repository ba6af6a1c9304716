/*
 * Takes the result of a query timeline load and shows it in the view's status adapter, replacing
 * what was there. All UI work is sent through runOnUiThread. The optional onDone hook runs only
 * after a successful update.
 */
package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

/**
 * Callback for load timeline for query
 * @property view view that display timeline
 * @property activity activity that display timeline
 */
internal class QueryTimelineCallback(private val view: StatusTimelineView,
                                     private val activity: AppCompatActivity,
                                     private val onDone: (() -> Unit)?) : ((ArrayList<FluceTweet>?) -> Unit) {

    override fun invoke(tweets: ArrayList<FluceTweet>?) {
        // A null list marks a failed load.
        if (tweets != null) {
            activity.runOnUiThread {
                view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                view.statusTimelineAdapter.tweetList.clear()
                view.statusTimelineAdapter.tweetList.addAll(tweets)
                view.statusTimelineAdapter.notifyDataSetChanged()
                // Runs after notifyDataSetChanged, so the hook sees the new list; a failed load
                // never calls it.
                onDone?.invoke()
            }
        } else {
            //Unable to downloand tweets.
            activity.runOnUiThread {
                // The failure path only shows a toast and leaves the loading indicator as it was.
                Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

}
