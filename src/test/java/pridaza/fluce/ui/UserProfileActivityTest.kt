/*
 * Tests the user profile screen, reached by tapping an avatar in a home timeline row, by a user id
 * extra or by a pinned launcher shortcut. JUnit makes a new instance for each test, so each test
 * gets its own Phone, and the small helpers always read whatever activity is current on it. The
 * tests check the header and its four tabs, the friendship button against the service's follow
 * lists, paging in the followers list, editing one's own bio, and that the screen closes when no
 * known user is given. Each test waits with phone.until until the service or the views reach the
 * expected state.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.content.pm.ShortcutManager
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import standin.StandIn
import standin.User
import standin.shared

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {
    private val standIn = StandIn.shared()
    private val phone = Phone()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())
    private fun profile() = phone.current as UserProfileActivity
    private fun button() = profile().findViewById<TextView>(R.id.profile_user_friendship)
    /**
     * The click goes to the holder view, not to the label that button() reads.
     */
    private fun press() = profile().findViewById<View>(R.id.profile_user_friendship_holder).performClick()
    private fun shows(text: String) = phone.texts().any { text in it }
    /**
     * Only texts inside profile_details are read, so the timeline rows below the header do not add
     * to the counts.
     */
    private fun header() = phone.texts(profile().findViewById(R.id.profile_details))

    /** Signed in as [me], taps the avatar of the home row showing [text]. */
    private fun profileFromRow(me: User, text: String): UserProfileActivity {
        signIn(phone, me.screenName)
        fun row() = phone.current!!.window.decorView.findShown { it.id == R.id.tweet_view && phone.texts(it).any { t -> text in t } }
        phone.until { row() != null }
        row()!!.findViewById<View>(R.id.tweet_user_profile_picture).performClick()
        // The screen has opened only once fluceUser is set. Before that, the later helpers would
        // find an empty header.
        phone.until { phone.current is UserProfileActivity && profile().fluceUser != null }
        return profile()
    }

    @Test
    fun `an author's profile opened from a tweet row shows the header and fills its four tabs`() {
        val me = user("pm"); val author = user("pa"); val other = user("po")
        author.description = "Writes about birds"; author.url = "https://hagen-honey.example/hives"
        standIn.follow(me, author)
        standIn.tweet(author, "A photo of a heron", media = listOf(standIn.media()))
        standIn.tweet(author, "Own words of the author")
        standIn.tweet(other, "@${author.screenName} mentions the author")
        standIn.like(author, standIn.tweet(other, "Liked by the author").id)
        val screen = profileFromRow(me, "Own words of the author")
        phone.until { shows("Writes about birds") && shows("@" + author.screenName) && shows("Own words of the author") }
        // Name, website and tweet count ("2 Tweets") each once.
        assertEquals(listOf(1, 1, 1), header().run { listOf(count { it == author.name }, count { "hagen-honey" in it }, count { it.startsWith("2") }) })
        val tabs = screen.findViewById<TabLayout>(R.id.profile_tab_layout)
        // Tab 1 is the media timeline. Only the heron tweet carries media, so exactly one row must
        // load.
        tabs.getTabAt(1)!!.select()
        phone.until { screen.mediaTimelineView?.hostRecyclerView?.childCount == 1 }
        assertTrue(screen.mediaTimelineView!!.mediaTimelineAdapter.tweetList.single().text.startsWith("A photo of a heron"))
        // Tab 2 lists the tweets that mention the author, and tab 3 lists the tweets the author
        // liked.
        for ((tab, text) in listOf(2 to "mentions the author", 3 to "Liked by the author")) {
            tabs.getTabAt(tab)!!.select()
            phone.until { shows(text) }
        }
    }

    @Test
    fun `the friendship button unfollows and follows again on the service`() {
        val me = user("fm"); val author = user("fa")
        standIn.follow(me, author)
        standIn.tweet(author, "Follow me or not")
        val screen = profileFromRow(me, "Follow me or not")
        val following = screen.getString(R.string.friendship_following); val follow = screen.getString(R.string.friendship_follow)
        // The button starts on "following" because me was made to follow the author. Each press
        // must change both the service's list and the label.
        phone.until { button().isShown && button().text == following }
        press()
        phone.until { author.id !in me.following && button().text == follow }
        press()
        phone.until { author.id in me.following && button().text == following }
    }

    @Test
    fun `the followers counter opens the followers list, which loads its next page at the bottom`() {
        val me = user("lm"); val author = user("la")
        // 205 fans plus me gives the author 206 followers.
        val fans = (1..205).map { user("lf").also { f -> standIn.follow(f, author) } }
        standIn.follow(me, author)
        standIn.tweet(author, "Count my followers")
        profileFromRow(me, "Count my followers").findViewById<View>(R.id.user_profile_followers).performClick()
        // The first page holds 200 users.
        phone.until { phone.current is UserListActivity && (phone.current as UserListActivity).userResultAdapter?.itemCount == 200 }
        val list = phone.current as UserListActivity
        // Scrolling to the last loaded row, index 199, must fetch the next page and bring the
        // count to 206.
        list.userRecyclerView!!.scrollToPosition(199)
        phone.until { list.userResultAdapter!!.itemCount == 206 }
        // Comparing as sets checks that the two pages together hold every follower exactly,
        // whatever the order.
        assertEquals((fans + me).map { it.id }.toSet(), list.userResultAdapter!!.results.map { it.id }.toSet())
    }

    @Test
    fun `the own profile edits its bio and shows the new one after saving`() {
        val me = user("em")
        me.description = "Old bio"
        standIn.tweet(me, "My own tweet")
        val screen = profileFromRow(me, "My own tweet")
        // On one's own profile the friendship button turns into the edit button.
        phone.until { button().isShown && button().text == screen.getString(R.string.user_profile_edit) && shows("Old bio") }
        assertEquals(1, header().count { it == me.name })
        press()
        // The edit screen must open with the current bio already filled in.
        phone.until { phone.current is EditProfileActivity && phone.current!!.findViewById<EditText>(R.id.edit_profile_biography).text.toString() == "Old bio" }
        phone.current!!.findViewById<EditText>(R.id.edit_profile_biography).setText("A brand new bio")
        phone.current!!.findViewById<View>(R.id.edit_profile_save).performClick()
        // Saving returns to the same profile instance, which must show the new bio and also have
        // stored it on the service.
        phone.until { phone.current === screen && shows("A brand new bio") }
        assertEquals("A brand new bio", me.description)
    }

    @Test
    fun `the profile takes a user id alone or with the user, and closes without a known user`() {
        val me = user("xm"); val other = user("xo")
        signIn(phone, me.screenName)
        val home = phone.current!!
        // Only the id is passed, so the profile has to load the user itself.
        home.startActivity(Intent(home, UserProfileActivity::class.java).putExtra("user", other.id))
        phone.until { phone.current is UserProfileActivity && shows("@" + other.screenName) }
        profile().onBackPressed()
        phone.until { phone.current === home }
        // An unknown id, no extra at all and a negative id must each close the screen and leave
        // home as the current activity.
        for (extras in listOf(Intent().putExtra("user", 42L), Intent(), Intent().putExtra("user", -5L))) {
            home.startActivity(Intent(home, UserProfileActivity::class.java).putExtras(extras))
            phone.settle()
            assertTrue(phone.current === home)
        }
    }

    @Test
    fun `the shortcut menu pins a launcher shortcut that opens the profile`() {
        val me = user("sm"); val author = user("sa")
        standIn.follow(me, author)
        standIn.tweet(author, "Pin me to the launcher")
        val screen = profileFromRow(me, "Pin me to the launcher")
        // The account menu is only available after loading, so the test waits for it before
        // triggering the shortcut entry.
        phone.until { screen.accountMenu != null }
        screen.onOptionsItemSelected(screen.accountMenu!!.findItem(R.id.action_account_shortcut))
        val shortcuts = screen.getSystemService(ShortcutManager::class.java)
        phone.until { shortcuts.pinnedShortcuts.isNotEmpty() }
        screen.onBackPressed()
        phone.settle()
        val home = phone.current!!
        // The pinned shortcut's own intent is started again from home, and it must open this
        // author's profile.
        home.startActivity(shortcuts.pinnedShortcuts.single().intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        phone.until { phone.current is UserProfileActivity && profile().fluceUser?.id == author.id && shows("@" + author.screenName) }
    }
}
