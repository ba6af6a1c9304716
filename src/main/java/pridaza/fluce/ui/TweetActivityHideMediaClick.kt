/*
 * Click handler that removes the tweet's media block from the layout with GONE, so it takes no
 * space, and then invokes loadMedia.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import pridaza.fluce.R

internal class TweetActivityHideMediaClick(private val tweetSetup: TweetSetupRunnable, private val loadMedia: TweetMediaSetup): View.OnClickListener {

    override fun onClick(view: View) {
        tweetSetup.tweetActivity.findViewById<LinearLayout>(R.id.tweet_media_block).visibility = View.GONE

        loadMedia()
    }

}
