/*
 * Handles the accept button of the rating prompt. It dismisses the dialog, stores the "no-rating"
 * flag, and opens this app's store listing, first through a market: URI and, if nothing handles
 * that, through the web URL, then applies the enter transition.
 */
package pridaza.fluce.ui

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import pridaza.fluce.appendEnterTransition

class RateNowClickListener(private val activity: LauncherActivity,
                           private val sharedPreferences: SharedPreferences) : DialogInterface.OnClickListener{

    override fun onClick(di: DialogInterface?, i: Int) {
        activity.runOnUiThread {
            di!!.dismiss()

            // Don't ask for a rating again
            sharedPreferences.edit().putBoolean("no-rating", true).apply()

            try {
                val uri = Uri.parse("market://details?id=" + activity.applicationContext.packageName)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            appendEnterTransition(activity)
        }
    }
}
