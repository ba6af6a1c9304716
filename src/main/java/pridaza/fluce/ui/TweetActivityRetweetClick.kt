package pridaza.fluce.ui

import android.view.View

internal class TweetActivityRetweetClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {

    override fun onClick(view: View) {
        // A null or negative currentUserRetweetId means no own retweet, so the tap retweets
        // instead of undoing. The screen's current tweet is read, as retweets replace it.
        if(tweetSetup.tweetActivity.fluceTweet!!.currentUserRetweetId != null && tweetSetup.tweetActivity.fluceTweet!!.currentUserRetweetId!! > -1) {
            tweetSetup.tweetActivity.undoRetweet()
        }else {
            tweetSetup.tweetActivity.doRetweet()
        }
    }

}
