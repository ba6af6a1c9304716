/*
 * Runs off the UI thread to query MediaStore for the newest images, up to 20, and passes each file
 * path to the UI thread to add to the media adapter. A "more" entry is added first, and each path
 * is inserted just before it, so "more" always stays last.
 */
package pridaza.fluce.ui

import android.provider.MediaStore

import org.jetbrains.anko.AnkoAsyncContext

class LastImagesLoader(private val activity: NewTweetActivity) : (AnkoAsyncContext<NewTweetActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<NewTweetActivity>) {
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)

        // Sorting by _ID descending puts the most recently added images first.
        val cursor = activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC")

        activity.runOnUiThread {
            activity.mediaItemAdapter!!.items.add("more")
            activity.mediaItemAdapter!!.notifyItemInserted(0)
        }

        if (cursor.moveToFirst()) {
            var i = 0
            do {
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))

                activity.runOnUiThread {
                    // Inserting at size - 1 places the path before "more". For example,
                    // ["a","more"] becomes ["a","b","more"], and size - 2 = 1 is the new row.
                    activity.mediaItemAdapter!!.items.add(activity.mediaItemAdapter!!.items.size - 1, fileName)
                    activity.mediaItemAdapter!!.notifyItemInserted(activity.mediaItemAdapter!!.items.size - 2)
                }
                // When i reaches 20 the loop condition fails, so at most 20 paths are queued.
                i++
            } while (cursor.moveToNext() && i < 20)
        }

        cursor.close()
    }
}
