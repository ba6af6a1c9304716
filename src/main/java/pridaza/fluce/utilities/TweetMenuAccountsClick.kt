/*
 * Handles a tap on the tweet menu's accounts entry. It opens a new themed dialog, refreshes its
 * inflated account list on the UI thread, and starts loading the accounts in the background. Then
 * it closes the menu.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.doAsync

class TweetMenuAccountsClick(val activity: Activity, val fluceTweet: FluceTweet, private val alert: AlertDialog) : (View) -> Unit {
    override fun invoke(it: View) {
        val builder = AlertDialog.Builder(activity)
        // Inflated with a null parent, so the view is attached only through setView.
        val followFromAccountsDialog = activity.layoutInflater.inflate(R.layout.dialog_like_from_accounts, null) as ViewGroup
        builder.setView(followFromAccountsDialog)
        val dialog = builder.show()
        // Theme
        Fluce.designHandler.updateDialog(dialog)
        activity.runOnUiThread(RefreshViewGroupRunnable(followFromAccountsDialog))
        // The task and the update action both receive this object, so they can read its public
        // activity and fluceTweet.
        Utils.doAsync(null, LoadLikeAccountsTask(this, dialog, UpdateLikeStateAction(this), followFromAccountsDialog))
        // Dismiss alert
        alert.dismiss()
    }
}
