/*
 * Tests search from the launcher: word results with Show more and an empty result, a search that
 * can't reach the server, an advanced from-user search, hashtags from tweet text and from the
 * trends page, and tweet actions on result rows. openSearch fires the launcher's search item, and
 * search types a query and waits for the results timeline to stop loading. The offline test points
 * Redirect at a port nobody listens on and restores standIn.port in a finally block. This keeps
 * the shared StandIn reachable for later tests even when the search throws.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pridaza.fluce.Phone
import pridaza.fluce.R
import standin.Redirect
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class SearchResultsActivityTest {
    private val standIn = StandIn.shared()
    /**
     * The display name defaults to the prefix; the screen name is the prefix followed by
     * standIn.nid().
     */
    private fun user(prefix: String, name: String = prefix) = standIn.user(prefix + standIn.nid(), name)

    /** The launcher's search menu opens SearchActivity. */
    private fun Phone.openSearch(): SearchActivity {
        // The launcher must be current, or this cast throws; after settle the current screen must
        // be SearchActivity, or the return cast throws.
        val launcher = current as LauncherActivity
        launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search))
        settle(300)
        return current as SearchActivity
    }

    private fun Phone.search(query: String) {
        openSearch().findViewById<EditText>(R.id.search_input).setText(query)
        current!!.findViewById<View>(R.id.search_perform).performClick()
        // Done only when the loading view is GONE, so a search that fails, as in the offline test,
        // must still end its loading.
        until { current is SearchResultsActivity && current!!.findViewById<View>(R.id.search_results_timeline_loading).visibility == View.GONE }
    }

    @Test
    fun `a word search shows the matching users and tweets, more opens all of them, and nothing found shows the empty state`() {
        val me = user("wm"); val fan = user("papaya", "Papaya Fan"); val other = user("wo")
        standIn.tweet(fan, "I like papaya"); standIn.tweet(other, "papaya pie")
        standIn.tweet(other, "papaya jam"); standIn.tweet(other, "papaya salad"); standIn.tweet(other, "plain bread")
        val phone = signedIn(me)
        phone.search("papaya")
        val shown = phone.texts()
        assertTrue(shown.containsAll(listOf("Users", "Papaya Fan", "@" + fan.screenName, "Tweets", "papaya salad", "papaya jam", "papaya pie")))
        assertFalse("I like papaya" in shown || "plain bread" in shown)
        phone.tap("Show more")
        phone.until { phone.current is SearchResultsMoreActivity }
        assertTrue(phone.texts().containsAll(listOf("papaya salad", "papaya jam", "papaya pie", "I like papaya")))
        // Two back presses return to the launcher, which openSearch needs for its cast.
        phone.back(); phone.back()

        phone.search("nothingmatchesthis")
        // Apart from the first text on screen, only the query is shown, so no Users or Tweets
        // section appears.
        assertEquals(listOf("nothingmatchesthis"), phone.texts().drop(1))
    }

    @Test
    fun `a search while the service can't be reached stops loading and says so`() {
        val phone = signedIn(user("om"))
        // ServerSocket(0) takes a free port and closes it again; after the redirect, requests go
        // to a closed port.
        Redirect.install(java.net.ServerSocket(0).use { it.localPort }) // nothing listens there
        try {
            phone.search("offline")
        } finally {
            Redirect.install(standIn.port)
        }
        // Only that some toast was shown is checked, not its text.
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `an advanced search from a user shows only that user's tweets`() {
        val me = user("am"); val a = user("aa"); val b = user("ab")
        standIn.tweet(a, "guava from a"); standIn.tweet(b, "guava from b")
        val phone = signedIn(me)
        phone.openSearch()
        phone.tap("Advanced search"); phone.settle(300)
        phone.tap("From user"); phone.answer(b.screenName)
        val advanced = phone.current as AdvancedSearchActivity
        advanced.onOptionsItemSelected(advanced.findViewById<Toolbar>(R.id.advanced_search_toolbar).menu.findItem(R.id.action_perform_search))
        phone.until { phone.row("guava from b") != null }
        // The advanced screen builds the parameter " from:" plus the screen name, with a leading
        // space.
        assertEquals(" from:" + b.screenName, phone.current!!.intent.getStringExtra("parameter"))
        assertFalse(phone.texts().any { "guava from a" in it })
    }

    @Test
    fun `a hashtag tapped in a tweet opens its results, and the trends page lists the most used hashtags and opens them`() {
        val me = user("hm"); val a = user("ha"); val b = user("hb")
        val often = "#often" + standIn.nid(); val rare = "#rare" + standIn.nid()
        standIn.follow(me, a)
        // The often tag is used three times and the rare tag once; me follows only a, so the home
        // timeline shows only "first".
        standIn.tweet(a, "first $often"); standIn.tweet(b, "second $often $rare"); standIn.tweet(b, "third $often")
        val phone = signedIn(me)
        phone.until { phone.row("first $often") != null }
        val text = phone.row("first $often")!!.findViewById<TextView>(R.id.tweet_text)
        val spanned = text.text as Spanned
        // Finds the clickable span whose text is exactly the often tag and calls its onClick, just
        // as a tap on that tag would.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == often }.onClick(text)
        // The results include b's tweets even though me follows only a.
        phone.until { phone.row("second $often") != null && phone.row("third $often") != null && phone.row("first $often") != null }
        assertEquals(often, phone.current!!.intent.getStringExtra("parameter"))
        phone.back()

        phone.openFromDashboard(R.string.list)
        phone.until { phone.current is ListOverviewActivity && rare in phone.texts() }
        // indexOf returns -1 for a missing text, so this requires the often tag to be shown, and
        // to come before rare in the trends list.
        assertTrue(phone.texts().indexOf(often) in 0 until phone.texts().indexOf(rare))
        phone.tap(rare)
        phone.until { phone.current is SearchResultsActivity && phone.row("second $often") != null }
        // The rare tag's results show "second" but not "third", which carries only the often tag.
        assertEquals(null, phone.row("third $often"))
    }

    @Test
    fun `like, retweet, undoing the retweet and delete work on result rows`() {
        val me = user("rm"); val a = user("ra")
        val theirs = standIn.tweet(a, "kumquat theirs"); val mine = standIn.tweet(me, "kumquat mine")
        val phone = signedIn(me)
        phone.search("kumquat")
        phone.row("kumquat theirs")!!.findViewById<View>(R.id.tweet_like).performClick()
        phone.until { me.id in theirs.likedBy }
        phone.row("kumquat theirs")!!.findViewById<View>(R.id.tweet_retweet).performClick()
        phone.until { me.id in theirs.retweets }
        phone.row("kumquat theirs")!!.findViewById<View>(R.id.tweet_retweet).performClick()
        phone.until { me.id !in theirs.retweets }
        // Undoing the retweet leaves the original tweet stored.
        assertTrue(theirs.id in standIn.tweets)

        // The options dialog offers "Delete tweet", and a confirming AlertDialog follows; the row
        // must leave both the store and the screen.
        phone.row("kumquat mine")!!.findViewById<View>(R.id.tweet_options).performClick(); phone.settle(300)
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Delete tweet"); phone.settle(300)
        (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.until { mine.id !in standIn.tweets && phone.row("kumquat mine") == null }
    }
}
