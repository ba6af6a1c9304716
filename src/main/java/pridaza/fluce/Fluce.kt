/*
 * Sets up the app once per process start and keeps app-wide state in its companion object.
 * onCreate tears down any FluceCore still recorded, stores the first launch time and starts the
 * UpdateReceiver boot service. The companion holds the shared Gson instance, the handlers, the
 * cache and the current core and activity references. It also queues callbacks until the core is
 * marked loaded.
 */
package pridaza.fluce

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build

import com.google.gson.Gson

import pridaza.fluce.app.FluceAccountHandler
import pridaza.fluce.app.FluceCache
import pridaza.fluce.app.FluceConfiguration
import pridaza.fluce.app.FluceCosmetics
import pridaza.fluce.app.FluceCustomTimeline
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.app.FluceDirectMessageHandler
import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.app.FluceNotificationHandler
import pridaza.fluce.app.FluceSettings
import pridaza.fluce.app.FluceStorageHandler
import pridaza.fluce.app.FluceTimelineHandler
import pridaza.fluce.app.FluceTweetHandler
import pridaza.fluce.app.FluceUserNotificationHandler
import pridaza.fluce.app.FluceUserSettings
import pridaza.fluce.intent.FluceCore
import pridaza.fluce.items.MuteHandler
import pridaza.fluce.receiver.UpdateReceiver
import pridaza.fluce.ui.BootActivity
import pridaza.fluce.ui.LauncherActivity

class Fluce: Application() {
    override fun onCreate() {
        super.onCreate()
        println("[Info] Starting Fluce 1.1.2 (Build 19) - " + FluceConfiguration.buildType.name)
        fluce = this
        // When a core is already recorded, its timelines are destroyed and the FluceCore service
        // is stopped before startup goes on.
        if (currentCore != null) {
            timelineHandler.destroyAll()
            stopService(Intent(this, FluceCore::class.java))
        }

        val sharedPrefs = getSharedPreferences("fluce", Context.MODE_PRIVATE)
        val sharedPrefsEditor = sharedPrefs.edit()
        // getLong returns the default 0 when the key is absent, so the timestamp is written only
        // on the first launch.
        if (sharedPrefs.getLong("first-launch", 0) == 0.toLong()) {
            sharedPrefsEditor.putLong("first-launch", System.currentTimeMillis())
        }
        sharedPrefsEditor.apply()

        val updateIntent = Intent(applicationContext, UpdateReceiver.BootService::class.java)
        updateIntent.setFlags(0)
        // From Android O on, this must start as a foreground service, which then has to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            applicationContext.startForegroundService(updateIntent)
        else
            applicationContext.startService(updateIntent)
    }
    companion object {
        val gson: Gson = Gson()
        lateinit var fluce: Fluce
        val waiting = ArrayList<() -> Unit>()

        /**
         * Runs the callback at once, on the caller's thread, if the core is already loaded.
         * Otherwise it waits in the queue for broadcastListener.
         */
        fun addListener(callback: () -> Unit) {
            if (coreLoaded) {
                callback.invoke()
                return
            }
            waiting += callback
        }

        /**
         * Runs the queued callbacks in the order they were added, then clears the queue so none
         * runs twice.
         */
        fun broadcastListener() {
            waiting.forEach { it() }
            waiting.clear()
        }

        var coreLoaded: Boolean = false

        /**
         * These lateinit properties must be assigned before they are first read, or the read
         * throws UninitializedPropertyAccessException.
         */
        lateinit var storageHandler: FluceStorageHandler

        lateinit var settings: FluceSettings

        lateinit var accountHandler: FluceAccountHandler

        lateinit var userSettings: FluceUserSettings

        lateinit var muteHandler: MuteHandler

        lateinit var tweetHandler: FluceTweetHandler

        lateinit var notificationHandler: FluceNotificationHandler

        lateinit var timelineHandler: FluceTimelineHandler

        lateinit var userNotificationHandler: FluceUserNotificationHandler

        lateinit var directMessageHandler: FluceDirectMessageHandler

        lateinit var designHandler: FluceDesignHandler

        lateinit var homeTimelineHandler: FluceHomeTimelineHandler

        lateinit var customTimelineHandler: FluceCustomTimeline

        lateinit var cosmetics: FluceCosmetics

        lateinit var cache: FluceCache

        var currentCore: FluceCore? = null

        var bootActivity: BootActivity? = null

        var launcherActivity: LauncherActivity? = null
    }
}
