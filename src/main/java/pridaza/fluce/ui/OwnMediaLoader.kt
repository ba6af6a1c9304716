/*
 * Performs the same background load as OtherMediaLoader, but fills the
 * DirectMessageChatViewHolderOwn row. The image is fetched and decoded off the UI thread, then
 * cached and displayed on it, with a tap handler for either photo or video. Any exception raised
 * before the switch to the UI thread hides the image.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.utilities.Utils

import org.jetbrains.anko.AnkoAsyncContext

class OwnMediaLoader(private val activity: DirectMessageChatActivity,
                     private val mediaUrl: String,
                     private val viewHolder: DirectMessageChatActivity.DirectMessageChatAdapter.DirectMessageChatViewHolderOwn,
                     private val directMessage: FluceDirectMessage,
                     private val directMessageText: String) : (AnkoAsyncContext<DirectMessageChatActivity.DirectMessageChatAdapter>) -> Unit {
  override fun invoke(it: AnkoAsyncContext<DirectMessageChatActivity.DirectMessageChatAdapter>) {
    try {
      // The decoded bitmap exists only after use has closed the stream. A null current account
      // fails here and ends in the catch.
      val bitmap = Fluce.accountHandler.currentAccount!!.twitter.getDMImageAsStream(mediaUrl).use { stream -> BitmapFactory.decodeStream(stream) }
      activity.runOnUiThread {
        activity.bitmapCache.put(mediaUrl, bitmap)

        viewHolder.image.setImageBitmap(bitmap)
        // The type of the first media entity alone picks the tap action, so an empty entity list
        // cannot reach this line safely.
        if (directMessage.mediaEntities[0].type == PridaZaEntity.MediaType.PHOTO) {
          viewHolder.media.setOnClickListener {
            Utils.showImage(
                activity.instance as Activity,
                System.currentTimeMillis().toString(),
                bitmap,
                mediaUrl
            )
          }
        } else {
          viewHolder.play.visibility = View.VISIBLE
          viewHolder.media.setOnClickListener {
            Utils.playVideo(activity.instance as Activity, mediaUrl, true)
          }
        }
        // A single-space text counts as empty: " " and "" both hide the text view, while "a" does
        // not.
        if (directMessageText.isEmpty()
                || (directMessageText.length == 1 && directMessageText.contains(" "))) {
          viewHolder.text.visibility = View.GONE
        }
      }
    } catch (e: Exception) {
      activity.runOnUiThread {
        viewHolder.image.visibility = View.GONE
      }
    }
  }
}
