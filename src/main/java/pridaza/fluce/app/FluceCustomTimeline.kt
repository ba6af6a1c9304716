/*
 * Keeps one custom search timeline per signed-in account. Each timeline is backed by a saved
 * settings row, a per-account cache table of tweets and an optional live status stream filtered by
 * the same query tag. Creating a provider starts a background load: settings are read, cached
 * tweets are restored (topped up from search when there are few), the stream starts and listeners
 * receive LOAD_DONE. Settings changes and shutdown run on a background thread, clearing listeners,
 * stopping the stream and wiping the cache before reloading or stopping. Listeners learn of
 * changes through CallbackType events, and LOAD_DONE is replayed to listeners that register late.
 */
package pridaza.fluce.app

import android.content.Context
import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceTweet
import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import twitter4j.ConnectionLifeCycleListener
import twitter4j.Query
import twitter4j.StallWarning
import twitter4j.Status
import twitter4j.StatusDeletionNotice
import twitter4j.StatusListener
import twitter4j.TwitterStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Comparator

/**
 * Registry of providers matched by account userid; context is set only by initialize, so it must
 * run before context is read.
 */
class FluceCustomTimeline {

    lateinit var context: Context
    /**
     * Holds at most one entry per userid as long as entries are added only through
     * getCustomTimelineProvider.
     */
    private val customTimelineProviders: ArrayList<CustomTimelineProvider> = arrayListOf()

    /**
     * Creating the providers here is what starts each account's background load in the provider's
     * init block.
     */
    fun initialize(context: Context) {
        this.context = context

        for (fluceOauthAccount in Fluce.accountHandler.fluceOauthAccounts) {
            getCustomTimelineProvider(fluceOauthAccount)
        }
    }

    /**
     * Matches by userid rather than object identity, so a different FluceOauthAccount instance for
     * the same user gets the existing provider; the first match is returned.
     */
    fun getCustomTimelineProvider(fluceOauthAccount: FluceOauthAccount): CustomTimelineProvider {
        val list = ArrayList<FluceCustomTimeline.CustomTimelineProvider>()
        for (customTimelineProvider in customTimelineProviders) {if (customTimelineProvider.fluceOauthAccount.userid == fluceOauthAccount.userid) {list.add(customTimelineProvider)}}
        for (customTimelineProvider in list) {return customTimelineProvider}

        // A miss builds a new provider, whose init immediately begins loading on a background
        // thread.
        val customTimelineProvider = CustomTimelineProvider(fluceOauthAccount)
        customTimelineProviders.add(customTimelineProvider)
        return customTimelineProvider
    }

    /**
     * Owns one account's query settings, its in-memory tweet list and its stream; the settings
     * fields below hold defaults until loadPreferences overwrites them.
     */
    class CustomTimelineProvider(val fluceOauthAccount: FluceOauthAccount) {
        var enabled = false
        /**
         * Becomes true once LOAD_DONE has gone out, and is set only inside the callbacks lock.
         */
        var prepared = false
        var twitterStream: TwitterStream? = null

        var queryTag = ""
        var streamEnabled = true
        var highlightsEnabled = true
        var showSensitive = true
        var mediaOnly = false
        var includeReplies = false
        var includeRetweets = true

        /**
         * Loaded batches are sorted by rtDate with the newest first, and live entries go in at
         * index 0.
         */
        val tweets: ArrayList<FluceTweet> = ArrayList()
        /**
         * Guarded by synchronizing on the list itself; broadcasts work on a copy.
         */
        val callbacks: ArrayList<(CallbackType, Any?) -> (Unit)> = arrayListOf()

        init {
            doAsync {
                println("[Info] Loading Custom properties for ${fluceOauthAccount.screenName}")
                // The settings table is shared by all accounts, while each account's tweets go in
                // a cache table named after its userid.
                Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS custom_timeline_settings (userid VARCHAR(100), json LONGTEXT NOT NULL)")
                Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS custom_timeline_${fluceOauthAccount.userid} (identifier VARCHAR(100), created VARCHAR(100), json LONGTEXT NOT NULL)")

                loadPreferences {
                    println("[Info] Custom properties loaded for ${fluceOauthAccount.screenName}: $enabled - $queryTag")
                    // prepared is set together with taking the listeners that get LOAD_DONE, on
                    // both paths; addCallback relies on prepared to replay LOAD_DONE to late
                    // listeners.
                    if (enabled) {
                        initializeTimeline {
                            startStream()
                            broadcastLoadDone()
                        }
                    } else {
                        broadcastLoadDone()
                    }
                }
            }
        }

        /**
         * The callback is called on both the success and the failure path, so startup goes on to
         * LOAD_DONE even when reading fails.
         */
        fun loadPreferences(callback: () -> (Unit)) {
            try {
                val cursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM custom_timeline_settings WHERE userid='${fluceOauthAccount.userid}'", null)
                var jsonObject: JSONObject? = null
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Every row for the user is tried, so the last row that parses wins; a row
                        // that does not parse is skipped silently.
                        try { jsonObject = JSONParser().parse(URLDecoder.decode(cursor.getString(1))) as JSONObject } catch (e: Exception) {}
                        cursor.moveToNext()
                    }
                }
                cursor.close()
                // Only enabled and queryTag are checked; a stored object missing any other key
                // fails its Boolean cast, which lands in the catch with the fields assigned so far
                // kept.
                if (jsonObject != null && jsonObject.containsKey("enabled") && jsonObject.containsKey("queryTag")) {
                    enabled = jsonObject["enabled"] as Boolean
                    queryTag = jsonObject["queryTag"] as String
                    streamEnabled = jsonObject["streamEnabled"] as Boolean
                    highlightsEnabled = jsonObject["highlightsEnabled"] as Boolean
                    showSensitive = jsonObject["showSensitive"] as Boolean
                    mediaOnly = jsonObject["mediaOnly"] as Boolean
                    includeReplies = jsonObject["includeReplies"] as Boolean
                    includeRetweets = jsonObject["includeRetweets"] as Boolean
                }
                callback()
            } catch (e: Exception) {
                println("[Info] Failed while loading custom properties for ${fluceOauthAccount.screenName}: $enabled - $queryTag")
                callback()
            }
        }

        /**
         * Snapshots the settings into JSON on the caller's thread, then replaces the stored row on
         * a background thread by deleting and inserting.
         */
        fun savePreferences() {
            val jsonObject = JSONObject()
            // A timeline with no query tag cannot be on: enabled=true with queryTag="" is saved as
            // false, and updatePreferences then broadcasts DISABLED.
            if (queryTag.isEmpty()) enabled = false
            jsonObject["enabled"] = enabled
            jsonObject["queryTag"] = queryTag
            jsonObject["streamEnabled"] = streamEnabled
            jsonObject["highlightsEnabled"] = highlightsEnabled
            jsonObject["showSensitive"] = showSensitive
            jsonObject["mediaOnly"] = mediaOnly
            jsonObject["includeReplies"] = includeReplies
            jsonObject["includeRetweets"] = includeRetweets
            // loadPreferences URL-decodes this text before parsing it.
            val text = URLEncoder.encode(jsonObject.toJSONString(), "utf-8")

            doAsync {
                try {
                    Fluce.storageHandler.database.execSQL("DELETE FROM custom_timeline_settings WHERE userid='${fluceOauthAccount.userid}'")
                    Fluce.storageHandler.database.execSQL("INSERT INTO custom_timeline_settings (userid, json) VALUES ('${fluceOauthAccount.userid}', '${text}')")
                } catch (e: Exception) {
                    println("[Error] Failed while saving preferences for custom timeline $queryTag ${e.message}")
                }
            }
        }

        /**
         * Removes only the stored settings; shutdown handles the stream and the cached tweets.
         */
        fun deletePreferences() {
            doAsync {
                try { Fluce.storageHandler.database.execSQL("DELETE FROM custom_timeline_settings WHERE userid='${fluceOauthAccount.userid}'") }
                catch (e: Exception) { println("[Error] Failed while removing preferences from custom timeline $queryTag ${e.message}") }
            }
        }

        /**
         * Order matters: listeners clear their views first, the old stream stops before the new
         * settings are saved, and the cache table and list are emptied so nothing fetched under
         * the old query survives the reload.
         */
        fun updatePreferences() {
            doAsync {
                broadcastCallback(CallbackType.CLEAR_ALL, null)
                stopStream()
                savePreferences()
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM custom_timeline_${fluceOauthAccount.userid}")
                tweets.clear()

                // enabled is read after savePreferences, which may have switched it off.
                if (enabled) {
                    loadTimeline(200, null) {
                        startStream()
                        broadcastCallback(CallbackType.LOAD_DONE, null)
                    }
                } else { broadcastCallback(CallbackType.DISABLED, null) }
            }
        }

        /**
         * Same teardown as updatePreferences, but the settings row is deleted and no reload or
         * further event follows; the provider stays registered.
         */
        fun shutdown() {
            doAsync {
                broadcastCallback(CallbackType.CLEAR_ALL, null)
                stopStream()
                deletePreferences()
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM custom_timeline_${fluceOauthAccount.userid}")
                tweets.clear()
            }
        }

        /**
         * Restores the list from the cache table, reconciling each entry with the shared tweet
         * cache, and falls back to a network search when the cache is thin.
         */
        fun initializeTimeline(onFinish: () -> (Unit)) {
            println("[Info] Loading from cache for custom timeline $queryTag")
            var updateMax = 0L
            try {
                Fluce.storageHandler.cacheDatabase.rawQuery("SELECT * FROM custom_timeline_${fluceOauthAccount.userid} ORDER BY created DESC", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Cached rows hold URL-encoded Gson JSON written by addToCache.
                        var fluceTweet = Fluce.gson.fromJson(URLDecoder.decode(cursor.getString(2), "utf-8"), FluceTweet::class.java)
                        // When the shared cache has no copy or an older-or-equal one, this row's
                        // copy is pushed into it; otherwise the newer shared copy is used instead.
                        Fluce.cache.getTweet(fluceOauthAccount, fluceTweet.id, false, false) { retrievedTweet ->
                            if (retrievedTweet == null || retrievedTweet.lastUpdated.time <= fluceTweet.lastUpdated.time) Fluce.cache.addTweet(fluceOauthAccount, fluceTweet)
                            else fluceTweet = retrievedTweet
                            tweets.add(fluceTweet)
                            if (updateMax < fluceTweet.date.time) updateMax = fluceTweet.date.time
                            // The cursor advances only inside the getTweet callback, so the loop
                            // moves on only once that callback has run.
                            cursor.moveToNext()
                        }
                    }
                }
                }
                println("[Info] Loaded from cache for custom timeline $queryTag")
            } catch (e: Exception) { println("[Error] Failed while loading from cache for custom timeline $queryTag") }

            // With 20 or fewer cached tweets, e.g. 12, a fresh 200-tweet search runs and onFinish
            // waits for it; with 21 or more, onFinish runs straight away.
            if (tweets.size <= 20) loadTimeline(200, null, onFinish)
            else onFinish()
        }

        /**
         * count caps the search size, and max, when given, becomes the query's maxId; onFinish is
         * called from the background thread after the search whether it succeeds or throws.
         */
        fun loadTimeline(count: Int, max: Long?, onFinish: () -> (Unit)) {
            println("[Info] Loading tweets for custom timeline $queryTag")
            val query = Query(queryTag)
            query.count = count
            if (max != null) query.maxId = max
            doAsync {
                try {
                    val result = fluceOauthAccount.twitter.search(query)
                    for (status in result.tweets) {
                        var fluceTweet = FluceTweet().createFromStatus(status)
                        // Tweets already in the list (matched by id or originalId), or excluded by
                        // the filters, are skipped before touching any cache.
                        if (shouldAddToTimeline(fluceTweet)) {
                            Fluce.cache.getTweet(fluceOauthAccount, fluceTweet.id, false, false) { retrievedTweet ->
                                if (retrievedTweet == null || retrievedTweet.lastUpdated.time <= fluceTweet.lastUpdated.time) Fluce.cache.addTweet(fluceOauthAccount, fluceTweet)
                                else fluceTweet = retrievedTweet

                                addToCache(fluceTweet)
                                tweets.add(fluceTweet)
                            }
                        }
                    }

                    val ascTweets = ArrayList<FluceTweet>()
                    ascTweets.addAll(tweets)
                    // Sorted by rtDate with the newest first, despite the list's name.
                    ascTweets.sortWith(Comparator { one, another -> (another.rtDate.compareTo(one.rtDate)) })
                    tweets.clear()
                    // tidyTweets drops duplicate ids, keeping the most recently updated copy.
                    tweets.addAll(tidyTweets(ascTweets))
                    // onFinish runs before the log line, so listeners may get LOAD_DONE before it
                    // prints.
                    onFinish()
                    println("[Info] Loaded ${result.tweets.size} / ${tweets.size} tweets for custom timeline $queryTag")
                } catch (e: Exception) {
                    println("[Error] Failed while loading tweets for custom timeline $queryTag: ${e.message}")
                    onFinish()
                }
            }
        }

        /**
         * Replaces any row for the same id, so adding a tweet again refreshes its JSON; created
         * holds date.time in milliseconds, the column initializeTimeline orders by.
         */
        fun addToCache(fluceTweet: FluceTweet) {
            val text = URLEncoder.encode(Fluce.gson.toJson(fluceTweet), "utf-8")
            try {
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM custom_timeline_${fluceOauthAccount.userid} WHERE identifier='${fluceTweet.id}'")
                Fluce.storageHandler.cacheDatabase.execSQL("INSERT INTO custom_timeline_${fluceOauthAccount.userid} (identifier, created, json) VALUES ('${fluceTweet.id}', '${fluceTweet.date.time}', '$text')")
            } catch (e: Exception) { println("[Error] Failed while adding item to custom timeline ${queryTag} ${e.message}") }
        }

        /**
         * Removes the last list entry with this id and the matching cache row; a missing id leaves
         * the list untouched and the delete matches nothing.
         */
        fun removeFromCache(id: Long) {
            val removeIndex = (0..tweets.size - 1).findLast { tweets[it].id == id } ?: -1
            if (removeIndex != -1) tweets.removeAt(removeIndex)
            try { Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM custom_timeline_${fluceOauthAccount.userid} WHERE identifier='${id}'") }
            catch (e: Exception) { println("[Error] Failed while adding item to custom timeline ${queryTag} ${e.message}") }
        }

        /**
         * Keeps one tweet per id, the one with the latest lastUpdated; on a tie the first one seen
         * stays.
         */
        fun tidyTweets(tweets: ArrayList<FluceTweet>): ArrayList<FluceTweet> {
            val newTweets = ArrayList<FluceTweet>()
            for (tweet in tweets) {
                var addTweet = true
                var removeTweet: FluceTweet? = null
                for (newTweet in newTweets) {
                    if (newTweet.id == tweet.id) {
                        if (newTweet.lastUpdated < tweet.lastUpdated) removeTweet = newTweet
                        else addTweet = false
                    }
                }
                // A newer copy is appended and the older one removed, so it moves to the end:
                // input [A, B, A'], where A' is newer than A, yields [B, A'].
                if (addTweet) newTweets.add(tweet)
                if (removeTweet != null) newTweets.remove(removeTweet)
            }
            return newTweets
        }

        /**
         * Rejects duplicates first, then applies the sensitivity, media, reply and retweet
         * filters.
         */
        fun shouldAddToTimeline(fluceTweet: FluceTweet): Boolean {
            // Matching on originalId as well keeps a retweet and its original, or two retweets of
            // the same tweet, from both appearing.
            for (twitterItem in tweets) { if (fluceTweet.id == twitterItem.id || fluceTweet.originalId == twitterItem.id || fluceTweet.id == twitterItem.originalId || fluceTweet.originalId == twitterItem.originalId) return false }
            if (!showSensitive && fluceTweet.possiblySensitive) return false
            if (mediaOnly && fluceTweet.mediaEntities.isEmpty()) return false
            if (!includeReplies && fluceTweet.isReply) return false
            if (!includeRetweets && fluceTweet.isRetweet) return false
            return true
        }

        /**
         * control=false skips shouldAddToTimeline for callers that already checked it, such as the
         * stream listener; accepted tweets go to the top of the list and into the cache table,
         * then out as NEW_ENTRY with the tweet as payload.
         */
        fun addTweetEntry(fluceTweet: FluceTweet, control: Boolean = true) {
            if (!control || shouldAddToTimeline(fluceTweet)) {
                tweets.add(0, fluceTweet)
                addToCache(fluceTweet)
                broadcastCallback(CallbackType.NEW_ENTRY, fluceTweet)
            }
        }

        /**
         * Registering and reading prepared share one lock with broadcastLoadDone, so a listener
         * gets LOAD_DONE once: from the broadcast if it registered first, otherwise from this
         * replay.
         */
        fun addCallback(callback: (CallbackType, Any?) -> (Unit)) {
            val replay = synchronized(callbacks) { callbacks.add(callback); prepared }
            if (replay) callback(CallbackType.LOAD_DONE, null)
        }

        /**
         * Iterates over a copy, so listeners may register others while it loops; callbacks run on
         * the caller's thread, outside the lock.
         */
        fun broadcastCallback(callbackType: CallbackType, any: Any?) { for (callback in synchronized(callbacks) { callbacks.toList() }) { callback(callbackType, any) } }

        private fun broadcastLoadDone() {
            val listeners = synchronized(callbacks) { prepared = true; callbacks.toList() }
            for (callback in listeners) { callback(CallbackType.LOAD_DONE, null) }
        }

        fun startStream() {
            if (twitterStream != null) stopStream()
            // With streaming off or the timeline turned off, the stream stays null after the
            // earlier stop (a shut down stream calls onDisconnect below).
            if (!streamEnabled || !enabled) return
            // Declared before creation so the disconnect listener can compare itself with the
            // current stream; until the assignment below it is null and a disconnect is ignored.
            var ownStream: TwitterStream? = null
            ownStream = FluceStreamHandler.createStatusStream(fluceOauthAccount, object: StatusListener {
                override fun onException(exception: Exception?) { println("--------> ${exception!!.message}") }
                override fun onStatus(status: Status?) {
                    // Live statuses pass the same filters as searched ones.
                    val fluceTweet = FluceTweet().createFromStatus(status!!)
                    if (shouldAddToTimeline(fluceTweet)) {
                        Fluce.cache.addTweet(fluceOauthAccount, fluceTweet)
                        // The provider is looked up through the global handler by userid rather
                        // than using this one, and control=false because the check above has
                        // already passed.
                        Fluce.customTimelineHandler.getCustomTimelineProvider(fluceOauthAccount).addTweetEntry(fluceTweet, false)
                    }
                }
                override fun onScrubGeo(p0: Long, p1: Long) {}
                override fun onDeletionNotice(p0: StatusDeletionNotice?) {}
                override fun onStallWarning(p0: StallWarning?) {}
                override fun onTrackLimitationNotice(p0: Int) {}
            }, object: ConnectionLifeCycleListener {
                override fun onConnect() {}
                // A disconnect of the current stream tears it down and opens a new one for the
                // same queryTag.
                override fun onDisconnect() { if (ownStream != null && twitterStream === ownStream) { stopStream(); startStream() } }
                override fun onCleanUp() {}
            }, queryTag)
            // This stream becomes current for onDisconnect's identity check only from this
            // assignment on.
            twitterStream = ownStream
        }

        /**
         * Clearing the field before shutdown means a disconnect raised by that shutdown no longer
         * sees its stream as current, so it does not restart.
         */
        fun stopStream() {
            // If already running, shut down
            if (twitterStream == null) return
            val stream = twitterStream!!
            twitterStream = null
            stream.shutdown()
        }

        /**
         * Events sent to listeners; only NEW_ENTRY carries a payload (the tweet), and the others
         * send null.
         */
        enum class CallbackType {LOAD_DONE, NEW_ENTRY, CLEAR_ALL, DISABLED}
    }
}
