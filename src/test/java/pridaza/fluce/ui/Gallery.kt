/*
 * Gives the app a media store with exactly one picture. galleryPicture writes an image from
 * Web.image into gallery.png in the app's cache directory. It then registers a content provider
 * under the media store authority whose queries all return that one file. Insert, delete, update
 * and type lookups change nothing.
 */
package pridaza.fluce.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.shadows.ShadowContentResolver
import pridaza.fluce.Phone
import standin.Web
import java.io.File

/** The phone's picture gallery (the media store) holding one generated picture; returns its file. */
fun Phone.galleryPicture(): File {
    val picture = File(app.cacheDir, "gallery.png").apply { writeBytes(Web.image(120, 90, 7, "png")) }
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        // Uri, projection, selection and sort are ignored, so every query gets the same single
        // row: id 1 and the file's path.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)).apply { addRow(arrayOf<Any>(1L, picture.path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    })
    return picture
}
