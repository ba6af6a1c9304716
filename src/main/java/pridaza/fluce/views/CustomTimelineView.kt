/*
 * Binds a custom timeline screen inside the given RelativeLayout to a CustomTimelineProvider.
 * After create runs, the provider's callbacks drive the screen: each one is moved onto the UI
 * thread, then toggles between the loading panel, the placeholder and the swipe-refresh list, and
 * edits the adapter's tweet list. The adapter is built only on LOAD_DONE while the provider is
 * enabled, so NEW_ENTRY and CLEAR_ALL before that leave the list untouched. Pull-to-refresh
 * reloads from the start, and the adapter's load-more callback pages on from the last tweet's id.
 */
package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import pridaza.fluce.R
import pridaza.fluce.app.FluceCustomTimeline.CustomTimelineProvider
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.LauncherActivity

/**
 * relativeLayout must contain the recycler, loading, placeholder and refresh views looked up by id
 * below.
 */
class CustomTimelineView(var relativeLayout: RelativeLayout){
    /**
     * Set at the start of create; reading it before create throws.
     */
    lateinit var activity: LauncherActivity
    /**
     * Stays null until the first enabled LOAD_DONE, and each later enabled LOAD_DONE replaces it.
     */
    var statusTimelineAdapter: TweetTimelineAdapter?=null

    /**
     * Each call adds another scroll listener and another refresh listener, so it is meant to run
     * once per layout.
     */
    fun create(activity: LauncherActivity,
               customTimelineProvider: CustomTimelineProvider, onScrollEvent: (Int) -> Unit){
        this.activity =activity
        val view = relativeLayout.findViewById<RecyclerView>(R.id.custom_recycler_view)
        view.layoutManager = LinearLayoutManager(relativeLayout.context)
        view.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            // Only the vertical delta is forwarded, so the caller gets a positive dy when
            // scrolling down and a negative one when scrolling up.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onScrollEvent(dy)
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        customTimelineProvider.addCallback { callbackType, value ->
            activity.runOnUiThread {
                when (callbackType) {
                    CustomTimelineProvider.CallbackType.NEW_ENTRY -> {
                        // For NEW_ENTRY the payload is cast to FluceTweet.
                        val tweet=value as FluceTweet
                        statusTimelineAdapter?.let { statusTimelineAdapter ->
                            statusTimelineAdapter.tweetList.add(0, tweet)
                            // The new tweet goes in at position 0 and only that insert is
                            // signalled, so existing rows keep their state.
                            statusTimelineAdapter.notifyItemInserted(0)
                            activity.showNotification(3)
                        }
                    }

                    CustomTimelineProvider.CallbackType.LOAD_DONE -> {
                        if (customTimelineProvider.enabled) {
                            activity.hideNotification(3)
                            relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_placeholder).visibility = View.GONE
                            relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_loading).visibility = View.GONE
                            relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).visibility = View.VISIBLE

                            // Copying gives the adapter its own list; the refresh and load-more
                            // paths later resync it with clear plus addAll.
                            val list = ArrayList<FluceTweet>()
                            list.addAll(customTimelineProvider.tweets)
                            statusTimelineAdapter = TweetTimelineAdapter(customTimelineProvider.fluceOauthAccount.userid, activity, list, true, {
                                // The old size is captured before loading, e.g. 200 before and 380
                                // after gives notifyItemRangeInserted(200, 180).
                                val size = customTimelineProvider.tweets.size
                                // A null position loads from the start; otherwise paging continues
                                // after the last loaded tweet.
                                customTimelineProvider.loadTimeline(200, if (customTimelineProvider.tweets.isEmpty()) null else customTimelineProvider.tweets.last().id) {
                                    activity.runOnUiThread {
                                        statusTimelineAdapter!!.tweetList.clear()
                                        statusTimelineAdapter!!.tweetList.addAll(customTimelineProvider.tweets)
                                        // The list is refilled from scratch, but only the tail
                                        // past the old size is signalled, so the first size
                                        // entries are taken as unchanged.
                                        statusTimelineAdapter!!.notifyItemRangeInserted(size, customTimelineProvider.tweets.size - size)
                                    }
                                }
                            }, {
                                activity.hideNotification(3)
                            }, customTimelineProvider.highlightsEnabled, {

                            }, {

                            }, relativeLayout)
                            view.adapter = statusTimelineAdapter
                            // The new adapter is attached first, then told to redraw all rows.
                            statusTimelineAdapter!!.notifyDataSetChanged()
                        } else {
                            // When the provider is disabled, the placeholder replaces the loading
                            // panel, and the list and adapter are left as they are.
                            activity.hideNotification(3)
                            ((relativeLayout.findViewById<View>(R.id.custom_timeline_loading)) as LinearLayout).visibility = View.GONE
                            ((relativeLayout.findViewById<View>(R.id.custom_timeline_placeholder)) as LinearLayout).visibility = View.VISIBLE
                        }
                    }

                    CustomTimelineProvider.CallbackType.CLEAR_ALL -> {
                        activity.hideNotification(3)
                        statusTimelineAdapter?.let {
                            it.tweetList.clear()
                            it.notifyDataSetChanged()
                        }
                        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).visibility = View.GONE
                        relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_placeholder).visibility = View.GONE
                        // After a clear, the loading panel shows until the next LOAD_DONE.
                        relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_loading).visibility = View.VISIBLE
                    }

                    CustomTimelineProvider.CallbackType.DISABLED -> {
                        activity.hideNotification(3)
                        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).visibility = View.GONE
                        relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_loading).visibility = View.GONE
                        relativeLayout.findViewById<LinearLayout>(R.id.custom_timeline_placeholder).visibility = View.VISIBLE
                    }
                }
            }
        }

        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).setOnRefreshListener {
            // A refresh fetches 200 tweets from the start and swaps the whole list, unlike
            // load-more, which appends.
            customTimelineProvider.loadTimeline(200, null) {
                activity.runOnUiThread {
                    statusTimelineAdapter?.let {
                        it.tweetList.clear()
                        it.tweetList.addAll(customTimelineProvider.tweets)
                        it.notifyDataSetChanged()
                    }
                    // Clearing isRefreshing is posted to the view's queue, so it runs after the
                    // current data change has been dispatched.
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).post {
                        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.custom_timeline_refresh).isRefreshing = false
                    }
                }
            }
        }
    }
}
