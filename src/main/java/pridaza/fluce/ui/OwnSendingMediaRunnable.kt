/*
 * Runnable that shows a sent message's media in its view holder, loads the image into it, and
 * hides the text view when the text is empty or a single space.
 */
package pridaza.fluce.ui

import android.view.View
import pridaza.fluce.items.FluceDirectMessage
import kotlin.jvm.internal.Ref

internal class OwnSendingMediaRunnable(
    private val adapter: DirectMessageChatActivity.DirectMessageChatAdapter,
    private val viewHolder: DirectMessageChatActivity.DirectMessageChatAdapter.DirectMessageChatViewHolderOwnSending,
    private val directMessage: FluceDirectMessage,
    private val directMessageText: Ref.ObjectRef<String>
) : Runnable {
    override fun run() {
        viewHolder.media.visibility = View.VISIBLE
        directMessage.mediaItem!!.intoImageView(viewHolder.image, adapter.activity.instance)

        // The shared ref is read when run, so text set after construction is the text checked.
        if (directMessageText.element.isEmpty() || (directMessageText.element.length == 1 && directMessageText.element.contains(" "))) {
            viewHolder.text.visibility = View.GONE
        }
    }
}
