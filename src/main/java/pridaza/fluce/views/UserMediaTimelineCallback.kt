/*
 * Loads the next page of a user's media timeline and appends it to the media adapter. The page
 * number is kept in view.mediaTielinePage, which this callback both reads and advances, so
 * repeated calls walk forward through the pages.
 */
package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.view.View
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

/**
 * Callback for loading new tweets for user media timeline
 * @property view view that display timeline
 * @property activity activity that display timeline
 */
internal class UserMediaTimelineCallback(private val view: StatusTimelineView,
                                         private val fluceOauthAccount: FluceOauthAccount,
                                         private val screenName: String,
                                         private val activity: AppCompatActivity) : ((Long) -> Unit) {

    override fun invoke(p1: Long) {
        // The page is read when the request starts; p1 is not used.
        view.loadUserMediaTimelineTweets(fluceOauthAccount, screenName, 200, {
            if (it != null) {
                // The page advances only on success, off the UI thread, so a failed load asks for
                // the same page again next time.
                view.mediaTielinePage++
                activity.runOnUiThread {
                    view.relativeLayout.findViewById<CustomizableLinearLayout>(R.id.status_timeline_loading).visibility = View.GONE
                    // Appends without clearing, unlike a refresh, so earlier pages stay in the
                    // list.
                    view.mediaTimelineAdapter.tweetList.addAll(it)
                    view.mediaTimelineAdapter.notifyDataSetChanged()
                }
            }
        }, view.mediaTielinePage)
    }
}
