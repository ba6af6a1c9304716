/*
 * Keeps a list of registered activities and, on shutdown, finishes each one not yet destroyed,
 * then empties the list.
 */
package pridaza.fluce.app

import android.app.Activity

object ShutdownReceiver {

    private val activityList = ArrayList<Activity>()

    fun addListener(activity: Activity) {
        // Destroyed activities are pruned here so the list does not keep growing.
        activityList.removeAll { it.isDestroyed }
        activityList.add(activity)
    }

    fun performShutdown() {
        for (activity in activityList) {
            if (!activity.isDestroyed) {
                activity.finish()
            }
        }
        activityList.clear()
    }
}
