/*
 * Callback that renders a non-null YouTube video as a card in the holder on the UI thread,
 * replacing its old children; null does nothing.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.Youtube

class AppendYoutubeCard(private val activity: Activity, private val cardHolder: ViewGroup):
        (Youtube.YoutubeVideo?) -> Unit {

    private val tweet = cardHolder.tag

    override fun invoke(video: Youtube.YoutubeVideo?) {
        if (video != null) {
            activity.runOnUiThread {
                // A changed tag means the holder was rebound since construction, so this late card
                // is dropped.
                if (cardHolder.tag !== tweet) return@runOnUiThread
                cardHolder.removeAllViews()
                cardHolder.addView(Youtube.createView(video, activity))
            }
        }
    }
}
