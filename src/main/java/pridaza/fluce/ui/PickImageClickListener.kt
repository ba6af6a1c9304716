/*
 * Opens ImageSelectorActivity for a result using the activity's requestCodeFile, then applies the
 * enter transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

class PickImageClickListener(val adapter: NewTweetActivity.MediaItemAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        // The result comes back to the activity's result handling and is matched by
        // requestCodeFile.
        adapter.activity.instance.startActivityForResult(Intent(adapter.activity.instance, ImageSelectorActivity::class.java), adapter.activity.requestCodeFile)
        adapter.activity.appendEnterTransition()
    }
}
