/*
 * Handles the remind-later button: it dismisses the dialog and overwrites "first-launch" with the
 * current time in milliseconds, resetting that stored timestamp to now.
 */
package pridaza.fluce.ui

import android.content.DialogInterface
import android.content.SharedPreferences

class RemindLaterClickListener(private val activity: LauncherActivity,
                               private val sharedPreferences: SharedPreferences) : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, i: Int) {
        activity.runOnUiThread {
            di!!.dismiss()
            sharedPreferences.edit().putLong("first-launch", System.currentTimeMillis()).apply()
        }
    }

}
