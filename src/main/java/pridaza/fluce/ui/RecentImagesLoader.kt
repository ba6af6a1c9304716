/*
 * Background loader that queries the device's images, newest ID first, and fills the media adapter
 * on the UI thread. It first appends a "more" entry, then inserts up to 20 file paths, each just
 * before that entry, so "more" stays last.
 */
package pridaza.fluce.ui

import android.provider.MediaStore
import org.jetbrains.anko.AnkoAsyncContext

internal class RecentImagesLoader(
    private val activity: DirectMessageChatActivity
) : (AnkoAsyncContext<DirectMessageChatActivity>) -> Unit {
    override fun invoke(p: AnkoAsyncContext<DirectMessageChatActivity>) {
        val proj = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)
        // Sorting by _ID descending puts the most recently added rows first.
        val cursor = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media._ID + " DESC")

        activity.runOnUiThread({
            activity.mediaItemAdapter!!.items.add("more")
            activity.mediaItemAdapter!!.notifyItemInserted(0)
        })

        if (cursor.moveToFirst()) {
            val id = cursor.getColumnIndex(MediaStore.Images.Media.DATA)

            var count = 0

            do {
                // Read on this thread; the cursor moves on before the UI runs
                val fullPath = cursor.getString(id)
                activity.runOnUiThread({
                    // Inserting at size - 1 keeps "more" last; e.g. with [more], the path goes to
                    // index 0, size becomes 2, and index 0 is notified.
                    activity.mediaItemAdapter!!.items.add(activity.mediaItemAdapter!!.items.size - 1, fullPath)
                    activity.mediaItemAdapter!!.notifyItemInserted(activity.mediaItemAdapter!!.items.size - 2)
                })


                count += 1
            } while (cursor.moveToNext() && count < 20)
        }
        cursor.close()
    }
}
