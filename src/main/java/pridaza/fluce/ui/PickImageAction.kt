/*
 * Opens a system chooser for any image content and starts it for a result tagged with the
 * activity's requestCodeImage. It then applies the enter transition to the activity.
 */
package pridaza.fluce.ui

import android.content.Intent

import pridaza.fluce.appendEnterTransition

class PickImageAction(private val listener: ImageChooserClickListener) : () -> Unit{
    override fun invoke() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        listener.activity.startActivityForResult(Intent.createChooser(intent, ""), listener.activity.requestCodeImage)
        appendEnterTransition(listener.activity)
    }
}
