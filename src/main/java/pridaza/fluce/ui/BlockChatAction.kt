/*
 * Marks the chat activity as blocked, then hides the send controls on the UI thread.
 */
package pridaza.fluce.ui

class BlockChatAction(val activity: DirectMessageChatActivity) : () -> Unit{
    override fun invoke() {
        // Block messaging
        activity.blocked = true

        // Remove send ui
        activity.runOnUiThread(HideChatControlsRunnable(this))
    }
}
