package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import pridaza.fluce.R
import pridaza.fluce.items.FluceTweet

/**
 * Callback for result of loading timeline for mention
 * @property view view that display timeline
 * @property activity activity that display timeline
 */
internal class MentionTimelineCallback(val view: StatusTimelineView,
                                       val activity: AppCompatActivity) : ((ArrayList<FluceTweet>?) -> Unit) {

    /**
     * A null list means the download failed; a non-null list, even an empty one, replaces the
     * timeline via the runnable.
     */
    override fun invoke(tweets: ArrayList<FluceTweet>?) {
        if (tweets != null) {
            activity.runOnUiThread(MentionTimelineUpdateRunnable(view, tweets))
        } else {
            //Unable to downloand tweets.
            activity.runOnUiThread {
                // Toast needs the UI thread, so the failure message is posted there too.
                Toast.makeText(activity, activity.getString(R.string.loading_tweets_failure),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
}
