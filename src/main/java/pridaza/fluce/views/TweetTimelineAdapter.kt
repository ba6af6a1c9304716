/*
 * Shows a list of tweets in a RecyclerView and keeps each row in step with a shared cache. At
 * construction the adapter registers two cache listeners under one random identifier. These
 * listeners swap in newer tweet or user versions by comparing lastUpdated, then post a row refresh
 * on the UI thread; onDestroyActivity removes both. Binding a row also pulls newer cached copies
 * into tweetList, asks for more tweets near the top or bottom, fills the row through
 * Utils.bindTweet and wires like and retweet buttons that update tweetList and the button tint
 * together. TweetViewHolder looks up every row view once per inflated layout.
 */
package pridaza.fluce.views

import android.app.Activity
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.dd.crop.TextureVideoView

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils

import java.util.UUID

/**
 * tweetList is changed in place by the cache listeners, by bind and by the click handlers. parent
 * is handed on to Utils.bindTweet and is separate from the parent given to onCreateViewHolder.
 */
class TweetTimelineAdapter(
  val userid: String,
  val activity: Activity,
  var tweetList: ArrayList<FluceTweet>,
  private val showVideos: Boolean,
  private val onReachEnd: (lastTweetId: Long) -> Unit,
  private val onReachTop: (() -> Unit)? = null,
  private var showHighlights: Boolean = true,
  internal val tweetUpdateCallback: ((tweet: FluceTweet) -> Unit)? = null,
  internal val userUpdateCallback: ((user: FluceUser) -> Unit)? = null,
  val parent: ViewGroup) :
    RecyclerView.Adapter<TweetTimelineAdapter.TweetViewHolder>() {

  /**
   * One random identifier per adapter, used both to register and to remove the cache listeners, so
   * several adapters can listen side by side and each removes only its own.
   */
  private var fluceCallbackIdentifier = UUID.randomUUID()

  init {
    // Replace listed tweets with newer versions coming from the cache
    Fluce.cache.addTweetUpdateCallback(userid, fluceCallbackIdentifier) {
      // The scan never stops early, so if the same id is listed more than once the last stale
      // match wins: stale copies at 3 and 7 give index 7, and only that row is replaced. An equal
      // or newer listed copy is left alone.
      var index = -1
      for (i in 0 until tweetList.size) {
        if (tweetList[i].id == it.id && tweetList[i].lastUpdated < it.lastUpdated) {
          index = i
        }
      }
      if (index != -1) {
        // The outside callback sees the newer tweet before the list entry is replaced and before
        // the refresh is posted.
        tweetUpdateCallback?.invoke(it)
        tweetList[index] = it
        // The refresh is posted through runOnUiThread so it reaches the adapter on the UI thread
        // whichever thread the cache calls from; the index was fixed by the scan above.
        activity.runOnUiThread {
          notifyItemChanged(index)
        }
      }
    }
    // Refresh author and original author of every listed tweet that belongs to the updated user
    Fluce.cache.addUserUpdateCallback(fluceCallbackIdentifier) { user ->
      val tweets = ArrayList<FluceTweet>()
      // Matches are collected first; a tweet counts when the updated user is its author, its
      // original author, or both.
      tweetList.forEach {
        if (it.user.id == user.id || it.originalUser.id == user.id) {
          tweets.add(it)
        }
      }
      // userUpdateCallback fires once per event whenever any listed tweet involves the user, even
      // if none of the listed copies turn out to be older.
      if (tweets.isNotEmpty())
        userUpdateCallback?.invoke(user)
      tweets.forEach {
        val index = tweetList.indexOf(it)
        // Each side is replaced only when the listed copy is older, so a tweet whose author and
        // original author are the same user gets both fields updated from one event.
        if (it.user.id == user.id && it.user.lastUpdated < user.lastUpdated) {
          it.user = user
        }
        if (it.originalUser.id == user.id && it.originalUser.lastUpdated < user.lastUpdated) {
          it.originalUser = user
        }
        if (index != -1) {
          activity.runOnUiThread {
            notifyItemChanged(index)
          }
          tweetList[index] = it
        }
      }
    }
  }

  /**
   * Removes both cache listeners registered in init; until this runs, cache updates keep reaching
   * this adapter and its activity.
   */
  fun onDestroyActivity() {
    Fluce.cache.removeTweetUpdateCallback(fluceCallbackIdentifier)
    Fluce.cache.removeUserUpdateCallback(fluceCallbackIdentifier)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TweetViewHolder {

    // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies the
    // layout params.
    val inflatedView = LayoutInflater.from(parent.context)
        .inflate(R.layout.view_tweet, parent, false)
    return TweetViewHolder(inflatedView)

  }

  override fun onBindViewHolder(holder: TweetViewHolder, position: Int) {

    // Any bind of position 0 or 1 calls onReachTop, so it fires again each time either of the
    // first two rows is rebound.
    if (position <= 1 && onReachTop != null) {
      onReachTop.invoke()
    }

    // Ask for older tweets once the last item is bound
    if (itemCount >= 10 && position >= itemCount - 1) {

      // With 25 items, binding position 24 passes tweetList[24].id; lists under 10 items never ask
      // for more, and every rebind of the last row asks again.
      onReachEnd.invoke(tweetList[itemCount - 1].id)

    }

    // Cached copies replace the listed ones only when strictly newer by lastUpdated, and each
    // replacement is written back into tweetList so later lookups see the newer object. The user
    // lookups use ids from the listed tweet but compare against the possibly replaced one.
    var tweet = tweetList[position]
    val tweetInCache = Fluce.cache.getTweetSync(Fluce.accountHandler.currentAccount!!, tweet.id)
    val userInCache = Fluce.cache.getUserSync(tweet.user.id)
    val originalUserInCache = Fluce.cache.getUserSync(tweet.originalUser.id)
    if (tweetInCache != null && tweetInCache.lastUpdated > tweet.lastUpdated) {
      tweet = tweetInCache
      tweetList[position] = tweet
    }
    if (userInCache != null && (userInCache.lastUpdated > tweet.user.lastUpdated)) {
      tweet.user = userInCache
      tweetList[position] = tweet
    }
    if (originalUserInCache != null && (originalUserInCache.lastUpdated > tweet.originalUser.lastUpdated)) {
      tweet.originalUser = originalUserInCache
      tweetList[position] = tweet
    }

    // The tint falls back to R.color.staticColor unless the current design defines
    // action_icon_color; it is used for the un-liked and un-retweeted state.
    val designValuesSet = Fluce.designHandler.currentDesign != null &&
        Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color")
    // The tweetStars setting picks both the icon and its active color: a star with like_old,
    // otherwise a heart with like.
    val colorizeStars = Fluce.settings.settings["tweetStars"]!!.value as Boolean
    val color = if (designValuesSet) {
      Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"]!!.color
    } else {
      ContextCompat.getColor(activity, R.color.staticColor)
    }
    // mutate gives this row its own drawable state, so the color filters set in the click handlers
    // do not tint the same drawable in other rows.
    val like = ContextCompat.getDrawable(activity, if (colorizeStars) R.drawable.star else R.drawable.like_heart)!!.mutate()
    val likeColor = if (colorizeStars) R.color.like_old else R.color.like
    val retweet = ContextCompat.getDrawable(activity, R.drawable.retweet)!!.mutate()

    // Deletes by originalId of the tweet captured at bind time; destroyStatus runs on the calling
    // thread, and any exception it throws shows the failure toast instead.
    val deleteTweetCallback: (id: Long) -> Unit = { id: Long ->
      try {
        Fluce.accountHandler.currentAccount!!.twitter.destroyStatus(tweet.originalId)
        activity.runOnUiThread {
          // indexOf is taken on the UI thread, right before removal, because the position captured
          // at bind time may be stale. Only the first equal element is removed, unless the stream's
          // delete notice took it off already.
          val index = tweetList.indexOf(tweet)
          if (tweetList.remove(tweet)) notifyItemRemoved(index)
          // The home timeline entry is dropped by tweet.id even when the list no longer held the
          // tweet.
          Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).removeTweetEntry(tweet.id)
          Toast.makeText(activity, activity.getString(R.string.tweet_deleted), Toast.LENGTH_SHORT).show()
        }
      } catch (e: Exception) {
        activity.runOnUiThread {
          Toast.makeText(activity, activity.getString(R.string.tweet_deleted_failed), Toast.LENGTH_SHORT).show()
        }
      }
    }
    // A view holds a single OnClickListener, so the like and retweet listeners set below replace
    // any set earlier on holder.like and holder.retweet.
    Utils.bindTweet(Fluce.accountHandler.currentAccount!!.userid, activity, holder, tweet, true, deleteTweetCallback, showHighlights, parent)

    holder.like.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {

        // The index is looked up at click time because rows may have shifted since bind. The tint
        // and the request follow the state before the toggle, and only then does isFavorited flip.
        val index = tweetList.indexOf(tweet)

        if (!tweet.isFavorited) {
          like.setColorFilter(ContextCompat.getColor(activity, likeColor), PorterDuff.Mode.SRC_IN)
          holder.likeIcon.setImageDrawable(like)
          Fluce.tweetHandler.likeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
        } else {
          like.setColorFilter(color, PorterDuff.Mode.SRC_IN)
          holder.likeIcon.setImageDrawable(like)
          Fluce.tweetHandler.unlikeTweet(tweet.id, Fluce.accountHandler.currentAccount!!)
        }

        tweet.isFavorited = !tweet.isFavorited

        // When the captured tweet is not found by equality, remove does nothing and the tweet is
        // appended at the end, followed by a full refresh.
        if (index != -1) {
          tweetList[index] = tweet
          notifyItemChanged(index)
        } else {
          tweetList.remove(tweet)
          tweetList.add(tweet)
          notifyDataSetChanged()
        }

      }
    })

    holder.retweet.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {

        val index = tweetList.indexOf(tweet)
        var currentUserRetweetId: Long? = null

        // The tweet counts as retweeted when flagged or when currentUserRetweetId is zero or
        // above. The id to undo starts at -1, becomes tweet.id when flagged, and a set
        // currentUserRetweetId wins: flagged with 55 unretweets 55, flagged with null unretweets
        // tweet.id.
        if (tweet.isRetweetedByMe
            || (tweet.currentUserRetweetId != null && tweet.currentUserRetweetId!! > -1)) {

          currentUserRetweetId = -1L

          if (tweet.isRetweetedByMe) {
            currentUserRetweetId = tweet.id
          }

          if (tweet.currentUserRetweetId != null && tweet.currentUserRetweetId!! > -1) {
            currentUserRetweetId = tweet.currentUserRetweetId
          }

          Fluce.tweetHandler.unretweetTweet(currentUserRetweetId!!, Fluce.accountHandler.currentAccount!!)
          retweet.setColorFilter(color, PorterDuff.Mode.SRC_IN)
          holder.retweetIcon.setImageDrawable(retweet)
          tweet.currentUserRetweetId = null
        } else {
          // Retweeting uses originalId, and currentUserRetweetId stays null here, so the new
          // retweet's own id is not stored.
          Fluce.tweetHandler.retweetTweet(tweet.originalId, Fluce.accountHandler.currentAccount!!)
          retweet.setColorFilter(ContextCompat.getColor(activity, R.color.retweet), PorterDuff.Mode.SRC_IN)
          holder.retweetIcon.setImageDrawable(retweet)
        }

        // The flag is false after an unretweet and true after a retweet.
        tweet.isRetweetedByMe = currentUserRetweetId == null

        // Same fallback as the like handler: a tweet not found is appended and the whole list
        // refreshed.
        if (index != -1) {
          tweetList[index] = tweet
          notifyItemChanged(index)
        } else {
          tweetList.remove(tweet)
          tweetList.add(tweet)
          notifyDataSetChanged()
        }

      }
    })

  }

  /**
   * The count is read straight from tweetList, so every edit to it needs a matching notify call
   * for RecyclerView to stay consistent.
   */
  override fun getItemCount(): Int {

    return tweetList.size

  }

  /**
   * Looks up every row view once when the layout is inflated, so rebinding a recycled row only
   * sets values.
   */
  class TweetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Reading this lateinit id before it has been assigned throws.
     */
    lateinit var id: String
    // The like listener added when the row was last bound, removed when it is bound again.
    var interactionListener: Pair<String, (Boolean) -> Unit>? = null
    var tweet: LinearLayout
    var userProfilePicture: ImageView
    var userName: TextView
    var userScreenName: TextView
    var text: TextView
    var replyingTo: TextView
    var retweetedByLayout: LinearLayout
    var retweetedByImage: ImageView
    var retweetetBy: TextView
    var likeIcon: ImageView
    var retweetIcon: ImageView
    var date: TextView
    var verifiedIcon: ImageView
    var verifiedIcon2: ImageView
    var protectedIcon: ImageView
    var translatorIcon: ImageView
    var reply: LinearLayout
    var like: LinearLayout
    var retweet: LinearLayout
    var quote: LinearLayout
    var options: LinearLayout
    var likeCount: TextView
    var retweetCount: TextView
    var tweetMediaHolder: LinearLayout
    var tweetMediaBlock: LinearLayout
    var tweetMediaBlockMessage: TextView
    var tweetMediaBox1: LinearLayout
    var tweetMediaBox2: LinearLayout
    var tweetMediaItem1Image: ImageView
    var tweetMediaItem1Video: TextureVideoView
    var tweetMediaItem1VideoFrame: LinearLayout
    var tweetMediaItem2: ImageView
    var tweetMediaItem3: ImageView
    var tweetMediaItem4: ImageView

    var tweetMediaDurationLayout: LinearLayout
    var tweetMediaDuration: TextView

    var itemHolder: LinearLayout

    init {

      tweet = itemView.findViewById(R.id.tweet_view)
      userProfilePicture = itemView.findViewById(R.id.tweet_user_profile_picture)
      userName = itemView.findViewById(R.id.tweet_user_name)
      userScreenName = itemView.findViewById(R.id.tweet_user_screen_name)
      text = itemView.findViewById(R.id.tweet_text)
      replyingTo = itemView.findViewById(R.id.tweet_replying_to)
      retweetedByLayout = itemView.findViewById(R.id.tweet_retweeted_by_layout)
      retweetedByImage = itemView.findViewById(R.id.tweet_retweeted_by_image)
      retweetetBy = itemView.findViewById(R.id.tweet_retweeted_by)
      likeIcon = itemView.findViewById(R.id.tweet_like_icon)
      retweetIcon = itemView.findViewById(R.id.tweet_retweet_icon)
      date = itemView.findViewById(R.id.tweet_date)
      verifiedIcon = itemView.findViewById(R.id.tweet_user_verified)
      verifiedIcon2 = itemView.findViewById(R.id.tweet_user_verified_2)
      protectedIcon = itemView.findViewById(R.id.tweet_user_protected)
      translatorIcon = itemView.findViewById(R.id.tweet_user_translator)
      reply = itemView.findViewById(R.id.tweet_reply)!!
      like = itemView.findViewById(R.id.tweet_like)!!
      retweet = itemView.findViewById(R.id.tweet_retweet)!!
      quote = itemView.findViewById(R.id.tweet_quote)!!
      options = itemView.findViewById(R.id.tweet_options)!!
      likeCount = itemView.findViewById(R.id.tweet_like_count)!!
      retweetCount = itemView.findViewById(R.id.tweet_retweet_count)!!
      tweetMediaHolder = itemView.findViewById(R.id.tweet_media_holder)
      tweetMediaBlock = itemView.findViewById(R.id.tweet_media_block)
      tweetMediaBlockMessage = itemView.findViewById(R.id.tweet_media_block_message)
      tweetMediaBox1 = itemView.findViewById(R.id.tweet_media_box_1)
      tweetMediaBox2 = itemView.findViewById(R.id.tweet_media_box_2)
      tweetMediaItem1Image = itemView.findViewById(R.id.tweet_media_1_image)
      tweetMediaItem1Video = itemView.findViewById(R.id.tweet_media_1_video)!!
      tweetMediaItem1VideoFrame = itemView.findViewById(R.id.tweet_media_1_video_frame)!!
      tweetMediaItem2 = itemView.findViewById(R.id.tweet_media_2)
      tweetMediaItem3 = itemView.findViewById(R.id.tweet_media_3)
      tweetMediaItem4 = itemView.findViewById(R.id.tweet_media_4)

      tweetMediaDurationLayout = itemView.findViewById(R.id.tweet_media_duration_layout)
      tweetMediaDuration = itemView.findViewById(R.id.tweet_media_duration)

      itemHolder = itemView.findViewById(R.id.tweet_item_holder)

    }

  }

}
