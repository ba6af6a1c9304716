/*
 * After a failed send, replaces the pending entry in the chat list with the same message flagged
 * as an error.
 */
package pridaza.fluce.ui

/**
 * Mark item as error
 */
class MarkMessageErrorRunnable(private val task : SendDirectMessageTask) : Runnable{

    override fun run() {
        val message = task.activity.directMessageChatAdapter!!.items.firstOrNull { it.sendingIdentifier ==
                task.directMessage.sendingIdentifier }
        message?.let {
            task.activity.directMessageChatAdapter!!.items.remove(it)
        }
        task.directMessage.error = true
        // The message is re-inserted at index 0. Because the match is removed first, a repeated
        // failure does not add it twice.
        task.activity.directMessageChatAdapter!!.items.add(0, task.directMessage)
        task.activity.directMessageChatAdapter!!.notifyDataSetChanged()
    }
}
