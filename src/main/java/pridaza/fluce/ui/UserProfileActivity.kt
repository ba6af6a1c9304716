/*
 * Shows one user's profile. The user comes from the launch extras, either as a serialized user
 * object or as a numeric id looked up through the Fluce cache, and setupUser then fills the header
 * views, counters and click handlers on the UI thread. All of onCreate's work runs inside a
 * Fluce.addListener callback, so nothing is resolved before that callback fires. setupUser stores
 * the user in fluceUser, which the options menu, shortcut creation and the pager adapter then read
 * with non-null assertions, so they rely on setupUser having run first. For other users it also
 * asks for the relationship once, shows the answer as the action bar title, and sets the
 * isBlocked flag that the block menu item reads.
 */
package pridaza.fluce.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.method.ArrowKeyMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.squareup.picasso.Picasso

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.StatusTimelineView

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_user_profile.*

import org.jetbrains.anko.doAsync

import braroza.ViewPagerAdapter

class UserProfileActivity : AppCompatActivity(), CustomizableReceiver {

    /**
     * Set only by setupUser and null until a user has been resolved; onCreateOptionsMenu skips all
     * its retitling while it is null.
     */
    var fluceUser: FluceUser? = null
    /**
     * Relationship key ("following", "blocked", "notfollowing") set by FriendshipLoader and the
     * block tasks and switched on by FriendshipClickListener; it stays null on the signed-in
     * user's own profile and until that lookup arrives.
     */
    var relationship: String? = null
    /**
     * Chooses between blocking and unblocking in onOptionsItemSelected; it becomes true only when
     * the friendship lookup reports a block, and only UnblockUserTask sets it back to false.
     */
    var isBlocked = false
    /**
     * Lets listeners and the inner pager adapter refer to the activity, where a plain this would
     * mean the lambda receiver or the adapter.
     */
    val activity: UserProfileActivity = this
    /**
     * Kept from onCreateOptionsMenu so the mute item's title can be switched right after toggling,
     * without rebuilding the menu.
     */
    var accountMenu: Menu? = null
    /**
     * True when the user arrives as an extra, and setupUser then loads the avatar itself; the id
     * path sets it false and loads the avatar in its own cache callback instead.
     */
    var altPicIn: Boolean = false
    /**
     * Lazily built views for the four pager tabs; UserViewPager creates each one on first request
     * and returns the same instance afterwards.
     */
    var tweetTimelineView: StatusTimelineView? = null
    var mediaTimelineView: StatusTimelineView? = null
    var mentionTimelineView: StatusTimelineView? = null
    var likeTimelineView: StatusTimelineView? = null

    override fun startReceiver(appCompatActivity: AppCompatActivity) {
        super.startReceiver(appCompatActivity)
    }

    override fun stopReceiver(appCompatActivity: AppCompatActivity) {
        super.stopReceiver(appCompatActivity)
    }

    /**
     * Reapplies the shared styling to the toolbar whenever a global customization update arrives.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this@UserProfileActivity, findViewById<Toolbar>(R.id.user_profile_toolbar))
    }

    /**
     * stopReceiver runs before super.onDestroy, so the receiver is unregistered while the activity
     * is still alive.
     */
    override fun onDestroy() {
        stopReceiver(this)
        super.onDestroy()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        // Deferred until Fluce calls back, because the paths below need the cache and the current
        // account. ProfileSetupTask prepares the screen and sets up the user the callers pass.
        Fluce.addListener(ProfileSetupTask(this))
        Fluce.addListener {
            setSupportActionBar(user_profile_toolbar)
            Utils.prepareView(this@UserProfileActivity, user_profile_toolbar)
            if (intent != null) {
                if (intent.hasExtra("fluceUser")) {
                    altPicIn = true

                    // The extra is either a FluceUser, used directly, or a Twitter SDK User, of
                    // which only the id is used to fetch a full FluceUser from the cache.
                    var account = intent.getSerializableExtra("fluceUser")
                    if (account is FluceUser) {
                        setupUser(account, true)
                    } else {
                        // The lookup starts from a background thread; a null result closes the
                        // activity on the UI thread with the leave transition.
                        doAsync {
                            Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, (account as com.twitter.sdk.android.core.models.User).id, true, false) {
                                if (it == null) {
                                    this@UserProfileActivity.runOnUiThread {
                                        finish()
                                        appendLeaveTransition(this@UserProfileActivity)
                                    }
                                } else {
                                    setupUser(it, true)
                                }
                            }
                        }
                    }
                } else if (intent.hasExtra("userid")) {
                    // Id path, which launcher shortcuts broadcast with only a userid use;
                    // ProfileSetupTask above takes the "userItem" and "user" extras the app's callers
                    // put. A missing extra yields -1 as the id.
                    altPicIn = false
                    // Unlike the branch above, setupUser runs here with detailsOnly false, so
                    // badges, website, linked description, design colors and the relationship
                    // lookup are all set up.
                    Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, intent.getLongExtra("userid", -1), true, false) {
                        if (it != null) {
                            setupUser(it)
                            // The avatar is loaded here because altPicIn is false on this path, so
                            // setupUser skips it.
                            Picasso.with(this).load(it.profilePicture.url).into(user_profile_toolbar_image_view)
                        } else {
                            runOnUiThread {
                                finish()
                                appendLeaveTransition(this)
                            }
                        }
                    }
                }
                // Any action string other than "statuses" selects the media title; the subtitle is
                // cleared in both cases.
                if (intent.hasExtra("action")) {
                    if (intent.getStringExtra("action") == "statuses") {
                        supportActionBar?.let {
                            it.title = getString(R.string.user_profile_tweets)
                            it.subtitle = ""
                        }
                    } else {
                        supportActionBar?.let {
                            it.title = getString(R.string.user_profile_media)
                            it.subtitle = ""
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a RESULT_OK reply carrying a userid extra re-resolves the user, refreshing the details
     * only (detailsOnly true); a failed lookup closes the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("userid")) {
                    Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, data.getLongExtra("userid", -1), true, false) {
                        if (it != null) {
                            setupUser(it, true)
                        } else {
                            finish()
                            appendLeaveTransition(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the user, then fills the views inside runOnUiThread (SetupUserRunnable fills the
     * pager, header and friendship button), so background callbacks may call it. With detailsOnly
     * true it refreshes only the name, biography, location, counters, banner, handle and counter
     * click handlers. With false it also sets the badges, website, linked
     * description, design colors, options menu and relationship title. Each call with detailsOnly
     * false for another user starts a fresh friendship lookup.
     */
    @SuppressLint("SetTextI18n")
    fun setupUser(fluceUser: FluceUser, detailsOnly: Boolean = false) {
        this.fluceUser = fluceUser
        runOnUiThread(SetupUserRunnable(this, fluceUser, detailsOnly))
        runOnUiThread {
            if (altPicIn) {
                Picasso.with(this@UserProfileActivity).load(fluceUser.profilePicture.url)
                        .into(user_profile_toolbar_image_view)
            }
            user_profile_name.text = fluceUser.name
            user_profile_biography.text = fluceUser.description
            user_profile_location.text = fluceUser.location
            if (!detailsOnly) {
                user_profile_protected.setColorFilter(user_profile_name.currentTextColor)
                user_profile_protected.visibility = if (fluceUser.isProtected) View.VISIBLE else View.GONE
                user_profile_verified.setColorFilter(user_profile_name.currentTextColor)
                user_profile_verified.visibility = if (fluceUser.isVerified) View.VISIBLE else View.GONE
                user_profile_website.text = (fluceUser.urlEntity?.expandedUrl ?: "").removePrefix("https://").removePrefix("http://").removeSuffix("/")
                // Links open through Utils.openUrl, the handler passed to Tag.handleUrls.
                user_profile_description.text = Tag.handleUrls(fluceUser.description.orEmpty(), {
                    Utils.openUrl(this@UserProfileActivity, it)
                })
                // With ArrowKeyMovementMethod the focused text can be moved through by cursor, and
                // the click listener below requests that focus.
                user_profile_description.movementMethod = ArrowKeyMovementMethod.getInstance()
                user_profile_description.setOnClickListener {
                    user_profile_description.requestFocus()
                }
            }

            // Each label is a number, a space and a localized word; a statusCount of 42 gives "42
            // " followed by the statuses string. The following and follower labels carry no count.
            user_profile_tweets.text = fluceUser.tweetCount.toString() + " " + getString(R.string.user_profile_statuses)
            user_profile_following.text = getString(R.string.user_profile_following)
            user_profile_follower.text = getString(R.string.user_profile_follower)
            user_profile_likes.text = fluceUser.favoriteCount.toString() + " " + getString(R.string.user_profile_favourites)

            Picasso.with(this@UserProfileActivity).load(fluceUser.profileBanner.iPadRetinaUrl).into(user_profile_banner_image_view)
            toolbar_layout.title = "@" + fluceUser.screenName

            // The tweets and likes counters both open another UserProfileActivity with the user as
            // extra, which goes through the FluceUser branch in onCreate, titled by the "action"
            // extra.
            user_profile_tweets.setOnClickListener {
                val intent = Intent(this@UserProfileActivity, UserProfileActivity::class.java)
                intent.putExtra("action", "statuses")
                intent.putExtra("userItem", fluceUser as Serializable)

                startActivity(intent)
                appendEnterTransition(this)
            }
            // The follower and following lists each receive the user id and the list as "action".
            user_profile_follower.setOnClickListener {
                activity.startActivity(Intent(activity, UserListActivity::class.java).apply {
                    putExtra("action", "followers")
                    putExtra("userid", fluceUser.id)
                })
                appendEnterTransition(activity)
            }
            user_profile_following.setOnClickListener {
                activity.startActivity(Intent(activity, UserListActivity::class.java).apply {
                    putExtra("action", "friends")
                    putExtra("userid", fluceUser.id)
                })
                appendEnterTransition(activity)
            }
            user_profile_likes.setOnClickListener {
                val intent = Intent(this@UserProfileActivity, UserProfileActivity::class.java)
                intent.putExtra("action", "media")
                intent.putExtra("userItem", fluceUser as Serializable)

                this@UserProfileActivity.startActivity(intent)
                appendEnterTransition(this)
            }

            if (!detailsOnly) {
                Fluce.designHandler.updateViewGroup(user_profile_root)
                // For the signed-in user's own profile the menu is only invalidated, and
                // onCreateOptionsMenu then hides the user-specific items.
                if (fluceUser.id != Fluce.accountHandler.currentAccount!!.userid.toLong()) {
                    supportInvalidateOptionsMenu()

                    // Asked once, in the background, through showFriendship; later relationship
                    // changes don't change this title.
                    doAsync {
                        val ship = Fluce.accountHandler.currentAccount!!.twitter.showFriendship(Fluce.accountHandler.currentAccount!!.userid.toLong(), fluceUser.id)
                        val list_blocked = if (ship.isSourceBlockingTarget) longArrayOf(fluceUser.id) else longArrayOf()
                        val list_follow_both = if (ship.isSourceFollowingTarget && ship.isTargetFollowingSource) longArrayOf(fluceUser.id) else longArrayOf()
                        val list_to_follow = if (ship.isSourceFollowingTarget) longArrayOf(fluceUser.id) else longArrayOf()
                        val list_follow = if (ship.isTargetFollowingSource) longArrayOf(fluceUser.id) else longArrayOf()
                        val list_no_relation = longArrayOf(fluceUser.id)
                            var name = "@" + fluceUser.screenName
                            var shipText = ""
                            // The first matching list wins, so a user in both the mutual and
                            // blocked lists gets the mutual text and isBlocked stays false. "User"
                            // in each string is replaced by the handle, for example "@alice"; when
                            // no list matches, the title becomes empty.
                            when {
                                list_follow_both.contains(fluceUser.id) -> {
                                    shipText = getString(R.string.user_profile_follow_both).replace("User", name)
                                }
                                list_blocked.contains(fluceUser.id) -> {
                                    shipText = getString(R.string.user_profile_followed_by_user).replace("User", name)
                                    isBlocked = true
                                }
                                list_to_follow.contains(fluceUser.id) -> {
                                    shipText = getString(R.string.user_profile_followed_by_you).replace("User", name)
                                }
                                list_follow.contains(fluceUser.id) -> {
                                    shipText = getString(R.string.user_profile_folloing_you).replace("User", name)
                                }
                                list_no_relation.contains(fluceUser.id) -> {
                                    shipText = getString(R.string.user_profile_follow_no_relation).replace("User", name)
                                }
                            }
                            runOnUiThread {
                                supportActionBar?.title = shipText
                            }

                    }
                } else {
                    supportInvalidateOptionsMenu()
                }
            }
        }
    }

    /**
     * Runs when the menu is first created and again after each supportInvalidateOptionsMenu in
     * setupUser; before a user is known, the menu keeps its default titles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.account, menu)
        accountMenu = menu

        if (fluceUser != null) {
            menu.findItem(R.id.action_account_write_dm).title = getString(R.string.account_write_dm).replace("User", "@${fluceUser!!.screenName}")
            menu.findItem(R.id.action_account_block).title = getString(R.string.account_block).replace("User", "@${fluceUser!!.screenName}")
            // The title follows the current account's mute center, showing the unmute wording when
            // the user is already muted.
            menu.findItem(R.id.action_account_mute).title = if (Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).isUserMuted(fluceUser!!)) {
                getString(R.string.account_mute_off).replace("User", "@${fluceUser!!.screenName}")
            } else {
                getString(R.string.account_mute).replace("User", "@${fluceUser!!.screenName}")
            }
            menu.findItem(R.id.action_account_report).title = getString(R.string.account_report).replace("User", "@${fluceUser!!.screenName}")

            // On the user's own profile, DM, block, mute and report are hidden, while
            // follow-from-accounts, tweet-to and shortcut stay visible.
            if (fluceUser!!.id == Fluce.accountHandler.currentAccount!!.userid.toLong()) {
                menu.findItem(R.id.action_account_write_dm).isVisible = false
                menu.findItem(R.id.action_account_block).isVisible = false
                menu.findItem(R.id.action_account_mute).isVisible = false
                menu.findItem(R.id.action_account_report).isVisible = false
            }
        }
        return true
    }

    /**
     * Every branch assumes fluceUser is set. Most fall through to super.onOptionsItemSelected
     * after acting; only tweet-to, shortcut and home return true directly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_account_follow_from_accounts -> {
                Utils.openFollowFromAccountPanel(activity, fluceUser!!.name, fluceUser!!.id)
            }
            R.id.action_account_write_dm -> {
                val intent = Intent(this, DirectMessageChatActivity::class.java)
                intent.putExtra("partner", fluceUser!! as Serializable)
                startActivity(intent)
                appendEnterTransition(this)
            }
            R.id.action_account_tweet_to -> {
                val intent = Intent(this, NewTweetActivity::class.java)
                intent.putExtra("text", "@${fluceUser!!.screenName} ")
                startActivity(intent)
                appendEnterTransition(this)
                return true
            }
            // The block and unblock tasks run in the background and then flip isBlocked, the
            // friendship button and the menu title.
            R.id.action_account_block -> {
                if (!isBlocked) {
                    doAsync(task = BlockUserTask(this))
                } else {
                    doAsync(task = UnblockUserTask(this))
                }
            }
            // Muting lives in the current account's mute center and takes effect at once; the
            // toast and the stored menu title are flipped to match the new state.
            R.id.action_account_mute -> {
                if (Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).isUserMuted(fluceUser!!)) {
                    Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).unmuteUser(fluceUser!!)
                    Toast.makeText(activity, resources.getString(R.string.mute_destroyed, "@${fluceUser!!.screenName}"), Toast.LENGTH_SHORT).show()
                    if (accountMenu != null) {
                        accountMenu!!.findItem(R.id.action_account_mute).title = getString(R.string.account_mute).replace("User", "@${fluceUser!!.screenName}")
                    }
                } else {
                    Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).muteUser(fluceUser!!)
                    Toast.makeText(activity, resources.getString(R.string.mute_created, "@${fluceUser!!.screenName}"), Toast.LENGTH_SHORT).show()
                    if (accountMenu != null) {
                        accountMenu!!.findItem(R.id.action_account_mute).title = getString(R.string.account_mute_off).replace("User", "@${fluceUser!!.screenName}")
                    }
                }
            }
            // Opens the web report form with this user's id filled in as reported_user_id.
            R.id.action_account_report -> {
                val url = "https://twitter.com/i/safety/report_story?client_location=permalink%3Apermalink%3Atweet&client_referer=%2F&is_media=true&is_promoted=false&lang=de&next_view=report_story_start&reported_user_id=${fluceUser!!.id}&source=reportprofile"
                Utils.openUrl(activity, url)
            }
            R.id.action_account_shortcut -> {
                createShortcut()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when no user is set. CreateShortcutTask blocks while downloading the avatar,
     * so it runs in doAsync; it asks the launcher to pin a shortcut whose intent carries the user id,
     * which onCreate resolves.
     */
    private fun createShortcut() {
        if (fluceUser == null)
            return
        doAsync(task = CreateShortcutTask(this))
    }

    /**
     * The leave transition is added after super.onBackPressed has started finishing the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    /**
     * Pager adapter with four fixed tabs. Each page's timeline is built once from fluceUser and
     * the current account, then cached in the activity's fields, so repeated requests return the
     * same view; fluceUser must be set before the first page is asked for.
     */
    inner class UserViewPager(): ViewPagerAdapter() {
        override fun getView(position: Int, pager: ViewPager?): View {
            when (position) {
                0 -> {
                    if (tweetTimelineView != null) {
                        return tweetTimelineView!!.relativeLayout!!
                    }
                    tweetTimelineView = StatusTimelineView(activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout)
                    tweetTimelineView!!.createUserTimeline(activity, fluceUser!!.id.toString(), Fluce.accountHandler.currentAccount!!, false)
                    Fluce.designHandler.updateViewGroup(tweetTimelineView!!.relativeLayout)
                    return tweetTimelineView!!.relativeLayout!!
                }
                1 -> {
                    if (mediaTimelineView != null) {
                        return mediaTimelineView!!.relativeLayout!!
                    }
                    mediaTimelineView = StatusTimelineView(activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout)
                    mediaTimelineView!!.createUserMediaTimelineTweets(activity, fluceUser!!.screenName, fluceUser!!.id.toString(), Fluce.accountHandler.currentAccount!!)
                    Fluce.designHandler.updateViewGroup(mediaTimelineView!!.relativeLayout)
                    return mediaTimelineView!!.relativeLayout!!
                }
                2 -> {
                    if (mentionTimelineView != null) {
                        return mentionTimelineView!!.relativeLayout!!
                    }
                    mentionTimelineView = StatusTimelineView(activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout)
                    mentionTimelineView!!.createMentionTimelineTweets(activity, fluceUser!!.id.toString(), fluceUser!!.screenName, Fluce.accountHandler.currentAccount!!, true)
                    Fluce.designHandler.updateViewGroup(mentionTimelineView!!.relativeLayout)
                    return mentionTimelineView!!.relativeLayout!!
                }
                3 -> {
                    if (likeTimelineView != null) {
                        return likeTimelineView!!.relativeLayout!!
                    }
                    likeTimelineView = StatusTimelineView(activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout)
                    likeTimelineView!!.createLikeTimelineTweets(activity, fluceUser!!.id.toString(), Fluce.accountHandler.currentAccount!!, true)
                    Fluce.designHandler.updateViewGroup(likeTimelineView!!.relativeLayout)
                    return likeTimelineView!!.relativeLayout!!
                }
            }
            // Positions outside 0 to 3 get an empty layout; getCount returning 4 keeps the pager
            // from requesting them.
            return RelativeLayout(activity)
        }

        override fun getCount(): Int {
            return 4
        }

        /**
         * Titles follow the same order as getView, with an empty title for any other position.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> getString(R.string.user_profile_tab_tweets)
                1 -> getString(R.string.user_profile_tab_media)
                2 -> getString(R.string.user_profile_tab_mentions)
                3 -> getString(R.string.user_profile_tab_likes)
                else -> ""
            }
        }
    }
}
