/*
 * Tests the composer from the launcher's new-tweet button and from a reply button. It covers empty
 * and plain text, mention choice in replies, splitting long text into a numbered thread, image and
 * GIF attachments, and drafts. compose and replyFromHome bring the test to a NewTweetActivity.
 * tweetsOf reads the stored tweets of one user, ordered by id, and the thread checks treat that
 * order as posting order. JUnit builds a new instance per test, so each test gets its own Phone. A
 * call to compose without a user reuses the session already signed in.
 */
package pridaza.fluce.ui

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import standin.StandIn
import standin.User
import standin.shared
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewTweetActivityTest {
    private val standIn = StandIn.shared()
    private val phone = Phone()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())
    /**
     * Reads the tweets while holding the lock on standIn, then sorts them by id; tweets are
     * matched to their author by identity.
     */
    private fun tweetsOf(u: User) = synchronized(standIn) { standIn.tweets.values.filter { it.user === u }.sortedBy { it.id } }

    /** Signed in as [me], on the new-tweet screen opened from the launcher's button. */
    private fun compose(me: User? = null): NewTweetActivity {
        if (me != null) { signIn(phone, me.screenName); phone.until { standIn.streaming(me) }; phone.settle(3000) } // the first loads finish before the stream is relied on
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_new_tweet).performClick()
        phone.until { phone.current is NewTweetActivity }
        return phone.current as NewTweetActivity
    }
    private fun NewTweetActivity.type(text: String) = findViewById<EditText>(R.id.new_tweet_edit_text_content).setText(text)
    private fun NewTweetActivity.send() { findViewById<View>(R.id.new_tweet_button_send_status).performClick(); phone.settle(300) }
    /** Signed in as [me], taps reply on the home timeline's tweet holding [text]. */
    private fun replyFromHome(me: User, text: String): NewTweetActivity {
        signIn(phone, me.screenName)
        // Redefined as a function so each call searches the current view tree again: the row is
        // the tweet_view with a shown TextView containing text.
        fun row() = phone.current!!.window.decorView.findShown { v -> v.id == R.id.tweet_view && v.findShown { it is TextView && text in it.text } != null }
        phone.until { row() != null }
        row()!!.findViewById<View>(R.id.tweet_reply).performClick()
        phone.until { phone.current is NewTweetActivity }
        return phone.current as NewTweetActivity
    }
    private fun grantStorage() = shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun `a text tweet from the new-tweet button shows in the home timeline, an empty text is not sent`() {
        val me = user("nt")
        val screen = compose(me)
        // Sending an empty text leaves the composer as the current screen and stores nothing.
        screen.send()
        assertSame(screen, phone.current)
        assertTrue(tweetsOf(me).isEmpty())
        screen.type("Hello from the composer")
        screen.send()
        phone.until { phone.current is LauncherActivity && tweetsOf(me).isNotEmpty() }
        // The stream normally brings it at once; a person who doesn't see it yet pulls to refresh.
        if (phone.texts().none { "Hello from the composer" in it }) phone.pull()
        phone.until { phone.texts().any { "Hello from the composer" in it } }
        // Exactly one tweet is stored, holding the typed text.
        assertEquals(listOf("Hello from the composer"), tweetsOf(me).map { it.text })
    }

    @Test
    fun `a reply threads under its parent with only the mentions left checked`() {
        val me = user("rm"); val author = user("ra"); val other = user("ro")
        standIn.follow(me, author)
        val parent = standIn.tweet(author, "Parent tweet for @${other.screenName}")
        val screen = replyFromHome(me, "Parent tweet for")
        // Tapping the other user's name in the reply-to dialog and applying it leaves only the
        // author mentioned, so the sent text is "@author My answer" without that user.
        screen.findViewById<View>(R.id.new_tweet_reply_to).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        tap(dialog.window!!.decorView, other.screenName)
        dialog.findViewById<View>(R.id.drt_apply).performClick()
        screen.type("My answer")
        screen.send()
        phone.until { tweetsOf(me).isNotEmpty() }
        val reply = tweetsOf(me).single()
        assertEquals("@${author.screenName} My answer", reply.text)
        assertEquals(parent.id, reply.replyTo!!.id)
    }

    @Test
    fun `a 600-character text goes out as a numbered thread, each part replying to the one before`() {
        val me = user("th")
        // Worked example: word1 to word9 take 5 chars each, word10 to word99 take 6, word100 takes
        // 7, and there are 99 spaces, 691 chars in all; take(600) cuts this to 600, which must go
        // out as 3 parts.
        val text = (1..100).joinToString(" ") { "word$it" }.take(600)
        val screen = compose(me)
        screen.type(text)
        screen.send()
        phone.until { tweetsOf(me).size == 3 }
        val parts = tweetsOf(me)
        // Each part's last space-separated token is its counter, from (1/3) to (3/3).
        assertEquals(listOf("(1/3)", "(2/3)", "(3/3)"), parts.map { it.text.substringAfterLast(' ') })
        // Cutting each part before " (" and joining the pieces with no separator must give back
        // the original text, so the split adds only the counters.
        assertEquals(text, parts.joinToString("") { it.text.substringBeforeLast(" (") })
        // The first part starts the thread, and assertSame checks that each later part replies to
        // the very object stored before it.
        assertNull(parts[0].replyTo)
        assertSame(parts[0], parts[1].replyTo)
        assertSame(parts[1], parts[2].replyTo)
    }

    @Test
    fun `a long reply names the mentions once and threads every part under the parent`() {
        val me = user("lm"); val author = user("la")
        standIn.follow(me, author)
        val parent = standIn.tweet(author, "A short parent")
        val screen = replyFromHome(me, "A short parent")
        // part1 to part50 come to 340 chars; with the "@author " prefix this must go out as two
        // parts.
        screen.type((1..50).joinToString(" ") { "part$it" })
        screen.send()
        phone.until { tweetsOf(me).size == 2 }
        val parts = tweetsOf(me)
        // The author's screen name may appear only once in the first part, and that part must
        // begin with the mention followed by part1.
        assertEquals(1, Regex("@${author.screenName}").findAll(parts[0].text).count())
        assertTrue(parts[0].text.startsWith("@${author.screenName} part1 "))
        assertSame(parent, parts[0].replyTo)
        assertSame(parts[0], parts[1].replyTo)
    }

    private fun NewTweetActivity.pickRecentImage() {
        findViewById<View>(R.id.new_tweet_button_file).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the menu opens, then its strip loads 100 ms later
        val strip = findViewById<RecyclerView>(R.id.new_tweet_image_list)
        // Waits for a vntmi_image to show in the strip, then clicks that view's parent rather than
        // the image itself.
        phone.until { strip.findShown { it.id == R.id.vntmi_image } != null }
        (strip.findShown { it.id == R.id.vntmi_image }!!.parent as View).performClick()
    }
    private fun NewTweetActivity.pickGif() {
        val media = findViewById<android.view.ViewGroup>(R.id.new_tweet_media_list)
        // The child count before the pick lets the wait detect the GIF arriving: the media list
        // grows by exactly one and this composer is current again.
        val before = media.childCount
        findViewById<View>(R.id.new_tweet_attachment_gif).performClick()
        phone.until { phone.current is GifSelectorActivity }
        val gifs = phone.current as GifSelectorActivity
        gifs.findViewById<EditText>(R.id.gif_selector_input).setText("cat")
        gifs.findViewById<View>(R.id.gif_selector_input_button).performClick()
        phone.until { gifs.window.decorView.findShown { it.id == R.id.vg_image } != null }
        gifs.window.decorView.findShown { it.id == R.id.vg_image }!!.performClick()
        phone.until { phone.current === this && media.childCount == before + 1 }
    }

    @Test
    fun `an image from the recent strip and a GIF from the GIF search arrive with their tweets`() {
        val me = user("im")
        grantStorage()
        // galleryPicture is called before composing, so the picture already exists when the strip
        // loads.
        phone.galleryPicture()
        var screen = compose(me)
        screen.pickRecentImage()
        screen.type("With a picture")
        screen.send()
        phone.until { tweetsOf(me).size == 1 }
        assertEquals("photo", tweetsOf(me)[0].media.single().type)

        // The second compose starts from the launcher's button, so the launcher has to be current
        // first; passing no user keeps the existing session.
        phone.until { phone.current is LauncherActivity }
        screen = compose()
        screen.pickGif()
        screen.type("With a GIF")
        screen.send()
        phone.until { tweetsOf(me).size == 2 }
        assertEquals("animated_gif", tweetsOf(me)[1].media.single().type)
    }

    @Test
    fun `a long text with an image and a GIF goes out as a thread with each in a part of its own`() {
        val me = user("mx")
        grantStorage()
        phone.galleryPicture()
        val screen = compose(me)
        screen.pickRecentImage()
        screen.pickGif()
        screen.type((1..100).joinToString(" ") { "word$it" }.take(600))
        screen.send()
        phone.until { tweetsOf(me).size == 3 }
        // The 600-char text again gives three parts: the photo rides in the first, the GIF in the
        // second, and the third carries no media, matching the order of the picks.
        assertEquals(listOf(listOf("photo"), listOf("animated_gif"), listOf()), tweetsOf(me).map { part -> part.media.map { it.type } })
    }

    @Test
    fun `a draft saved on leaving comes back from the drafts screen`() {
        grantStorage()
        val screen = compose(user("dr"))
        screen.type("Keep this for later")
        // Leaving with text raises a dialog, and its positive button saves the draft.
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.until { phone.current is LauncherActivity }
        val again = compose()
        again.findViewById<View>(R.id.new_tweet_drafts).performClick()
        // Tapping the draft must bring back the same composer instance, again, with the saved text
        // filled in.
        phone.until { phone.current is TweetDraftsActivity && phone.texts().contains("Keep this for later") }
        phone.tap("Keep this for later")
        phone.until { phone.current === again }
        assertEquals("Keep this for later", again.findViewById<EditText>(R.id.new_tweet_edit_text_content).text.toString())
    }
}
