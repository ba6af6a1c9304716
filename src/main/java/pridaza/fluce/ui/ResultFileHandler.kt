/*
 * Adds a returned file as a media item on the UI thread and refreshes the tweet button.
 */
package pridaza.fluce.ui

import java.io.File

class ResultFileHandler(private val activity: NewTweetActivity) : (File?) -> Unit {
    override fun invoke(file: File?) {
        // A null file, meaning nothing was returned, is silently ignored.
        if (file != null) {
            activity.runOnUiThread {
                //TODO search if gif
                val mediaItem = NewTweetActivity.MediaItem("image/gif", file)
                activity.addMediaItem(mediaItem)
                activity.updateTweetButton()
            }
        }
    }
}
