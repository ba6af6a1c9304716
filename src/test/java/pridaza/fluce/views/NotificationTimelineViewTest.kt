/*
 * Tests the notifications tab and the system notifications against the StandIn service. Events are
 * created on StandIn once the account's stream is open. The checks then read the tab's texts,
 * Robolectric's record of posted notifications, or the activity reached by sending a
 * notification's content intent. notificationTab casts current to LauncherActivity, so it is
 * called only while the launcher is on top.
 */
package pridaza.fluce.views

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.ui.DirectMessageChatActivity
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.row
import pridaza.fluce.ui.signedIn
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class NotificationTimelineViewTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())
    private fun Phone.notifications(): List<Notification> = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * Inbox lines of a notification; an empty list when EXTRA_TEXT_LINES is missing.
     */
    private fun Notification.lines() = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() } ?: emptyList()
    private fun Phone.notificationTab() = (current as LauncherActivity).notificationTimelineView!!.relativeLayout

    @Test
    fun `a mention, a like and a follow show in the notifications tab and as a system notification`() {
        val me = user("nm"); val bob = user("nb"); val carl = user("nc")
        standIn.follow(me, bob)
        val mine = standIn.tweet(me, "Words of my own")
        val phone = signedIn(me)
        phone.until { standIn.streaming(me) }
        standIn.tweet(bob, "Hello @${me.screenName} from bob")
        standIn.like(bob, mine.id)
        standIn.follow(carl, me)
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_notifications).performClick()
        phone.until { phone.texts(phone.notificationTab()).containsAll(listOf("${bob.name} liked your tweet", "Words of my own", "Hello @${me.screenName} from bob")) }
        // One posted notification must carry three inbox lines, one for each event.
        phone.until { phone.notifications().any { it.lines().size == 3 } }
        // single fails unless exactly one notification has lines.
        val shown = phone.notifications().single { it.lines().isNotEmpty() }
        // The follow line comes first and is matched only by its start.
        assertTrue(shown.lines()[0].startsWith("New follower: ${carl.name}"))
        assertEquals(listOf("${bob.name} liked your tweet: Words of my own", "${bob.name} mentioned you: Hello @${me.screenName} from bob"), shown.lines().drop(1))
        // The title counts all three events.
        assertEquals("3 notifications", shown.extras.getString(Notification.EXTRA_TITLE))
        // The mentions filter keeps the mention and hides the like.
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_notification_bar_mentions).performClick()
        phone.until { "${bob.name} liked your tweet" !in phone.texts(phone.notificationTab()) }
        assertTrue("Hello @${me.screenName} from bob" in phone.texts(phone.notificationTab()))
    }

    @Test
    fun `a like colours only its tweet's row, not the row that took the place of an earlier one`() {
        val me = user("lm"); val bob = user("lb")
        // Twenty mentions keyed by text, so a visible row can be mapped back to its tweet.
        val mentions = (1..20).map { standIn.tweet(bob, "Mention $it for @${me.screenName}") }.associateBy { it.text }
        val phone = signedIn(me)
        phone.until { standIn.streaming(me) }
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_notifications).performClick()
        val list = phone.notificationTab().findViewById<RecyclerView>(R.id.notification_recycler_view)
        fun shown() = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.id == R.id.tweet_view }
            .associateBy { row -> mentions.keys.single { key -> phone.texts(row).any { key in it } } }
        phone.until { shown().isNotEmpty() }
        val before = shown()
        // 100000 px is far past the list's height, so it ends at the bottom and recycles the top
        // views.
        list.scrollBy(0, 100000)
        phone.settle(300)
        val after = shown()
        // A row that showed a tweet at the top now shows another one further down.
        val moved = before.keys.first { it !in after && before.getValue(it) in after.values }
        val last = after.keys.last()
        standIn.like(me, mentions.getValue(moved).id)
        // Both tweets are liked, but only last is on screen; the recycled view of moved must not
        // take the colour.
        standIn.like(me, mentions.getValue(last).id)
        // The filter a liked row's icon carries, compared by equality with this new instance.
        val liked = PorterDuffColorFilter(ContextCompat.getColor(phone.app, R.color.like), PorterDuff.Mode.SRC_ATOP)
        fun coloured() = shown().filterValues { it.findViewById<ImageView>(R.id.tweet_like_icon).colorFilter == liked }.keys
        phone.until { last in coloured() }
        // Exactly last is coloured.
        assertEquals(setOf(last), coloured())
    }

    @Test
    fun `a tweet by a followed user arrives in the home timeline without a refresh`() {
        val me = user("hm"); val bob = user("hb")
        standIn.follow(me, bob)
        standIn.tweet(me, "Already here")
        val phone = signedIn(me)
        // The stream must be open before Bob tweets, so the tweet can arrive without any refresh.
        phone.until { phone.row("Already here") != null && standIn.streaming(me) }
        standIn.tweet(bob, "Fresh from the stream")
        phone.until { phone.row("Fresh from the stream") != null }
    }

    @Test
    fun `tapping an account's notification switches to that account and opens its notifications page`() {
        val me = user("am"); val second = user("as"); val bob = user("ab")
        standIn.follow(second, bob)
        val phone = signedIn(me)
        val (token, secret) = standIn.token(second)
        // The second account is added on the UI thread, and its stream is awaited next.
        phone.current!!.runOnUiThread { Fluce.accountHandler.addAccountToIndex("${second.id}", second.screenName, token, secret) }
        phone.until { standIn.streaming(second) }
        standIn.tweet(bob, "Psst @${second.screenName}")
        // The summary text naming the second account identifies its notification.
        phone.until { phone.notifications().any { it.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) == "@${second.screenName}" } }
        // Receiving that notification must not switch the current account.
        assertEquals("${me.id}", Fluce.accountHandler.currentAccount!!.userid)
        phone.notifications().single { it.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) == "@${second.screenName}" }.contentIntent.send()
        phone.until { (phone.current as? LauncherActivity)?.userid == "${second.id}" }
        val launcher = phone.current as LauncherActivity
        assertEquals("${second.id}", Fluce.accountHandler.currentAccount!!.userid)
        // After the switch, the pager shows page 1, the notifications page.
        assertEquals(1, launcher.findViewById<ViewPager>(R.id.container).currentItem)
        phone.until { "Psst @${second.screenName}" in phone.texts(phone.notificationTab()) }
    }

    @Test
    fun `tapping a direct message notification opens the chat with its sender`() {
        val me = user("dm"); val bob = user("db")
        val phone = signedIn(me)
        phone.until { standIn.streaming(me) }
        standIn.dm(bob, me, "A private word")
        // The channel id "dm" marks the direct message notification; its title must be the
        // sender's name.
        phone.until { phone.notifications().any { it.channelId == "dm" } }
        val shown = phone.notifications().single { it.channelId == "dm" }
        assertEquals(bob.name, shown.extras.getString(Notification.EXTRA_TITLE))
        shown.contentIntent.send()
        phone.until { phone.current is DirectMessageChatActivity && "A private word" in phone.texts() }
    }
}
