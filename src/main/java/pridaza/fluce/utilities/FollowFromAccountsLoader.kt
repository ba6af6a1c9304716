/*
 * Runs in an Anko background context. For every signed-in account it reads that account's
 * relationship to the target user and posts one row-building task to the UI thread. A final UI
 * task then adds every collected row to the dialog's list and reveals the scroll view. All tasks
 * are posted in order to the same UI thread, so every row task runs before the final one and the
 * shared views list is complete when it is read.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import pridaza.fluce.Fluce
import pridaza.fluce.R
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException
import kotlin.jvm.internal.Ref

internal class FollowFromAccountsLoader(
        val userid: Long,
        val activity: Activity,
        val updateFollowState: FriendshipStateUpdater,
        val dialog: AlertDialog,
        val followFromAccountsDialog: ViewGroup
) : Function1<AnkoAsyncContext<Utils>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<Utils>) {
        // ---> Load all account-views async
        val views = arrayListOf<ViewGroup>()

        // Iterate over all accounts
        for (account in Fluce.accountHandler.fluceOauthAccounts) {
            try {
                // This is a blocking network call. A TwitterException skips the account, so that
                // account gets no row.
                val friendship = account.twitter.showFriendship(account.userid.toLong(), userid)
                val type = Ref.ObjectRef<String>()
                type.element = "NOT_FOLLOWING"
                if (friendship.isSourceFollowingTarget) type.element = "FOLLOWING"
                // Blocking is checked last and wins. For example, an account that both follows and
                // blocks the user is shown as BLOCKED.
                if (friendship.isSourceBlockingTarget) type.element = "BLOCKED"
                activity.runOnUiThread(AccountViewRunnable(
                        account,
                        type,
                        account,
                        this,
                        views
                ))
            } catch (ex: TwitterException) {
                // Do nothing
            }
        }

        // ***> Show the loaded account-views
        activity.runOnUiThread {
            for (view in views) (followFromAccountsDialog.findViewById(R.id.dffa_list) as LinearLayout).addView(view)

            (followFromAccountsDialog.findViewById(R.id.dffa_scroll_view) as ScrollView).visibility = View.VISIBLE
            Fluce.designHandler.updateViewGroup(followFromAccountsDialog)
        }
    }
}
