/*
 * Tests the custom timeline on the launcher's fourth tab, which the tag set in
 * CustomTimelineConfigurationActivity fills. configure goes from the dashboard to that screen,
 * optionally answers the tag prompt, taps the given toggles and returns to the launcher. custom
 * reads the tweet texts straight from the list's TweetTimelineAdapter. The first test covers the
 * first load, a live tweet landing on top and older tweets loading at the end. The second covers
 * including replies, changing the tag and clearing it.
 */
package pridaza.fluce.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Phone
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.restart
import pridaza.fluce.views.TweetTimelineAdapter
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class CustomTimelineConfigurationActivityTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    /** Opens the configuration from the dashboard, changes it and goes back to the launcher. */
    private fun Phone.configure(tag: String? = null, vararg toggles: Int) {
        openFromDashboard(R.string.settings_custom_timeline_title)
        until { current is CustomTimelineConfigurationActivity }
        // answer types the tag into the prompt that the attribute row opens. A null tag skips the
        // prompt, so only the toggles change.
        if (tag != null) { tap(current!!.getString(R.string.custom_timeline_configuration_attribute_title)); answer(tag) }
        // Each id is a row title tapped once, so the same id passed twice would flip its toggle
        // back.
        toggles.forEach { tap(current!!.getString(it)) }
        back()
        until { current is LauncherActivity }
    }

    /**
     * Gives an empty list while the adapter is absent or of another type, so the waits can poll
     * before the tab is set up.
     */
    private fun Phone.custom(): List<String> =
        ((current!!.findViewById<RecyclerView>(R.id.custom_recycler_view).adapter as? TweetTimelineAdapter)?.tweetList ?: emptyList<Any>()).map { (it as pridaza.fluce.items.FluceTweet).text }

    @Test
    fun `the tag set in the configuration fills the fourth tab, new tweets with it stream in and the end of the list loads older ones`() {
        val me = user("cm"); val other = user("co"); val tag = "#tag" + standIn.nid()
        standIn.tweet(other, "Earliest $tag tweet")
        // With the Earliest tweet this makes 201 tagged tweets, one more than the first list of
        // 200 holds. So the oldest comes only when the end is reached.
        for (i in 1..200) standIn.tweet(other, "$tag number $i")
        standIn.tweet(other, "Without the tag")
        val phone = signedIn(me)
        phone.configure(tag)
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_custom).performClick()
        // Waits for the adapter's data and also for a laid-out row, so the list is drawn before
        // the live tweet is posted.
        phone.until { phone.custom() == (200 downTo 1).map { "$tag number $it" } && phone.row("$tag number 200") != null }
        standIn.tweet(other, "Live $tag tweet")
        // It goes on top, above the rows in view.
        phone.until { phone.custom().firstOrNull() == "Live $tag tweet" }
        val list = phone.current!!.findViewById<RecyclerView>(R.id.custom_recycler_view)
        // Scrolling to the last item is what loads the older tweet.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        phone.until { phone.custom().lastOrNull() == "Earliest $tag tweet" }
        assertEquals(listOf("Live $tag tweet") + (200 downTo 1).map { "$tag number $it" } + "Earliest $tag tweet", phone.custom())
    }

    @Test
    fun `replies show only while included, a changed tag clears the list and loads the new one, and a cleared tag turns it off`() {
        val me = user("rm"); val other = user("ro"); val tag = "#rep" + standIn.nid(); val next = "#next" + standIn.nid()
        val first = standIn.tweet(other, "First $tag")
        standIn.tweet(me, "@${other.screenName} Reply $tag", replyTo = first.id)
        standIn.tweet(other, "Other $next")
        val phone = signedIn(me)
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_custom).performClick()
        // The tag and the include-replies toggle are set together, so my reply to First shows
        // beside it and the list has two items.
        phone.configure(tag, R.string.custom_timeline_configuration_toggler_include_replies_title)
        phone.until { phone.custom().size == 2 }
        // Toggling replies again leaves only the tagged tweet by other.
        phone.configure(null, R.string.custom_timeline_configuration_toggler_include_replies_title)
        phone.until { phone.custom() == listOf("First $tag") }
        // A new tag replaces the list instead of adding to it.
        phone.configure(next)
        phone.until { phone.custom() == listOf("Other $next") }
        phone.configure("")
        // Off means the placeholder is shown, the provider is disabled and it holds no stream.
        fun Phone.off() = current!!.findViewById<View>(R.id.custom_timeline_placeholder).isShown && Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!).run { !enabled && twitterStream == null }
        phone.until { phone.off() && phone.custom().isEmpty() }
        // The off state must hold after a restart too, checked on the new Phone that restart
        // returns.
        val again = restart()
        again.current!!.findViewById<View>(R.id.launcher_bottom_menu_custom).performClick()
        again.until { again.off() }
    }
}
