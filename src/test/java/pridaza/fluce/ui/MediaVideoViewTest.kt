/*
 * Plays a video tweet in MediaVideoView, checks that it picks the higher variant, then switches to
 * the lower one through the quality dialog. ShadowMediaPlayer has media info registered for both
 * variant URLs, and a create listener records every MediaPlayer in order. The test can then say
 * which player is playing and what it was given. The player surface is made available by calling
 * its texture callback directly.
 */
package pridaza.fluce.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.easyvideoplayer.EasyVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pridaza.fluce.R


import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class MediaVideoViewTest {
    private val standIn = StandIn.shared()

    @Test
    fun `a video tweet opens the player on its best variant, lists the variants and plays the one picked`() {
        val me = standIn.user("wm" + standIn.nid()); val author = standIn.user("wa" + standIn.nid())
        standIn.follow(me, author)
        val video = standIn.media(type = "video")
        standIn.tweet(author, "A short video", media = listOf(video))
        val low = "https://video.twimg.com/ext_tw_video/${video.id}/pu/vid/320x180/${video.id}.mp4"
        val high = "https://video.twimg.com/ext_tw_video/${video.id}/pu/vid/640x360/${video.id}.mp4"
        // Filled by the create listener in the order players are made, so players[1] is the player
        // created after the quality switch.
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val phone = signedIn(me)
        // MediaInfo(3000, 0) gives each URL a duration of 3000 ms and a preparation delay of 0; it
        // is registered after signedIn because phone.app is needed to build the data source.
        for (url in listOf(low, high)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(3000, 0))

        val screen = phone.openTweet("A short video")
        // Worked number: the 3000 ms duration is shown as "00:03" on the tweet screen.
        assertEquals("00:03", screen.findViewById<TextView>(R.id.tweet_media_duration).text.toString())
        screen.findViewById<View>(R.id.tweet_media_1_image).performClick()
        phone.until { phone.current is MediaVideoView }
        val viewer = phone.current as MediaVideoView
        // Of the 320x180 and 640x360 variants, the viewer opens on the 640x360 URL.
        assertEquals(high, viewer.url)
        // Hands the player a 640x360 texture by calling its surface callback directly, after which
        // the first player must start playing.
        viewer.findViewById<EasyVideoPlayer>(R.id.media_video_view).onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        phone.until { players.lastOrNull()?.isPlaying == true }

        viewer.onOptionsItemSelected(viewer.findViewById<Toolbar>(R.id.media_video_view_toolbar).menu.findItem(R.id.action_quality))
        val rows = ShadowAlertDialog.getLatestAlertDialog().findViewById<ViewGroup>(R.id.quality_list)
        val listed = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.bitrate).text.toString() }
        // Sorting makes the check independent of the order in which the dialog lists its rows.
        assertEquals(listOf("256000 kbps", "832000 kbps"), listed.sorted())
        // The row index is looked up from the listed labels, so the click hits the 256000 kbps row
        // whatever its position.
        rows.getChildAt(listed.indexOf("256000 kbps")).performClick()
        // Picking a quality makes a second player; the new player, not the first, must be playing
        // the low URL.
        phone.until { players.size == 2 && players[1].isPlaying }
        assertEquals(low, viewer.url)
        assertEquals(DataSource.toDataSource(phone.app, Uri.parse(low)), shadowOf(players[1]).dataSource)
    }
}
