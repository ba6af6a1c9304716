/*
 * Callback that renders non-null Swarm data as a card in the holder on the UI thread, replacing
 * its old children; null data does nothing.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.view.ViewGroup

import pridaza.fluce.modules.Swarm

class AppendSwarmCard(private val activity: Activity, private val cardHolder: ViewGroup):
        (Swarm.SwarmData?) -> Unit {

    private val tweet = cardHolder.tag

    override fun invoke(swarmData: Swarm.SwarmData?) {
        if (swarmData != null) {
            activity.runOnUiThread {
                // A changed tag means the holder was rebound since construction, so this late card
                // is dropped.
                if (cardHolder.tag !== tweet) return@runOnUiThread
                cardHolder.removeAllViews()
                cardHolder.addView(Swarm.createView(swarmData, activity))
            }
        }
    }
}
