package pridaza.fluce.views

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.app.FluceSettings
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.LauncherActivity

import org.jetbrains.anko.doAsync

/**
 * Binds one RelativeLayout holding status_recycler_view, status_timeline_refresh and the counter
 * views. Each create method sets up that layout as one kind of timeline.
 */
class StatusTimelineView(var relativeLayout: RelativeLayout) {

    private var isFirstLoad: Boolean = true

    var hostRecyclerView: RecyclerView? = null

    /**
     * Set only by one of the create methods. Callbacks and the listener read it, so they must not
     * run before a create call.
     */
    lateinit var statusTimelineAdapter: TweetTimelineAdapter
    private lateinit var mediaTimelineAdapter: MediaTimelineAdapter

    private lateinit var launcherActivity: LauncherActivity
    lateinit var activity: AppCompatActivity

    /**
     * Creates a status timeline
     */
    fun create(launcherActivity: LauncherActivity,
               activity: AppCompatActivity,
               homeTimeline: FluceHomeTimelineHandler.HomeTimeline,
               onScrolledEvent: (LinearLayoutManager, Int) -> Unit,
               onLoadDone: () -> Unit,
               onScrollEvent: (Int) -> Unit) {
        this.launcherActivity = launcherActivity
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView

        val statusLayoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = statusLayoutManager
        // Change animations are off because updates go through notifyDataSetChanged, which redraws
        // the whole list.
        recyclerView.itemAnimator = null
        hostRecyclerView = recyclerView

        Fluce.designHandler.updateViewGroup(relativeLayout)

        val tweets = ArrayList<FluceTweet>()
        tweets.addAll(homeTimeline.getTweets())

        statusTimelineAdapter = TweetTimelineAdapter(homeTimeline.userid,
            activity, tweets, true, { item ->
            println("Status clicked: " + item.text)
        }, {
        }, true, { item ->
        }, { user ->

            val updateTweets = ArrayList<FluceTweet>()
            // Collects every tweet written or retweeted from the updated user, matching on either
            // user field.
            homeTimeline.getTweets().forEach {
                if (it.user.id == user.id || it.originalUser.id == user.id) {
                    updateTweets.add(it)
                }
            }

            updateTweets.forEach { updateTweet ->
                val index = homeTimeline.getTweets().indexOf(updateTweet)
                // A newer copy of a user replaces the author or the retweeted user only if its
                // lastUpdated is later. This keeps an older profile from overwriting a fresher
                // one.
                if (updateTweet.user.id == user.id && updateTweet.user.lastUpdated.time < user.lastUpdated.time) {
                    updateTweet.user = user
                }
                if (updateTweet.originalUser.id == user.id && updateTweet.originalUser.lastUpdated.time < user.lastUpdated.time) {
                    updateTweet.originalUser = user
                }

                // indexOf gives -1 when the tweet is no longer in the home timeline. Only tweets
                // still present are written back and cached.
                if (index != -1) {
                    homeTimeline.getTweets()[index] = updateTweet
                    homeTimeline.addToCache(updateTweet)
                }
            }

            // The counter shows the index of the first fully visible item, meaning how many items
            // sit above it. At 0, or -1 when nothing is fully visible, it is hidden.
            val first = statusLayoutManager.findFirstCompletelyVisibleItemPosition()
            if (first <= 0) {
                val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                counter.visibility = View.GONE
            } else {
                val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                counter.visibility = View.VISIBLE
                val counterNumber = relativeLayout.findViewById(R.id.status_timeline_counter_number) as TextView
                counterNumber.text = "${first}"
            }
        }, relativeLayout)

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                val first = statusLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (first <= 0) {
                    val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                    counter.visibility = View.GONE
                    // Back at the top, the new-tweets notification with id 0 shown by the tweet
                    // callback is cleared.
                    launcherActivity.hideNotification(0)
                } else {
                    val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                    counter.visibility = View.VISIBLE
                    val counterNumber = relativeLayout.findViewById(R.id.status_timeline_counter_number) as TextView
                    counterNumber.text = "${first}"
                }
                // The position is read again after the counter update, so callers get the same
                // value the counter used.
                onScrolledEvent(statusLayoutManager, statusLayoutManager.findFirstCompletelyVisibleItemPosition())
                onScrollEvent(dy)
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        recyclerView.adapter = statusTimelineAdapter
        statusTimelineAdapter.notifyDataSetChanged()

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true

            (homeTimeline.refresh(200,false) {
                statusTimelineAdapter.notifyDataSetChanged()
                refreshLayout.isRefreshing = false
            })
        }

        // Listeners are registered last so the adapter and hostRecyclerView already exist when the
        // first callback arrives.
        startListener(homeTimeline, onLoadDone)
    }

    /**
     * Starts the tweet listener
     */
    private fun startListener(homeTimeline: FluceHomeTimelineHandler.HomeTimeline, onLoaded: () -> Unit) {

        // The load callback redraws the list before telling the caller loading is done.
        homeTimeline.addLoadCallback {
            statusTimelineAdapter.notifyDataSetChanged()
            onLoaded()
        }
        // New tweets are merged only when the notification with id 0 is acted on, not as soon as
        // they arrive.
        homeTimeline.addCallback { tweets ->

            launcherActivity.showNotification(0) {

                // Assumes the callback always delivers at least one tweet; an empty list would
                // throw here. first and last check whether the newest and oldest tweets of the
                // batch are already shown.
                val first = statusTimelineAdapter.statuses.firstOrNull { it.id == tweets[0].id }
                val last = statusTimelineAdapter.statuses.firstOrNull { it.id == tweets[tweets.size - 1].id }

                var added = false

                // The adapter's list is copied so it isn't changed while the batch is merged. It
                // is swapped in only through updateList below.
                val listUpdate = statusTimelineAdapter.statuses.map { it } as ArrayList<FluceTweet>

                tweets.forEach {

                    // A tweet counts as already shown if it equals an adapter entry or shares its
                    // tweetid with any entry in the working copy. This includes tweets added
                    // earlier in this same batch, so a batch never adds the same tweetid twice in
                    // this loop.
                    var check = statusTimelineAdapter.statuses.contains(it)
                    listUpdate.forEach { ls ->
                        if (ls.tweetid.equals(it.tweetid)) {
                            check = true
                        }
                    }

                    if (check == false) {
                        listUpdate.add(it)
                        added = true
                    }
                }

                // If either end of the batch is missing from the current list, the whole batch is
                // also inserted at the front. The sort below puts the merged list back in time
                // order.
                if (first == null || last == null) {
                    listUpdate.addAll(0, tweets)
                    added = true
                }

                // The list is kept newest first by time, whatever order the merge left it in.
                listUpdate.sortByDescending { it.time }

                // The adapter is touched only when something was merged, so a batch of known
                // tweets causes no redraw or scroll.
                if (added) {
                    statusTimelineAdapter.updateList(listUpdate)

                    if (statusTimelineAdapter.itemCount > 0) {

                        val linearLayoutManager = (hostRecyclerView!!.layoutManager) as LinearLayoutManager

                        // On the first batch the list is only redrawn. After that, the code checks
                        // whether the reader is at the top.
                        if (isFirstLoad) {
                            statusTimelineAdapter.notifyDataSetChanged()

                            isFirstLoad = false
                        } else {
                            val visible = linearLayoutManager.findFirstVisibleItemPosition()
                            val index = (statusTimelineAdapter.statuses.indexOfFirst { it.time != 0.toLong() && it.id == visible }).toLong()

                            // visible is 0 at the top, or -1 when no item is laid out. Only then
                            // does the list jump back to position 0 so the new tweets show.
                            // Otherwise the scroll position is kept.
                            if (visible <= 0 && index >= -1) {
                                statusTimelineAdapter.notifyDataSetChanged()
                                hostRecyclerView!!.layoutManager.scrollToPosition(0)
                            } else {
                                statusTimelineAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
        // Only the first tweet with a matching id is removed. If none matches, nothing changes.
        homeTimeline.addDeletionCallback { id ->
            val tweets = statusTimelineAdapter.statuses.filter { it.id == id }
            if (!tweets.isEmpty()) {
                statusTimelineAdapter.remove(tweets[0])
                statusTimelineAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Every user-timeline load in this class passes this page value.
     */
    private var userTimelinePage: Int = 1

    /**
     * Creates the user timeline
     */
    fun createUserTimeline(activity: AppCompatActivity, userid: String, fluceOauthAccount: FluceOauthAccount, showHighlights: Boolean = true) {
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        recyclerView.layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.itemAnimator = null

        val tweets = ArrayList<FluceTweet>()

        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
            if (tweet.user.id.toString() == userid) {
                val remainingTweets = ArrayList<FluceTweet>()
                remainingTweets.addAll(statusTimelineAdapter.statuses.filter { it.user.id.toString() != userid && it.originalUser.id.toString() != userid })
                statusTimelineAdapter.updateList(remainingTweets)

                // Adapter updates after a background load are posted to the UI thread, because the
                // load callbacks run inside doAsync.
                activity.runOnUiThread {
                    statusTimelineAdapter.notifyDataSetChanged()
                }
                loadUserTimelineTweets(fluceOauthAccount, userid, userTimelinePage, 200, { timelineTweets ->

                    timelineTweets.sortByDescending { it.time }

                    activity.runOnUiThread {
                        statusTimelineAdapter.updateList(timelineTweets)
                        statusTimelineAdapter.notifyDataSetChanged()
                    }
                })
            }
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter

        // The first load fills the empty adapter, sorted newest first.
        loadUserTimelineTweets(fluceOauthAccount, userid, userTimelinePage, 200, { tweetTimeline ->

            tweetTimeline.sortByDescending { it.time }

            activity.runOnUiThread {
                statusTimelineAdapter.updateList(tweetTimeline)
                statusTimelineAdapter.notifyDataSetChanged()
            }
        })

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            // This refresh redraws the adapter but leaves its list as it was.
            loadUserTimelineTweets(fluceOauthAccount, userid, userTimelinePage, 200, { tweetTimeline ->

                activity.runOnUiThread {
                    (recyclerView.adapter as TweetTimelineAdapter).notifyDataSetChanged()
                    refreshLayout.isRefreshing = false
                }
            })
        }
    }

    /**
     * Loads user timeline tweets in background
     */
    fun loadUserTimelineTweets(fluceOauthAccount: FluceOauthAccount, userid: String, page: Int, count: Int, onFinish: (ArrayList<FluceTweet>) -> Unit) {
        // The network call runs off the UI thread. onFinish is invoked from the client's callback,
        // so callers must post UI work themselves.
        doAsync {
            val twitterHandler = FluceTwitterClient(fluceOauthAccount)
            twitterHandler.loadUserTimeline(userid, page, count) { tweetTimeline ->

                onFinish(tweetTimeline.getTweets())
            }
        }
    }

    /**
     * Creates a mention timeline
     */
    fun createMentionTimelineTweets(activity: AppCompatActivity, userid: String, screenName: String, fluceOauthAccount: FluceOauthAccount, showHighlights: Boolean = true) {
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        val layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = layoutManager

        val tweets = ArrayList<FluceTweet>()

        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        recyclerView.itemAnimator = null

        loadMentionTimelineTweets(fluceOauthAccount, screenName, 200, { tweets ->
            activity.runOnUiThread {

                // An empty result leaves the current list unchanged.
                if (tweets.size != 0) {
                    statusTimelineAdapter.updateList(tweets)
                    statusTimelineAdapter.notifyItemInserted(0)
                }
            }
        })

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            loadMentionTimelineTweets(fluceOauthAccount, screenName, 200, { tweets ->

                activity.runOnUiThread {

                    // The list is replaced and the spinner stopped only when the result has
                    // tweets.
                    if (tweets.size != 0) {
                        statusTimelineAdapter.updateList(tweets)
                        (recyclerView.adapter as TweetTimelineAdapter).notifyDataSetChanged()
                        refreshLayout.isRefreshing = false
                    }
                }
            })
        }
    }

    /**
     * Loads mention tweets in background
     */
    fun loadMentionTimelineTweets(fluceOauthAccount: FluceOauthAccount, screenName: String, count: Int, onFinish: (ArrayList<FluceTweet>) -> Unit) {
        doAsync {
            val twitterHandler = FluceTwitterClient(fluceOauthAccount)
            twitterHandler.loadMentionTimeline(screenName, count) { tweetTimeline ->

                onFinish(tweetTimeline.getTweets())
            }
        }
    }

    /**
     * Creates a like timeline
     */
    fun createLikeTimelineTweets(activity: AppCompatActivity, userid: String, fluceOauthAccount: FluceOauthAccount, showHighlights: Boolean = true) {
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        val layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = layoutManager

        val tweets = ArrayList<FluceTweet>()

        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        recyclerView.itemAnimator = null

        // Likes are always loaded from page 1, 200 at a time.
        loadLikeTimelineTweets(fluceOauthAccount, userid, 1, 200, { tweets ->

            activity.runOnUiThread {

                if (tweets.size != 0) {
                    statusTimelineAdapter.updateList(tweets)
                    statusTimelineAdapter.notifyItemInserted(0)
                }
            }
        })

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            loadLikeTimelineTweets(fluceOauthAccount, userid, 1, 200, { tweets ->

                activity.runOnUiThread {

                    if (tweets.size != 0) {
                        statusTimelineAdapter.updateList(tweets)
                        (recyclerView.adapter as TweetTimelineAdapter).notifyDataSetChanged()
                        refreshLayout.isRefreshing = false
                    }
                }
            })
        }
    }

    /**
     * Loads liked tweets in background
     */
    fun loadLikeTimelineTweets(fluceOauthAccount: FluceOauthAccount, userid: String, page: Int, count: Int, onFinish: (ArrayList<FluceTweet>) -> Unit) {
        doAsync {
            val twitterHandler = FluceTwitterClient(fluceOauthAccount)
            twitterHandler.loadUserLikeTimeline(userid, page, count) { tweetTimeline ->

                onFinish(tweetTimeline.getTweets())
            }
        }
    }

    /**
     * Passed as the page for every media load here.
     */
    private var mediaTielinePage: Int = 1

    /**
     * Creates the user-media timeline
     */
    fun createUserMediaTimelineTweets(activity: AppCompatActivity, screenName: String, userid: String, fluceOauthAccount: FluceOauthAccount) {
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        val layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = layoutManager

        val tweets = ArrayList<FluceTweet>()

        mediaTimelineAdapter = MediaTimelineAdapter(userid, activity, tweets, { tweet ->
        })

        mediaTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = mediaTimelineAdapter
        recyclerView.itemAnimator = null

        loadUserMediaTimelineTweets(fluceOauthAccount, screenName, 200, { userMediaTimeline ->

            activity.runOnUiThread {
                // The media list is replaced even when the result is empty.
                mediaTimelineAdapter.updateList(userMediaTimeline)
                mediaTimelineAdapter.notifyItemInserted(0)
            }
        }, mediaTielinePage)

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {

            refreshLayout.isRefreshing = true
            loadUserMediaTimelineTweets(fluceOauthAccount, screenName, 200, { userMediaTimeline ->

                activity.runOnUiThread {
                    mediaTimelineAdapter.updateList(userMediaTimeline)
                    mediaTimelineAdapter.notifyItemInserted(0)
                    refreshLayout.isRefreshing = false
                }
            }, mediaTielinePage)
        }
    }

    /**
     * Loads user-media tweets in background
     */
    fun loadUserMediaTimelineTweets(fluceOauthAccount: FluceOauthAccount, screenName: String, count: Int, onFinish: (ArrayList<FluceTweet>) -> Unit, page: Int = 1) {
        // The userMediaRetweets setting must exist and hold a Boolean, or this throws. It is read
        // on the calling thread, before the background work starts.
        val retweetSetting: FluceSettings.Setting = Fluce.settings.getSettings()["userMediaRetweets"]!!
        val retweets = retweetSetting.value as Boolean

        doAsync {
            val twitterHandler = FluceTwitterClient(fluceOauthAccount)
            twitterHandler.loadUserMediaTimeline(screenName, page, count, retweets, { userMediaTimeline ->
                onFinish(userMediaTimeline)
            })
        }
    }

    /**
     * Creates a query timeline
     */
    fun createQueryTimeline(activity: AppCompatActivity, userid: String, query: String, fluceOauthAccount: FluceOauthAccount, byPass: (FluceTweet, (Boolean) -> Unit) -> Unit, showHighlights: Boolean = true, onDone: (() -> Unit)? = null) {
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        val layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = layoutManager

        val tweets = ArrayList<FluceTweet>()

        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        recyclerView.itemAnimator = null

        // Query timelines ask for 100 tweets. byPass is passed through to the client with each
        // tweet and a Boolean callback.
        loadQueryTimeline(fluceOauthAccount, query, 100, byPass, { tweetTimeline ->

            activity.runOnUiThread {
                statusTimelineAdapter.updateList(tweetTimeline)
                statusTimelineAdapter.notifyDataSetChanged()

                // onDone runs after the first query result is shown, on the UI thread.
                if (onDone != null) { onDone() }
            }
        })

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true

            loadQueryTimeline(fluceOauthAccount, query, 100, byPass, { tweetTimeline ->
                activity.runOnUiThread {
                    statusTimelineAdapter.updateList(tweetTimeline)
                    statusTimelineAdapter.notifyDataSetChanged()
                    refreshLayout.isRefreshing = false
                }
            })
        }
    }

    /**
     * Loads a query timeline in background
     */
    fun loadQueryTimeline(fluceOauthAccount: FluceOauthAccount, queryParameters: String, count: Int, byPass: (FluceTweet, (Boolean) -> Unit) -> Unit, onFinish: (ArrayList<FluceTweet>) -> Unit) {
        doAsync {
            val twitterHandler = FluceTwitterClient(fluceOauthAccount)
            twitterHandler.loadQuery(queryParameters, count, byPass) { query ->

                onFinish(query.getTweets())
            }
        }
    }
}
