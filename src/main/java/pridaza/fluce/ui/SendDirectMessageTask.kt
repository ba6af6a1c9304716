/*
 * Job run with Anko's async context that sends one direct message to the chat partner. If there is
 * a media item, it uploads it first and passes its id along with the text. List changes are posted
 * to the UI thread: success removes the pending entry, and a TwitterException marks that entry as
 * failed.
 */
package pridaza.fluce.ui

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceDirectMessage

import org.jetbrains.anko.AnkoAsyncContext

import twitter4j.TwitterException

/**
 *  Send direct message to twitter services
 */
class SendDirectMessageTask(val activity : DirectMessageChatActivity, private val mediaItem: NewTweetActivity.MediaItem?, private val text : String,
                            val directMessage : FluceDirectMessage) : (AnkoAsyncContext<DirectMessageChatActivity>) -> Unit{
    override fun invoke(p1: AnkoAsyncContext<DirectMessageChatActivity>) {

        try {
            // Upload
            val imageId = if (mediaItem != null){
                val uploadedMedia = Fluce.accountHandler.currentAccount!!.twitter.uploadMediaEntity(mediaItem.file, mediaItem.mimeType, null)
                uploadedMedia.mediaId
            } else{
                -1L
            }

            val newDirectMessage = FluceDirectMessage()
            newDirectMessage.createFromDirectMessage(Fluce.accountHandler.currentAccount!!.twitter.sendDirectMessage(activity.partner!!.id, text, imageId))
            activity.runOnUiThread(RemoveMessageRunnable(this))
        }
        catch (te : TwitterException){
            te.printStackTrace()
            activity.runOnUiThread(MarkMessageErrorRunnable(this))
        }
    }
}
