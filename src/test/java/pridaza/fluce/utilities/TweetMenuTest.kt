/*
 * Exercises the options menu of home timeline rows against the StandIn service. Each test signs
 * in, opens a row's menu through the menu helper and taps an entry by its text. It then checks
 * StandIn's records, the clipboard, started intents, the mute center or the remaining home rows.
 * The class runs with a 1600dp tall screen, so more home rows are laid out at once.
 */
package pridaza.fluce.utilities

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.items.FluceUser
import pridaza.fluce.ui.DirectMessageChatActivity
import pridaza.fluce.ui.findShown
import pridaza.fluce.ui.pull
import pridaza.fluce.ui.row
import pridaza.fluce.ui.rows
import pridaza.fluce.ui.signedIn
import pridaza.fluce.ui.tap
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class TweetMenuTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    /** Opens the options menu of the home row holding [text]; returns the menu's view. */
    private fun Phone.menu(text: String): View {
        until { row(text) != null }
        row(text)!!.findViewById<View>(R.id.tweet_options).performClick()
        settle(300)
        // Taken after settle, so the dialog returned is the menu opened by this click and not an
        // earlier one.
        return ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
    }

    @Test
    fun `share and copy link point at a retweet's original, report names its author, share by DM sends it and send DM opens the author's chat`() {
        val me = user("sm"); val author = user("sa"); val retweeter = user("sr"); val friend = user("sf")
        standIn.follow(me, retweeter)
        val original = standIn.tweet(author, "Spread these words")
        standIn.retweet(retweeter, original.id)
        // The expected link names the original author and tweet id, although the home row is the
        // retweeter's retweet.
        val link = "https://twitter.com/${author.screenName}/status/${original.id}"
        val phone = signedIn(me)

        tap(phone.menu("Spread these words"), "Copy link")
        // Copy link puts exactly the link into the first clip item.
        assertEquals(link, (phone.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        tap(phone.menu("Spread these words"), "Share")
        shadowOf(phone.current!!).nextStartedActivityForResult
        // The link is read from the intent's EXTRA_TEXT.
        assertEquals(link, shadowOf(phone.app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        tap(phone.menu("Spread these words"), "Report tweet")
        shadowOf(phone.current!!).nextStartedActivityForResult
        // Report starts a chooser; its wrapped EXTRA_INTENT carries a text that must contain the
        // original author's screen name.
        assertTrue(author.screenName in shadowOf(phone.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!)

        tap(phone.menu("Spread these words"), "Share via direct message")
        val share = ShadowAlertDialog.getLatestAlertDialog()
        share.findViewById<EditText>(R.id.dsvdm_search).setText(friend.screenName)
        val suggestions = share.findViewById<ViewGroup>(R.id.dsvdm_search_suggestion)
        // Typing the friend's screen name must narrow the suggestions to exactly one entry, which
        // the next line clicks.
        phone.until { suggestions.childCount == 1 }
        suggestions.getChildAt(0).performClick()
        // Sending succeeds only if friend receives a DM from me whose text is exactly the link.
        phone.until { standIn.dmsOf(friend).any { it.from == me.id && it.text == link } }

        tap(phone.menu("Spread these words"), "Send direct message")
        phone.until { phone.current is DirectMessageChatActivity }
        // The chat's partner extra must be the original author, not the retweeter.
        assertEquals(author.id, (phone.current!!.intent.getSerializableExtra("partner") as FluceUser).id)
    }

    @Test
    fun `the other signed-in account follows the author and likes the tweet from the panels`() {
        val me = user("pm"); val other = user("po"); val author = standIn.user("pa" + standIn.nid(), "Panel Author")
        standIn.follow(me, author)
        val tweet = standIn.tweet(author, "Like me from everywhere")
        val phone = signedIn(me)
        val (token, secret) = standIn.token(other)
        // The second account is added straight through accountHandler with its token pair, without
        // a login screen, so the panels list both accounts.
        Fluce.accountHandler.addAccountToIndex(other.id.toString(), other.screenName, token, secret)

        tap(phone.menu("Like me from everywhere"), "Follow from accounts")
        val follow = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        phone.until { phone.texts(follow).containsAll(listOf("@${me.screenName}", "@${other.screenName}")) }
        // The header names the author. Since me already follows the author, one row reads
        // Following and the other's reads Follow.
        assertTrue(phone.texts(follow).containsAll(listOf("Follow @${author.screenName} from your accounts", "Following", "Follow")))
        // The only Follow button belongs to the other account, because me already shows Following.
        tap(follow, "Follow")
        // After the follow, the other account follows the author on the service and no Follow
        // button is left.
        phone.until { other.id in author.followers && "Following" in phone.texts(follow) && "Follow" !in phone.texts(follow) }

        tap(phone.menu("Like me from everywhere"), "Like from accounts")
        val like = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
        phone.until { phone.texts(like).containsAll(listOf("@${me.screenName}", "@${other.screenName}")) }
        var row = like.findShown { it is TextView && it.text.toString() == "@${other.screenName}" }!!
        // Climbs from the other account's @name to the nearest ancestor holding
        // vaufs_friendship_holder, so the click lands in that account's row and not the first one.
        while (row.findViewById<View>(R.id.vaufs_friendship_holder) == null) row = row.parent as View
        row.findViewById<View>(R.id.vaufs_friendship_holder).performClick()
        phone.until { other.id in tweet.likedBy }
        // Only the added account liked the tweet; the signed-in one did not.
        assertFalse(me.id in tweet.likedBy)
    }

    @Test
    fun `muting the author and then the app takes their tweets off home`() {
        val me = user("mm"); val author = user("ma")
        standIn.follow(me, author)
        standIn.tweet(author, "Too loud a tweet")
        standIn.tweet(me, "My quiet tweet")
        val phone = signedIn(me)
        phone.until { phone.row("My quiet tweet") != null }

        tap(phone.menu("Too loud a tweet"), "Mute @${author.screenName}")
        phone.until { phone.row("Too loud a tweet") == null }
        assertTrue(Fluce.muteHandler.getMuteCenter(me.id.toString()).isUserMuted(author.id))
        // Muting the author removes only their row; the user's own tweet stays.
        assertTrue(phone.row("My quiet tweet") != null)

        // The entry names the app the tweet was sent from; muting it removes even the user's own
        // tweet.
        tap(phone.menu("My quiet tweet"), "Mute tweets from Web Client")
        phone.until { phone.row("My quiet tweet") == null }
        assertTrue(Fluce.muteHandler.getMuteCenter(me.id.toString()).isAppMuted("Web Client"))
    }

    @Test
    fun `blocking the author blocks on the service and takes their tweets off home`() {
        val me = user("bm"); val author = user("ba")
        standIn.follow(me, author)
        standIn.tweet(author, "A tweet to block")
        standIn.tweet(author, "Another of theirs")
        val phone = signedIn(me)
        phone.until { phone.row("Another of theirs") != null }

        tap(phone.menu("A tweet to block"), "Block user")
        // Blocking removes every row by the author, not only the one whose menu was used.
        phone.until { author.id in me.blocks && phone.row("A tweet to block") == null && phone.row("Another of theirs") == null }
    }

    @Test
    fun `an own tweet is deleted from its row after the confirmation, the others stay once each, someone else's offers no delete`() {
        val me = user("dm"); val author = user("da")
        standIn.follow(me, author)
        standIn.tweet(author, "Not mine to delete")
        val mine = standIn.tweet(me, "Mine to delete")
        standIn.tweet(author, "Above the deleted one")
        val phone = signedIn(me)
        phone.until { standIn.streaming(me) }
        phone.settle(3000) // the first loads finish before the stream's delete notice is relied on

        val others = phone.menu("Not mine to delete")
        assertFalse("Delete tweet" in phone.texts(others))
        // Dismissed so the next menu call finds a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        tap(phone.menu("Mine to delete"), "Delete tweet")
        // Delete asks for confirmation; the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        phone.until { !standIn.tweets.containsKey(mine.id) && phone.row("Mine to delete") == null }
        val left = standIn.home(me).map { it.text }
        // The remaining rows must equal StandIn's home timeline in order, so each other tweet
        // appears exactly once.
        assertEquals(left, phone.rows())
        phone.pull()
        phone.until { !phone.current!!.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh).isRefreshing }
        // After a completed refresh the rows are unchanged: the deleted tweet does not return and
        // nothing is doubled.
        assertEquals(left, phone.rows())
    }
}
