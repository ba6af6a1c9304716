/*
 * Callback that renders a non-null Spotify link as a card in the holder on the UI thread,
 * replacing its old children; a null link does nothing.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.Spotify

class AppendSpotifyCard(private val activity: Activity, private val cardHolder: ViewGroup):
        (Spotify.SpotifyLink?) -> Unit {

    private val tweet = cardHolder.tag

    override fun invoke(link: Spotify.SpotifyLink?) {
        if (link != null) {
            activity.runOnUiThread {
                // A changed tag means the holder was rebound since construction, so this late card
                // is dropped.
                if (cardHolder.tag !== tweet) return@runOnUiThread
                cardHolder.removeAllViews()
                cardHolder.addView(Spotify.createView(link, activity))
            }
        }
    }
}
