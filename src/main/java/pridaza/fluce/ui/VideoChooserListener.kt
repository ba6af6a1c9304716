/*
 * Once activity.accessRequest runs its block, opens a system chooser for any video content with an
 * empty title, using requestCodeVideo so the result can be matched, then applies the enter
 * transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition

/**
 * choose video for tweet
 */
internal class VideoChooserListener(private val activity: NewTweetActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.accessRequest {
            val intent = Intent()
            intent.type = "video/*"
            intent.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResult(Intent.createChooser(intent, ""), activity.requestCodeVideo)
            appendEnterTransition(activity)
        }
    }
}
