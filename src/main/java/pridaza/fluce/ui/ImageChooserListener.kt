/*
 * Once activity.accessRequest runs its block, opens a system chooser for any image content with an
 * empty title, using requestCodeImage so the result can be matched, then applies the enter
 * transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition

/**
 * choose image for tweet
 */
internal class ImageChooserListener(private val activity: NewTweetActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.accessRequest {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResult(Intent.createChooser(intent, ""), activity.requestCodeImage)
            appendEnterTransition(activity)
        }
    }
}
