/*
 * Shows a single tweet screen and the actions on it. In onCreate the tweet comes either as a
 * serialized item, which is drawn at once and then refreshed from the cache, or as an id that is
 * loaded only through the cache. Every draw and redraw goes through setupTweet, which posts the
 * rendering to the UI thread. Retweet and unretweet change the held tweet and redraw before the
 * server replies, then redraw again with the server's tweet. The options menu reads the held tweet
 * and the signed-in user id, and the menu is kept so the mute title can be changed later.
 */
package pridaza.fluce.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.StatusTimelineView

import java.io.Serializable
import java.util.concurrent.Future

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_tweet.*

import org.jetbrains.anko.doAsync

class TweetActivity : AppCompatActivity(), CustomizableReceiver {
    /**
     * Alias of the activity, used by the many helper callbacks and tasks that receive this screen.
     */
    val activity = this

    /**
     * The tweet on display, null until the first setupTweet call; menu handling and the retweet
     * methods depend on it.
     */
    var fluceTweet: FluceTweet? = null
    var customIconDesign = false
    var staticIconColor = 0

    /**
     * Created once by appendReplies; a non-null value stops a second reply timeline from being
     * added.
     */
    var replyTimelineView: StatusTimelineView? = null

    /**
     * Kept from onCreateOptionsMenu so the mute item's title can be changed after a mute toggle.
     */
    var menu: Menu? = null
    /**
     * Id of the signed-in account, set in onCreate; -1 until then.
     */
    var userid = -1L
    /**
     * The like listener that the last setup added, removed when the screen is destroyed.
     */
    var interactionListener: Pair<String, (Boolean) -> Unit>? = null

    override fun startReceiver(appCompatActivity: AppCompatActivity) {
        super.startReceiver(appCompatActivity)
    }

    override fun stopReceiver(appCompatActivity: AppCompatActivity) {
        super.stopReceiver(appCompatActivity)
    }

    /**
     * A global design change re-applies styling to the toolbar.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this, tweet_toolbar)
    }

    override fun onDestroy() {
        stopReceiver(this)
        interactionListener?.let { Fluce.tweetHandler.removeInteractionUpdateListener(it) }
        super.onDestroy()
    }

    /**
     * The layout must be set before any synthetic view such as tweet_toolbar is used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet)

        Utils.prepareView(this, tweet_toolbar, false)
        setSupportActionBar(tweet_loading_toolbar)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        startReceiver(this)

        // Throws if no account is signed in, because of the !! operator.
        userid = Fluce.accountHandler.currentAccount!!.userid.toLong()

        profile_app_toolbar_layout.isTitleEnabled = false

        // A full tweet is drawn right away, then the cached or fetched copy replaces it. That
        // second draw passes fullTweet = false, so the whole setup does not run twice.
        if(intent.hasExtra("statusItem")) {
            val tweet = intent.getSerializableExtra("statusItem") as FluceTweet
            setupTweet(tweet)

            Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, tweet.id, true, true, { tweet ->
                if(tweet != null) {
                    setupTweet(tweet, false)
                }
            })
        } else if(intent.hasExtra("status")) {
            // A missing extra also yields the default -1, so both a missing id and a negative id
            // close the screen.
            val tweetid = intent.getLongExtra("status", -1)
            if(tweetid < 0){
                finish()
            } else {
                // With only an id there is nothing to draw until TweetLoader receives the
                // tweet.
                Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, tweetid, true, false, TweetLoader(this, tweetid))
            }
        }
    }

    /**
     * Can be called from background callbacks. It works out colors and drawables here and leaves
     * all view changes to the runnable posted through runOnUiThread.
     */
    fun setupTweet(fluceTweet: FluceTweet, fullTweet: Boolean = true){
        this.fluceTweet = fluceTweet
        // Uses the design's action_icon_color when the current design has one, otherwise the app's
        // static color.
        val iconColor = if(Fluce.designHandler.currentDesign != null && Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color")){
            Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"]!!.color
        } else {
            activity.resources.getColor(R.color.staticColor)
        }

        // The tweetStars setting switches between star and heart icons, each with its own color.
        // The lookup throws if the setting is missing.
        val tweetStars = Fluce.settings.settings["tweetStars"]!!.value as Boolean
        // mutate() gives this screen its own drawable state, so tinting it does not recolor the
        // same icon elsewhere.
        val statusDrawable = ContextCompat.getDrawable(activity, if(tweetStars) R.drawable.star else R.drawable.like_heart)!!.mutate()
        val statusDrawableColor = if (tweetStars) R.color.like_old else R.color.like

        val retweetDrawable = ContextCompat.getDrawable(activity, R.drawable.retweet)!!.mutate()
        val retweetDrawableColor = R.color.retweet

        runOnUiThread(TweetSetupRunnable(this, fullTweet, fluceTweet,
                    statusDrawable, statusDrawableColor, iconColor, retweetDrawable, retweetDrawableColor))
    }

    /**
     * Runs when the menu is built, and possibly before the tweet has loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.tweet_options, menu)
        this.menu = menu

        // With no tweet yet, or a finished activity, the menu keeps its default items and titles.
        if(activity.isDestroyed || fluceTweet == null){
            return true
        }

        // On someone else's tweet only delete is hidden. On one's own tweet, block, mute and
        // report are hidden instead.
        if(fluceTweet!!.originalUser.id != userid){
            menu.findItem(R.id.to_menu_delete_tweet).isVisible = false
        } else {
            menu.findItem(R.id.to_menu_block_user).isVisible = false
            menu.findItem(R.id.to_menu_mute_user).isVisible = false
            menu.findItem(R.id.to_menu_report).isVisible = false
            if(Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).isUserMuted(fluceTweet!!.originalUser)){
                menu.findItem(R.id.to_menu_mute_user).title = getString(R.string.tweet_menu_unmute_user).replace("user", "@" + fluceTweet!!.originalUser.screenName, false)
            } else {
                menu.findItem(R.id.to_menu_mute_user).title = getString(R.string.tweet_menu_mute_user).replace("user", "@" + fluceTweet!!.originalUser.screenName, false)
            }
        }
        // Puts the handle into the titles, case-sensitively: for example "Block user" becomes
        // "Block @name" when screenName is "name".
        menu.findItem(R.id.to_menu_block_user).title = menu.findItem(R.id.to_menu_block_user).title.toString().replace("user", "@" + fluceTweet!!.originalUser.screenName, false)
        menu.findItem(R.id.to_menu_mute_user).title = menu.findItem(R.id.to_menu_mute_user).title.toString().replace("user", "@" + fluceTweet!!.originalUser.screenName, false)

        return true
    }

    /**
     * Each menu id is checked in its own if rather than an else chain, and every path ends in the
     * super call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Without a loaded tweet no action runs; the item goes straight to the default handling.
        if(fluceTweet == null){
            return super.onOptionsItemSelected(item)
        }

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            this.onBackPressed()
        }

        if (id == R.id.to_menu_share) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // Builds the public status link from the original author and the original id, so a
            // retweet shares the tweet it points to.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://twitter.com/" + fluceTweet!!.originalUser.screenName + "/status/" + fluceTweet!!.originalId)
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        if (id == R.id.to_menu_copy_link) {
            // Uses the application context for the clipboard and the toast.
            val clipboard = Fluce.fluce.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("Copied", "https://twitter.com/" + fluceTweet!!.originalUser.screenName + "/status/" + fluceTweet!!.originalId)
            clipboard.primaryClip = clip
            Toast.makeText(Fluce.fluce.applicationContext, Fluce.fluce.getText(R.string.copied), Toast.LENGTH_SHORT).show()
        }

        // Opens a dialog listing the existing direct-message chats. A search box replaces that
        // list as the user types.
        if (id == R.id.to_menu_share_dm) {
            val builder = android.app.AlertDialog.Builder(activity)
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_share_via_direct_message, null) as ViewGroup
            // Shared with the search watcher, which replaces the running search task
            val backgroundThread = Ref.ObjectRef<Future<Unit>?>()
            builder.setView(dialogView)
            val dialog = builder.show()
            Fluce.designHandler.updateDialog(dialog)

            val shareToChat = DirectMessageSender(this)

            var recentSearches: LinearLayout = dialogView.findViewById(R.id.dsvdm_suggestion_list)

            // Each chat gets a row with loading text. The user cache callback fills in the
            // partner's name later, and a click shares to that partner.
            for(chat in Fluce.directMessageHandler.getDirectMessageCenter(Fluce.accountHandler.currentAccount!!).getDirectMessageChats()){
                val suggestionView = activity.layoutInflater.inflate(R.layout.view_direct_message_suggestion, null)

                val userid = chat.partnerId

                suggestionView.findViewById<CustomizableTextView>(R.id.dms_name).text = activity.getString(R.string.direct_message_chat_last_seen_loading)
                suggestionView.findViewById<CustomizableTextView>(R.id.dms_screen_name).text = ""

                val cacheCallback = SuggestionViewUpdater(suggestionView, this, dialog, dialogView, shareToChat)

                Fluce.directMessageHandler.addUserCacheCallback(userid, cacheCallback)

                recentSearches.addView(suggestionView)

                suggestionView.setOnClickListener(DirectMessageClickListener(userid, this, dialog, dialogView, shareToChat))
            }

            // Styles the dialog only after all rows are added, so the new rows get the design as
            // well.
            Fluce.designHandler.updateViewGroup(dialogView)

            val searchField = dialogView.findViewById<CustomizableEditText>(R.id.dsvdm_search)

            searchField.addTextChangedListener(TweetSearchWatcher(this, backgroundThread, dialogView, shareToChat, dialog))
        }

        if (id == R.id.to_menu_follow_from_accounts) {
            Utils.openFollowFromAccountPanel(activity, fluceTweet!!.originalUser.screenName, fluceTweet!!.originalUser.id)
        }

        // Opens a dialog and loads the accounts in the background through TweetActivityLikeStateLoader. The two
        // callbacks handle an account click and loading more.
        if (id == R.id.to_menu_like_from_accounts) {
            val builder = android.app.AlertDialog.Builder(activity)
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_like_from_accounts, null) as ViewGroup
            builder.setView(dialogView)
            val dialog = builder.show()
            Fluce.designHandler.updateDialog(dialog)

            activity.runOnUiThread(DesignUpdater(dialogView))

            val accountClickCallback = LikeStateUpdater(this)
            val loadMoreCallback = FavoriteToggler(this)

            val loadTask = TweetActivityLikeStateLoader(this, dialog, accountClickCallback, loadMoreCallback, dialogView)
            activity.doAsync(task = loadTask)
        }

        // Opens a direct-message chat with the original author, passed as a Serializable extra.
        if (id == R.id.to_menu_send_dm) {
            val intent = Intent(activity, DirectMessageChatActivity::class.java)
            intent.putExtra("partner", fluceTweet!!.originalUser as Serializable)
            activity.startActivity(intent)
            appendEnterTransition(activity)
        }

        // Toggles the mute state for the current account and shows a toast. It also swaps the
        // stored menu's title between mute and unmute to match.
        if (id == R.id.to_menu_mute_user) {
            if(Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).isUserMuted(fluceTweet!!.originalUser)){
                Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).unmuteUser(fluceTweet!!.originalUser)
                Toast.makeText(activity, activity.resources.getString(R.string.mute_destroyed, "@" + fluceTweet!!.originalUser.screenName), Toast.LENGTH_SHORT).show()
                // menu is set here because this handler only runs after onCreateOptionsMenu has
                // built the menu.
                menu!!.findItem(R.id.to_menu_mute_user).title = getString(R.string.tweet_menu_mute_user).replace("user", "@" + fluceTweet!!.originalUser.screenName, false)
            } else {
                Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).muteUser(fluceTweet!!.originalUser)
                Toast.makeText(activity, activity.resources.getString(R.string.mute_created, "@" + fluceTweet!!.originalUser.screenName), Toast.LENGTH_SHORT).show()
                menu!!.findItem(R.id.to_menu_mute_user).title = getString(R.string.tweet_menu_unmute_user).replace("user", "@" + fluceTweet!!.originalUser.screenName, false)
            }
        }

        if (id == R.id.to_menu_block_user) {
            activity.doAsync(task = TweetActivityBlockUser(this))
        }

        if (id == R.id.to_menu_report) {
            val reportLink = "https://twitter.com/i/safety/report_story?client_location=permalink%3Apermalink%3Atweet&client_referer=%2F&is_media=true&is_promoted=false&lang=de&next_view=report_story_start&reported_tweet_id=" + fluceTweet!!.originalId + "&reported_user_id=" + fluceTweet!!.originalUser.id + "&reporter_user_id=" + Fluce.accountHandler.currentAccount!!.userid + "&source=reporttweet"
            Utils.openUrl(activity, reportLink)
        }

        // Deleting needs a confirmation dialog; the delete runs in the background only on "yes".
        if(id == R.id.to_menu_delete_tweet){
            android.app.AlertDialog.Builder(activity)
                    .setTitle(activity.resources.getString(R.string.confirm_delete_tweet_title))
                    .setMessage(activity.resources.getString(R.string.confirm_delete_tweet))
                    .setPositiveButton(android.R.string.yes, { dialog, which ->
                        activity.doAsync(task = TweetActivityDeleteTweet(this))
                    })
                    .setNegativeButton(android.R.string.no, null).show()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the retweet at once: it colors the retweet icon and text, marks the held tweet as
     * retweeted by this user and redraws. Only then does it send the request.
     */
    fun doRetweet(){
        findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setColorFilter(resources.getColor(R.color.retweet))
        findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(resources.getColor(R.color.retweet))
        this.fluceTweet!!.user = this.fluceTweet!!.originalUser
        this.fluceTweet!!.id = this.fluceTweet!!.originalId
        this.fluceTweet!!.isRetweet = true
        this.fluceTweet!!.isRetweeted = true
        this.fluceTweet!!.isRetweetedByMe = true
        // A non-null retweet id keeps undoRetweet's early return from firing before the server
        // reply arrives.
        this.fluceTweet!!.currentUserRetweetId = 1337L
        this.setupTweet(this.fluceTweet!!, false)

        // A non-null reply replaces the held tweet and redraws. A null reply leaves the local
        // state as it is.
        Fluce.tweetHandler.retweetTweet(this.fluceTweet!!.originalId, Fluce.accountHandler.currentAccount!!, {
            if(it != null){
                this.fluceTweet = it
                this.setupTweet(it, false)
            }
        })
    }

    /**
     * Needs the id of this user's retweet. Without one there is nothing to undo, so it returns
     * without changes.
     */
    fun undoRetweet(){
        if(this.fluceTweet!!.currentUserRetweetId == null){
            return
        }

        // Resets the retweet icon and text to staticIconColor before the server call.
        findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setColorFilter(staticIconColor)
        findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(staticIconColor)
        this.fluceTweet!!.user = this.fluceTweet!!.originalUser
        this.fluceTweet!!.id = this.fluceTweet!!.originalId
        this.fluceTweet!!.isRetweet = false
        this.fluceTweet!!.isRetweeted = false
        this.setupTweet(this.fluceTweet!!, false)

        // Sends the retweet id together with the original id. As with doRetweet, a non-null reply
        // replaces the held tweet and redraws.
        Fluce.tweetHandler.unretweetTweet(this.fluceTweet!!.currentUserRetweetId!!, Fluce.accountHandler.currentAccount!!, false, {
            if(it != null){
                this.fluceTweet = it
                this.setupTweet(it, false)
            }
        }, this.fluceTweet!!.originalId)
    }

    /**
     * Does nothing unless the tweet is a reply. Otherwise it loads the tweet it answers, by
     * replyingTweetId, and passes it to RepliedTweetHandler.
     */
    fun appendRepliedTweet(){
        if(fluceTweet == null || !fluceTweet!!.isReply){
            return
        }

        val repliedCallback: (FluceTweet?) -> Unit = RepliedTweetHandler(this)

        Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, this.fluceTweet!!.replyingTweetId, true, false, repliedCallback)
    }

    fun appendReplies(){
        if(replyTimelineView != null){
            return
        }

        // The extra area is hidden and emptied before the reply timeline goes in.
        tweet_view_extra.visibility = View.GONE
        tweet_view_extra.removeAllViews()
        val statusView = activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout

        replyTimelineView = StatusTimelineView(statusView)
        // Searches statuses addressed to the author, "to:" plus the screen name. The filter then
        // keeps only replies whose replyingTweetId equals this tweet's originalId: for original id
        // 42, a reply to 41 from the same search is dropped.
        replyTimelineView!!.createQueryTimeline(activity,
                userid.toString(), "to:" + fluceTweet!!.originalUser.screenName,
                Fluce.accountHandler.currentAccount!!, { statusItem, callback ->
            callback(statusItem.isReply && statusItem.replyingTweetId == fluceTweet!!.originalId)
        }, false, RepliesUpdater(this))

        // The timeline is styled before it is added to the extra area.
        Fluce.designHandler.updateViewGroup(replyTimelineView!!.relativeLayout)

        tweet_view_extra.addView(replyTimelineView!!.relativeLayout)
    }

    /**
     * The leave transition is applied after the default back handling has finished the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }
}
