package pridaza.fluce.ui

import java.io.File

class ResultFileHandler(private val activity: NewTweetActivity) : (File?) -> Unit {
    override fun invoke(p1: File?) {
        // A null file means nothing was picked, so no item is added.
        if (p1 != null) {
            activity.runOnUiThread {
                //TODO search if gif
                val mediaItem = NewTweetActivity.MediaItem("image/gif", p1)
                activity.addMediaItem(mediaItem)
                activity.updateTweetButton()
            }
        }
    }
}
