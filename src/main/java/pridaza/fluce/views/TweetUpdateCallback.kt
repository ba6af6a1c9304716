/*
 * Merges an updated tweet into the home timeline and refreshes the counter of tweets scrolled
 * past. It replaces the stored copy and writes it to the cache only when the incoming copy is
 * newer. It updates the counter from the layout manager's position on the UI thread even when
 * nothing was replaced.
 */
package pridaza.fluce.views

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import pridaza.fluce.R
import pridaza.fluce.app.FluceHomeTimelineHandler
import pridaza.fluce.items.FluceTweet

class TweetUpdateCallback(val view: StatusTimelineView, val homeTimeline: FluceHomeTimelineHandler.HomeTimeline, val activity: AppCompatActivity, val linearLayoutManager: LinearLayoutManager) : (FluceTweet) -> Unit {

    override fun invoke(tweet: FluceTweet) {
        //replace an older version of the tweet with the updated one
        var index = -1
        // The loop scans the whole list without breaking, so if several entries match, the last
        // one wins. A stored copy with an equal or later timestamp is left as it is.
        for(i in 0 until homeTimeline.tweets.size){
            if(homeTimeline.tweets[i].id == tweet.id && homeTimeline.tweets[i].lastUpdated.time < tweet.lastUpdated.time){
                index = i
            }
        }
        if(index != -1) {
            homeTimeline.tweets[index] = tweet
            homeTimeline.addToCache(tweet)
        }

        activity.runOnUiThread {
            //show the number of tweets above the first fully visible one
            val firstVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
            // Position 0 means the top tweet is in full view and -1 means no item is fully
            // visible, so both hide the counter. Position 3 shows "3".
            if(firstVisible <= 0){
                view.relativeLayout.findViewById<LinearLayout>(R.id.status_timeline_counter).visibility = View.GONE
            }else{
                view.relativeLayout.findViewById<LinearLayout>(R.id.status_timeline_counter).visibility = View.VISIBLE
                view.relativeLayout.findViewById<TextView>(R.id.status_timeline_counter_number).setText("" + (firstVisible))
            }
        }
    }
}
