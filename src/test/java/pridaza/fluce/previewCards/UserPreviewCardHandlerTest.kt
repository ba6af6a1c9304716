/*
 * Checks the author card that a long press on a home row's avatar brings up. peekAndRelease finds
 * the row, long-presses its avatar and checks that the card names the author. It ends the gesture
 * by sending the avatar an ACTION_UP over a chosen action view on the card, so the action is
 * picked by where the finger lifts, not by a click. The test does this twice: once for the profile
 * action, and after returning home once more for the tweet-to action.
 */
package pridaza.fluce.previewCards

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import pridaza.fluce.ui.NewTweetActivity
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.ui.findShown
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class UserPreviewCardHandlerTest {
    private val standIn = StandIn.shared()
    private val phone = Phone()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    /** Long-presses the avatar of the home row showing [text] and lifts the finger over [action]. */
    private fun peekAndRelease(text: String, author: String, action: Int) {
        // A local function, so the row is searched afresh on each call while it may not yet be
        // shown.
        fun row() = phone.current!!.window.decorView.findShown { it.id == R.id.tweet_view && phone.texts(it).any { t -> text in t } }
        phone.until { row() != null }
        val avatar = row()!!.findViewById<View>(R.id.tweet_user_profile_picture)
        avatar.performLongClick()
        // Lets the app run briefly so the card is in the window before it is searched.
        phone.settle(300)
        val card = phone.current!!.window.decorView
        assertEquals("@$author", (card.findShown { it.id == R.id.dup_screen_name } as TextView).text.toString())
        val target = card.findShown { it.id == action }!!
        val at = IntArray(2).also { target.getLocationOnScreen(it) }
        // The coordinates are the target's screen position plus half its width and height, i.e.
        // its centre. The event goes to the avatar that got the long press, not to the target.
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + target.width / 2f, at[1] + target.height / 2f, 0))
    }

    @Test
    fun `a long press on a row's avatar shows the author's card, whose actions open the profile and a tweet to the author`() {
        val me = user("cm"); val author = user("ca")
        standIn.follow(me, author)
        standIn.tweet(author, "Press and hold my picture")
        signIn(phone, me.screenName)
        val home = phone.current!!
        peekAndRelease("Press and hold my picture", author.screenName, R.id.dup_profile)
        phone.until { phone.current is UserProfileActivity && (phone.current as UserProfileActivity).fluceUser?.id == author.id }
        // The same home activity instance must be back on top before the second press.
        phone.current!!.onBackPressed()
        phone.until { phone.current === home }
        peekAndRelease("Press and hold my picture", author.screenName, R.id.dup_tweet_to)
        phone.until { phone.current is NewTweetActivity }
        // The new tweet screen receives the author's handle followed by a space in its "text"
        // extra.
        assertEquals("@${author.screenName} ", phone.current!!.intent.getStringExtra("text"))
    }
}
