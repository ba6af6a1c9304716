/*
 * StatusTimelineView fills the RecyclerView inside a given RelativeLayout with one kind of tweet
 * timeline: home, user, mentions, likes, user media or search query. Each create method looks up
 * the same recycler and refresh views by id. It installs a new adapter, starts a background load
 * through Anko's doAsync with a loader object, and sets a swipe-refresh listener. The loaders and
 * callbacks get this view so they can update its adapter and page fields. The home timeline
 * instead copies the tweets the HomeTimeline already holds and registers load, new-tweet and
 * deletion callbacks on it. A create method must run before the lateinit fields are read, and only
 * createUserMediaTimelineTweets sets mediaTimelineAdapter.
 */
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
 * Owns one RelativeLayout whose child views (recycler, refresh layout, counter) are found by id
 * each time they are needed; the create methods reassign every view-related field, so calling a
 * second create method rebinds the same recycler to a new adapter.
 */
class StatusTimelineView(var relativeLayout: RelativeLayout) {

    var isFirstLoad: Boolean = true

    /**
     * Null until a create method runs; each of them sets it to the status_recycler_view found in
     * relativeLayout.
     */
    var hostRecyclerView: RecyclerView? = null

    /**
     * Reading either lateinit adapter before the create method that assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusTimelineAdapter: TweetTimelineAdapter
    lateinit var mediaTimelineAdapter: MediaTimelineAdapter

    /**
     * Only create() assigns this, so only the home timeline, whose scroll listener calls
     * hideNotification, relies on it.
     */
    lateinit var launcherActivity: LauncherActivity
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

        // The cast throws ClassCastException if the view with this id is not a RecyclerView; every
        // create method repeats the same lookup.
        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView

        // Kept in a local so that both the user-update lambda and the scroll listener can read the
        // first fully visible position from it.
        val statusLayoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = statusLayoutManager
        // With no item animator, adapter notifications redraw rows immediately instead of
        // animating changes.
        recyclerView.itemAnimator = null
        hostRecyclerView = recyclerView

        Fluce.designHandler.updateViewGroup(relativeLayout)

        // addAll copies references, so the adapter has its own list but shares the FluceTweet
        // objects; updating a tweet's user below therefore also changes what the adapter shows.
        val tweets = ArrayList<FluceTweet>()
        tweets.addAll(homeTimeline.tweets)

        // The last lambda handles an updated user. Tweets whose author or original author has that
        // id get the newer user object. The tweet is then written back to the timeline and its
        // cache, and the position counter is redrawn.
        statusTimelineAdapter = TweetTimelineAdapter(homeTimeline.userid,
            activity, tweets, true, HomeTimelineLoader(homeTimeline), {
        }, true, { item ->
        }, { user ->

            val updateTweets = ArrayList<FluceTweet>()
            // Matching tweets are collected first, so the write-back loop below works on a fixed
            // set.
            homeTimeline.tweets.forEach {
                if (it.user.id == user.id || it.originalUser.id == user.id) {
                    updateTweets.add(it)
                }
            }

            updateTweets.forEach { updateTweet ->
                val index = homeTimeline.tweets.indexOf(updateTweet)
                // Users are replaced only if strictly newer: a stored lastUpdated of 1000 ms and
                // an incoming 2000 ms replaces it; equal times keep the stored user.
                if (updateTweet.user.id == user.id && updateTweet.user.lastUpdated.time < user.lastUpdated.time) {
                    updateTweet.user = user
                }
                if (updateTweet.originalUser.id == user.id && updateTweet.originalUser.lastUpdated.time < user.lastUpdated.time) {
                    updateTweet.originalUser = user
                }

                // indexOf returns -1 when the tweet is no longer in the timeline list; then
                // neither the list nor the cache is touched.
                if (index != -1) {
                    homeTimeline.tweets[index] = updateTweet
                    homeTimeline.addToCache(updateTweet)
                }
            }

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible and 0
            // at the top; both hide the counter. A value of 5 shows "5", the number of rows above
            // the first fully visible one.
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

        // The same counter rule runs on every scroll. Reaching the top also calls
        // hideNotification(0), and the position and vertical delta are then forwarded to the
        // caller's callbacks.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                val first = statusLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (first <= 0) {
                    val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                    counter.visibility = View.GONE
                    launcherActivity.hideNotification(0)
                } else {
                    val counter = relativeLayout.findViewById(R.id.status_timeline_counter) as LinearLayout
                    counter.visibility = View.VISIBLE
                    val counterNumber = relativeLayout.findViewById(R.id.status_timeline_counter_number) as TextView
                    counterNumber.text = "${first}"
                }
                // Queries the position again rather than reusing first; with no layout change in
                // between it gives the same value.
                onScrolledEvent(statusLayoutManager, statusLayoutManager.findFirstCompletelyVisibleItemPosition())
                onScrollEvent(dy)
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // The adapter is attached after the scroll listener, and notifyDataSetChanged makes the
        // copied tweets appear at once.
        recyclerView.adapter = statusTimelineAdapter
        statusTimelineAdapter.notifyDataSetChanged()

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        // Pulling to refresh is handled by a listener that gets this view and the same
        // HomeTimeline.
        refreshLayout.setOnRefreshListener(StatusTimelineRefreshListener(this, homeTimeline))

        // Registered last, after the adapter exists, so the load, new-tweet and deletion callbacks
        // can reach statusTimelineAdapter.
        startListener(homeTimeline, onLoadDone)
    }

    /**
     * Starts the tweet listener
     */
    private fun startListener(homeTimeline: FluceHomeTimelineHandler.HomeTimeline, onLoaded: () -> Unit) {

        // The load callback replaces the list and tells the caller once the first load is done.
        homeTimeline.addLoadCallback(HomeTimelineListener(this, homeTimeline, onLoaded))
        // New tweets from the stream are put at the top of the list as they arrive.
        homeTimeline.addCallback(NewTweetListener(this, homeTimeline))
        // A deleted tweet and its retweets are removed from the list.
        homeTimeline.addDeletionCallback(TweetRemovedListener(this, homeTimeline))
    }

    /**
     * Next page of the user timeline; the loaders advance it after each successful load.
     */
    var userTimelinePage: Int = 1

    /**
     * Creates the user timeline
     */
    fun createUserTimeline(activity: AppCompatActivity, userid: String, fluceOauthAccount: FluceOauthAccount, showHighlights: Boolean = true) {
        // Unlike create(), this keeps no reference to the layout manager and adds no scroll
        // listener or position counter.
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        recyclerView.layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.itemAnimator = null

        // Starts empty; the first load started below fills it.
        val tweets = ArrayList<FluceTweet>()

        // Reaching the end appends the next page of the user's tweets.
        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, UserTimelinePageLoader(this, fluceOauthAccount, userid, activity),
                null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        // The adapter is attached before the first load starts, so the empty list is shown until
        // the callback adds tweets.
        recyclerView.adapter = statusTimelineAdapter

        // The first load fills the empty adapter.
        loadUserTimelineTweets(fluceOauthAccount, userid, userTimelinePage, 200, UserTimelineFirstLoadCallback(this, activity))

        // The first load uses userTimelinePage, which starts at 1, with 200 tweets per page.
        // Refresh gets the same account, user and activity so it can reload from this view.
        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(UserTimelineRefreshListener(this, fluceOauthAccount, userid, activity))
    }

    /**
     * Loads user timeline tweets in background
     */
    fun loadUserTimelineTweets(fluceOauthAccount: FluceOauthAccount, userid: String, page: Int, count: Int, onFinish: (ArrayList<FluceTweet>?) -> Unit) {
        // The network call runs off the UI thread. onFinish is invoked from the loader, so callers
        // must post UI work themselves.
        doAsync(null, UserTimelineLoader(fluceOauthAccount, userid, page, count, onFinish))
    }

    /**
     * Creates a mention timeline
     */
    fun createMentionTimelineTweets(activity: AppCompatActivity, userid: String, screenName: String, fluceOauthAccount: FluceOauthAccount, showHighlights: Boolean = true) {
        // Mentions are fetched by screenName; userid is only passed to the adapter.
        this.activity = activity

        val recyclerView = relativeLayout.findViewById(R.id.status_recycler_view) as RecyclerView
        hostRecyclerView = recyclerView

        val layoutManager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = layoutManager

        val tweets = ArrayList<FluceTweet>()

        // The fifth argument, which the user timeline uses as its page loader, is an empty lambda
        // here, so the mention list is never extended past the first result.
        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        // Here the animator is cleared after the adapter is attached; either order disables row
        // animations.
        recyclerView.itemAnimator = null

        // One request for up to 200 mentions, with no page number.
        loadMentionTimelineTweets(fluceOauthAccount, screenName, 200, MentionTimelineCallback(this, activity))

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(MentionRefreshListener(this, fluceOauthAccount, screenName, activity))
    }

    /**
     * Loads mention tweets in background
     */
    fun loadMentionTimelineTweets(fluceOauthAccount: FluceOauthAccount, screenName: String, count: Int, onFinish: (ArrayList<FluceTweet>?) -> Unit) {
        // The loader runs off the UI thread and calls onFinish with the result list or null.
        doAsync(null, MentionTimelineLoader(screenName, count, fluceOauthAccount, onFinish))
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

        // As with mentions, the end-of-list loader slot is an empty lambda, so liked tweets are
        // not paged further by the adapter.
        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        recyclerView.itemAnimator = null

        // The first load always asks for page 1 with up to 200 tweets; no page field is kept for
        // likes.
        loadLikeTimelineTweets(fluceOauthAccount, userid, 1, 200, LikeTimelineResultCallback(this, activity))

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(LikeTimelineRefreshListener(this, fluceOauthAccount, userid, activity))
    }

    /**
     * Loads liked tweets in background
     */
    fun loadLikeTimelineTweets(fluceOauthAccount: FluceOauthAccount, userid: String, page: Int, count: Int, onFinish: (ArrayList<FluceTweet>?) -> Unit) {
        // Page and count are passed through unchanged to the loader, which runs in the background.
        doAsync(null, LikeTimelineLoader(fluceOauthAccount, userid, page, count, onFinish))
    }

    /**
     * Next page of the media timeline; the loaders advance it after each successful load.
     */
    var mediaTielinePage: Int = 1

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

        // Reaching the end appends the next page of media tweets.
        mediaTimelineAdapter = MediaTimelineAdapter(userid, activity, tweets, UserMediaTimelineCallback(this, fluceOauthAccount, screenName, activity))

        // The media adapter's last argument appends more media tweets when the list end is
        // reached, using this view and the account and screen name.
        mediaTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = mediaTimelineAdapter
        recyclerView.itemAnimator = null

        // Uses mediaTielinePage, which starts at 1, so the first call fetches page 1 with up to
        // 200 tweets.
        loadUserMediaTimelineTweets(fluceOauthAccount, screenName, 200, MediaTimelineLoadCallback(this, activity), mediaTielinePage)

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(MediaTimelineRefreshListener(this, fluceOauthAccount, screenName, activity))
    }

    /**
     * Loads user-media tweets in background
     */
    fun loadUserMediaTimelineTweets(fluceOauthAccount: FluceOauthAccount, screenName: String, count: Int, onFinish: (ArrayList<FluceTweet>?) -> Unit, page: Int = 1) {
        // The !! throws NullPointerException if "userMediaRetweets" is missing, and the cast
        // throws if its value is not a Boolean. The setting is read on every call, so a change
        // applies to the next load.
        val retweetSetting: FluceSettings.Setting = Fluce.settings.settings["userMediaRetweets"]!!
        val retweets = retweetSetting.value as Boolean

        // The retweet flag goes to the loader together with page and count.
        doAsync(null, UserMediaTimelineLoader(fluceOauthAccount, screenName, page, count, retweets, onFinish))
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

        // The empty end-of-list lambda means a query timeline shows only what the first load and
        // refreshes return.
        statusTimelineAdapter = TweetTimelineAdapter(userid, activity, tweets, false, { tweet ->
        }, null, showHighlights, { item ->
        }, { user ->
        }, relativeLayout)

        statusTimelineAdapter.notifyDataSetChanged()

        recyclerView.adapter = statusTimelineAdapter
        recyclerView.itemAnimator = null

        // Query timelines ask for 100 tweets. byPass is passed through to the loader with each
        // tweet and a Boolean callback; onDone runs after the first query result is shown.
        loadQueryTimeline(fluceOauthAccount, query, 100, byPass, QueryTimelineCallback(this, activity, onDone))

        val refreshLayout = relativeLayout.findViewById(R.id.status_timeline_refresh) as SwipeRefreshLayout
        // Refresh gets the same query and byPass, so refreshed results pass through the same
        // per-tweet check as the first load.
        refreshLayout.setOnRefreshListener(QueryRefreshListener(this, fluceOauthAccount, query, byPass, activity))
    }

    /**
     * Loads a query timeline in background
     */
    fun loadQueryTimeline(fluceOauthAccount: FluceOauthAccount, queryParameters: String, count: Int, byPass: (FluceTweet, (Boolean) -> Unit) -> Unit, onFinish: (ArrayList<FluceTweet>?) -> Unit) {
        // queryParameters is passed to the loader unchanged, together with byPass and onFinish,
        // and the loader runs in the background.
        doAsync(null, QueryTimelineLoader(queryParameters, count, fluceOauthAccount, byPass, onFinish))
    }
}
