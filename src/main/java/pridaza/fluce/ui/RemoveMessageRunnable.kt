/*
 * After a successful send, removes the pending entry from the chat list on the UI thread.
 */
package pridaza.fluce.ui

/**
 *  Remove sending items from list
 */
class RemoveMessageRunnable(private val task : SendDirectMessageTask) : Runnable{

    override fun run() {
        // Matching by sendingIdentifier also finds a list copy that is not this same object, and
        // only the first match is removed.
        val message = task.activity.directMessageChatAdapter!!.items.firstOrNull { it.sendingIdentifier ==
                task.directMessage.sendingIdentifier }
        message?.let {
            task.activity.directMessageChatAdapter!!.items.remove(it)
        }
        task.activity.directMessageChatAdapter!!.items.remove(task.directMessage)
        task.activity.directMessageChatAdapter!!.notifyDataSetChanged()
    }
}
