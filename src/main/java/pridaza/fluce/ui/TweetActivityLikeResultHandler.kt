/*
 * Applies the result of a like request to the tweet screen. The result sets isFavorited directly
 * instead of flipping it, so the icon and label match the reported state whatever was shown
 * before. The tweet is then copied back to the activity.
 */
package pridaza.fluce.ui

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableTextView

internal class TweetActivityLikeResultHandler(private val tweetSetup: TweetSetupRunnable): (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // Views may only be changed on the main thread, so the update is posted there from
        // whatever thread delivered the result.
        tweetSetup.tweetActivity.activity.runOnUiThread(object: Runnable {
            override fun run() {
                if(result)  {
                    tweetSetup.fluceTweet.isFavorited = true
                    // The liked state uses the likeColor resource, and the else branch uses the
                    // plain staticIconColor value.
                    tweetSetup.likeDrawable.setColorFilter(ContextCompat.getColor(tweetSetup.tweetActivity.activity, tweetSetup.likeColor), PorterDuff.Mode.SRC_IN)
                    tweetSetup.tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(tweetSetup.likeDrawable)
                    tweetSetup.tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(ContextCompat.getColor(tweetSetup.tweetActivity.activity, tweetSetup.likeColor))
                }else {
                    tweetSetup.fluceTweet.isFavorited = false
                    tweetSetup.likeDrawable.setColorFilter(tweetSetup.staticIconColor, PorterDuff.Mode.SRC_IN)
                    tweetSetup.tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(tweetSetup.likeDrawable)
                    tweetSetup.tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(tweetSetup.staticIconColor)
                }
                tweetSetup.tweetActivity.fluceTweet = tweetSetup.fluceTweet
            }
        })
    }

}
