/*
 * Copies the chosen media file into a new cache file, colors the UCrop screen from the current
 * design, stores a callback that swaps in a new file, and launches UCrop.
 */
package pridaza.fluce.ui

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.yalantis.ucrop.UCrop
import pridaza.fluce.Fluce
import pridaza.fluce.R
import java.io.File
import java.util.UUID
import org.apache.commons.io.FileUtils

internal class CropClickListener(
    private val activity: DirectMessageChatActivity,
    private val mediaItem: NewTweetActivity.MediaItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        // mkdir creates only the last folder and its result is ignored, so an existing edit folder
        // is fine.
        File(activity.cacheDir.path + "/edit/").mkdir()

        // A random UUID gives each crop target its own name while keeping the source extension,
        // e.g. photo.jpg becomes <uuid>.jpg.
        val destination = File(activity.cacheDir.path + "/edit/" + UUID.randomUUID() + "." + mediaItem.file.extension)

        FileUtils.copyFile(mediaItem.file, destination)

        val design = Fluce.designHandler.currentDesign

        val options = UCrop.Options()

        // Each color is set only when the design defines that key; otherwise UCrop keeps its own
        // default.
        if (design != null && design.designProperties.containsKey("toolbar_background")) {
            options.setToolbarColor(design.designProperties["toolbar_background"]!!.color)
        }

        if (design != null && design.designProperties.containsKey("toolbar_primary_text_color")) {
            options.setToolbarWidgetColor(design.designProperties["toolbar_primary_text_color"]!!.color)
        }

        if (design != null && design.designProperties.containsKey("status_bar")) {
            options.setStatusBarColor(design.designProperties["status_bar"]!!.color)
        }

        // When run with a file, this lambda points the item at that file, makes it the activity's
        // media item and reloads the chat preview.
        activity.currentModification = {
            mediaItem.file = it
            activity.mediaItem = mediaItem
            mediaItem.intoImageView(activity.findViewById<ImageView>(R.id.chat_media_preview), activity.instance)
        }

        // UCrop reads the original file and writes its output to the cache copy given as
        // destination.
        UCrop.of(Uri.fromFile(mediaItem.file), Uri.fromFile(destination))
            .withOptions(options)
            .start(activity.instance)
    }
}
