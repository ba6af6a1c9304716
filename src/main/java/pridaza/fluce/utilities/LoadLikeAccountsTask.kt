package pridaza.fluce.utilities

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import pridaza.fluce.Fluce
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

/**
 * Class used in the TweetLikeMenuAction.
 * Contains and add all the loaded accounts from the [oauthAccounts] so the user knows from which accounts the
 * tweet has been liked.
 */
internal class LoadLikeAccountsTask(val outer: TweetMenuAccountsClick, val dialog: AlertDialog, val updateLikeState: UpdateLikeStateAction, val likeFromAccountsDialog: ViewGroup) : (AnkoAsyncContext<Utils>) -> Unit {
    /**
     * Runs on a background thread, because showStatus makes a network call for each account.
     */
    override fun invoke(context: AnkoAsyncContext<Utils>) {
        val views = ArrayList<View>()
        // Each account reads the tweet with its own credentials, so isFavorited reflects that
        // account's like.
        for (account in Fluce.accountHandler.fluceOauthAccounts) {
            try {
                // If the request fails, that account gets no row; the remaining accounts still
                // load.
                val status = account.twitter.showStatus(outer.fluceTweet.id)
                val likeState = Ref.ObjectRef<String>()
                likeState.element = if (status.isFavorited) "LIKED" else "NOT_LIKED"
                // The list is shared with the UI thread but only changed there, so all additions
                // happen on one thread.
                outer.activity.runOnUiThread(AccountRowRunnable(account, likeState, status, account, this, views))
            } catch (ignored: TwitterException) {
            }
        }
        // Posted last, so it queues behind every row runnable and sees the complete list. With no
        // loaded accounts it shows an empty list.
        outer.activity.runOnUiThread(ShowAccountRowsRunnable(this, views))
    }
}
