/*
 * Opens the uCrop editor on a private copy of a media item, with toolbar and status bar colors
 * taken from the current design. Before launching, it stores a callback in
 * activity.currentModification that takes the edited file, points the media item at it, puts the
 * item back into activity.mediaItems and refreshes its preview.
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

class EditMediaItemClickListener(val activity: NewTweetActivity, val mediaItem: NewTweetActivity.MediaItem, val mediaItemView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        val editFileRandomId = activity.cacheDir.path + "/edit/"
        // The return value is ignored, so an existing edit folder is not an error.
        File(editFileRandomId).mkdir();

        // A random UUID name keeps earlier edits from being overwritten, and the original
        // extension is kept.
        val editFile = activity.cacheDir.path + "/edit/" + UUID.randomUUID() + "." + mediaItem.file.extension

        val savePath = File(editFile)

        // The copy is made before uCrop starts, so the output path already holds the unedited
        // image.
        FileUtils.copyFile(mediaItem.file, savePath)

        val currentDesign = Fluce.designHandler.currentDesign

        val uCropOptions = UCrop.Options()

        // Each color is applied only when the design defines that key; otherwise uCrop keeps its
        // default.
        if (currentDesign?.designProperties?.containsKey("toolbar_background") == true) {
            uCropOptions.setToolbarColor(currentDesign.designProperties.get("toolbar_background")!!.color)
        }

        if (currentDesign?.designProperties?.containsKey("toolbar_primary_text_color") == true) {
            uCropOptions.setToolbarWidgetColor(currentDesign.designProperties.get("toolbar_primary_text_color")!!.color)
        }

        if (currentDesign?.designProperties?.containsKey("status_bar") == true) {
            uCropOptions.setStatusBarColor(currentDesign.designProperties.get("status_bar")!!.color)
        }

        // This callback must be set before uCrop starts, because the activity calls it with the
        // edited file once editing finishes.
        activity.currentModification = { f: File ->
            mediaItem.file = f

            val elementWithIdentifier = activity.mediaItems.find { o -> o.identifier.equals(mediaItem.identifier) }

            if (elementWithIdentifier != null) {
                // The item is replaced at its old index so its position in the list stays the
                // same.
                val indexOf = activity.mediaItems.indexOf(elementWithIdentifier)
                activity.mediaItems.set(indexOf, mediaItem)
            } else {
                // If no entry has this identifier, the item is added at the end.
                activity.mediaItems.add(mediaItem)
            }

            val mediaElementPreview = mediaItemView.findViewById(R.id.media_element_preview) as ImageView
            mediaItem.intoImageView(mediaElementPreview, activity.instance)
        }

        UCrop.of(Uri.fromFile(mediaItem.file), Uri.fromFile(savePath)).withOptions(uCropOptions).start(activity.instance)
    }
}
