/*
 * Fills a card container on the UI thread with a view built from Swarm data, and ignores null
 * data.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.Swarm

class SwarmCardCallback(private val activity: Activity, private val cardView: ViewGroup) : (Swarm.SwarmData?) -> Unit {
  override fun invoke(swarmData: Swarm.SwarmData?) {
    if (swarmData != null) {
      activity.runOnUiThread {
        // Clearing the container first stops repeated callbacks from stacking views.
        cardView.removeAllViews()
        cardView.addView(Swarm.createView(swarmData, activity))
      }
    }
  }
}
