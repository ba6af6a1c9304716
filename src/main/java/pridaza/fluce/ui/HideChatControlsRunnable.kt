/*
 * BlockChatAction posts this runnable to turn the chat input into a read-only notice. The text
 * field shows the error placeholder, centred, and stops taking key input. The send and file
 * buttons are removed from the layout. It changes views, so it must run on the UI thread.
 */
package pridaza.fluce.ui

import android.view.View

import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableImageView

class HideChatControlsRunnable(private val action: BlockChatAction) : Runnable{
    override fun run() {
        action.activity.findViewById<CustomizableEditText>(R.id.chat_text).hint = action.activity.getString(R.string.direct_message_chat_placeholder_error)
        action.activity.findViewById<CustomizableEditText>(R.id.chat_text).textAlignment = View.TEXT_ALIGNMENT_CENTER
        action.activity.findViewById<CustomizableEditText>(R.id.chat_text).setClickable(false)
        action.activity.findViewById<CustomizableEditText>(R.id.chat_text).setKeyListener(null)
        action.activity.findViewById<CustomizableImageView>(R.id.chat_send).visibility = View.GONE
        action.activity.findViewById<CustomizableImageView>(R.id.chat_file).visibility = View.GONE
    }
}
