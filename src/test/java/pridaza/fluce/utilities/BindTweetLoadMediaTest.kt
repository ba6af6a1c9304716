/*
 * Checks that a GIF attached to a home timeline tweet plays as a looping video. The GIF's mp4
 * address is registered with ShadowMediaPlayer, and every MediaPlayer created is captured through
 * the create listener. The row's TextureVideoView is then handed its surface by hand, since the
 * player is expected only after that callback.
 */
package pridaza.fluce.utilities

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import com.dd.crop.TextureVideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pridaza.fluce.R
import pridaza.fluce.ui.signedIn
import pridaza.fluce.ui.row

import standin.StandIn
import standin.Web
import standin.shared

@RunWith(RobolectricTestRunner::class)
class BindTweetLoadMediaTest {
    @Test
    fun `a GIF in a home timeline row starts playing in a loop`() {
        val standIn = StandIn.shared()
        val me = standIn.user("rm" + standIn.nid()); val author = standIn.user("ra" + standIn.nid())
        standIn.follow(me, author)
        val gif = standIn.media(Web.image(60, 40, 9, "gif"))
        standIn.tweet(author, "A GIF in my timeline", media = listOf(gif))
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // MediaInfo(1000, 0) gives the registered video a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://video.twimg.com/tweet_video/${gif.id}.mp4"), ShadowMediaPlayer.MediaInfo(1000, 0))
        val phone = signedIn(me)
        phone.until { phone.row("A GIF in my timeline")?.findViewById<TextureVideoView>(R.id.tweet_media_1_video)?.isShown == true }
        phone.row("A GIF in my timeline")!!.findViewById<TextureVideoView>(R.id.tweet_media_1_video).onSurfaceTextureAvailable(SurfaceTexture(0), 320, 180)
        // singleOrNull requires exactly one player, and it must be both playing and looping.
        phone.until { players.singleOrNull()?.let { it.isPlaying && it.isLooping } == true }
    }
}
