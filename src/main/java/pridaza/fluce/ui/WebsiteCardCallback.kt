/*
 * Receives website metadata and, on the UI thread, replaces the card's contents with a view built
 * from it.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.WebsiteMeta

class WebsiteCardCallback(private val activity: Activity, private val cardView: ViewGroup) : (WebsiteMeta.Website?) -> Unit {
  override fun invoke(website: WebsiteMeta.Website?) {
    // Null metadata leaves whatever the card already shows untouched.
    if (website != null) {
      activity.runOnUiThread {
        cardView.removeAllViews()
        cardView.addView(WebsiteMeta.createView(website, activity))
      }
    }
  }
}
