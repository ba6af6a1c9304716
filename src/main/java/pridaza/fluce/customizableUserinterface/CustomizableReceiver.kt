/*
 * Lets an activity register a listener with the global design handler that calls
 * receiveGlobalUpdate, and remove it again using the same activity.
 */
package pridaza.fluce.customizableUserinterface

import android.support.v7.app.AppCompatActivity

import pridaza.fluce.Fluce

interface CustomizableReceiver {

    fun receiveGlobalUpdate()

    fun startReceiver(appCompatActivity: AppCompatActivity) = Fluce.designHandler.addUpdateListener(appCompatActivity) {
        receiveGlobalUpdate()
    }

    fun stopReceiver(appCompatActivity: AppCompatActivity) = Fluce.designHandler.removeUpdateListener(appCompatActivity)

}
