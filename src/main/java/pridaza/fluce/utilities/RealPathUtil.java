/*
 * Resolves a document URI to a file path. It takes the second colon-separated part of the document
 * id as an image row id and reads that row's data column from the external image store.
 */
package pridaza.fluce.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtil {

    @SuppressLint("NewApi")
    public static String getRealPathFromURI_API19(Context context, Uri uri) {

        String filePath = "";
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Bail early if the document id has no colon
        if (wholeID.split(":").length < 2)
            return null;

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                new String[] { id }, null);

        // A missing cursor gives null; if no row matches, the empty string set at the start is
        // returned.
        if (cursor == null) {
            return null;
        } else {

            try {
                int columnIndex = cursor.getColumnIndex(column[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            } catch (NullPointerException e) {
                return null;
            }

            return filePath;
        }
    }
}
