/*
 * Opens a system chooser for any video content and starts it for a result tagged with the
 * activity's requestCodeVideo. It then applies the enter transition to the activity.
 */
package pridaza.fluce.ui

import android.content.Intent

import pridaza.fluce.appendEnterTransition

class PickVideoAction(private val listener: VideoChooserClickListener) : () -> Unit{
    override fun invoke() {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        listener.activity.startActivityForResult(Intent.createChooser(intent, ""), listener.activity.requestCodeVideo)
        appendEnterTransition(listener.activity)
    }
}
