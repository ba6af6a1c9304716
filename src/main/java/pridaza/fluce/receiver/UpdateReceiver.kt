/*
 * Starts the FluceCore service after the device finishes booting, going through a foreground
 * service on newer Android. The receiver reacts only to the boot-completed broadcast and starts
 * BootService, using startForegroundService from API 26 up. BootService posts a foreground
 * notification on a silent channel, starts FluceCore, then stops itself, so it lives for a single
 * start command. Its notification is removed again in onDestroy.
 */
package pridaza.fluce.receiver

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi

import pridaza.fluce.R
import pridaza.fluce.intent.FluceCore

/**
 * BroadcastReceiver that starts FluceCore through a short-lived foreground service once the device has booted.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null) {
            // Any other action, including a null one, is ignored.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                val serviceIntent =
                    Intent(context.applicationContext, BootService::class.java)

                serviceIntent.flags = 0

                // From API 26 a background start needs startForegroundService, which obliges the
                // started service to call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= 26)
                    context.applicationContext.startForegroundService(serviceIntent)
                else context.applicationContext.startService(serviceIntent)
            }
        }
    }

    class BootService : IntentService("fluce-boot") {
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+ the channel has to exist before a notification can name it, so it is
                // created first; its id matches the builder's "fluce-boot".
                createBootChannel()
                startForeground(1,
                    Notification.Builder(this, "fluce-boot")
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Booting up")
                        .setAutoCancel(true)
                        .build()
                )
            } else {
                startForeground(1,
                    Notification.Builder(this).setContentTitle(getString(R.string.app_name))
                        .setContentText("Booting up")
                        .setAutoCancel(true)
                        .build()
                )
            }

            // All the work happens here rather than in onHandleIntent. The stopSelf call right
            // after ends the service once FluceCore has been asked to start.
            applicationContext.startService(Intent(applicationContext, FluceCore::class.java).apply {
                this.flags = 0
            })

            stopSelf()
            // START_NOT_STICKY tells the system not to recreate the service if it is killed.
            return Service.START_NOT_STICKY
        }

        override fun onDestroy() {
            // Passing true removes the foreground notification as well as leaving the foreground
            // state.
            stopForeground(true)
            super.onDestroy()
        }

        @RequiresApi(Build.VERSION_CODES.O)
        private fun createBootChannel() {
            // IMPORTANCE_NONE keeps this channel's notifications from being shown, and lights and
            // vibration are switched off too.
            val channel = NotificationChannel("fluce-boot", "Fluce", NotificationManager.IMPORTANCE_NONE)
            channel.description = "Internal features"
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.importance = NotificationManager.IMPORTANCE_NONE
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                channel
            )
        }

        override fun onHandleIntent(intent: Intent?){}
    }
}
