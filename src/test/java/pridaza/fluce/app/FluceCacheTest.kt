/*
 * Exercises FluceCache directly, with no launched app. Tweets are kept apart per account, so an id
 * stored under one account is a miss under another. When getTweet's third flag is set, a miss is
 * fetched in the background through the account's tokens. Its callback can then run on another
 * thread, so that test passes the answer through a blocking queue. Update callbacks are registered
 * under a UUID and stay live until they are removed with that same UUID.
 */
package pridaza.fluce.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser
import standin.StandIn
import standin.shared
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FluceCacheTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so each test gets an empty
     * cache.
     */
    private val cache = FluceCache()

    /**
     * The screen name is the userid with an "a" in front. The token values are dummies, and only
     * the background test overwrites them with real ones from StandIn.
     */
    private fun account(userid: String) = FluceOauthAccount().apply { this.userid = userid; screenName = "a$userid"; accessToken = "t"; accessSecret = "s" }

    private fun tweet(id: Long) = FluceTweet().apply { this.id = id }

    @Test
    fun `a synchronous lookup answers before it returns, with null on a miss and per account`() {
        val results = ArrayList<FluceTweet?>()
        cache.addTweet(account("1"), tweet(5))
        // With the background flag false, each callback runs before getTweet returns. So results
        // fills in call order: a hit on 5, a miss on 6, and a miss on 5 for account 2, which never
        // stored it.
        cache.getTweet(account("1"), 5, false, false) { results += it }
        cache.getTweet(account("1"), 6, false, false) { results += it }
        cache.getTweet(account("2"), 5, false, false) { results += it }
        assertEquals(listOf(5L, null, null), results.map { it?.id })
    }

    @Test
    fun `a miss loaded in background fetches the tweet from the account's client and keeps it`() {
        val standIn = StandIn.shared()
        val author = standIn.user("cacheauthor")
        val posted = standIn.tweet(author, "cached tweet")
        val reader = standIn.user("cachereader")
        val token = standIn.token(reader)
        val account = account(reader.id.toString()).apply { accessToken = token.first; accessSecret = token.second }
        val answer = ArrayBlockingQueue<Any>(1)
        // The queue rejects nulls, so a null answer is put as the string "null".
        cache.getTweet(account, posted.id, true, false) { answer.put(it ?: "null") }
        assertEquals("cached tweet", (answer.poll(10, TimeUnit.SECONDS) as FluceTweet).text)
        // The fetched tweet was kept, so the synchronous read now finds it without another fetch.
        assertEquals(posted.id, cache.getTweetSync(account, posted.id)!!.id)
        // Id 99 was never posted, so the background fetch answers null.
        cache.getTweet(account, 99, true, false) { answer.put(it ?: "null") }
        assertEquals("null", answer.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun `adding and updating tell the callbacks of that account and of users, until removed`() {
        val seen = ArrayList<String>()
        val id = UUID.randomUUID()
        // Tweet callbacks are tied to account userid "1", while user callbacks take no account.
        cache.addTweetUpdateCallback("1", id) { seen += "tweet ${it.id}" }
        cache.addUserUpdateCallback(id) { seen += "user ${it.id}" }
        cache.addTweet(account("1"), tweet(7))
        // Account 2's tweet reaches no callback, so "tweet 8" never appears in seen.
        cache.addTweet(account("2"), tweet(8))
        cache.updateUser(FluceUser().apply { this.id = 3 })
        // Once both callbacks are removed by the same UUID, tweet 9 and user 4 below notify
        // nothing.
        cache.removeTweetUpdateCallback(id)
        cache.removeUserUpdateCallback(id)
        cache.addTweet(account("1"), tweet(9))
        cache.addUser(FluceUser().apply { this.id = 4 })
        assertEquals(listOf("tweet 7", "user 3"), seen)
        // updateUser also stored user 3, though it was never added first.
        assertEquals(3L, cache.getUserSync(3)!!.id)
    }
}
