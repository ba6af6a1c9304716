/*
 * Tests how the tweet screen shows media: a sensitive image hidden behind a block while the
 * sensitive setting is off, and a GIF played as a looping inline video. The sensitive test
 * switches the setting off after sign-in but before the tweet opens, then taps the block and waits
 * for the image to load. The GIF test prepares Robolectric's media player shadow for the expected
 * video address beforehand and records every player that is created. Because Robolectric draws
 * nothing, it then hands the surface to the view by calling its callback directly, and checks that
 * tapping the video opens the full player with that address.
 */
package pridaza.fluce.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import com.dd.crop.TextureVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceSettings


import standin.StandIn
import standin.Web
import standin.shared

@RunWith(RobolectricTestRunner::class)
class TweetMediaSetupTest {
    private val standIn = StandIn.shared()

    @Test
    fun `with sensitive media hidden, a sensitive image stays blocked until the block is tapped`() {
        val me = standIn.user("sm" + standIn.nid()); val author = standIn.user("sa" + standIn.nid())
        standIn.follow(me, author)
        standIn.tweet(author, "Careful with this one", media = listOf(standIn.media()), sensitive = true)
        val phone = signedIn(me)
        // The entry is replaced before the tweet screen opens, so the screen reads the setting as
        // off.
        Fluce.settings.settings["tweetShowSensitive"] = FluceSettings.Setting("tweetShowSensitive", false)
        val screen = phone.openTweet("Careful with this one")
        val block = screen.findViewById<View>(R.id.tweet_media_block)
        val image = screen.findViewById<ImageView>(R.id.tweet_media_1_image)
        assertTrue(block.isShown)
        assertTrue(phone.texts().contains(screen.getString(R.string.tweet_media_block_sensitive)))
        assertFalse(image.isShown)
        block.performClick()
        // After the tap, the block must disappear and the image must show with a loaded drawable.
        phone.until { image.isShown && image.drawable != null && !block.isShown }
    }

    @Test
    fun `a GIF plays inline on the tweet screen and a tap opens it in the player`() {
        val me = standIn.user("fm" + standIn.nid()); val author = standIn.user("fa" + standIn.nid())
        standIn.follow(me, author)
        val gif = standIn.media(Web.image(60, 40, 7, "gif"))
        standIn.tweet(author, "A looping GIF", media = listOf(gif))
        // The address the players are expected to load, built from the GIF's media id.
        val source = "https://video.twimg.com/tweet_video/${gif.id}.mp4"
        val players = ArrayList<MediaPlayer>()
        // Records every MediaPlayer that gets created, so the test can find the one the inline
        // view makes.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Gives the shadow player a known duration of 1000 ms for that address so it can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(1000, 0))
        val phone = signedIn(me)
        val screen = phone.openTweet("A looping GIF")
        val video = screen.findViewById<TextureVideoView>(R.id.tweet_media_1_video)
        assertTrue(video.isShown)
        assertTrue(phone.texts().contains("GIF"))
        // No frames are drawn under Robolectric, so the surface callback is called directly. This
        // is what lets the view start its player.
        video.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 180)
        // Exactly one player must exist and be playing; a second player would fail singleOrNull.
        phone.until { players.singleOrNull()?.isPlaying == true }
        assertTrue(players[0].isLooping)
        video.performClick()
        phone.until { phone.current is MediaVideoView }
        assertEquals(source, (phone.current as MediaVideoView).url)
    }
}
