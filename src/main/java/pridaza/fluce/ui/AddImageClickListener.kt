/*
 * Click handler that opens ImageSelectorActivity for a result under the activity's
 * requestCodeFile, so the chat activity can match what comes back, then applies
 * appendEnterTransition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition

internal class AddImageClickListener(
    private val adapter: DirectMessageChatActivity.MediaItemAdapter
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.activity.instance.startActivityForResult(
            Intent(adapter.activity.instance, ImageSelectorActivity::class.java),
            adapter.activity.requestCodeFile
        )
        adapter.activity.appendEnterTransition()
    }
}
