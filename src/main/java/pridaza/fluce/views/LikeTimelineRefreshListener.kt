/*
 * Reloads a user's liked tweets when the swipe-to-refresh gesture fires and puts them into the
 * status timeline list. The load's callback always stops the refresh spinner. It then either
 * replaces the adapter's tweets and hides the loading indicator, or shows a failure toast.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

class LikeTimelineRefreshListener(private val view: StatusTimelineView, private val fluceOauthAccount: FluceOauthAccount, private val userid: String, private val activity: AppCompatActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // The fixed arguments 1 and 200 are passed through unchanged, and the lambda receives the
        // loaded list, or null, which is treated as a failure.
        view.loadLikeTimelineTweets(fluceOauthAccount, userid, 1, 200) {
            // Stopping the spinner is posted to the layout, so it runs on the UI thread whichever
            // thread calls back, and it happens on both outcomes.
            view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
            }
            if(it!=null) {
                activity.runOnUiThread {
                    view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                    // Clear followed by addAll replaces the list rather than merging into it, and
                    // notifyDataSetChanged then redraws every row.
                    view.statusTimelineAdapter.tweetList.clear()
                    view.statusTimelineAdapter.tweetList.addAll(it)
                    view.statusTimelineAdapter.notifyDataSetChanged()
                }
            }else{
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
