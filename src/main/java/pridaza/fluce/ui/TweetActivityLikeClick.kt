/*
 * Toggles the like state of the shown tweet when tapped. The local isFavorited flag decides
 * between like and unlike through the tweet handler for the current account. The like icon and
 * label are recolored at once, and the flipped tweet is written back to the activity.
 */
package pridaza.fluce.ui

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableTextView

internal class TweetActivityLikeClick(private val tweetSetup: TweetSetupRunnable): View.OnClickListener {

    override fun onClick(view: View) {
        //like the tweet if it isn't liked yet, otherwise unlike it
        if(!tweetSetup.fluceTweet.isFavorited) {
            Fluce.tweetHandler.likeTweet(tweetSetup.fluceTweet.id, Fluce.accountHandler.currentAccount!!)
            // likeColor is a color resource id resolved through ContextCompat, while
            // staticIconColor is already a color value and is used as is.
            tweetSetup.likeDrawable.setColorFilter(ContextCompat.getColor(tweetSetup.tweetActivity.activity, tweetSetup.likeColor), PorterDuff.Mode.SRC_IN)
            tweetSetup.tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(tweetSetup.likeDrawable)
            tweetSetup.tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(ContextCompat.getColor(tweetSetup.tweetActivity.activity, tweetSetup.likeColor))
        }else {
            Fluce.tweetHandler.unlikeTweet(tweetSetup.fluceTweet.id, Fluce.accountHandler.currentAccount!!)
            tweetSetup.likeDrawable.setColorFilter(tweetSetup.staticIconColor, PorterDuff.Mode.SRC_IN)
            tweetSetup.tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(tweetSetup.likeDrawable)
            tweetSetup.tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(tweetSetup.staticIconColor)
        }

        // Flipped only after the branch, because the branch reads the old value.
        tweetSetup.fluceTweet.isFavorited = !tweetSetup.fluceTweet.isFavorited
        tweetSetup.tweetActivity.fluceTweet = tweetSetup.fluceTweet
    }

}
