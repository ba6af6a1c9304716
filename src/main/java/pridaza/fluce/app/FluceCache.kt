/*
 * Keeps tweets per account id and users by id in concurrent maps, and passes every write on to
 * registered listeners. addTweet and addUser are the only writers. getTweet and the getUser
 * overloads read the cache first and, when asked, fetch through the account's twitter client on a
 * doAsync thread, storing the result through those same writers. Listeners are keyed by a
 * caller-chosen UUID, so registering twice with one UUID replaces the first, and the caller
 * removes it by that UUID. Tweet listeners are bound to one account id; user listeners hear every
 * user.
 */
package pridaza.fluce.app

import android.os.Handler
import android.os.Looper

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.anko.doAsync

import pridaza.fluce.asFluceTweet
import pridaza.fluce.asFluceUser
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser

/**
 * The tweets (per account, as likes and retweets differ between accounts) and users seen by the
 * app. Adding or updating an entry tells the registered callbacks, on the main thread, as they
 * change views.
 */
class FluceCache {
    /**
     * Outer key is the account's userid string, inner key the tweet id; adding an id that is
     * already there replaces the entry whole.
     */
    private val tweets = ConcurrentHashMap<String, ConcurrentHashMap<Long, FluceTweet>>()
    private val users = ConcurrentHashMap<Long, FluceUser>()

    /**
     * Each value pairs the account userid the listener was registered for with the listener
     * itself; addTweet filters on that first element.
     */
    private val tweetUpdateCallbacks = ConcurrentHashMap<UUID, Pair<String, (FluceTweet) -> Unit>>()
    private val userUpdateCallbacks = ConcurrentHashMap<UUID, (FluceUser) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Creates the account's inner map on first use, so a read for an unknown account sees an empty
     * map instead of null, and leaves that empty map behind.
     */
    private fun accountTweets(userid: String) = tweets.getOrPut(userid) { ConcurrentHashMap() }

    private fun onMainThread(callback: () -> Unit) {
        // Runs inline when already on the main looper, so listeners fire before addTweet or
        // addUser returns there; from a doAsync thread they are posted and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) callback() else mainHandler.post(callback)
    }

    fun addTweet(account: FluceOauthAccount, tweet: FluceTweet) {
        accountTweets(account.userid)[tweet.id] = tweet
        // Only listeners registered with this account's userid run; a tweet added for account "12"
        // never reaches a listener registered for "34".
        tweetUpdateCallbacks.values.filter { it.first == account.userid }.forEach { onMainThread { it.second(tweet) } }
    }

    fun getTweetSync(account: FluceOauthAccount, id: Long): FluceTweet? = accountTweets(account.userid)[id]

    /**
     * Answers from the cache unless shouldDownload is set; a miss (or a download) fetches the
     * tweet on a background thread when shouldLoadInBackground is set, otherwise the callback
     * gets null at once. A failed fetch gives null.
     */
    fun getTweet(account: FluceOauthAccount, id: Long, shouldLoadInBackground: Boolean, shouldDownload: Boolean, callback: (FluceTweet?) -> Unit) {
        val cached = getTweetSync(account, id)
        if (cached != null && !shouldDownload) {
            callback(cached)
        } else if (!shouldLoadInBackground) {
            callback(cached)
        } else {
            doAsync {
                val tweet = try {
                    account.twitter.showStatus(id).asFluceTweet()
                } catch (e: Exception) {
                    null
                }
                if (tweet != null) {
                    // Storing both the tweet and its author means tweet and user listeners also
                    // hear about a fetched tweet.
                    addTweet(account, tweet)
                    addUser(tweet.user)
                }
                // The callback runs on the doAsync thread, not the main thread as the update
                // listeners do, so callers touching views must switch threads themselves.
                callback(tweet)
            }
        }
    }

    fun addUser(user: FluceUser) {
        users[user.id] = user
        userUpdateCallbacks.values.forEach { onMainThread { it(user) } }
    }

    /**
     * Same as addUser: the entry is replaced and every user listener is told.
     */
    fun updateUser(user: FluceUser) = addUser(user)

    fun getUserSync(id: Long): FluceUser? = users[id]

    fun getUser(account: FluceOauthAccount, id: Long, shouldLoadInBackground: Boolean, shouldDownload: Boolean, callback: (FluceUser?) -> Unit) {
        getUser(users[id], shouldLoadInBackground, shouldDownload, callback) { account.twitter.showUser(id) }
    }

    fun getUser(account: FluceOauthAccount, screenName: String, shouldLoadInBackground: Boolean, shouldDownload: Boolean, callback: (FluceUser?) -> Unit) {
        // Screen names match case-insensitively; the scan is linear in the number of cached users,
        // and if several match, the first one the map yields wins.
        val cached = users.values.firstOrNull { it.screenName.equals(screenName, true) }
        getUser(cached, shouldLoadInBackground, shouldDownload, callback) { account.twitter.showUser(screenName) }
    }

    private fun getUser(cached: FluceUser?, shouldLoadInBackground: Boolean, shouldDownload: Boolean, callback: (FluceUser?) -> Unit, load: () -> twitter4j.User) {
        // Answers synchronously, possibly with null, when the cached user may be used or
        // background loading is off; only the remaining case fetches.
        if ((cached != null && !shouldDownload) || !shouldLoadInBackground) {
            callback(cached)
            return
        }
        doAsync {
            val user = try {
                load().asFluceUser()
            } catch (e: Exception) {
                null
            }
            if (user != null) addUser(user)
            // As in getTweet, this callback runs off the main thread, and any exception from load
            // or asFluceUser becomes null.
            callback(user)
        }
    }

    fun addTweetUpdateCallback(userid: String, identifier: UUID, callback: (FluceTweet) -> Unit) {
        tweetUpdateCallbacks[identifier] = Pair(userid, callback)
    }

    fun addUserUpdateCallback(identifier: UUID, callback: (FluceUser) -> Unit) {
        userUpdateCallbacks[identifier] = callback
    }

    fun removeTweetUpdateCallback(identifier: UUID) {
        tweetUpdateCallbacks.remove(identifier)
    }

    fun removeUserUpdateCallback(identifier: UUID) {
        userUpdateCallbacks.remove(identifier)
    }
}
