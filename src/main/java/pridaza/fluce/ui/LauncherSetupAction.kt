/*
 * Runs the launcher's startup on the UI thread. With no stored OAuth accounts it opens setup and
 * closes the launcher. Otherwise it loads the current account's saved page and mentions filter
 * into the activity, builds the page adapter, moves to the saved page and wires the bottom-bar
 * controls. The onlyMentions flag is shared state: it is read once here, then each
 * notification-bar toggle changes it, saves it and asks the notification timeline to redraw. The
 * preferences must be loaded before the pager and bottom menu are set up, because both use
 * currentPosition.
 */
package pridaza.fluce.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils

/**
 * Can be passed anywhere a no-argument function is expected. All of its work is posted with
 * runOnUiThread, so it may be invoked from any thread.
 */
class LauncherSetupAction(private val activity: LauncherActivity): () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            // With no account there is nothing to show. Finishing the launcher after starting
            // setup keeps the back button from returning to it.
            if(Fluce.accountHandler.fluceOauthAccounts.isEmpty()) {
                val i = Intent(activity, SetupActivity::class.java)
                activity.startActivity(i)
                appendEnterTransition(activity)
                activity.finish()
            } else {
                Utils.prepareView(activity, activity.findViewById<CustomizableToolbar>(R.id.launcher_toolbar), false)

                activity.checkRating()

                // Expects currentAccount to be set whenever the account list is non-empty; a null
                // here throws.
                activity.userid = Fluce.accountHandler.currentAccount!!.userid
                // The preference file is named per user id, so each account keeps its own page and
                // filter. For user id 42 the file is launcher_preferences_42.
                activity.preferences = activity.getSharedPreferences("launcher_preferences_" + Fluce.accountHandler.currentAccount!!.userid, Context.MODE_PRIVATE)

                // On the first launch for an account, nothing is stored yet, so the launcher
                // starts on page 0 with all notifications shown.
                activity.currentPosition = activity.preferences.getInt("page", 0)
                activity.onlyMentions = activity.preferences.getBoolean("onlyMentions", false)

                // The setting must exist and hold a Boolean, or the !! or the cast throws.
                if (Fluce.settings.settings["homeShowScreenname"]!!.value as Boolean) {
                    activity.supportActionBar!!.subtitle = "@" + Fluce.accountHandler.currentAccount!!.screenName
                } else {
                    // An empty subtitle clears any screen name shown before.
                    activity.supportActionBar!!.subtitle = ""
                }

                activity.startReceiver(activity)

                activity.viewPagerAdapter = activity.LauncherViewPager(activity.instance)

                activity.findViewById<ViewPager>(R.id.container).adapter = activity.viewPagerAdapter
                // Must come after the adapter is set, because the pager can only move to a page
                // its adapter supplies. Passing false jumps to the page without a scroll
                // animation.
                activity.findViewById<ViewPager>(R.id.container).setCurrentItem(activity.currentPosition, false)

                activity.updateBottomMenu(activity.currentPosition, true)

                // The filter bar is only made visible here when the saved page is 1; for other
                // pages it keeps its layout visibility.
                if (activity.currentPosition == 1) {
                    activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_notification_bar).visibility = View.VISIBLE
                }

                // The selected filter is drawn bold in the active color and the other normal in
                // the secondary color. Both click listeners below repeat this styling.
                if (activity.onlyMentions) {
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTypeface(null, Typeface.NORMAL)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color)

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTypeface(null, Typeface.BOLD)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["bottom_bar_icon_color_active"]!!.color)
                } else {
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTypeface(null, Typeface.BOLD)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["bottom_bar_icon_color_active"]!!.color)

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTypeface(null, Typeface.NORMAL)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color)
                }

                // Selecting mentions sets the flag, swaps the styling, saves the flag for the next
                // start and refreshes the timeline.
                activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setOnClickListener {
                    activity.onlyMentions = true

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTypeface(null, Typeface.NORMAL)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color)

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTypeface(null, Typeface.BOLD)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["bottom_bar_icon_color_active"]!!.color)

                    val editor = activity.preferences.edit()
                    editor.putBoolean("onlyMentions", activity.onlyMentions)
                    // apply writes in the background, while the activity field already holds the
                    // new value.
                    editor.apply()

                    // The notification timeline view may not exist yet; it is redrawn only when it
                    // does. Its adapter must then be non-null.
                    if (activity.notificationTimelineView != null) {
                        activity.notificationTimelineView!!.notificationTimelineAdapter!!.notifyDataSetChanged()
                    }
                }

                // Mirror of the mentions listener: it clears the flag and highlights the all
                // entry.
                activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setOnClickListener {
                    activity.onlyMentions = false

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTypeface(null, Typeface.BOLD)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_all).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["bottom_bar_icon_color_active"]!!.color)

                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTypeface(null, Typeface.NORMAL)
                    activity.findViewById<CustomizableTextView>(R.id.launcher_bottom_menu_notification_bar_mentions).setTextColor(Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color)

                    val editor = activity.preferences.edit()
                    editor.putBoolean("onlyMentions", activity.onlyMentions)
                    editor.apply()

                    if (activity.notificationTimelineView != null) {
                        activity.notificationTimelineView!!.notificationTimelineAdapter!!.notifyDataSetChanged()
                    }
                }

                // The listener is added after the saved page is restored, so that initial jump is
                // not reported to it.
                activity.findViewById<ViewPager>(R.id.container).addOnPageChangeListener(LauncherPageChangeListener(
                        activity
                ))

                // Opens the new tweet screen on top of the launcher; unlike the setup path, the
                // launcher is not finished.
                activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_new_tweet).setOnClickListener {
                    val i = Intent(activity.instance, NewTweetActivity::class.java)
                    activity.startActivity(i)
                    appendEnterTransition(activity)
                }

                activity.initializeListener()
            }
        }
    }
}
