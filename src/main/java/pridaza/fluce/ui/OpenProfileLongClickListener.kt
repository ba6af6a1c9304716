/*
 * On a long press of an account row, opens that account's profile with its user id as a Long
 * "user" extra, then dismisses the switch dialog; returning true consumes the press, so no click
 * follows.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.appendEnterTransition

class OpenProfileLongClickListener(private val activity: LauncherActivity, private val account: FluceOauthAccount, private val dialog: AlertDialog): View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        val i = Intent(activity, UserProfileActivity::class.java)
        i.putExtra("user", account.userid.toLong())
        activity.startActivity(i)
        appendEnterTransition(activity)

        dialog.dismiss()

        return true
    }
}
