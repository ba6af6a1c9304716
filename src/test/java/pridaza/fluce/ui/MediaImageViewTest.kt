/*
 * Opens a tweet's two images in MediaImageView, swipes to the second and saves it, checking the
 * download request the save produces. The viewer's image keys are checked against URLs built from
 * the media ids. Both pager pages must hold a drawable before the swipe. The request is then read
 * back from the shadow DownloadManager, including its URI and where it saves.
 */
package pridaza.fluce.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.R


import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class MediaImageViewTest {
    private val standIn = StandIn.shared()

    @Test
    fun `a tweet's two images open in the viewer, swipe to the second and save it to Pictures`() {
        val me = standIn.user("vm" + standIn.nid()); val author = standIn.user("va" + standIn.nid())
        standIn.follow(me, author)
        val first = standIn.media(); val second = standIn.media()
        standIn.tweet(author, "Two pictures", media = listOf(first, second))
        val phone = signedIn(me)
        phone.openTweet("Two pictures").findViewById<View>(R.id.tweet_media_1_image).performClick()
        phone.until { phone.current is MediaImageView }
        val viewer = phone.current as MediaImageView
        val pager = viewer.findViewById<ViewPager>(R.id.media_image_pager)
        // The keys must be the media URLs in tweet order, each built from a media id plus ".png".
        assertEquals(listOf(first.id, second.id).map { "http://pbs.twimg.com/media/$it.png" }, viewer.images.map { it.key })
        // Both pager children must exist and show a drawable, so both images have loaded before
        // the swipe.
        phone.until { pager.childCount == 2 && (0..1).all { (pager.getChildAt(it) as ImageView).drawable != null } }
        assertEquals(0, pager.currentItem)

        pager.setCurrentItem(1, true)
        // Storage permissions are granted just before the save menu item is fired.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        viewer.onOptionsItemSelected(viewer.findViewById<Toolbar>(R.id.media_image_view_toolbar).menu.findItem(R.id.action_save))
        val downloads = shadowOf(viewer.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one request must be queued, which the shadow's request count shows.
        phone.until { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("http://pbs.twimg.com/media/${second.id}.png", request.uri.toString())
        // takeLast(3) ignores the storage root and checks only the Pictures/Fluce/<id>.png tail,
        // for the second image only.
        assertEquals(listOf("Pictures", "Fluce", "${second.id}.png"), request.destination.pathSegments.takeLast(3))
    }
}
