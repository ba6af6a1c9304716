/*
 * Once activity.accessRequest runs its block, opens the drafts screen with request code 1337 so
 * its result can be matched, then applies the enter transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View
import pridaza.fluce.appendEnterTransition

/**
 * tweet-drafts listener
 */
internal class DraftsListener(private val activity: NewTweetActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.accessRequest {
            activity.startActivityForResult(Intent(activity, TweetDraftsActivity::class.java), 1337)
            appendEnterTransition(activity)
        }
    }
}
