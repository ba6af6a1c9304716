/*
 * For each logged-in account, fetches the tweet through that account and turns its favorited flag
 * into LIKED or NOT_LIKED. It then posts a LikeAccountSetup to the UI thread. All setups share one
 * tasks list, and a LikeListRefresher is posted once the loop ends.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import pridaza.fluce.Fluce
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

/**
 * gets the like-state (is liked or not) of a tweet for every logged in account in background
 *
 * @param caller the async context of the TweetActivity
 */
class TweetActivityLikeStateLoader(val tweetActivity: TweetActivity, val dialog: AlertDialog, val updateLikeState: LikeStateUpdater, val performAction: FavoriteToggler, val likeFromAccountsDialog: ViewGroup): (AnkoAsyncContext<TweetActivity>) -> Unit {

    override fun invoke(caller: AnkoAsyncContext<TweetActivity>) {
        val tasks = ArrayList<View>()

        for(account in Fluce.accountHandler.fluceOauthAccounts) {
            try {
                // An account whose request throws TwitterException gets no setup.
                val tweetJr = account.twitter.showStatus(tweetActivity.fluceTweet!!.id)

                val value = if(tweetJr.isFavorited) {
                    "LIKED"
                }else {
                    "NOT_LIKED"
                }
                tweetActivity.activity.runOnUiThread(LikeAccountSetup(account, Ref.ObjectRef<String>().apply { element = value }, tweetJr, account, this, tasks))
            } catch (ignored: TwitterException) {}
        }
        // Posted from this thread after every setup, so it runs after them on the main queue, even
        // when no setup was posted.
        tweetActivity.activity.runOnUiThread(LikeListRefresher(this, tasks))
    }

}
