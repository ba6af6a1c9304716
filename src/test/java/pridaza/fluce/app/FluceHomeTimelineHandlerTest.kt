/*
 * Drives FluceHomeTimelineHandler against seeded StandIn data. The first load of the home timeline
 * must leave out replies addressed to the account and must not list a retweeted tweet twice. A
 * second call given only a max id must then append the older tweets below. The seeding makes the
 * feed slightly longer than one first load, so the oldest three items are left for that second
 * call.
 */
package pridaza.fluce.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.signIn
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class FluceHomeTimelineHandlerTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    @Test
    fun `a page below a max id alone adds only older tweets, and replies to the account and retweets of listed tweets stay out`() {
        val me = user("pm"); val a = user("pa"); val b = user("pb")
        standIn.follow(me, a); standIn.follow(me, b)
        standIn.tweet(a, "Oldest")
        val tweets = (1..199).map { standIn.tweet(a, "Filler $it") }
        standIn.retweet(b, tweets[150].id)
        standIn.tweet(a, "@${me.screenName} a reply to you", replyTo = standIn.tweet(me, "Mine").id)
        val phone = Phone()
        val timeline = Fluce.homeTimelineHandler.getHomeTimeline(signIn(phone, me.screenName))
        // "Mine" is the newest item of the feed, so seeing it shows the first load has arrived.
        phone.until { timeline.tweets.any { it.text == "Mine" } }
        val texts = timeline.tweets.map { it.text }
        // Newest first, the feed is Mine, the reply, the retweet of Filler 151 and Filler 199 down
        // to Filler 3, which is 200 items. Filler 2, Filler 1 and Oldest lie below them, and the
        // retweet must not add a second Filler 151.
        assertTrue(texts.none { "a reply to you" in it } && texts.count { it == "Filler 151" } == 1 && "Filler 2" !in texts)

        var answer: Boolean? = null
        // Only the max id is given, set to the oldest tweet shown, so the answer may hold only
        // older tweets.
        timeline.loadHomeTimeline(1, 200, null, timeline.tweets.last().id) { answer = it }
        phone.until { answer != null }
        assertEquals(true, answer)
        assertEquals(texts + listOf("Filler 2", "Filler 1", "Oldest"), timeline.tweets.map { it.text })
    }
}
