package pridaza.fluce.ui

import android.view.View

internal class TweetActivityRetweetClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {

    override fun onClick(view: View) {
        // A null or negative currentUserRetweetId means no own retweet, so the tap retweets
        // instead of undoing.
        if(tweetSetup.fluceTweet.currentUserRetweetId != null && tweetSetup.fluceTweet.currentUserRetweetId!! > -1) {
            tweetSetup.tweetActivity.undoRetweet()
        }else {
            tweetSetup.tweetActivity.doRetweet()
        }
    }

}
