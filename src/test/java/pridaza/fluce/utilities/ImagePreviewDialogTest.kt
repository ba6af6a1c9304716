/*
 * Checks the long-press preview of a home row's first image. A long click opens a preview with the
 * image and a like control. A move and then a lift over the like control's centre are both
 * dispatched to the original image view, and this must like the tweet on StandIn and close the
 * preview.
 */
package pridaza.fluce.utilities

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.R
import pridaza.fluce.ui.findShown
import pridaza.fluce.ui.row
import pridaza.fluce.ui.signedIn

import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class ImagePreviewDialogTest {
    @Test
    fun `long-pressing a row's image peeks it, and releasing on like likes the tweet`() {
        val standIn = StandIn.shared()
        val me = standIn.user("pm" + standIn.nid()); val author = standIn.user("pa" + standIn.nid())
        standIn.follow(me, author)
        val tweet = standIn.tweet(author, "A picture to peek at", media = listOf(standIn.media()))
        val phone = signedIn(me)
        phone.until { phone.row("A picture to peek at")?.findViewById<View>(R.id.tweet_media_1_image)?.isShown == true }
        val image = phone.row("A picture to peek at")!!.findViewById<View>(R.id.tweet_media_1_image)
        image.performLongClick()
        val decor = phone.current!!.window.decorView
        // The like control must have a width above zero before its position is read; an unmeasured
        // view would give a wrong centre below.
        phone.until { (decor.findShown { it.id == R.id.dmip_image } as ImageView?)?.drawable != null && decor.findShown { it.id == R.id.dmip_like }!!.width > 0 }

        val like = decor.findShown { it.id == R.id.dmip_like }!!
        val at = IntArray(2).also { like.getLocationOnScreen(it) }
        // Centre in screen coordinates: a control at (100, 500) sized 80x40 gives x 140 and y 520.
        val x = at[0] + like.width / 2f; val y = at[1] + like.height / 2f
        val now = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        // Requires both the like on the service and the preview's image gone from the window.
        phone.until { me.id in tweet.likedBy && decor.findShown { it.id == R.id.dmip_image } == null }
    }
}
