/*
 * Runs the main screen: a four-page ViewPager (home, notifications, direct messages, custom
 * timeline) driven by a custom bottom menu, plus a toolbar with a profile-picture action and a
 * dashboard dialog. onCreate finishes any earlier launcher and then registers a Fluce listener
 * block that sets up preferences, toolbar, pager adapter and click handlers; most other methods
 * rely on that setup having run. currentMenuItem is the shared index that ties the bottom menu
 * icons, the pager page, headItems and the notification dots together. Dots are kept in
 * SharedPreferences under "notificationDot-<index>", so they survive restarts and are restored by
 * prepareNotifications.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.app.ShutdownReceiver
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.ui.settings.SettingsDashboardActivity
import pridaza.fluce.utilities.CircleTransform
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.CustomTimelineView
import pridaza.fluce.views.DirectMessageTimelineView
import pridaza.fluce.views.NotificationTimelineView
import pridaza.fluce.views.StatusTimelineView

import java.io.Serializable

import org.jetbrains.anko.doAsync

import braroza.ViewPagerAdapter

class LauncherActivity : AppCompatActivity(), CustomizableReceiver {
    /**
     * Created in the Fluce listener block in onCreate; reclickItem checks it before touching any
     * timeline view.
     */
    var viewPagerAdapter: LauncherViewPager? = null
    var menu: Menu? = null
    var onlyMentions: Boolean = false
    /**
     * Index 0..3 of the selected tab, used for the icon tint, the pager page and headItems;
     * timeline callbacks compare against it to decide whether to show a dot.
     */
    var currentMenuItem: Int = 0
    /**
     * Assigned only inside the Fluce listener block, so showNotification, hideNotification and
     * prepareNotifications throw if they run before it.
     */
    lateinit var preferences: SharedPreferences

    /**
     * The four timeline views are created lazily by LauncherViewPager.getView and reused on later
     * calls, so each page is built at most once per activity.
     */
    var statusTimelineView: StatusTimelineView? = null
    var notificationTimelineView: NotificationTimelineView? = null
    var directMessageTimelineView: DirectMessageTimelineView? = null
    var customTimelineView: CustomTimelineView? = null

    var profileImageView: ImageView? = null
    /**
     * These English defaults are replaced by localized strings in onCreate; the order must match
     * the bottom menu and pager indices.
     */
    var headItems: Array<String> = arrayOf("Home", "Notifications", "Direct Messages", "Custom Timeline")

    var userid: String = ""
    var currentPosition = 0
    /**
     * Kept so Glide.with in updateProfilePicture can get the activity without a qualified this.
     */
    val instance = this

    /**
     * Shows the rating prompt once at least two hours (1000 * 60 * 120 = 7,200,000 ms) have passed
     * since "first-launch", unless "no-rating" is set. If "first-launch" was never written it
     * reads as 0, so the check passes on the first call.
     */
    internal fun checkRating() {
        val sp = getSharedPreferences("fluce", Context.MODE_PRIVATE)
        val firstLaunch = sp.getLong("first-launch", 0)

        if (firstLaunch + 1000 * 60 * 120 < System.currentTimeMillis() && !sp.getBoolean("no-rating", false)) {
            val adb = AlertDialog.Builder(this)
            adb.setTitle(R.string.rating_dialog_title)
            adb.setMessage(R.string.rating_dialog_description)

            // "No" and "Yes" both set "no-rating", so the prompt never returns after either
            // choice.
            adb.setNegativeButton(R.string.rating_dialog_no, NoRatingClickListener(this, sp))

            // "Later" moves the reference time to now, so the next prompt can only appear two
            // hours after this tap.
            adb.setNeutralButton(R.string.rating_dialog_later, RemindLaterClickListener(this, sp))

            adb.setPositiveButton(R.string.rating_dialog_yes, RateNowClickListener(this, sp))

            adb.show()
        }
    }

    /**
     * Wires the four bottom menu items; each one selects the matching pager page with a smooth
     * scroll and repaints the menu. Tapping the tab that is already selected first calls
     * reclickItem, which scrolls that timeline to the top and clears its dot.
     */
    internal fun initializeListener() {
        val homeItem = findViewById<ViewGroup>(R.id.launcher_bottom_menu_home)
        val notificationItem = findViewById<ViewGroup>(R.id.launcher_bottom_menu_notifications)
        val directMessageItem = findViewById<ViewGroup>(R.id.launcher_bottom_menu_direct_messages)
        val customTimelineItem = findViewById<ViewGroup>(R.id.launcher_bottom_menu_custom)

        homeItem.setOnClickListener {
            if (currentMenuItem == 0) reclickItem(0)
            currentMenuItem = 0
            updateBottomMenu(0)
            findViewById<ViewPager>(R.id.container).setCurrentItem(0, true)
        }
        notificationItem.setOnClickListener {
            if (currentMenuItem == 1) reclickItem(1)
            currentMenuItem = 1
            updateBottomMenu(1)
            findViewById<ViewPager>(R.id.container).setCurrentItem(1, true)
        }
        directMessageItem.setOnClickListener {
            if (currentMenuItem == 2) reclickItem(2)
            currentMenuItem = 2
            updateBottomMenu(2)
            findViewById<ViewPager>(R.id.container).setCurrentItem(2, true)
        }
        customTimelineItem.setOnClickListener {
            if (currentMenuItem == 3) reclickItem(3)
            currentMenuItem = 3
            updateBottomMenu(3)
            findViewById<ViewPager>(R.id.container).setCurrentItem(3, true)
        }
    }

    /**
     * Resets all four icons to the inactive tint and then tints only the chosen one, so exactly
     * one icon looks active. item must be 0..3, otherwise headItems throws; supportActionBar must
     * already be set, which the onCreate listener block does before its first call.
     */
    fun updateBottomMenu(item: Int, shouldPrepare: Boolean = false) {
        val homeImageView = findViewById<ImageView>(R.id.launcher_bottom_menu_icon_home)
        val notificationImageView = findViewById<ImageView>(R.id.launcher_bottom_menu_icon_notifications)
        val directMessageImageView = findViewById<ImageView>(R.id.launcher_bottom_menu_icon_direct_messages)
        val customTimelineImageView = findViewById<ImageView>(R.id.launcher_bottom_menu_icon_custom_timeline)

        unfocusItem(homeImageView)
        unfocusItem(notificationImageView)
        unfocusItem(directMessageImageView)
        unfocusItem(customTimelineImageView)

        when (item) {
            0 -> focusItem(homeImageView)
            1 -> focusItem(notificationImageView)
            2 -> focusItem(directMessageImageView)
            3 -> focusItem(customTimelineImageView)
        }
        // Dot restore is optional so updateTimelines can repaint the icons without reading
        // preferences again.
        if (shouldPrepare) prepareNotifications()
        currentMenuItem = item

        supportActionBar!!.title = headItems[item]
    }

    /**
     * Scrolls the given page's RecyclerView back to position 0 when its view exists, then clears
     * that page's dot and stores the cleared state. For index 2 there is no dot view, so only the
     * preference is written.
     */
    fun reclickItem(item: Int) {
        when (item) {
            0 -> if (viewPagerAdapter != null && statusTimelineView != null) {
                val listView = statusTimelineView!!.relativeLayout.findViewById<RecyclerView>(R.id.status_recycler_view)
                listView!!.scrollToPosition(0)
            }
            1 -> if (viewPagerAdapter != null && notificationTimelineView != null) {
                val listView = notificationTimelineView!!.relativeLayout.findViewById<RecyclerView>(R.id.notification_recycler_view)
                listView!!.scrollToPosition(0)
            }
            2 -> if (viewPagerAdapter != null && directMessageTimelineView != null) {
                val listView = directMessageTimelineView!!.relativeLayout.findViewById<RecyclerView>(R.id.direct_message_recycler_view)
                listView!!.scrollToPosition(0)
            }
            3 -> if (viewPagerAdapter != null && customTimelineView != null) {
                val listView = customTimelineView!!.relativeLayout.findViewById<RecyclerView>(R.id.custom_recycler_view)
                listView!!.scrollToPosition(0)
            }
        }
        hideNotification(item)
    }

    /**
     * Uses the design's "bottom_bar_icon_color_active" value when the current design defines it,
     * otherwise the built-in selected color; the early return keeps the fallback from overriding
     * the design color.
     */
    private fun focusItem(imageView: ImageView) {
        val design = Fluce.designHandler.currentDesign
        if (design != null) {
            if (design.designProperties.containsKey("bottom_bar_icon_color_active")) {
                val value = design.designProperties["bottom_bar_icon_color_active"] as FluceDesignHandler.DesignValue
                imageView.setColorFilter(value.color)
                return
            }
        }
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.launcher_menu_selected))
    }

    /**
     * Mirror of focusItem for inactive icons, reading "bottom_bar_icon_color_inactive" and falling
     * back to the static color.
     */
    private fun unfocusItem(imageView: ImageView) {
        val design = Fluce.designHandler.currentDesign
        if (design != null) {
            if (design.designProperties.containsKey("bottom_bar_icon_color_inactive")) {
                val value = design.designProperties["bottom_bar_icon_color_inactive"] as FluceDesignHandler.DesignValue
                imageView.setColorFilter(value.color)
                return
            }
        }
        imageView.setColorFilter(ContextCompat.getColor(this, R.color.staticColor))
    }

    /**
     * Restores the dots from stored state with updatePreferences = false, so the stored flags are
     * only read, never rewritten. Direct messages (index 2) has no dot.
     */
    private fun prepareNotifications() {
        if (preferences.getBoolean("notificationDot-0", false)) {
            showNotification(0, false)
        } else {
            hideNotification(0, false)
        }
        if (preferences.getBoolean("notificationDot-1", false)) {
            showNotification(1, false)
        } else {
            hideNotification(1, false)
        }
        // The custom timeline dot only shows while its provider is enabled, even if the stored
        // flag is true; this needs a current account, otherwise the !! throws.
        if (preferences.getBoolean("notificationDot-3", false) && Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!).enabled) {
            showNotification(3, false)
        } else {
            hideNotification(3, false)
        }
    }

    /**
     * Makes the dot for index 0, 1 or 3 visible; other indexes change no view. With
     * updatePreferences left at true the flag is stored, so prepareNotifications shows the dot
     * again after a restart.
     */
    fun showNotification(item: Int, updatePreferences: Boolean = true) {
        when (item) {
            0 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_home)
                imageView.visibility = View.VISIBLE
            }
            1 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_notifications)
                imageView.visibility = View.VISIBLE
            }
            3 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_custom)
                imageView.visibility = View.VISIBLE
            }
        }
        if (updatePreferences) {
            val editor = preferences.edit()
            editor.putBoolean("notificationDot-$item", true)
            editor.apply()
        }
    }

    /**
     * Counterpart of showNotification: hides the dot with GONE, so it takes no space in the menu
     * item, and by default stores false for that index.
     */
    fun hideNotification(item: Int, updatePreferences: Boolean = true) {
        when (item) {
            0 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_home)
                imageView.visibility = View.GONE
            }
            1 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_notifications)
                imageView.visibility = View.GONE
            }
            3 -> {
                val imageView = findViewById<CustomizableImageView>(R.id.launcher_bottom_menu_dot_custom)
                imageView.visibility = View.GONE
            }
        }
        if (updatePreferences) {
            val editor = preferences.edit()
            editor.putBoolean("notificationDot-$item", false)
            editor.apply()
        }
    }


    /**
     * Both overrides only delegate to the CustomizableReceiver defaults; onCreate's listener block
     * starts the receiver and onDestroy stops it.
     */
    override fun startReceiver(appCompatActivity: AppCompatActivity) {
        super.startReceiver(appCompatActivity)
    }

    override fun stopReceiver(appCompatActivity: AppCompatActivity) {
        super.stopReceiver(appCompatActivity)
    }

    /**
     * Called on a global design update; it restyles only the toolbar, while the bottom icons are
     * recolored through updateBottomMenu.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.launcher_toolbar), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finishes a still-living launcher instance recorded in Fluce.launcherActivity, so only
        // this one stays alive once it registers itself below.
        if (Fluce.launcherActivity != null) {
            if (!Fluce.launcherActivity!!.isDestroyed) {
                if (Fluce.launcherActivity != this) {
                    Fluce.launcherActivity!!.finish()
                }
            }
        }

        userid = intent.getStringExtra("userid") ?: ""
        if (userid.isNotEmpty() && Fluce.accountHandler.currentAccount != null) {
            if (userid != Fluce.accountHandler.currentAccount!!.userid) {
                finish()

                val intent = Intent(this, LauncherActivity::class.java)
                startActivity(intent)
            }
        }

        Fluce.launcherActivity = this
        setContentView(R.layout.activity_launcher)
        headItems = arrayOf(getString(R.string.launcher_bottom_menu_home),
                getString(R.string.launcher_bottom_menu_notifications),
                getString(R.string.launcher_bottom_menu_direct_messages),
                getString(R.string.launcher_bottom_menu_custom))

        // The shutdown listener is only added on a fresh start, not when the activity is rebuilt
        // from saved state.
        if (savedInstanceState == null) {
            ShutdownReceiver.addListener(this)
        }

        // All setup that needs app state happens in LauncherSetupAction: preferences, toolbar,
        // pager adapter, bottom menu, notification filter, new-tweet button and page listener.
        Fluce.addListener(LauncherSetupAction(this))
    }

    /**
     * Refreshes the screen after settings or account changes: toolbar subtitle, Glide caches,
     * every existing adapter, the profile picture and the bottom menu tint. It calls
     * updateProfilePicture, so it needs the options menu to exist already.
     */
    fun updateTimelines() {

        // The subtitle shows "@screenName" only when the "homeShowScreenname" setting is true;
        // otherwise it is cleared to an empty string.
        if (Fluce.settings.settings["homeShowScreenname"]!!.value as Boolean) {
            supportActionBar!!.subtitle = "@" + Fluce.accountHandler.currentAccount!!.screenName
        } else {
            supportActionBar!!.subtitle = ""
        }

        // Glide's clearDiskCache must not run on the main thread, so it is sent to a background
        // task with doAsync; clearMemory must run on the main thread.
        doAsync {
            Glide.get(applicationContext).clearDiskCache()
        }
        Glide.get(applicationContext).clearMemory()

        // Safe calls skip pages that LauncherViewPager has not built yet.
        statusTimelineView?.statusTimelineAdapter?.notifyDataSetChanged()
        notificationTimelineView?.notificationTimelineAdapter?.notifyDataSetChanged()
        directMessageTimelineView?.directMessageTimelineAdapter?.notifyDataSetChanged()
        customTimelineView?.statusTimelineAdapter?.notifyDataSetChanged()
        updateProfilePicture()
        updateBottomMenu(currentMenuItem, false)
    }


    /**
     * Stops the receiver and lets the timeline adapters release their resources before the base
     * class tears the activity down.
     */
    override fun onDestroy() {
        stopReceiver(this)
        statusTimelineView?.statusTimelineAdapter?.onDestroyActivity()
        customTimelineView?.statusTimelineAdapter?.onDestroyActivity()
        notificationTimelineView?.notificationTimelineAdapter?.onDestroyActivity()
        directMessageTimelineView?.directMessageTimelineAdapter?.onDestroyActivity()
        super.onDestroy()
    }

    /**
     * On request code 1337 with RESULT_OK, restarts the launcher with the returned "userid" extra
     * and finishes this instance. A null data Intent with that result throws at data!!.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1337 && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, LauncherActivity::class.java)
            intent.putExtra("userid", data!!.getStringExtra("userid"))
            startActivity(intent)
            appendEnterTransition(this)
            finish()
        }
    }

    /**
     * Loads the current account's profile image into the toolbar action view. The signature string
     * ("circle" or "square" from the "tweetCircularProfilePicture" setting) is part of the cache
     * key, so with DiskCacheStrategy.RESULT the stored transformed image differs by that setting.
     * profileImageView must already exist, which onCreateOptionsMenu ensures.
     */
    private fun updateProfilePicture() {
        Glide.with(instance)
                .load("https://twitter.com/" + Fluce.accountHandler.currentAccount!!.screenName + "/profile_image?size=bigger")
                .placeholder(R.drawable.profile_placeholder)
                .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
                .transform(CircleTransform.Glide(this))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(profileImageView!!)

        Fluce.accountHandler.currentAccount!!.getUser(UpdateProfilePictureCallback(this))
    }

    /**
     * Replaces menu item 1 with a round profile picture view and tints item 0's icon if the design
     * defines "toolbar_icon_color". Tap opens the dashboard and long press opens the user's
     * profile.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_launcher, menu)
        this.menu = menu

        profileImageView = ImageView(this)
        // 35 dp turned into pixels: on a density of 2.0 this gives 70 × 70 px, and on 1.5 it gives
        // 52 px because toInt truncates 52.5.
        val layoutParams = ViewGroup.LayoutParams((35 * this.resources.displayMetrics.density).toInt(), (35 * this.resources.displayMetrics.density).toInt())

        // The image view exists at this point, which updateProfilePicture needs; the layout params
        // and listeners are applied afterwards.
        updateProfilePicture()

        profileImageView!!.layoutParams = layoutParams
        profileImageView!!.isLongClickable = true
        profileImageView!!.setOnLongClickListener {
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("user", Fluce.accountHandler.currentAccount!!.userid.toLong())
            // The cached user object is passed along only when one exists; the profile screen
            // always gets the numeric user id.
            if (Fluce.accountHandler.currentAccount!!.fluceUser != null) {
                intent.putExtra("userItem", Fluce.accountHandler.currentAccount!!.fluceUser as Serializable)
            }
            startActivity(intent)
            appendEnterTransition(this)
            true
        }
        profileImageView!!.setOnClickListener {
            openDashboard()
        }

        val menuItem = menu.getItem(1)
        menuItem.actionView = profileImageView

        val design = Fluce.designHandler.currentDesign
        if (design != null) {
            if (design.designProperties.containsKey("toolbar_icon_color")) {
                val tmpDrawable = menu.getItem(0).icon
                // mutate gives this icon its own drawable state, so the color filter does not
                // spread to other uses of the same resource.
                val iconDrawable = tmpDrawable.mutate()
                iconDrawable.setColorFilter((Fluce.designHandler.currentDesign!!.designProperties["toolbar_icon_color"] as FluceDesignHandler.DesignValue).color, PorterDuff.Mode.SRC_IN)
                menu.getItem(0).icon = tmpDrawable
            }
        }

        return true
    }

    /**
     * Builds and shows the dashboard dialog first, then fills its list. The FluceDash row and
     * unfollower loading appear only when the account has a FluceDash token, and the remaining
     * rows always appear. Each row starts an activity with the enter transition and then dismisses
     * the dialog.
     */
    fun openDashboard() {
        val alertDialog = AlertDialog.Builder(this)
        val convertView = layoutInflater.inflate(R.layout.dashboard, null) as ViewGroup
        alertDialog.setView(convertView)
        val dialog = alertDialog.create()
        dialog.show()

        val currentAccount = Fluce.accountHandler.currentAccount!!
        if (currentAccount.fluceDashToken != null) {
            // Unfollower data is only used when the per-user "fluceDashDashboard" setting is true;
            // the !! throws if that setting is missing.
            if (Fluce.userSettings.getUserSettings(currentAccount.userid)["fluceDashDashboard"]!!.value as Boolean) {
                if (currentAccount.fluceDashUnfollowerInfo != null) {
                    val fluceDashUnfollowerInfo = currentAccount.fluceDashUnfollowerInfo!!
                    appendFluceDashData(fluceDashUnfollowerInfo, dialog)
                    // Cached info counts as stale after 15 minutes (1000 * 60 * 15 = 900,000 ms).
                    // Example: a lastUpdate of 10:00 read at 10:20 triggers a reload and shows the
                    // spinner, while at 10:10 the cached data alone is used.
                    if (fluceDashUnfollowerInfo.lastUpdate + 1000 * 60 * 15 < System.currentTimeMillis()) {
                        convertView.findViewById<ProgressBar>(R.id.dashboard_fluce_dash_loading)!!.visibility = View.VISIBLE
                        UnfollowerHandler.getFluceDashUnfollowerInfo(currentAccount.userid, { fluceDashUnfollowerInfo1: UnfollowerHandler.FluceDashUnfollowerInfo? ->
                            if (fluceDashUnfollowerInfo1 != null) {
                                appendFluceDashData(fluceDashUnfollowerInfo1, dialog)

                                // The account is fetched again by id before saving, and the fresh
                                // info is stored only if that account still exists.
                                val account = Fluce.accountHandler.getAccount(currentAccount.userid)
                                if (account != null) {
                                    account.fluceDashUnfollowerInfo = fluceDashUnfollowerInfo1
                                    Fluce.accountHandler.updateAccount(account)
                                }
                            }
                        }, true)
                    }
                } else {
                    // With no cached info the spinner shows at once, and the same fetch-and-store
                    // path runs.
                    convertView.findViewById<ProgressBar>(R.id.dashboard_fluce_dash_loading)!!.visibility = View.VISIBLE
                    UnfollowerHandler.getFluceDashUnfollowerInfo(currentAccount.userid, { fluceDashUnfollowerInfo: UnfollowerHandler.FluceDashUnfollowerInfo? ->
                        if (fluceDashUnfollowerInfo != null) {
                            appendFluceDashData(fluceDashUnfollowerInfo, dialog)

                            val account = Fluce.accountHandler.getAccount(currentAccount.userid)
                            if (account != null) {
                                account.fluceDashUnfollowerInfo = fluceDashUnfollowerInfo
                                Fluce.accountHandler.updateAccount(account)
                            }
                        }
                    }, true)
                }
            }

            convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                    Utils.createTextFrameItem(this, getString(R.string.dashboard_fluce_dash_title), null, {
                        val intent = Intent(this, FluceDashActivity::class.java)
                        startActivity(intent)
                        appendEnterTransition(this)
                        dialog.dismiss()
                    }, false, R.drawable.setting_fluce_dash))
        }

        convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                Utils.createTextFrameItem(this, getString(R.string.dashboard_profile_title), null, {
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("user", currentAccount.userid.toLong())

                    startActivity(intent)
                    appendEnterTransition(this)
                    dialog.dismiss()
                }, false, R.drawable.setting_user))

        convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                Utils.createTextFrameItem(this, getString(R.string.settings_designs_title), null, {
                    val intent = Intent(this, CustomizeDashboardActivity::class.java)
                    startActivity(intent)
                    appendEnterTransition(this)
                    dialog.dismiss()
                }, false, R.drawable.setting_design))

        convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                Utils.createTextFrameItem(this, getString(R.string.lists), null, {
                    val intent = Intent(this, ListOverviewActivity::class.java)
                    startActivity(intent)
                    appendEnterTransition(this)
                    dialog.dismiss()
                }, false, R.drawable.lists))

        convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                Utils.createTextFrameItem(this, getString(R.string.settings_custom_timeline_title), null, {
                    val intent = Intent(this, CustomTimelineConfigurationActivity::class.java)
                    startActivity(intent)
                    appendEnterTransition(this)
                    dialog.dismiss()
                }, false, R.drawable.setting_custom))

        convertView.findViewById<LinearLayout>(R.id.dashboard_items).addView(
                Utils.createTextFrameItem(this, getString(R.string.action_settings), null, {
                    val intent = Intent(this, SettingsDashboardActivity::class.java)
                    startActivity(intent)
                    appendEnterTransition(this)
                    dialog.dismiss()
                }, false, R.drawable.settings))

        convertView.findViewById<View>(R.id.dashboard_switch_account).setOnClickListener(SwitchAccountClickListener(this))

        // The design is applied last so it reaches every row added above.
        Fluce.designHandler.updateViewGroup(convertView)
    }

    /**
     * Returns at once if the dialog was already dismissed. Otherwise it only hides the loading
     * spinner, and it switches to the UI thread itself so the fetch callbacks can call it
     * directly.
     */
    fun appendFluceDashData(fluceDashUnfollowerInfo: UnfollowerHandler.FluceDashUnfollowerInfo, alertDialog: AlertDialog) {
        if (!alertDialog.isShowing) return
        runOnUiThread(DashboardCardsUpdater(this, alertDialog, fluceDashUnfollowerInfo))
    }

    /**
     * Dashboard selection opens the dialog and then still falls through to the base class, while
     * search is consumed by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_dashboard) {
            openDashboard()
        }

        if (id == R.id.action_search) {
            startActivity(Intent(this, SearchActivity::class.java))
            appendEnterTransition(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    /**
     * Pager adapter with four pages that match the bottom menu indices. Each page view is built
     * once, kept in the outer activity's fields and reused; on reuse, pages 0, 1 and 3 resync
     * their data or scroll position. activity is the same instance as the outer class.
     */
    inner class LauncherViewPager(var activity: LauncherActivity) : ViewPagerAdapter() {

        override fun getCount(): Int {
            return 4
        }

        override fun getView(position: Int, pager: ViewPager?): View {
            when (position) {
                0 -> {
                    // The stored tweet id is read on every call; the -1 default leaves the list
                    // unscrolled when no tweet has that id.
                    val scrolledPosition = preferences.getLong("positionHomeTimeline", -1)
                    val f = Fluce.accountHandler.currentAccount!!
                    if (statusTimelineView != null) {
                        val adapter = statusTimelineView!!.statusTimelineAdapter
                        // A reused home view reloads its list from the home timeline handler
                        // before searching for the stored tweet, so the index refers to the
                        // current data.
                        adapter.tweetList.clear()
                        adapter.tweetList.addAll(Fluce.homeTimelineHandler.getHomeTimeline(f).tweets)
                        adapter.notifyDataSetChanged()

                        var index = -1
                        for ((i, fluceTimelineItem) in adapter.tweetList.withIndex()) {
                            val fluceTweet = fluceTimelineItem
                            if (fluceTweet.id == scrolledPosition) {
                                index = i
                                break
                            }
                        }

                        if (index != -1) {
                            statusTimelineView!!.hostRecyclerView!!.scrollToPosition(index)
                        }
                        return statusTimelineView!!.relativeLayout
                    }

                    val view = activity.layoutInflater.inflate(R.layout.view_timeline_status, null) as RelativeLayout
                    statusTimelineView = StatusTimelineView(view)
                    // The savers store and restore the reading position; the slide hides the
                    // bottom menu while scrolling down.
                    statusTimelineView!!.create(activity, activity, Fluce.homeTimelineHandler.getHomeTimeline(f), HomeTimelineScrollSaver(this),
                            HomeTimelineScrollToSavedPosition(this, scrolledPosition), LauncherMenuSlide(this))

                    return statusTimelineView!!.relativeLayout
                }
                1 -> {
                    // Notifications are matched by string identifier; the "----" default simply
                    // finds no match unless a notification carries that identifier.
                    val scrolledPosition = preferences.getString("positionNotificationTimeline", "----")
                    // A reused notification view keeps its list as it is and only scrolls back to
                    // the stored position.
                    if (notificationTimelineView != null) {
                        val adapter = notificationTimelineView!!.notificationTimelineAdapter!!

                        var index = -1
                        for ((i, fluceNotification) in adapter.notificationList.withIndex()) {
                            val identifier = fluceNotification.identifier
                            if (identifier == scrolledPosition) {
                                index = i
                                break
                            }
                        }

                        if (index != -1) {
                            notificationTimelineView!!.recyclerView.scrollToPosition(index)
                        }
                        return notificationTimelineView!!.relativeLayout
                    }
                    val f = Fluce.accountHandler.currentAccount!!
                    val view = activity.layoutInflater.inflate(R.layout.view_timeline_notification, null) as RelativeLayout
                    notificationTimelineView = NotificationTimelineView(view)

                    notificationTimelineView!!.create(activity, f, Fluce.userNotificationHandler.getNotificationCenter(Fluce.accountHandler.currentAccount!!.userid), ArrayList(),
                            NotificationScrollSaver(this), NotificationScrollToSavedPosition(this, scrolledPosition), LauncherMenuSlide(this))

                    // The adapter listener is started once, right after creation; the reuse branch
                    // above returns before reaching it.
                    notificationTimelineView!!.notificationTimelineAdapter!!.startListener()

                    return notificationTimelineView!!.relativeLayout
                }
                2 -> {
                    // Direct messages have no stored position and no dot, so a reused view is
                    // returned unchanged.
                    if (directMessageTimelineView != null) {
                        return directMessageTimelineView!!.relativeLayout
                    }
                    val view = activity.layoutInflater.inflate(R.layout.view_timeline_direct_message, null) as RelativeLayout
                    directMessageTimelineView = DirectMessageTimelineView(view)

                    directMessageTimelineView!!.create(activity, Fluce.accountHandler.currentAccount!!, Fluce.directMessageHandler.getDirectMessageCenter(Fluce.accountHandler.currentAccount!!),
                            ArrayList(), LauncherMenuSlide(this))

                    directMessageTimelineView!!.directMessageTimelineAdapter!!.startListener()

                    return directMessageTimelineView!!.relativeLayout
                }
                3 -> {
                    if (customTimelineView != null) {
                        // A reused custom view reloads its tweets only while the provider is
                        // enabled and the adapter exists; otherwise the existing view is returned
                        // as it is.
                        if (Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!).enabled) {
                            if (customTimelineView!!.statusTimelineAdapter != null) {
                                val adapter = customTimelineView!!.statusTimelineAdapter!!
                                adapter.tweetList.clear()
                                adapter.tweetList.addAll(Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!).tweets)
                                adapter.notifyDataSetChanged()
                            }
                        }

                        return customTimelineView!!.relativeLayout
                    }

                    val view = activity.layoutInflater.inflate(R.layout.view_timeline_custom, null) as RelativeLayout
                    customTimelineView = CustomTimelineView(view)

                    customTimelineView!!.create(activity, Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!), LauncherMenuSlide(this))

                    // Only the custom timeline page gets the design applied to its view group
                    // here.
                    Fluce.designHandler.updateViewGroup(customTimelineView!!.relativeLayout)

                    return customTimelineView!!.relativeLayout
                }
            }
            // Any position outside 0..3 gets an empty layout instead of an exception.
            return RelativeLayout(activity)
        }
    }
}
