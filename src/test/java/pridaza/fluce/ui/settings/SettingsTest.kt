/*
 * Drives the settings screens end to end against the shared StandIn service. Each test signs a
 * user in on a Phone, opens one settings page from the dashboard, taps its entries and then checks
 * the effect on the home rows, the stored accounts or the posted notifications. openSetting always
 * passes through SettingsDashboardActivity before tapping a title. backHome returns to
 * LauncherActivity, so the checks after it read the home screen.
 */
package pridaza.fluce.ui.settings

import android.app.NotificationManager
import android.graphics.Bitmap
import android.support.v4.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.bumptech.glide.Glide
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.browse
import pridaza.fluce.restart
import pridaza.fluce.signIn
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.LoginActivity
import pridaza.fluce.ui.answer
import pridaza.fluce.ui.back
import pridaza.fluce.ui.openFromDashboard
import pridaza.fluce.ui.tap
import standin.StandIn
import standin.shared
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val standIn = StandIn.shared()

    /**
     * Resolves titles against the Phone's app resources, so taps match the text the app actually
     * shows and not fixed English strings.
     */
    private fun Phone.string(id: Int) = app.getString(id)

    private fun Phone.openSetting(title: Int) {
        openFromDashboard(R.string.action_settings)
        // The title tap is made only once the dashboard is current; otherwise it would search the
        // screen the user came from.
        until { current is SettingsDashboardActivity }
        tap(string(title))
    }

    private fun Phone.backHome() {
        // Presses back one screen at a time, however many settings pages are stacked above the
        // launcher.
        while (current !is LauncherActivity) back()
    }

    @Test
    fun `toggles changed in Tweets show in the home rows, a big count trimmed, and survive a restart`() {
        val me = standIn.user("TweetsToggler")
        // likedBy gets ids 1 to 1500, so once counters are on the count of 1500 is expected as
        // "1.5K".
        val tweet = standIn.tweet(me, "a tweet and its time").also { it.likedBy.addAll(1L..1500L) }
        // The tweet's creation time as "HH:mm", e.g. 14:05. It appears only once relative time is
        // switched off.
        val clock = SimpleDateFormat("HH:mm", Locale.GERMANY).format(tweet.created)
        var phone = Phone().also { signIn(it, me.screenName) }
        phone.until { "a tweet and its time" in phone.texts() }
        assertFalse(clock in phone.texts())
        // Seeds Glide's bitmap pool with one 3x3 ALPHA_8 bitmap; the get below returns null only
        // if the pool was cleared in between.
        val pictures = Glide.get(phone.app).bitmapPool.apply { put(Bitmap.createBitmap(3, 3, Bitmap.Config.ALPHA_8)) }

        phone.openSetting(R.string.settings_tweets_title)
        phone.until { phone.current is SettingsTweetsActivity }
        phone.tap(phone.string(R.string.tweet_settings_relative_time_title))
        phone.tap(phone.string(R.string.tweet_settings_tweet_counters_title))
        phone.backHome()
        // Both toggles must show together in the home rows: the absolute clock and the trimmed
        // like count.
        phone.until { clock in phone.texts() && "1.5K" in phone.texts() }
        // The timelines' update also empties the picture memory cache.
        assertNull(pictures.get(3, 3, Bitmap.Config.ALPHA_8))

        // restart() gives a new Phone; the clock showing again proves the choice was stored, not
        // just held in memory.
        phone = restart()
        phone.until { phone.current is LauncherActivity && clock in phone.texts() }
    }

    @Test
    fun `an account added from Accounts leaves the first current, and removing it drops it and its stream`() {
        val first = standIn.user("AccountsFirst")
        val second = standIn.user("AccountsSecond")
        val phone = Phone().also { signIn(it, first.screenName) }
        phone.openSetting(R.string.settings_accounts_title)
        phone.until { phone.current is SettingsUserActivity && "@AccountsFirst" in phone.texts() }

        phone.current!!.findViewById<android.view.View>(R.id.setting_user_add).performClick()
        phone.until { phone.current is LoginActivity }
        phone.browse(second.screenName)
        // The condition also requires streaming(second), so adding an account opens its stream at
        // once.
        phone.until { phone.current is SettingsUserActivity && "@AccountsSecond" in phone.texts() && standIn.streaming(second) }
        // Adding must not switch accounts. userid holds the id as text, hence toString().
        assertEquals(first.id.toString(), Fluce.accountHandler.currentAccount!!.userid)

        phone.tap("@AccountsSecond")
        phone.until { phone.current is SettingsUserConfigurationActivity }
        phone.tap(phone.string(R.string.user_settings_remove_account_title))
        phone.until { phone.current is SettingsUserActivity && "@AccountsFirst" in phone.texts() && "@AccountsSecond" !in phone.texts() }
        val rows = Fluce.storageHandler.database.rawQuery("SELECT userid FROM accounts", null)
        // generateSequence stops at the first null, which a false moveToNext gives, so ids holds
        // every row's userid in cursor order.
        val ids = generateSequence { if (rows.moveToNext()) rows.getString(0) else null }.toList()
        rows.close()
        assertEquals(listOf(first.id.toString()), ids)
        assertEquals(first.id.toString(), Fluce.accountHandler.currentAccount!!.userid)
        // The removed account's stream ends and is not opened again.
        phone.until { !standIn.streaming(second) }
    }

    @Test
    fun `a muted hashtag hides its tweets from home and unmuting brings them back`() {
        val me = standIn.user("HashtagMuter")
        standIn.tweet(me, "about #spoilers here")
        standIn.tweet(me, "nothing to hide")
        val phone = Phone().also { signIn(it, me.screenName) }
        phone.until { "about #spoilers here" in phone.texts() }

        phone.openSetting(R.string.settings_mutes_title)
        phone.until { phone.current is SettingsMutesActivity }
        phone.tap(phone.string(R.string.mutes_hashtag_add))
        phone.until { phone.current is SettingsMuteSelectionActivity }
        phone.tap(phone.string(R.string.mutes_insert))
        phone.answer("#spoilers")
        phone.until { phone.current is SettingsMutesActivity && "#spoilers" in phone.texts() }
        phone.backHome()
        // The unmuted tweet appearing shows the home list is loaded; only then does the muted
        // tweet's absence mean something.
        phone.until { "nothing to hide" in phone.texts() }
        assertFalse("about #spoilers here" in phone.texts())

        phone.openSetting(R.string.settings_mutes_title)
        phone.until { phone.current is SettingsMutesActivity }
        phone.tap("#spoilers")
        // Checked straight after the tap with no wait, so unmuting must remove the entry at once.
        assertTrue("#spoilers" !in phone.texts())
        phone.backHome()
        // Pulling the home timeline down reloads it from the service.
        val refresh = phone.current!!.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        phone.until { "about #spoilers here" in phone.texts() }
    }

    @Test
    fun `a notification type switched off stops those notifications`() {
        val me = standIn.user("FollowedOne")
        val phone = Phone().also { signIn(it, me.screenName) }
        val notifications = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        phone.until { standIn.streaming(me) }
        standIn.follow(standIn.user("EarlyFan"), me)
        phone.until { notifications.allNotifications.isNotEmpty() }
        // The count while the follower type is still on, compared at the end.
        val shown = notifications.allNotifications.size

        phone.openSetting(R.string.settings_notifications_title)
        phone.until { "@FollowedOne" in phone.texts() }
        phone.tap("@FollowedOne")
        phone.until { phone.current is SettingsNotificationUserActivity }
        phone.tap(phone.string(R.string.notification_settings_new_followers_title))
        // The page for one notification type is recognised by its "type" intent extra.
        phone.until { phone.current!!.intent.hasExtra("type") }
        phone.tap(phone.string(R.string.notification_settings_show_notifications_title))
        phone.backHome()

        val late = standIn.user("LateFan")
        standIn.follow(late, me)
        // LateFan's follow reaching the account's notification center shows the event was handled;
        // only after that does an unchanged system count prove nothing was posted.
        phone.until { Fluce.userNotificationHandler.getNotificationCenter(me.id.toString()).notifications.any { it.senderUser.id == late.id } }
        assertEquals(shown, notifications.allNotifications.size)
    }
}
