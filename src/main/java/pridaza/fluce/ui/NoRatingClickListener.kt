/*
 * Handles the decline button of a rating prompt: on the UI thread it dismisses the dialog and
 * stores the "no-rating" flag as true.
 */
package pridaza.fluce.ui

import android.content.DialogInterface
import android.content.SharedPreferences

class NoRatingClickListener(private val activity: LauncherActivity,
                            private val sharedPreferences: SharedPreferences) : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, i: Int) {
        activity.runOnUiThread {
            di!!.dismiss()
            sharedPreferences.edit().putBoolean("no-rating", true).apply()
        }
    }

}
