/*
 * Starts the app's shared state as an Android service and keeps it running: both the start command
 * and queued intents call initialize, which fills the static fields on Fluce. All handler objects
 * are built first and initialized after. Utils and storage are initialized directly. The remaining
 * handlers are initialized inside the callback passed to settings.initialize, so they run only
 * when settings invokes it. The coreLoaded flag is set only at the end of that callback, and only
 * then is a live boot activity told. When the task is removed, a boot service is started so the
 * app can come back.
 */
package pridaza.fluce.intent

import android.app.IntentService
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceAccountHandler
import pridaza.fluce.app.FluceCache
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
import pridaza.fluce.items.MuteHandler
import pridaza.fluce.receiver.UpdateReceiver
import pridaza.fluce.utilities.Utils

/**
 * Holds the app-wide singletons in Fluce and builds them when the service is started or handed an
 * intent, unless the core has already loaded.
 */
class FluceCore : IntentService("fluce-core") {
    override fun onHandleIntent(p0: Intent?) {
        initialize()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        initialize()
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent, which reaches initialize once more.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val intent = Intent(applicationContext, UpdateReceiver.BootService::class.java)
        intent.flags = 0

        // From API 26 a service started while the app is in the background must use
        // startForegroundService, and that service must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent)

        } else {
            startService(intent)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Replaces all the Fluce handlers with new instances and loads them; once coreLoaded is true,
     * later calls keep the loaded handlers.
     */
    fun initialize() {
        // Assigned before the loaded check, so currentCore always points at the most recent
        // service instance, even when nothing is rebuilt.
        Fluce.currentCore = this
        if (Fluce.coreLoaded) return

        // Every object is constructed before any initialize call, so a handler initialized later
        // can already reach the others through Fluce's fields.
        Fluce.cache = FluceCache()
        Fluce.storageHandler = FluceStorageHandler()

        Fluce.settings = FluceSettings()

        Fluce.notificationHandler = FluceNotificationHandler()

        Fluce.accountHandler = FluceAccountHandler()
        Fluce.userSettings = FluceUserSettings()
        Fluce.muteHandler = MuteHandler()

        Fluce.tweetHandler = FluceTweetHandler()
        Fluce.timelineHandler = FluceTimelineHandler()
        Fluce.homeTimelineHandler = FluceHomeTimelineHandler()
        Fluce.userNotificationHandler = FluceUserNotificationHandler()
        Fluce.directMessageHandler = FluceDirectMessageHandler()
        Fluce.designHandler = FluceDesignHandler()
        Fluce.customTimelineHandler = FluceCustomTimeline()

        Fluce.cosmetics = FluceCosmetics()

        // Utils and storage are initialized before settings, ahead of every handler that is
        // initialized in the callback.
        Utils.initialize(applicationContext)
        Fluce.storageHandler.initialize(this.applicationContext)
        Fluce.settings.initialize(this.applicationContext) {
            Fluce.notificationHandler.initialize(applicationContext)
            Fluce.accountHandler.initialize(applicationContext)
            Fluce.userSettings.initialize(applicationContext)
            Fluce.muteHandler.initialize()
            Fluce.timelineHandler.initialize(applicationContext)
            Fluce.homeTimelineHandler.initialize(applicationContext)
            Fluce.userNotificationHandler.initialize(applicationContext)
            Fluce.directMessageHandler.initialize(applicationContext)
            Fluce.designHandler.initialize()
            Fluce.customTimelineHandler.initialize(applicationContext)
            Fluce.cosmetics.initialize(applicationContext)

            Fluce.coreLoaded = true

            // The boot activity is optional and may already be gone; it is only notified when it
            // is set and not destroyed.
            if (Fluce.bootActivity != null && !Fluce.bootActivity!!.isDestroyed) {
                Fluce.bootActivity!!.onCoreLoaded()
            }

            Fluce.broadcastListener()
        }
    }
}
