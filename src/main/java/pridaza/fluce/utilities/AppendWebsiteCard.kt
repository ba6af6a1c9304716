/*
 * Callback that renders non-null website metadata as a card in the holder on the UI thread,
 * replacing its old children; null does nothing.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.WebsiteMeta

class AppendWebsiteCard(private val activity: Activity, private val cardHolder: ViewGroup):
        (WebsiteMeta.Website?) -> Unit {

    private val tweet = cardHolder.tag

    override fun invoke(website: WebsiteMeta.Website?) {
        if (website != null) {
            activity.runOnUiThread {
                // A changed tag means the holder was rebound since construction, so this late card
                // is dropped.
                if (cardHolder.tag !== tweet) return@runOnUiThread
                cardHolder.removeAllViews()
                cardHolder.addView(WebsiteMeta.createView(website, activity))
            }
        }
    }
}
