/*
 * Turns the file path at a fixed adapter position into a JPEG media item, adds it, then refreshes
 * the tweet button.
 */
package pridaza.fluce.ui

import android.view.View

import java.io.File

class MediaItemPositionClickListener(val adapter: NewTweetActivity.MediaItemAdapter, val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val mediaItem = NewTweetActivity.MediaItem("image/jpeg", File(adapter.items[position]))
        adapter.activity.addMediaItem(mediaItem)
        adapter.activity.updateTweetButton()
    }
}
