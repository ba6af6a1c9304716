/*
 * Shows a list of account notifications in a RecyclerView inside the given RelativeLayout, fed by
 * a notification center. create sets up the layout manager, adapter, scroll reporting and
 * pull-to-refresh, but does not call startListener. The caller must then call startListener on the
 * adapter and call onDestroyActivity when done. The load callback replaces the whole list, while
 * the single-notification callback inserts one item at the top. isReady is shared between the
 * refresh listener and the load callback, so a pull is ignored until the first full load has
 * arrived. Each row is either a compact notification line or a full tweet layout, chosen by
 * notification type.
 */
package pridaza.fluce.views

import android.content.Intent
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.toRelativeTime
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.app.FluceUserNotificationHandler
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.TweetActivity
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.utilities.Utils

import java.text.SimpleDateFormat
import java.util.Locale

import twitter4j.TwitterException

/**
 * relativeLayout must contain the views looked up by id below: notification_recycler_view,
 * notification_timeline_refresh and notification_timeline_loading.
 */
class NotificationTimelineView(var relativeLayout: RelativeLayout) {

    /**
     * Set in create; reading this or the other lateinit fields before create throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: LauncherActivity
    var notificationTimelineAdapter: NotificationTimelineAdapter? = null
    lateinit var recyclerView: RecyclerView

    /**
     * Invoked on the UI thread by the load callback after each full reload of the list.
     */
    lateinit var onLoadDone: () -> Unit

    /**
     * Set to true by the first load callback; nothing shown sets it back to false.
     */
    var isReady: Boolean = false

    /**
     * notificationList is handed to the adapter as the same ArrayList object, so later
     * clear/addAll/add calls in the adapter change the caller's list too.
     */
    fun create(activity: LauncherActivity, oauthAccount: FluceOauthAccount, notificationCenter: FluceUserNotificationHandler.NotificationCenter, notificationList: ArrayList<FluceUserNotificationHandler.Notification>, onScrolledEvent: (LinearLayoutManager, Int) -> Unit, onLoadDone: () -> Unit, onScrollEvent: (Int) -> Unit) {
        this.activity = activity
        this.onLoadDone = onLoadDone
        recyclerView = relativeLayout.findViewById(R.id.notification_recycler_view)
        val manager = LinearLayoutManager(relativeLayout.context)
        recyclerView.layoutManager = manager
        notificationTimelineAdapter = NotificationTimelineAdapter(activity, notificationCenter, notificationList)
        // Each scroll reports dy first, then the first fully visible position, which
        // LinearLayoutManager gives as -1 when no item is completely visible.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onScrollEvent(dy)
                onScrolledEvent(manager, manager.findFirstCompletelyVisibleItemPosition())
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        recyclerView.adapter = notificationTimelineAdapter
        // Draws whatever notificationList already holds when create runs, before any callback has
        // fired.
        notificationTimelineAdapter!!.notifyDataSetChanged()
        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.notification_timeline_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Before the first load, a pull only stops the spinner; the reset is posted so it
                // runs after this refresh callback returns.
                if (!isReady) {
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.notification_timeline_refresh).post { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.notification_timeline_refresh).isRefreshing = false }
                    return
                }
                // The spinner is left on here; the load callback in startListener turns it off.
                notificationCenter.loadMentions(oauthAccount)
            }
        })
    }

    /**
     * Inner class so it can use the outer isReady, relativeLayout, recyclerView and onLoadDone
     * directly.
     */
    inner class NotificationTimelineAdapter(var activity: LauncherActivity, private val notificationCenter: FluceUserNotificationHandler.NotificationCenter, var notificationList: ArrayList<FluceUserNotificationHandler.Notification>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = notificationList.size

        // The two callbacks startListener adds to the notification center, which
        // onDestroyActivity removes.
        private var loadCallback: (() -> Unit)? = null
        private var callback: ((FluceUserNotificationHandler.Notification) -> Unit)? = null

        /**
         * Call once per adapter: the fields keep only the latest pair of callbacks, and
         * onDestroyActivity removes that pair.
         */
        fun startListener() {
            // Wrapped in runOnUiThread so the view and list changes run on the main thread,
            // whichever thread invokes the callback.
            loadCallback = {
                activity.runOnUiThread {
                    isReady = true
                    relativeLayout.findViewById<LinearLayout>(R.id.notification_timeline_loading).visibility = View.GONE
                    // The list is cleared and refilled in place rather than replaced, so the
                    // object shared with create's caller keeps matching what the adapter shows.
                    notificationList.clear()
                    notificationList.addAll(notificationCenter.notifications)
                    notifyDataSetChanged()
                    onLoadDone()
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.notification_timeline_refresh).post { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.notification_timeline_refresh).isRefreshing = false }
                    // Uses the same id 1 that the single-notification callback passes to
                    // showNotification.
                    activity.hideNotification(1)
                }
            }
            notificationCenter.addLoadCallback(loadCallback!!)
            callback = { notification ->
                activity.runOnUiThread {
                    relativeLayout.findViewById<LinearLayout>(R.id.notification_timeline_loading).visibility = View.GONE
                    // A new notification goes on top; notifyItemInserted(0) adds one row without
                    // rebinding the rest.
                    notificationList.add(0, notification)
                    notifyItemInserted(0)
                    activity.showNotification(1)
                }
            }
            notificationCenter.addCallback(callback!!)
        }

        /**
         * Must be called when the activity ends, so the notification center stops calling this
         * adapter and the activity.
         */
        fun onDestroyActivity() {
            // Both fields are set together in startListener, so checking loadCallback is enough;
            // before startListener there is nothing to remove.
            if (loadCallback != null) notificationCenter.removeCallbacks(callback!!, loadCallback!!)
        }

        /**
         * View type 0 inflates the notification layout; any other value gets the tweet layout and
         * the holder class from TweetTimelineAdapter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> {
                    val view = inflater.inflate(R.layout.view_notification, parent, false)
                    NotificationViewHolder(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.view_tweet, parent, false)
                    TweetTimelineAdapter.TweetViewHolder(view)
                }
            }
        }

        // Mentions and replies are shown as full tweets (1), everything else as a notification row (0)
        override fun getItemViewType(position: Int): Int {
            val type = notificationList[position].type
            return when (type) {
                FluceUserNotificationHandler.NotificationTypes.MENTION, FluceUserNotificationHandler.NotificationTypes.REPLY -> 1
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding position 0 or 1 means the top of the list is on screen, which clears
            // notification id 1.
            if (position <= 1) {
                activity.hideNotification(1)
            }
            // The design's action_icon_color overrides the default staticColor; it tints the reply
            // icon and a tweet's unliked like icon.
            val actionIconColor: Int = if (Fluce.designHandler.currentDesign != null && Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color")) {
                val designValue = Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"] as FluceDesignHandler.DesignValue
                designValue.color
            } else {
                ContextCompat.getColor(activity, R.color.staticColor)
            }
            // The tweetStars setting picks star or heart and the matching color; the !! throws if
            // the setting is missing.
            val boolean = Fluce.settings.settings["tweetStars"]!!.value as Boolean
            // mutate() gives this drawable its own state instead of sharing it with other
            // drawables from the same resource.
            val likeDrawable = ContextCompat.getDrawable(activity, if (boolean) R.drawable.star else R.drawable.like_heart)!!.mutate()
            val like = if (boolean) R.color.like_old else R.color.like
            val notification = notificationList[position]
            when (holder.itemViewType) {
                0 -> {
                    holder as NotificationViewHolder
                    // getItemViewType sends mentions and replies to type 1, so while onlyMentions
                    // is on every type-0 row is hidden. It is collapsed to 0x0 rather than
                    // removed, so list positions do not change.
                    if (Fluce.launcherActivity!!.onlyMentions) {
                        if (notification.type != FluceUserNotificationHandler.NotificationTypes.MENTION && notification.type != FluceUserNotificationHandler.NotificationTypes.REPLY) {
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams = LinearLayout.LayoutParams(0, 0)
                            return
                        }
                    }
                    // Holders are recycled, so a row collapsed for an earlier item must be made
                    // visible and resized again here.
                    holder.itemView.visibility = View.VISIBLE
                    holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    if (Fluce.designHandler.currentDesign != null) {
                        Fluce.designHandler.performLoop((Fluce.designHandler.currentDesign)!!, holder.view)
                    }
                    // Follow notifications open the sender's profile; every other type opens the
                    // notification's tweet.
                    holder.view.setOnClickListener {
                        if (notification.type == FluceUserNotificationHandler.NotificationTypes.FOLLOW) {
                            val i = Intent(activity, UserProfileActivity::class.java)
                            i.putExtra("user", notification.senderUser.id)
                            i.putExtra("userItem", notification.senderUser)
                            activity.startActivity(i)
                            activity.appendEnterTransition()
                        } else {
                            val i = Intent(activity, TweetActivity::class.java)
                            i.putExtra("status", notification.tweet.originalId)
                            i.putExtra("statusItem", notification.tweet)
                            activity.startActivity(i)
                            activity.appendEnterTransition()
                        }
                    }
                    // Swaps "_normal" for "_400x400" in the picture URL, for example
                    // ".../a_normal.jpg" becomes ".../a_400x400.jpg"; URLs without "_normal" pass
                    // through unchanged.
                    holder.userPicture.placeProfilePicture(activity, notification.senderUser.profilePicture.url.replace("_normal", "_400x400"))
                    holder.userPicture.appendProfileView(activity, notification.senderUser, recyclerView)
                    holder.userPicture.setOnClickListener {
                        val i = Intent(activity, UserProfileActivity::class.java)
                        i.putExtra("user", notification.senderUser.id)
                        i.putExtra("userItem", notification.senderUser)
                        activity.startActivity(i)
                        activity.appendEnterTransition()
                    }
                    // Stays null for any type without a branch below.
                    var string: SpannableString? = null
                    when (notification.type) {
                        FluceUserNotificationHandler.NotificationTypes.QUOTED_TWEET -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.quote))
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, R.color.new_follower))
                            string = SpannableString(activity.getString(R.string.notification_quote, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.MENTION -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.at))
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, R.color.new_follower))
                            string = SpannableString(activity.getString(R.string.notification_mention, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.REPLY -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.reply))
                            holder.actionIcon.setColorFilter(actionIconColor)
                            string = SpannableString(activity.getString(R.string.notification_reply, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.RETWEET -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.retweet))
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, R.color.retweet))
                            string = SpannableString(activity.getString(R.string.notification_retweet, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.RETWEETED_RETWEET -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.retweet))
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, R.color.retweet))
                            string = SpannableString(activity.getString(R.string.notification_retweet_retweet, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.RETWEET_MENTION -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.retweet))
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, R.color.retweet))
                            string = SpannableString(activity.getString(R.string.notification_retweet_mention, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.FAVORITE -> {
                            holder.actionIcon.setImageDrawable(likeDrawable)
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, like))
                            string = SpannableString(activity.getString(R.string.notification_favorite, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.FAVORITE_RETWEET -> {
                            holder.actionIcon.setImageDrawable(likeDrawable)
                            holder.actionIcon.setColorFilter(ContextCompat.getColor(activity, like))
                            string = SpannableString(activity.getString(R.string.notification_retweet_like, notification.senderUser.name))
                        }
                        FluceUserNotificationHandler.NotificationTypes.FOLLOW -> {
                            holder.actionIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.user_add))
                            holder.actionIcon.setColorFilter(activity.resources.getColor(R.color.new_follower))
                            string = SpannableString(activity.getString(R.string.notification_new_follower_content, notification.senderUser.name))
                        }
                        else -> { }
                    }
                    // Follow rows hide the content line; every other type shows the tweet text.
                    if (notification.type == FluceUserNotificationHandler.NotificationTypes.FOLLOW) {
                        holder.content.visibility = View.GONE
                    } else {
                        holder.content.visibility = View.VISIBLE
                        holder.content.text = notification.tweet.text
                    }
                    // The bold span covers the first name.length characters. This only lines up if
                    // each notification string starts with the sender name. A type with no branch
                    // above leaves string null and the action text empty.
                    string?.setSpan(StyleSpan(Typeface.BOLD), 0, notification.senderUser.name.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    holder.actionText.text = string
                    // With relative time off, only the hour and minute are shown in 24-hour form,
                    // for example 14:05, with no date.
                    if (Fluce.settings.settings["tweetRelativeTime"]!!.value as Boolean) {
                        holder.date.text = notification.created.toRelativeTime()
                    } else {
                        holder.date.text = SimpleDateFormat("HH:mm", Locale.GERMANY).format(notification.created)
                    }
                }
                // Tweet rows are drawn by Utils.bindTweet; the lambda passed in deletes the tweet
                // through the API.
                1 -> {
                    holder as TweetTimelineAdapter.TweetViewHolder
                    val tweet = notification.tweet
                    Utils.bindTweet(Fluce.accountHandler.currentAccount!!.userid, activity, holder, tweet, true, {
                        try {
                            // If destroyStatus throws TwitterException, the list is left as is and
                            // only the failure toast is shown.
                            Fluce.accountHandler.currentAccount!!.twitter.destroyStatus(tweet.originalId)
                            activity.runOnUiThread {
                                // The index is looked up when the removal runs, not taken from the
                                // bound position, because items may have been inserted at the top
                                // since binding.
                                val index = notificationList.indexOf(notification)
                                notificationList.remove(notification)
                                notifyItemRemoved(index)
                                // The deleted tweet is also removed from the current account's
                                // home timeline.
                                Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeTweetEntry(tweet.id)
                                Toast.makeText(activity, activity.getString(R.string.tweet_deleted), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: TwitterException) {
                            activity.runOnUiThread { Toast.makeText(activity, activity.getString(R.string.tweet_deleted_failed), Toast.LENGTH_SHORT).show() }
                        }
                    })
                    if (Fluce.designHandler.currentDesign != null) {
                        Fluce.designHandler.performLoop((Fluce.designHandler.currentDesign)!!, holder.tweet as ViewGroup)
                    }
                    // The listener key combines account and tweet, e.g. user 42 and tweet 1001
                    // give "42-1001". A like or unlike of the same tweet on another screen then
                    // updates this row too. The row's listener for the tweet it showed before
                    // is removed first.
                    holder.interactionListener?.let { Fluce.tweetHandler.removeInteractionUpdateListener(it) }
                    holder.interactionListener = Fluce.tweetHandler.addInteractionUpdateListener("${Fluce.accountHandler.currentAccount!!.userid}-${tweet.id}") {
                        // true means the tweet is now liked; both the tweet object and the icon
                        // tint follow the reported state.
                        activity.runOnUiThread {
                            if (it) {
                                tweet.isFavorited = true
                                holder.likeIcon.setColorFilter(ContextCompat.getColor(activity, like))
                            } else {
                                tweet.isFavorited = false
                                holder.likeIcon.setColorFilter(actionIconColor)
                            }
                        }
                    }
                    // The click chooses like or unlike from isFavorited and tints the icon at
                    // once; isFavorited itself is changed only by the interaction listener above.
                    holder.like.setOnClickListener {
                        if (!tweet.isFavorited) {
                            Fluce.tweetHandler.likeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
                            holder.likeIcon.setColorFilter(ContextCompat.getColor(activity, like))
                        } else {
                            Fluce.tweetHandler.unlikeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
                            holder.likeIcon.setColorFilter(actionIconColor)
                        }
                    }
                }
            }
        }

        /**
         * Looks up each child view once per inflated row, so binding does not search the view tree
         * again.
         */
        inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val view: LinearLayout = itemView.findViewById(R.id.notification_view)
            val actionIcon: ImageView = itemView.findViewById(R.id.notification_action_icon)
            val userPicture: ImageView = itemView.findViewById(R.id.notification_user_picture)
            val actionText: TextView = itemView.findViewById(R.id.notification_action_text)
            val content: TextView = itemView.findViewById(R.id.notification_content)
            val date: TextView = itemView.findViewById(R.id.notification_date)
        }

    }

}
