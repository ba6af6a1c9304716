package pridaza.fluce.utilities

import android.app.Activity

import pridaza.fluce.items.FluceTweet

/**
 * Opens the screens that act on a tweet: the composer for a reply or a quote, and the tweet
 * screen, through the click listeners that start them.
 */
object ActivityUtils {

    // The composer names itself, so the title is not passed on.
    fun createTweetActivity(activity: Activity, title: String, selfItem: FluceTweet, quote: Boolean = false) {
        if (quote) QuoteClickListener(activity, selfItem).onClick(activity.window.decorView)
        else ReplyClickListener(activity, selfItem).onClick(activity.window.decorView)
    }

    // The tweet screen loads the tweet for the current account, so userid is not passed on.
    fun showActivityForTweet(activity: Activity, tweet: FluceTweet, userid: String) {
        OpenTweetClickListener(activity, tweet).onClick(activity.window.decorView)
    }
}
