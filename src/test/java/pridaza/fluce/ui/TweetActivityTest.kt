/*
 * Tests the tweet screen against tweets, users and follows seeded in the shared StandIn service,
 * opening it either from a home timeline row or by a status id extra. Each test signs in a new
 * phone, opens the screen and then waits with phone.until until a change on the service or in the
 * views has taken place. Menu entries are triggered by passing the toolbar's menu items to
 * onOptionsItemSelected, and dialogs are read from Robolectric's latest-dialog shadows. The checks
 * cover the conversation layout, counters, toggling buttons, the menu's share, mute, block and
 * from-accounts actions, and deleting one's own tweet.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceUser
import pridaza.fluce.Phone
import pridaza.fluce.R



import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class TweetActivityTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    /**
     * The menu is read from the tweet toolbar, so the options menu must already have been built on
     * it before the test looks up an item.
     */
    private fun item(screen: TweetActivity, id: Int) = screen.findViewById<Toolbar>(R.id.tweet_toolbar).menu.findItem(id)

    /**
     * Hands the item straight to onOptionsItemSelected without opening the overflow popup, so
     * hidden items can be triggered as well.
     */
    private fun menu(phone: Phone, id: Int) {
        val screen = phone.current as TweetActivity
        screen.onOptionsItemSelected(item(screen, id))
    }

    @Test
    fun `a reply opened from the home timeline shows its parent above and only its own replies below`() {
        val me = user("tm"); val author = user("ta"); val other = user("to")
        standIn.follow(me, author)
        val parent = standIn.tweet(author, "The parent tweet")
        val reply = standIn.tweet(author, "The reply in the middle", replyTo = parent.id)
        standIn.tweet(other, "@${author.screenName} An answer below", replyTo = reply.id)
        // This answer replies to the parent, not to the opened tweet, so it must not appear. Only
        // direct replies to the opened tweet are listed below it.
        standIn.tweet(other, "@${author.screenName} An answer to the parent", replyTo = parent.id)
        val phone = signedIn(me)
        val screen = phone.openTweet("The reply in the middle")
        // The test waits for both the parent and the direct answer before asserting the absence.
        // Otherwise the negative check could pass only because loading had not finished yet.
        phone.until { phone.texts().any { "The parent tweet" in it } && phone.texts().any { "An answer below" in it } }
        assertFalse(phone.texts().any { "An answer to the parent" in it })
        // The screen's own tweet is the middle reply, not the parent shown above it.
        assertEquals(reply.id, screen.fluceTweet!!.id)
    }

    @Test
    fun `a tweet opened by id shows author, text and counters, and an unknown id closes the screen`() {
        val me = user("im"); val author = user("ia"); val fan = user("if")
        val tweet = standIn.tweet(author, "Opened by its id")
        // One like by another user, so the like counter further down must read "1".
        standIn.like(fan, tweet.id)
        val phone = signedIn(me)
        val home = phone.current!!
        // No tweet with this id exists on the service, so the screen must close itself and leave
        // home as the current activity once the phone settles.
        home.startActivity(Intent(home, TweetActivity::class.java).putExtra("status", 42L))
        phone.settle()
        assertEquals(home, phone.current)
        home.startActivity(Intent(home, TweetActivity::class.java).putExtra("status", tweet.id))
        phone.until { phone.current is TweetActivity && "Opened by its id" in phone.texts().joinToString() }
        assertTrue(phone.texts().containsAll(listOf(author.name, "@" + author.screenName)))
        assertEquals("1", phone.current!!.findViewById<TextView>(R.id.tweet_like_message).text.toString())
    }

    @Test
    fun `the buttons like, unlike, retweet and undo it on the service and open reply, quote and the author`() {
        val me = user("bm"); val author = user("ba")
        standIn.follow(me, author)
        val tweet = standIn.tweet(author, "Press my buttons")
        val phone = signedIn(me)
        val screen = phone.openTweet("Press my buttons")
        screen.findViewById<View>(R.id.tweet_retweet).performClick()
        // Each click toggles. The first adds me to the retweeters and brings the screen's count to
        // 1, and the second removes both. Waiting on both conditions keeps the second click from
        // landing before the first result arrives.
        phone.until { me.id in tweet.retweets && screen.fluceTweet!!.retweetCount == 1 }
        screen.findViewById<View>(R.id.tweet_retweet).performClick()
        phone.until { me.id !in tweet.retweets && screen.fluceTweet!!.retweetCount == 0 }
        screen.findViewById<View>(R.id.tweet_like).performClick()
        phone.until { me.id in tweet.likedBy }
        screen.findViewById<View>(R.id.tweet_like).performClick()
        phone.until { me.id !in tweet.likedBy }
        // Reply and quote both open NewTweetActivity, and only the extra's name tells them apart.
        // Finishing it must return to the same TweetActivity instance before the next button is
        // tried.
        for ((button, extra) in listOf(R.id.tweet_reply to "reply", R.id.tweet_quote to "quote")) {
            screen.findViewById<View>(button).performClick()
            phone.until { phone.current is NewTweetActivity }
            assertTrue(phone.current!!.intent.hasExtra(extra))
            phone.current!!.finish()
            phone.until { phone.current === screen }
        }
        screen.findViewById<View>(R.id.tweet_user_profile_picture).performClick()
        phone.until { phone.current is UserProfileActivity }
        // getLongExtra falls back to 0 when the "user" extra is missing, so a missing extra fails
        // the comparison.
        assertEquals(author.id, phone.current!!.intent.getLongExtra("user", 0))
    }

    @Test
    fun `the menu copies and shares the link, shares it by direct message, mutes, follows and likes from the account and blocks`() {
        val me = user("mm"); val author = standIn.user("ma" + standIn.nid(), "Anya Cove"); val friend = user("mf")
        standIn.follow(me, author)
        val tweet = standIn.tweet(author, "Use my menu")
        val link = "https://twitter.com/${author.screenName}/status/${tweet.id}"
        val phone = signedIn(me)
        val screen = phone.openTweet("Use my menu")

        menu(phone, R.id.to_menu_copy_link)
        // Copying must put the status link as the first item of the primary clip.
        assertEquals(link, (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        menu(phone, R.id.to_menu_share)
        // Sharing starts an activity, and Robolectric records it; the link travels in EXTRA_TEXT.
        assertEquals(link, shadowOf(phone.app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        menu(phone, R.id.to_menu_share_dm)
        val share = ShadowAlertDialog.getLatestAlertDialog()
        // Typing the friend's screen name must narrow the search suggestions to exactly one row.
        // Clicking that row sends the link as a direct message, which is checked in the friend's
        // messages on the service.
        share.findViewById<EditText>(R.id.dsvdm_search).setText(friend.screenName)
        val suggestions = share.findViewById<ViewGroup>(R.id.dsvdm_search_suggestion)
        phone.until { suggestions.childCount == 1 }
        suggestions.getChildAt(0).performClick()
        phone.until { standIn.dmsOf(friend).any { it.from == me.id && link in it.text } }

        menu(phone, R.id.to_menu_mute_user)
        // Muting shows a toast, stores the author in the mute center of the account keyed by its
        // id as a string, and flips the menu item's title to "Unmute".
        assertEquals("@${author.screenName} muted", ShadowToast.getTextOfLatestToast())
        assertTrue(Fluce.muteHandler.getMuteCenter(me.id.toString()).isUserMuted(author.id))
        assertEquals("Unmute @${author.screenName}", item(screen, R.id.to_menu_mute_user).title.toString())

        menu(phone, R.id.to_menu_follow_from_accounts)
        assertTrue("Follow @${author.screenName} from your accounts" in phone.texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView))
        // The follow dialog is only checked and then dismissed, so that the next
        // getLatestAlertDialog call returns the like dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        menu(phone, R.id.to_menu_like_from_accounts)
        val likes = ShadowAlertDialog.getLatestAlertDialog()
        // The account row appears only after the dialog has loaded. Clicking it likes the tweet
        // from the signed-in account.
        phone.until { likes.findViewById<View>(R.id.vaufs_friendship_holder) != null }
        likes.findViewById<View>(R.id.vaufs_friendship_holder).performClick()
        phone.until { me.id in tweet.likedBy }

        menu(phone, R.id.to_menu_send_dm)
        phone.until { phone.current is DirectMessageChatActivity }
        // The chat receives its partner as a serialized FluceUser, whose id must be the author's.
        assertEquals(author.id, (phone.current!!.intent.getSerializableExtra("partner") as FluceUser).id)
        phone.current!!.finish()
        phone.until { phone.current === screen }

        menu(phone, R.id.to_menu_block_user)
        // The test first waits for the block on the service and then for the toast, because the
        // toast can come later.
        phone.until { author.id in me.blocks }
        phone.until { ShadowToast.getTextOfLatestToast() == "@${author.screenName} blocked" }
    }

    @Test
    fun `deleting one's own tweet after the confirmation removes it from the service and closes the screen`() {
        val me = user("dm")
        val tweet = standIn.tweet(me, "Delete me soon")
        val phone = signedIn(me)
        val screen = phone.openTweet("Delete me soon")
        // For one's own tweet the block entry is hidden from the menu.
        assertFalse(item(screen, R.id.to_menu_block_user).isVisible)
        menu(phone, R.id.to_menu_delete_tweet)
        // Deletion only goes ahead once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        phone.until { screen.isFinishing }
        assertFalse(standIn.tweets.containsKey(tweet.id))
        assertEquals("Tweet deleted", ShadowToast.getTextOfLatestToast())
    }
}
