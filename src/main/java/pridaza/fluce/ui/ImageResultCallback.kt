/*
 * Callback for a possibly null file: a non-null file is wrapped as a GIF media item and added on
 * the UI thread.
 */
package pridaza.fluce.ui

import java.io.File

internal class ImageResultCallback(
    private val activity: DirectMessageChatActivity
) : (File?) -> Unit {
    override fun invoke(path: File?) {
        if (path != null) {
            activity.runOnUiThread({
                val item = NewTweetActivity.MediaItem("image/gif", path)
                activity.addMediaItem(item)
            })
        }
    }
}
