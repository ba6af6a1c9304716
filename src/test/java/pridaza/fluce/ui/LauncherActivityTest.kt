/*
 * Tests LauncherActivity end to end. It covers the home tab's first load, pull to refresh and
 * older tweets at the end of the list; each launcher button and dashboard row opening its screen;
 * adding and switching accounts; and the rating dialog. home and homeTexts read the home list and
 * the texts held in its adapter. The rating test restarts the app over and over with a backdated
 * first-launch time in the "fluce" preferences, and looks for a newly shown AlertDialog after each
 * start.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.browse
import pridaza.fluce.restart
import pridaza.fluce.ui.settings.SettingsDashboardActivity
import pridaza.fluce.views.TweetTimelineAdapter
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    private fun Phone.home() = current!!.findViewById<RecyclerView>(R.id.status_recycler_view)
    /**
     * Reads the adapter's data, so tweets are counted whether or not their rows are laid out.
     */
    private fun Phone.homeTexts() = (home().adapter as TweetTimelineAdapter).tweetList.map { it.text }

    @Test
    fun `the home tab lists followed tweets newest first, a pull adds new ones and the end of the list loads older ones`() {
        val me = user("hm"); val author = user("ha"); val stranger = user("hs")
        standIn.follow(me, author)
        standIn.tweet(author, "The oldest tweet")
        // Even numbers are my own tweets and odd ones the author's; my own tweets show on my home
        // tab too. With the oldest tweet that makes 201, so it lies beyond the first 200.
        for (i in 1..200) standIn.tweet(if (i % 2 == 0) me else author, "Tweet number $i")
        val phone = signedIn(me)
        phone.until { phone.row("Tweet number 200") != null }
        // Exactly the newest 200, newest first, without the oldest tweet yet.
        assertEquals((200 downTo 1).map { "Tweet number $it" }, phone.homeTexts())

        // Followed only after it was posted, so the stream never brings it: only a pull does.
        standIn.tweet(stranger, "A fresh tweet"); standIn.follow(me, stranger)
        phone.pull()
        phone.until { phone.homeTexts().firstOrNull() == "A fresh tweet" }

        // Scrolling to the last item loads the next older page.
        phone.home().scrollToPosition(phone.home().adapter!!.itemCount - 1)
        phone.until { phone.homeTexts().lastOrNull() == "The oldest tweet" }
        assertEquals(listOf("A fresh tweet") + (200 downTo 1).map { "Tweet number $it" } + "The oldest tweet", phone.homeTexts())
    }

    @Test
    fun `the launcher's buttons and dashboard rows open their screens, and switching accounts reloads the home tab`() {
        val me = user("dm"); val other = user("do")
        standIn.tweet(me, "Mine on the home tab"); standIn.tweet(other, "The other account's tweet")
        val phone = signedIn(me)
        phone.until { phone.row("Mine on the home tab") != null }
        val launcher = phone.current as LauncherActivity
        // Runs the action, waits for a screen of that class, then goes back and waits for this
        // same launcher instance, so each check starts from the same screen.
        fun opens(screen: Class<*>, action: () -> Unit) {
            action(); phone.until { screen.isInstance(phone.current) }; phone.back(); phone.until { phone.current === launcher }
        }
        opens(NewTweetActivity::class.java) { launcher.findViewById<View>(R.id.launcher_bottom_menu_new_tweet).performClick() }
        // The search item is handed straight to onOptionsItemSelected, as a toolbar tap would.
        opens(SearchActivity::class.java) { launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search)) }
        opens(UserProfileActivity::class.java) { phone.openFromDashboard(R.string.dashboard_profile_title) }
        opens(CustomizeDashboardActivity::class.java) { phone.openFromDashboard(R.string.settings_designs_title) }
        opens(ListOverviewActivity::class.java) { phone.openFromDashboard(R.string.lists) }
        opens(CustomTimelineConfigurationActivity::class.java) { phone.openFromDashboard(R.string.settings_custom_timeline_title) }
        opens(SettingsDashboardActivity::class.java) { phone.openFromDashboard(R.string.action_settings) }

        // A second account is added from the switch dialog and becomes the current one.
        phone.openFromDashboard(R.string.dashboard_switch_account_title)
        // The add entry in the switch dialog opens LoginActivity.
        tap(phone.dialog().window!!.decorView, launcher.getString(R.string.switch_account_add))
        phone.until { phone.current is LoginActivity }
        phone.browse(other.screenName)
        // A new LauncherActivity instance replaces the old one and shows the other account's home.
        phone.until { phone.current is LauncherActivity && phone.current !== launcher && phone.row("The other account's tweet") != null }
        assertEquals(other.id.toString(), Fluce.accountHandler.currentAccount!!.userid)

        // Back to the first account through its row in the dialog.
        val second = phone.current
        phone.openFromDashboard(R.string.dashboard_switch_account_title)
        // Each account has a row in the switch dialog under its @ name.
        tap(phone.dialog().window!!.decorView, "@" + me.screenName)
        phone.until { phone.current is LauncherActivity && phone.current !== second && phone.row("Mine on the home tab") != null }
        assertEquals(me.id.toString(), Fluce.accountHandler.currentAccount!!.userid)
        // The other account's tweet is gone, so the home tab was reloaded for me.
        assertEquals(null, phone.row("The other account's tweet"))
    }

    @Test
    fun `after two hours of use the rating dialog asks, later restarts the clock, rate opens the store and it asks no more`() {
        val me = user("rr")
        signedIn(me)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fluce", Context.MODE_PRIVATE)
        fun startAfterHours(hours: Int?): AlertDialog? {
            // Backdates first-launch by the given hours; for example, 3 hours is 3 × 3,600,000 =
            // 10,800,000 ms before now. null leaves the stored value as it is, and commit writes
            // it before the restart reads it.
            if (hours != null) prefs.edit().putLong("first-launch", System.currentTimeMillis() - hours * 3600_000L).commit()
            // Remembered so that an old dialog is not taken for a new one.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            restart().let { p -> p.until { p.current is LauncherActivity } }
            // Null unless a different dialog is showing after the restart.
            return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before && it.isShowing }
        }
        // One hour is under the two-hour mark, so no dialog shows.
        assertNull(startAfterHours(1))
        // The neutral button is later; idling the main looper lets its click handling run before
        // the next restart.
        startAfterHours(3)!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Not backdated after later, so no dialog shows, as later restarted the clock.
        assertNull(startAfterHours(null))
        // The positive button is rate.
        startAfterHours(3)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Rating starts an activity for the app's store page.
        assertEquals(Uri.parse("market://details?id=pridaza.fluce"), shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data)
        // After rating, even three hours asks no more.
        assertNull(startAfterHours(3))
    }
}
