/*
 * Click handler for one thumbnail: wraps the path at its position as a JPEG media item and passes
 * it to addMediaItem.
 */
package pridaza.fluce.ui

import android.view.View
import java.io.File

internal class MediaItemClickListener(
    private val adapter: DirectMessageChatActivity.MediaItemAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val item = NewTweetActivity.MediaItem("image/jpeg", File(adapter.items[position]))
        adapter.activity.addMediaItem(item)
    }
}
