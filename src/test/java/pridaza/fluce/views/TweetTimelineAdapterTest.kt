/*
 * Drives a home row's buttons on a tweet that starts off screen. Eleven tweets load, and the list
 * scrolls to position 10, where the first-posted tweet is expected. Each like and retweet press is
 * checked against the tweet's likedBy and retweets on StandIn. Reply and quote must open
 * NewTweetActivity with the matching extra.
 */
package pridaza.fluce.views

import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.R
import pridaza.fluce.ui.NewTweetActivity
import pridaza.fluce.ui.row
import pridaza.fluce.ui.signedIn
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class TweetTimelineAdapterTest {
    private val standIn = StandIn.shared()

    @Test
    fun `a home row's buttons like, unlike, retweet and undo it on the service and open reply and quote, also scrolled down`() {
        val me = standIn.user("rm" + standIn.nid()); val author = standIn.user("ra" + standIn.nid())
        standIn.follow(me, author)
        val tweet = standIn.tweet(author, "Press the row buttons")
        for (i in 1..10) standIn.tweet(author, "A newer tweet $i")
        val phone = signedIn(me)
        val list = phone.current!!.findViewById<RecyclerView>(R.id.status_recycler_view)
        // 11 is the pressed tweet plus its ten newer ones.
        phone.until { list.adapter!!.itemCount == 11 }
        list.scrollToPosition(10)
        phone.until { phone.row("Press the row buttons") != null }
        fun press(id: Int) { phone.row("Press the row buttons")!!.findViewById<View>(id).performClick() }

        press(R.id.tweet_like)
        phone.until { me.id in tweet.likedBy }
        press(R.id.tweet_like)
        phone.until { me.id !in tweet.likedBy }
        // Retweet and undo run twice, so a retweet made after an undo must also reach the service.
        for (round in 1..2) {
            press(R.id.tweet_retweet)
            phone.until { me.id in tweet.retweets }
            phone.settle()
            press(R.id.tweet_retweet)
            phone.until { me.id !in tweet.retweets }
        }

        val home = phone.current!!
        for ((button, extra) in listOf(R.id.tweet_reply to "reply", R.id.tweet_quote to "quote")) {
            press(button)
            phone.until { phone.current is NewTweetActivity }
            assertTrue(phone.current!!.intent.hasExtra(extra))
            phone.current!!.finish()
            // The same home instance must be current again before the next button is pressed.
            phone.until { phone.current === home }
        }
    }
}
