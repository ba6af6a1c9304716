/*
 * Keeps one home timeline for each account in Fluce.accountHandler, each holding an in-memory list
 * of tweets backed by its own SQLite table in the cache database. A new timeline creates its table
 * and reads the cached rows in the background. If no rows come back it fetches from the Twitter
 * API; otherwise it reports success and refetches only when the newest cached tweet is over five
 * minutes old. Fetched statuses are filtered, merged with the shared tweet cache by lastUpdated
 * and written to the table. The whole list is then sorted by rtDate and reduced to one tweet per
 * id, and listeners on each timeline hear about additions, deletions and load results.
 */
package pridaza.fluce.app

import android.content.Context

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceTweet

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections

import org.jetbrains.anko.doAsync

import twitter4j.Paging

/**
 * Lookups are keyed by userid: both getHomeTimeline overloads return the first matching timeline
 * and create and register one only when none matches, so these methods give each userid one
 * timeline.
 */
class FluceHomeTimelineHandler {

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    private val homeTimelines = ArrayList<HomeTimeline>()

    fun initialize(context: Context) {
        this.context = context

        // Creating each timeline here starts its table creation and cache load at once, in the
        // background.
        for (fluceOauthAccount in Fluce.accountHandler.fluceOauthAccounts) {
            getHomeTimeline(fluceOauthAccount)
        }
    }

    fun getHomeTimeline(fluceOauthAccount: FluceOauthAccount): HomeTimeline {
        // The filter yields all matches and the loop returns the first one; an empty result falls
        // through to creating a new timeline.
        for (homeTimeline in this.homeTimelines.filter { it.fluceOauthAccount.userid == fluceOauthAccount.userid }) {
            return homeTimeline
        }

        val homeTimeline = HomeTimeline(fluceOauthAccount)
        this.homeTimelines.add(homeTimeline)

        return homeTimeline
    }

    /**
     * Unlike the account overload, this one resolves the account by userid and returns null,
     * creating nothing, when no account has that userid.
     */
    fun getHomeTimeline(userid: String): HomeTimeline? {
        for (homeTimeline in this.homeTimelines.filter { it.fluceOauthAccount.userid == userid }) {
            return homeTimeline
        }

        val account = Fluce.accountHandler.getAccount(userid)

        if (account != null) {
            val homeTimeline = HomeTimeline(account)
            this.homeTimelines.add(homeTimeline)

            return homeTimeline
        }

        return null
    }

    class HomeTimeline(val fluceOauthAccount: FluceOauthAccount) {

        /**
         * The userid becomes part of the table name home_timeline_<userid> used by every SQL
         * statement in this class.
         */
        var userid = fluceOauthAccount.userid

        /**
         * Newest first after a load, and addTweetEntry inserts at index 0 to keep that order.
         */
        val tweets = ArrayList<FluceTweet>()

        private val callbacks = ArrayList<(FluceTweet) -> Unit>()
        private val deletionCallbacks = ArrayList<(Long) -> Unit>()
        private val loadCallbacks = ArrayList<(Boolean) -> Unit>()

        /**
         * loading stops overlapping API fetches; cacheLoaded tells addLoadCallback whether to
         * answer right away.
         */
        private var loading = false
        var cacheLoaded = false

        init {
            doAsync {
                // The table is created in the same background block, before loadCache, so the
                // query always finds a table, even on first run.
                Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS home_timeline_" + userid + " (identifier VARCHAR(100), created VARCHAR(100), json LONGTEXT NOT NULL)")

                loadCache()
            }
        }

        private fun loadCache() {
            println("[Info] Loading from cache for home timeline " + userid)

            // Holds the largest tweet date in epoch milliseconds among cached rows, for the
            // staleness check below.
            var newestItem = 0L

            try {
                // The cursor is closed after every row has been consumed through the callbacks,
                // or when reading a row fails.
                Fluce.storageHandler.cacheDatabase.rawQuery("SELECT * FROM home_timeline_" + userid + " ORDER BY created DESC", null).use { rawInboxCursor ->

                if (rawInboxCursor.moveToFirst()) {
                    while (!rawInboxCursor.isAfterLast) {
                        // Column 2 is json, stored URL-encoded by addToCache, so it is decoded
                        // before Gson parses it.
                        var fluceTweet = Fluce.gson.fromJson(URLDecoder.decode(rawInboxCursor.getString(2), "utf-8"), FluceTweet::class.java)

                        // The shared cache copy wins only when its lastUpdated is strictly newer;
                        // otherwise this row's version is pushed into the shared cache.
                        Fluce.cache.getTweet(fluceOauthAccount, fluceTweet.id, shouldLoadInBackground = false, shouldDownload = false) { inCacheTweet ->
                            if (inCacheTweet != null && inCacheTweet.lastUpdated.time > fluceTweet.lastUpdated.time) {
                                fluceTweet = inCacheTweet
                            } else {
                                Fluce.cache.addTweet(fluceOauthAccount, fluceTweet)
                            }

                            tweets.add(fluceTweet)

                            if (newestItem < fluceTweet.date.time) newestItem = fluceTweet.date.time

                            // The cursor only advances once the cache lookup has answered
                            rawInboxCursor.moveToNext()
                        }
                    }
                }

                println("[Info] Loaded from cache for home timeline " + userid)

                }
            } catch (e: Exception) {
                println("[Error] Failed while loading from cache for home timeline " + userid)
            }

            // An empty list, which is also what a failed read leaves, triggers a full API load,
            // and cacheLoaded is set only if that load succeeds.
            if (tweets.isEmpty()) {
                loadHomeTimeline { success ->
                    if (success) {
                        cacheLoaded = true
                    }
                }
            } else {
                broadcastLoadCallback(true)
                cacheLoaded = true

                // 5 * 60 * 1000 is 300000 ms; if the newest cached tweet is dated t and now is t +
                // 400000, a background refresh runs with an empty callback.
                if (newestItem + 5 * 60 * 1000 < System.currentTimeMillis()) {
                    loadHomeTimeline { }
                }
            }
        }

        fun loadHomeTimeline(callback: (Boolean) -> Unit) {
            // Default request: the first page, 200 tweets.
            loadHomeTimeline(1, 200, callback)
        }

        private fun loadHomeTimeline(page: Int, count: Int, callback: (Boolean) -> Unit) {
            loadHomeTimeline(page, count, null, null, callback)
        }

        fun loadHomeTimeline(page: Int, count: Int, sinceId: Long?, maxId: Long?, callback: (Boolean) -> Unit) {
            // An overlapping call gets false at once, without broadcasting to load listeners.
            if (loading) {
                callback(false)
                return
            }

            loading = true
            println("[Info] Manual Load Tweets for home timeline " + userid)

            doAsync {
                try {
                    // Only the ids that are given are sent along with page and count.
                    val homeTimeline = fluceOauthAccount.twitter.getHomeTimeline(Paging(page, count).apply { if (sinceId != null) this.sinceId = sinceId; if (maxId != null) this.maxId = maxId })

                    homeTimeline.forEach { status ->
                        val fluceTweet = FluceTweet().createFromStatus(status)

                        // shouldAddToTimeline compares against tweets already held, so statuses
                        // overlapping one already in the list are skipped.
                        if (shouldAddToTimeline(fluceTweet)) {
                            Fluce.cache.getTweet(fluceOauthAccount, fluceTweet.id, shouldLoadInBackground = false, shouldDownload = false) { inCacheTweet ->
                                var tempTweet = fluceTweet

                                if (inCacheTweet != null && inCacheTweet.lastUpdated.time > tempTweet.lastUpdated.time) {
                                    tempTweet = inCacheTweet
                                } else {
                                    Fluce.cache.addTweet(fluceOauthAccount, tempTweet)
                                }

                                // Each accepted tweet is written to the table, whether the fetched
                                // or the shared cache version won.
                                addToCache(tempTweet)

                                tweets.add(tempTweet)
                            }
                        }
                    }

                    val allHomeTimelineTweets = ArrayList<FluceTweet>()

                    allHomeTimelineTweets.addAll(tweets)

                    // Comparing b to a sorts by rtDate in descending order, newest first.
                    Collections.sort(allHomeTimelineTweets) { a, b ->
                        b.rtDate.compareTo(a.rtDate)
                    }

                    // The same list object is cleared and refilled, so anything holding a
                    // reference to tweets sees the new contents.
                    tweets.clear()

                    tweets.addAll(tidyTweets(allHomeTimelineTweets))

                    broadcastLoadCallback(true)
                    cacheLoaded = true
                    loading = false
                    callback(true)
                } catch (e: Exception) {
                    println("[Info] Manual Load Tweets for home timeline " + userid + " failed " + e.message)

                    broadcastLoadCallback(false)
                    callback(false)
                    loading = false
                }
            }
        }

        /**
         * Keeps one tweet per id, preferring a greater lastUpdated and otherwise the earlier
         * entry. Example: [A(id 1, lastUpdated 5), B(id 1, lastUpdated 9)]: A is added; for B, A
         * is older, so B is appended and A removed, giving [B]. If B also had 5, B is dropped. A
         * newer replacement goes to the end, not to the old entry's place.
         */
        internal fun tidyTweets(tweets: ArrayList<FluceTweet>): ArrayList<FluceTweet> {
            val tempTweets = ArrayList<FluceTweet>()

            for (tweet in tweets) {
                var containsUsById = false
                var replacementTweet: FluceTweet? = null

                for (returnTweet in tempTweets) {
                    if (returnTweet.id == tweet.id) {
                        if (returnTweet.lastUpdated < tweet.lastUpdated) {
                            replacementTweet = returnTweet
                        } else {
                            containsUsById = true
                        }
                    }
                }

                if (!containsUsById) {
                    tempTweets.add(tweet)
                }

                if (replacementTweet != null) {
                    tempTweets.remove(replacementTweet)
                }
            }

            return tempTweets
        }

        fun addToCache(fluceTweet: FluceTweet) {
            // URL encoding keeps the JSON inside the quoted SQL literal; loadCache decodes it
            // again.
            val json = URLEncoder.encode(Fluce.gson.toJson(fluceTweet), "utf-8")

            try {
                // Deleting before inserting leaves at most one row per identifier; created holds
                // the tweet date in epoch milliseconds.
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM home_timeline_" + userid + " WHERE identifier='" + fluceTweet.id + "'")
                Fluce.storageHandler.cacheDatabase.execSQL("INSERT INTO home_timeline_" + userid + " (identifier, created, json) VALUES ('" + fluceTweet.id + "', '" + fluceTweet.date.time + "', '" + json + "')")
            } catch (e: Exception) {
                println("[Error] Failed while adding item to home timeline " + userid + " " + e.message)
            }
        }

        private fun removeFromCache(id: Long) {
            // Removes from memory and from the table; listeners are told by removeTweetEntry, not
            // here.
            tweets.removeAll { it.id == id }

            try {
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM home_timeline_" + userid + " WHERE identifier='" + id + "'")
            } catch (e: Exception) {
                println("[Error] Failed while adding item to home timeline " + userid + " " + e.message)
            }
        }

        internal fun shouldAddToTimeline(fluceTweet: FluceTweet): Boolean {
            // Drops tweets replying to this account unless their originalUser is this account.
            if (fluceTweet.replyingUserId == fluceOauthAccount.userid.toLong() && fluceTweet.originalUser.id != fluceOauthAccount.userid.toLong()) {
                return false
            }

            // Tweets rejected by this account's mute center are left out.
            if (!Fluce.muteHandler.getMuteCenter(fluceOauthAccount.userid).doesPassMute(fluceTweet)) {
                return false
            }

            // Any match of id or originalId, either way round, counts as a duplicate, so a retweet
            // and its original share one slot.
            for (inTweet in tweets) {
                if (fluceTweet.id == inTweet.id || fluceTweet.originalId == inTweet.id || fluceTweet.id == inTweet.originalId || fluceTweet.originalId == inTweet.originalId) {
                    return false
                }
            }

            return true
        }

        fun addTweetEntry(fluceTweet: FluceTweet, ignoreCheck: Boolean = false) {
            // ignoreCheck skips reply, mute and duplicate filtering.
            if (ignoreCheck || shouldAddToTimeline(fluceTweet)) {
                tweets.add(0, fluceTweet)

                addToCache(fluceTweet)

                broadcastCallback(fluceTweet)
            }
        }

        fun removeTweetEntry(id: Long) {
            removeFromCache(id)

            broadcastDeletionCallback(id)
        }

        fun removeUserTweets(id: Long) {
            // Ids are collected first and removed after the loop, because removeTweetEntry removes
            // from tweets, which must not change while it is being iterated.
            val removeIds = ArrayList<Number>()

            for (entry in tweets) {
                if (entry.user.id == id || entry.originalUser.id == id) {
                    removeIds.add(entry.id)
                }
            }

            for (removeId in removeIds) {
                removeTweetEntry(removeId.toLong())
            }
        }

        fun removeAppTweets(source: String) {
            val removeIds = ArrayList<Number>()

            for (entry in tweets) {
                // Matches only an exactly equal source string.
                if (entry.source == source) {
                    removeIds.add(entry.id)
                }
            }

            for (removeId in removeIds) {
                removeTweetEntry(removeId.toLong())
            }
        }

        fun removeHashtagTweets(hashtag: String) {
            val removeIds = ArrayList<Number>()

            for (entry in tweets) {
                // Hashtags match ignoring case, whereas removeKeywordTweets uses a case-sensitive
                // substring test.
                if (entry.hashtagEntities.any { it.text.toLowerCase() == hashtag.toLowerCase() }) {
                    removeIds.add(entry.id)
                }
            }

            for (removeId in removeIds) {
                removeTweetEntry(removeId.toLong())
            }
        }

        fun removeKeywordTweets(keyword: String) {
            val removeIds = ArrayList<Number>()

            for (entry in tweets) {
                if (entry.text.contains(keyword)) {
                    removeIds.add(entry.id)
                }
            }

            for (removeId in removeIds) {
                removeTweetEntry(removeId.toLong())
            }
        }

        fun addCallback(callback: (FluceTweet) -> Unit) {
            callbacks.add(callback)
        }

        fun addLoadCallback(callback: (Boolean) -> Unit) {
            // When already loaded, the callback fires with true at once and is still registered,
            // so later loads call it again.
            if (cacheLoaded) {
                callback(true)
            }

            loadCallbacks.add(callback)
        }

        fun addDeletionCallback(callback: (Long) -> Unit) {
            deletionCallbacks.add(callback)
        }

        private fun broadcastCallback(fluceTweet: FluceTweet) {
            for (callback in callbacks) {
                callback(fluceTweet)
            }
        }

        private fun broadcastDeletionCallback(id: Long) {
            for (callback in deletionCallbacks) {
                callback(id)
            }
        }

        internal fun broadcastLoadCallback(success: Boolean) {
            // Called by loadCache and loadHomeTimeline; every registered callback hears each load
            // result, success or failure.
            for (callback in loadCallbacks) {
                callback(success)
            }
        }
    }
}
