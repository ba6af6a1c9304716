/*
 * Handles the dialog button that saves the unsent tweet as a draft and then leaves the screen. A
 * background task copies each attached media file into a draft folder under the app's files
 * directory and records its type and MIME type. It also stores the edit text's content, converts
 * the draft to JSON with gson, URL-encodes it as UTF-8 and inserts it into tweet_drafts with its
 * identifier. Any exception only shows a toast on the main looper. onBackPressedCompat is called
 * right after the task is scheduled, without waiting for it to end.
 */
package pridaza.fluce.ui

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.items.FluceDraft
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import org.apache.commons.io.FileUtils
import org.jetbrains.anko.doAsync

/**
 * drafts creation and back to home
 */
internal class BackPressedListener(private val activity: NewTweetActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        activity.runOnUiThread {
            activity.doAsync {
                try {
                    val draft = FluceDraft()

                    activity.mediaItems.forEach {
                        val item = FluceDraft.MediaItem()

                        val dir = activity.filesDir.path + "/" + "draft/"
                        // mkdir's result is ignored, so a folder that already exists does not stop
                        // the copy.
                        File(dir).mkdir()

                        // A random UUID name that keeps the extension, e.g. "clip.mp4" becoming
                        // "<uuid>.mp4", means copies from different drafts don't overwrite each
                        // other.
                        val newFile = File(activity.filesDir.path + "/draft/" + UUID.randomUUID() + "." + it.file.extension)
                        FileUtils.copyFile(it.file, newFile)
                        item.filePath = newFile.path

                        // Every type other than VIDEO or GIF is stored as IMAGE.
                        item.mediaType = when (it.mediaType) {
                            NewTweetActivity.MediaType.VIDEO -> FluceDraft.MediaType.VIDEO
                            NewTweetActivity.MediaType.GIF -> FluceDraft.MediaType.GIF
                            else -> FluceDraft.MediaType.IMAGE
                        }
                        item.mimeType = it.mimeType
                        draft.mediaItems.add(item)
                    }

                    val editText = activity.findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content)
                    draft.text = editText.text.toString()
                    // The id and the encoded JSON are passed as bound arguments, not joined into
                    // the SQL text.
                    Fluce.storageHandler.database.execSQL("INSERT INTO tweet_drafts (identifier,draft) VALUES (?,?)", arrayOf<Any?>(draft.identifier, URLEncoder.encode(Fluce.gson.toJson(draft), "utf-8")))
                } catch (e: Exception) {
                    val appContext = activity.applicationContext
                    // The application context and main-looper post allow the toast to be shown
                    // from the background task.
                    Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, "Could not save draft", Toast.LENGTH_LONG).show() }
                }
            }
            onBackPressedCompat(activity)
        }
    }
}
