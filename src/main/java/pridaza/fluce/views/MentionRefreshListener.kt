/*
 * Reloads the mention timeline on a swipe-to-refresh gesture and replaces everything the adapter
 * shows with the downloaded tweets. onRefresh passes a callback to
 * StatusTimelineView.loadMentionTimelineTweets. That callback first stops the refresh spinner,
 * then either swaps the adapter contents or shows a failure toast, depending on whether a list
 * came back.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

/**
 * Callback for swipe to refresh with load mention timeline
 * @property view view that display timeline
 * @property activity activity that display timeline
 */
internal class MentionRefreshListener(private val view: StatusTimelineView,
                                      private val fluceOauthAccount: FluceOauthAccount,
                                      private val screenName: String,
                                      private val activity: AppCompatActivity) : SwipeRefreshLayout.OnRefreshListener{

    override fun onRefresh() {
        view.loadMentionTimelineTweets(fluceOauthAccount, screenName, 200) {
            // The spinner is stopped before the null check, so it ends on failure too; post queues
            // the change on the view's own thread, since this callback may run elsewhere.
            view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
            }
            // A null list means the download failed, and the tweets already shown stay untouched.
            if (it != null) {
                activity.runOnUiThread {
                    view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                    // Clearing before addAll makes a refresh replace the list rather than append
                    // to it.
                    view.statusTimelineAdapter.tweetList.clear()
                    view.statusTimelineAdapter.tweetList.addAll(it)
                    view.statusTimelineAdapter.notifyDataSetChanged()
                }
            } else {
                //Unable to downloand tweets.
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
