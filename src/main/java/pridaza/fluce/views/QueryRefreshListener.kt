/*
 * Reloads a search-query timeline on a swipe-to-refresh gesture and replaces the adapter's list
 * with the results. onRefresh hands the query, the count and the byPass function to
 * StatusTimelineView.loadQueryTimeline together with a result callback. That callback ends the
 * spinner in every case, then fills the adapter on success or shows a toast on failure.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.items.FluceTweet

/**
 * Callback for swipe to refresh with load query timeline
 * @property view view that display timeline
 * @property activity activity that display timeline
 */
internal class QueryRefreshListener(private val view: StatusTimelineView,
                                    private val fluceOauthAccount: FluceOauthAccount,
                                    private val query: String,
                                    private val byPass: (FluceTweet, (Boolean) -> Unit) -> Unit,
                                    private val activity: AppCompatActivity) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        // byPass is only passed through to loadQueryTimeline; nothing in this class calls it.
        view.loadQueryTimeline(fluceOauthAccount, query, 100, byPass) {
            // The spinner is reset on both outcomes, through post, because this callback is not
            // assumed to run on the UI thread.
            view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).post {
                view.relativeLayout.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing = false
            }
            // A null result is treated as a failed download, and the current list is kept.
            if (it != null) {
                activity.runOnUiThread {
                    // The loading indicator is hidden only on success, so after a failed first
                    // load it stays visible.
                    view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                    view.statusTimelineAdapter.tweetList.clear()
                    view.statusTimelineAdapter.tweetList.addAll(it)
                    // A full-list notify is used because the whole contents were just replaced.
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
