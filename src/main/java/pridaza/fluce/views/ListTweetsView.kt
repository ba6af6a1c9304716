/*
 * Shows the tweets of one user list in a RecyclerView with pull-to-refresh and paging. create must
 * run first: it stores the activity and list id, gives the adapter a callback that loads the next
 * page, and starts the first load. loadTrends fetches up to 100 statuses off the UI thread and
 * removes duplicates with tidyTweets. It then replaces or extends the adapter's list on the UI
 * thread. A generation counter lets only the newest request change the list and the page counter.
 */
package pridaza.fluce.views

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.RelativeLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.asFluceTweet
import pridaza.fluce.items.FluceTweet
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync
import twitter4j.Paging

class ListTweetsView(var relativeLayout: RelativeLayout) {
	private lateinit var activity: Activity
	private var listid: Long = -1
	lateinit var listAdapter: TweetTimelineAdapter
	var hostRecyclerView: RecyclerView? = null
	var page = 1
	var currentRequest: Future<Unit>? = null
	/**
	 * Each load increments this; a result is applied only if the value it captured still matches.
	 */
	private var requestGeneration = 0

	fun create(activity: AppCompatActivity, listid: Long) {
		this.activity = activity
		this.listid = listid

		val listRecycler = relativeLayout.findViewById(R.id.lists_recycler_view) as RecyclerView

		val llmRecycler = LinearLayoutManager(relativeLayout.context)
		listRecycler.layoutManager = llmRecycler
		listRecycler.itemAnimator = null
		hostRecyclerView = listRecycler

		Fluce.designHandler.updateViewGroup(relativeLayout)

		listAdapter = TweetTimelineAdapter(Fluce.accountHandler.currentAccount!!.userid,
				activity, arrayListOf(), true, { loadTrends(true) }, null, true, null, null, listRecycler)
		listRecycler.adapter = listAdapter

		// Setup window refresh
		(relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).setOnRefreshListener { loadTrends() }

		// Load initial list
		loadTrends()
	}

	/**
	 * With nextPage false the list reloads from page 1 and is replaced; with true the following
	 * page is appended.
	 */
	fun loadTrends(nextPage: Boolean = false) {
		// If the list isn't already refreshing then make it refresh
		if (!(relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).isRefreshing)
			(relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).post { (relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).isRefreshing = true }

		currentRequest?.cancel(true)
		// The cancel and the generation bump work together: a request that already finished its
		// network call can still be dropped, because its generation no longer matches.
		val generation = ++requestGeneration

		// A failed call turns the spinner off again.
		currentRequest = doAsync({ activity.runOnUiThread { (relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).isRefreshing = false } }) {
			val twitter = Fluce.accountHandler.currentAccount!!.twitter

			// A fresh load starts again from the first page
			if (!nextPage)
				page = 1

			val statuses = twitter.getUserListStatuses(this@ListTweetsView.listid, Paging(page, 100))

			val tweets = arrayListOf<FluceTweet>()

			for (status in statuses) {
				tweets.add(status.asFluceTweet())
			}

			val tidiedTweets = tidyTweets(tweets)

			activity.runOnUiThread {
				// A load that a newer one has replaced leaves the page and the list alone.
				if (generation != requestGeneration)
					return@runOnUiThread

				// This runs only for the winning request: after a fresh load of page 1, page
				// becomes 2, so the next loadTrends(true) asks for page 2.
				page++

				// A fresh load replaces the list; a next-page load appends. The list is changed on
				// the UI thread, right before notifying.
				if (!nextPage)
					listAdapter.tweetList.clear()

				listAdapter.tweetList.addAll(tidiedTweets)

				listAdapter.notifyDataSetChanged()
				(relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).post { (relativeLayout.findViewById(R.id.lists_refresh) as SwipeRefreshLayout).isRefreshing = false }
			}
		}
	}

	/**
	 * Removes duplicate ids within one fetched batch, keeping the copy with the larger
	 * lastUpdated; on a tie the earlier copy stays. Example: A(id 1, time 5), B(id 2), A'(id 1,
	 * time 7) gives [B, A'], because the newer copy is appended and the older one removed. Tweets
	 * already in the adapter are not checked.
	 */
	internal fun tidyTweets(tweets: ArrayList<FluceTweet>): ArrayList<FluceTweet> {
		val tidiedTweets = arrayListOf<FluceTweet>()

		for (tweet in tweets) {
			var addTweetToList = true
			var duplicateTweet: FluceTweet? = null

			for (addedTweet in tidiedTweets) {
				if (addedTweet.id == tweet.id) {
					if (addedTweet.lastUpdated < tweet.lastUpdated) {
						duplicateTweet = addedTweet
					} else {
						addTweetToList = false
					}
				}
			}

			if (addTweetToList)
				tidiedTweets.add(tweet)

			if (duplicateTweet != null)
				tidiedTweets.remove(duplicateTweet)
		}

		return tidiedTweets
	}

}
