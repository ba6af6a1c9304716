/*
 * Click handler that hides the holder's tweetMediaBlock view and then fills the same row through
 * the shared media loader.
 */
package pridaza.fluce.utilities

import android.view.View

import pridaza.fluce.views.TweetTimelineAdapter

internal class BindTweetMediaBlockClick(private val holder: TweetTimelineAdapter.TweetViewHolder,
                                        private val loadMedia: BindTweetLoadMedia) : View.OnClickListener {

    override fun onClick(view: View) {
        holder.tweetMediaBlock.visibility = View.GONE
        loadMedia.loadMedia()
    }
}
