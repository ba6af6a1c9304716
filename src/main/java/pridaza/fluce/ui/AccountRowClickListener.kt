/*
 * Handles a tap on an account row: tapping the account that is already current opens its own
 * profile, while tapping any other account makes it active and restarts the launcher. Both paths
 * dismiss the dialog they were given. The profile screen receives the account's id, plus the
 * cached user when one is loaded.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.appendEnterTransition
import java.io.Serializable

class AccountRowClickListener(private val activity: LauncherActivity, private val account: FluceOauthAccount, private val dialog: AlertDialog): View.OnClickListener  {

    override fun onClick(v: View?) {
        // Accounts are matched by userid; currentAccount must be set here, or the !! throws.
        if(Fluce.accountHandler.currentAccount!!.userid == account.userid) {
            val i = Intent(activity, UserProfileActivity::class.java)
            i.putExtra("user", account.userid.toLong())

            if(account.fluceUser != null) {
                i.putExtra("userItem", (account.fluceUser as Serializable))
            }

            activity.startActivity(i)
            appendEnterTransition(activity)

            dialog.dismiss()
        } else {
            Fluce.accountHandler.switchActiveAccount(account)

            dialog.dismiss()

            val i = Intent(activity, LauncherActivity::class.java)
            activity.startActivity(i)
            appendEnterTransition(activity)
            activity.finish()
        }
    }
}
