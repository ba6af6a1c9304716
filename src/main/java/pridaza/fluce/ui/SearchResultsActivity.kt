/*
 * Takes a search string from the launching intent and runs a user search and a tweet search for
 * the current account on a background thread. The results become one mixed list: a header, up to
 * three users and a "more" row, then the same for tweets. The full result lists are kept for the
 * "more" screens. The adapter maps each element's runtime class to a view type (0 user, 1 header,
 * 2 more, 3 tweet) and casts back to that class when binding. Tapping a "more" row fills
 * Utils.searchResultCache with the full list before starting SearchResultsMoreActivity, so the
 * cache already holds that list when the activity starts.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.asFluceTweet
import pridaza.fluce.asSlimFluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.TweetTimelineAdapter

import kotlinx.android.synthetic.main.activity_search_results.*

import org.jetbrains.anko.doAsync

import twitter4j.Query
import twitter4j.TwitterException
import twitter4j.User

class SearchResultsActivity : AppCompatActivity() {

    /**
     * Stays null until setupRecyclerView runs on the UI thread with the search results.
     */
    private var searchResultsAdapter: SearchResultAdapter? = null
    /**
     * Read from the "parameter" extra, shown as the toolbar subtitle, and passed to the adapter as
     * the subtitle of the "more" screens.
     */
    private var searchParameter = ""
    val activity: SearchResultsActivity = this
    /**
     * Full, untruncated user results; the adapter gets this same list object for its "more" row.
     */
    private var userResultList: ArrayList<User> = ArrayList()
    /**
     * Full tweet results, shared with the adapter in the same way as the user list.
     */
    private var tweetResultList: ArrayList<twitter4j.Status> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results)
        Utils.prepareView(this, search_results_toolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Without a search string nothing can be searched, so the activity closes with its leave
        // transition; the return stops the rest of onCreate from running.
        if (!intent.hasExtra("parameter")) {
            finish()
            appendLeaveTransition(this)
            return
        }
        searchParameter = intent.getStringExtra("parameter")
        supportActionBar!!.subtitle = searchParameter

        // Both network searches run off the main thread and only the finished lists are handed to
        // the UI thread, because views may only be touched there. If the account is null or either
        // call throws, the loading indicator is hidden and the error is shown instead.
        doAsync {
            try {
                val query = Query(searchParameter)
                // Asks for up to 100 tweets in a single request.
                query.count = 100
                // Requests the first page of matching users.
                val users = Fluce.accountHandler.currentAccount!!.twitter.searchUsers(searchParameter, 0)
                val results = Fluce.accountHandler.currentAccount!!.twitter.search(query)
                runOnUiThread {
                    setupRecyclerView(users, results.tweets)
                }

            } catch (e: Exception) {
                runOnUiThread {
                    search_results_timeline_loading.visibility = View.GONE
                    Toast.makeText(activity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it also plays the leave transition.
     */
    override fun onOptionsItemSelected(item: MenuItem)
            = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the displayed list from both result sets. For example, 5 users and 0 tweets give
     * [Placeholder(0), u1, u2, u3, MoreItems(0)]. Two users and 10 tweets give [Placeholder(0),
     * u1, u2, Placeholder(1), t1, t2, t3, MoreItems(1)]. An empty section gets neither a header
     * nor a "more" row.
     */
    fun setupRecyclerView(userResult: List<User>, tweetResult: List<twitter4j.Status>) {
        // Appends rather than replaces, so a second call would add to the lists the adapter
        // already holds.
        userResultList.addAll(userResult)
        tweetResultList.addAll(tweetResult)
        val userList = userResult.take(3)
        val tweetList = tweetResult.take(3)
        val content = ArrayList<Any>()
        if (userList.isNotEmpty()) {
            content.add(Placeholder(0))
        }
        content.addAll(userList)
        // A "more" row is added only when take(3) actually cut results off, which means more than
        // three came back.
        if (userList.size < userResult.size)
            content.add(MoreItems(0))
        if (tweetList.isNotEmpty())
            content.add(Placeholder(1))
        content.addAll(tweetList)
        if (tweetList.size < tweetResult.size)
            content.add(MoreItems(1))

        // The full lists go in alongside the truncated content so that the "more" rows can open
        // every result.
        searchResultsAdapter = SearchResultAdapter(this, content, userResultList, tweetResultList, searchParameter)
        val layoutManager = LinearLayoutManager(this)
        search_results_recycler_view.layoutManager = layoutManager
        search_results_recycler_view.adapter = searchResultsAdapter
        searchResultsAdapter!!.notifyDataSetChanged()

        // Hides the loading indicator and shows the list container once content is in place.
        search_results_timeline_loading.visibility = View.GONE
        search_results_refresh.visibility = View.VISIBLE
    }

    /**
     * The leave transition is applied after super.onBackPressed has started finishing the
     * activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    /**
     * The type is 0 for the user section and 1 for the tweet section; it picks both the header
     * title and which full list a "more" row opens.
     */
    inner class Placeholder(val type: Int)
    inner class MoreItems(val type: Int)

    /**
     * The suppression covers the casts in onBindViewHolder, which rely on getItemViewType having
     * derived the view type from the element's class.
     */
    @Suppress("UNCHECKED_CAST")
    class SearchResultAdapter(val activity: Activity, private val results: ArrayList<Any>,
                              private val userResultsComplete: ArrayList<User> = ArrayList(),
                              private val tweetResultsComplete: ArrayList<twitter4j.Status> = ArrayList(),
                              private val query: String = "")
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The holder's view type comes from getItemViewType for the same position, so each
         * branch's casts of item and holder match. Any exception thrown during binding ends
         * binding for that row, leaving it partly filled.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            try {
                val item = results[position]
                when (holder.itemViewType) {
                    0 -> {
                        item as User
                        val user = item.asSlimFluceUser()
                        val h = holder as ResultUserViewHolder
                        //design
                        if (!activity.isDestroyed && Fluce.designHandler.currentDesign != null)
                            Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, h.holder)

                        //picture
                        if (!activity.isDestroyed) {
                            // Only a URL containing "_normal" is changed; any other URL is loaded
                            // as given.
                            h.userProfilePicture.placeProfilePicture(activity,
                                    user.profilePicture.url.replace(
                                            "_normal", "_400x400"))
                            h.userProfilePicture.appendProfileView(activity, user, activity
                                    .search_results_recycler_view)
                        }
                        //behavior
                        h.holder.setOnClickListener {
                            // Both the id and the whole user object are passed to the profile
                            // screen.
                            val intent = Intent(activity, UserProfileActivity::class.java)
                            intent.putExtra("user", user.id)
                            intent.putExtra("userItem", user)
                            activity.startActivity(intent)
                            appendEnterTransition(activity)
                        }
                        //variabledata
                        h.userName.text = if (user.name.length > 20) {
                            user.name.substring(0, 20) + "..."
                        } else {
                            user.name
                        }
                        h.userScreenName.text = "@" + user.screenName
                        // Each badge is set to visible or gone on every bind because holders are
                        // recycled; otherwise a badge from the previously bound user would remain.
                        if (user.isVerified)
                            h.verifiedIcon.visibility = View.VISIBLE
                        else
                            h.verifiedIcon.visibility = View.GONE
                        if (user.isProtected)
                            h.protectedIcon.visibility = View.VISIBLE
                        else
                            h.protectedIcon.visibility = View.GONE
                        if (user.isTranslator)
                            h.translatorIcon.visibility = View.VISIBLE
                        else
                            h.translatorIcon.visibility = View.GONE
                        h.userDescription.text = user.description
                    }
                    1 -> {
                        item as Placeholder
                        val h = holder as ResultPlaceholderViewHolder
                        Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, h.holder)
                        // Type 0 shows the users title and any other value shows the tweets title.
                        h.title.text = if (item.type == 0) activity.resources.getString(R.string.search_users)
                        else activity.resources.getString(R.string.search_tweets)
                    }
                    2 -> {
                        item as MoreItems
                        val h = holder as ResultMoreItemsViewHolder
                        h.holder.setOnClickListener {
                            // Clearing first leaves only this section's full list in the shared
                            // cache when SearchResultsMoreActivity starts right after.
                            Utils.searchResultCache.clear()
                            Utils.searchResultCache.addAll(if (item.type == 0) userResultsComplete else tweetResultsComplete)
                            val intent = Intent(activity, SearchResultsMoreActivity::class.java)
                            intent.putExtra("title", activity.getString(if (item.type == 0) R.string.search_users else R.string.search_tweets))
                            intent.putExtra("subtitle", query)
                            activity.startActivity(intent)
                            appendEnterTransition(activity)
                        }
                        Fluce.designHandler.updateViewGroup(h.holder)
                    }
                    else -> {
                        // Every remaining element is a twitter4j.Status, shown with the timeline's
                        // tweet holder.
                        val h = holder as TweetTimelineAdapter.TweetViewHolder

                        // True only when a design is active and defines "action_icon_color".
                        val customAdditions = Fluce.designHandler.currentDesign != null &&
                                Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color")

                        //color
                        val likeStarsOld: Boolean = Fluce.settings.settings["tweetStars"]!!.value as Boolean
                        // The colour for an action icon in its inactive state comes from the
                        // design when it defines one, otherwise from the staticColor resource.
                        val actionColorStatic = if (customAdditions) Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"]!!.color
                        else ContextCompat.getColor(activity, R.color.staticColor)
                        // mutate gives this drawable its own state, so the colour filters set
                        // below do not tint other views using the same resource.
                        val likeIcon = ContextCompat.getDrawable(activity, if (likeStarsOld) R.drawable.star else R.drawable.like_heart)!!.mutate()
                        // This is a resource id; it is resolved with ContextCompat.getColor each
                        // time the icon is tinted.
                        val likeIconColor = if (likeStarsOld) R.color.like_old else R.color.like
                        val retweetIcon = ContextCompat.getDrawable(activity, R.drawable.retweet)!!.mutate()
                        h.likeIcon.setImageDrawable(likeIcon)
                        h.retweetIcon.setImageDrawable(retweetIcon)

                        val tweet = (item as twitter4j.Status).asFluceTweet()
                        // The last argument runs when the tweet is deleted. It calls destroyStatus
                        // and posts the UI changes with runOnUiThread. On success it removes the
                        // row and the home timeline entry; a TwitterException only shows a failure
                        // toast.
                        Utils.bindTweet(Fluce.accountHandler.currentAccount!!.userid, activity, h, tweet, true, {
                            try {
                                Fluce.accountHandler.currentAccount!!.twitter.destroyStatus(tweet.originalId)
                                activity.runOnUiThread {
                                    // The index is read before removal so that notifyItemRemoved
                                    // receives the row's old position.
                                    val index = results.indexOf(item)
                                    results.remove(item)
                                    notifyItemRemoved(index)
                                    Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeTweetEntry(tweet.id)
                                    Toast.makeText(activity, activity.getString(R.string.tweet_deleted), Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: TwitterException) {
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.tweet_deleted_failed), Toast.LENGTH_SHORT).show()
                                }
                            }
                        })

                        if (Fluce.designHandler.currentDesign != null) {
                            Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, h.tweet)

                        }

                        // The listener key joins account id and tweet id, for example "42-1001".
                        // It keeps tweet.isFavorited and the like icon's colour in step with like
                        // changes reported by the tweet handler. The row's listener for the
                        // tweet it showed before is removed first.
                        h.interactionListener?.let { Fluce.tweetHandler.removeInteractionUpdateListener(it) }
                        h.interactionListener = Fluce.tweetHandler.addInteractionUpdateListener("${Fluce.accountHandler.currentAccount!!.userid}-${tweet.id}") { fav ->
                            activity.runOnUiThread {
                                if (fav) {
                                    tweet.isFavorited = true
                                    likeIcon.setColorFilter(ContextCompat.getColor(activity, likeIconColor), PorterDuff.Mode.SRC_IN)
                                    h.likeIcon.setImageDrawable(likeIcon)
                                } else {
                                    tweet.isFavorited = false
                                    likeIcon.setColorFilter(actionColorStatic, PorterDuff.Mode.SRC_IN)
                                    h.likeIcon.setImageDrawable(likeIcon)
                                }
                            }
                        }

                        //actions
                        h.like.setOnClickListener {
                            // Whether to like or unlike depends on tweet.isFavorited. The icon is
                            // recoloured at once, but this handler never changes the flag; only
                            // the interaction listener above sets it.
                            if (!tweet.isFavorited) {
                                Fluce.tweetHandler.likeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
                                likeIcon.setColorFilter(ContextCompat.getColor(activity, likeIconColor), PorterDuff.Mode.SRC_IN)
                                h.likeIcon.setImageDrawable(likeIcon)
                            } else {
                                Fluce.tweetHandler.unlikeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
                                likeIcon.setColorFilter(actionColorStatic, PorterDuff.Mode.SRC_IN)
                                h.likeIcon.setImageDrawable(likeIcon)
                            }
                        } //favorite

                        h.retweet.setOnClickListener {
                            // A tweet counts as retweeted when the flag is set or
                            // currentUserRetweetId is 0 or more; an id of -1 or null falls through
                            // to retweeting.
                            if (tweet.isRetweetedByMe || (tweet.currentUserRetweetId != null && tweet.currentUserRetweetId!! > -1)) {
                                Fluce.tweetHandler.unretweetTweet(tweet.originalId, Fluce.accountHandler.currentAccount!!, true)
                                retweetIcon.setColorFilter(actionColorStatic, PorterDuff.Mode.SRC_IN)
                                h.retweetIcon.setImageDrawable(retweetIcon)
                                // Clearing both makes the next tap retweet.
                                tweet.isRetweetedByMe = false
                                tweet.currentUserRetweetId = null

                            } else {
                                Fluce.tweetHandler.retweetTweet(tweet.originalId, Fluce.accountHandler.currentAccount!!)
                                retweetIcon.setColorFilter(ContextCompat.getColor(activity, R.color.retweet), PorterDuff.Mode.SRC_IN)
                                h.retweetIcon.setImageDrawable(retweetIcon)
                                tweet.isRetweetedByMe = true
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
        }

        /**
         * The order of the checks fixes the numbering that onCreateViewHolder and onBindViewHolder
         * depend on; every element that is not a user, header or "more" row is type 3.
         */
        override fun getItemViewType(position: Int): Int {
            return when (results[position]) {
                is User -> 0
                is Placeholder -> 1
                is MoreItems -> 2
                else -> 3
            }
        }

        override fun getItemCount() = results.size

        /**
         * Each view type inflates the layout whose holder class onBindViewHolder casts to, so this
         * mapping must stay in step with both other methods.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> {
                    val v = inflater.inflate(R.layout.view_user_item, parent, false)
                    ResultUserViewHolder(v)
                }
                1 -> {
                    val v = inflater.inflate(R.layout.view_search_result_label, parent, false)
                    ResultPlaceholderViewHolder(v)
                }
                2 -> {
                    val v = inflater.inflate(R.layout.view_search_more, parent, false)
                    ResultMoreItemsViewHolder(v)
                }
                else -> {
                    val v = inflater.inflate(R.layout.view_tweet, parent, false)
                    TweetTimelineAdapter.TweetViewHolder(v)
                }
            }
        }

        /**
         * Looks up every child view once when the holder is created, so binding only sets values.
         */
        class ResultUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var holder: LinearLayout = itemView.findViewById(R.id.vsru_holder)
            var userProfilePicture: ImageView = itemView.findViewById(R.id.vsru_image)
            var userName: CustomizableTextView = itemView.findViewById(R.id.vsru_name)
            var userScreenName: CustomizableTextView = itemView.findViewById(R.id.vsru_screen_name)
            var userDescription: CustomizableTextView = itemView.findViewById(R.id.vsru_description)
            var verifiedIcon: ImageView = itemView.findViewById(R.id.vsru_verified)
            /**
             * Looked up as a CustomizableImageView but stored with the ImageView type used by the
             * other badges.
             */
            var protectedIcon: ImageView = itemView.findViewById<CustomizableImageView>(R.id.vsru_protected)
            var translatorIcon: ImageView = itemView.findViewById(R.id.vsru_translator)
        }

        inner class ResultPlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var holder: LinearLayout = itemView.findViewById(R.id.vsrl_holder)
            var title: CustomizableTextView = itemView.findViewById(R.id.vsrl_title)
        }

        inner class ResultMoreItemsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The whole item view is the clickable row and is passed to updateViewGroup, so the
             * root of view_search_more must be a ViewGroup or this cast throws.
             */
            var holder = itemView as ViewGroup
        }

    }

}
