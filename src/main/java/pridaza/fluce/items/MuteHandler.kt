/*
 * Keeps each account's muted users, hashtags, keywords and apps both in memory and in the
 * user_mutes table, and decides whether a tweet passes them. MuteHandler holds one MuteCenter per
 * account id, created on first request; the constructor fills its four lists from the database.
 * Each mute or unmute call changes the in-memory list at once and queues the matching database
 * write on one shared thread. Mute calls also strip matching tweets from that account's home
 * timeline. initialize must run first, because it creates the table the centers read and write.
 */
package pridaza.fluce.items

import pridaza.fluce.Fluce

import java.io.Serializable
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.jetbrains.anko.doAsync

class MuteHandler {

    private val muteCenters: ArrayList<MuteCenter> = ArrayList()

    /**
     * Runs on a background thread: it creates the table, then builds a center for every OAuth
     * account, so each account's database load also happens off the calling thread.
     */
    fun initialize() {
        doAsync {
            Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS user_mutes (userid VARCHAR(100) NOT NULL, mutetype VARCHAR(100) NOT NULL, mutedata LONGTEXT NOT NULL)")
            for (account in Fluce.accountHandler.fluceOauthAccounts) getMuteCenter(account.userid)
        }
    }

    /**
     * Returns the cached center for the id, or builds and stores a new one, so repeated calls for
     * the same id share a single set of lists.
     */
    fun getMuteCenter(userid: String): MuteCenter {
        val muteCenter = muteCenters.firstOrNull { it.userid == userid }
        if (muteCenter != null) return muteCenter
        val muteCenterp = MuteCenter(userid)
        muteCenters.add(muteCenterp)
        return muteCenterp
    }

    /*
    MUTE TYPES:
    user
    hashtag
    keyword
    app
     */

    class MuteCenter(val userid: String) {
        /**
         * These four lists are what doesPassMute and the is…Muted checks read; the database rows
         * only refill them when a center is constructed.
         */
        val userMutes: ArrayList<MuteUserEntity> = ArrayList()
        val hashtagMutes: ArrayList<MuteHashtagEntity> = ArrayList()
        val keywordMutes: ArrayList<MuteKeywordEntity> = ArrayList()
        val appMutes: ArrayList<MuteAppEntity> = ArrayList()

        private companion object {
            // One thread writes the mutes of every center, in the order they were asked for.
            val dbExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        }

        /**
         * Loading happens inside the constructor, so whichever thread first calls getMuteCenter
         * for an account runs the query.
         */
        init {
            loadCache()
        }

        /**
         * Walks every row stored for this account and sorts the decoded entities into the list
         * named by the row's mutetype.
         */
        private fun loadCache() {
            println("[Info] Load mutes for $userid")
            try {
                // With SELECT *, the columns come back in table order (userid, mutetype,
                // mutedata), so indexes 1 and 2 read the type and the data.
                Fluce.storageHandler.database.rawQuery("SELECT * FROM user_mutes WHERE userid=?", arrayOf(userid)).use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val mutetype = cursor.getString(1)
                        val mutedata = cursor.getString(2)
                        //Import the data
                        val muteObject = importMuteData(mutetype, mutedata)
                        // importMuteData returns null for an unknown type, and such rows are
                        // skipped.
                        if (muteObject != null) {
                            when(mutetype) {
                                "user" -> userMutes.add(muteObject as MuteUserEntity)
                                "keyword" -> keywordMutes.add(muteObject as MuteKeywordEntity)
                                "hashtag" -> hashtagMutes.add(muteObject as MuteHashtagEntity)
                                "app" -> appMutes.add(muteObject as MuteAppEntity)
                            }
                        }
                        cursor.moveToNext()
                    }
                }
                }
            } catch (exc: Exception) {
                // A failure ends the loop, so rows read before the failing one stay loaded and the
                // rest are dropped. For example, a user row whose id part is not a number throws
                // from toLong.
                println("[Info] Failed to load mutes for $userid")
            }
        }

        /**
         * Reverses exportMuteData. Because ':' inside an encoded part is written as %3A, splitting
         * on ':' yields the id and the screen name; "42:a+b" decodes to id 42 and name "a b".
         */
        private fun importMuteData(type: String, data: String): Any? {
            when(type) {
                "user" -> {
                    val dataD = data.split(":")
                    return MuteUserEntity(URLDecoder.decode(dataD.first(), "utf-8").toLong(), URLDecoder.decode(dataD.last(), "utf-8"))
                }
                "hashtag" -> {
                    return MuteHashtagEntity(URLDecoder.decode(data))
                }
                "keyword" -> {
                    return MuteKeywordEntity(URLDecoder.decode(data))
                }
                "app" -> {
                    return MuteAppEntity(URLDecoder.decode(data))
                }
                else -> {
                    return null
                }
            }
        }

        /**
         * Produces the (mutetype, mutedata) pair that is stored in the table, or null for any
         * object that is not one of the four entity classes.
         */
        private fun exportMuteData(baseObject: Any?): Pair<String, String>? {
            when(baseObject) {
                is MuteUserEntity -> {
                    val data = URLEncoder.encode(baseObject.userid.toString(), "utf-8") + ":" + URLEncoder.encode(baseObject.screenName, "utf-8")
                    return Pair("user", data)
                }
                is MuteHashtagEntity -> {
                    val data = URLEncoder.encode(baseObject.hashtag, "utf-8")
                    return Pair("hashtag", data)
                }
                is MuteKeywordEntity -> {
                    val data = URLEncoder.encode(baseObject.keyword, "utf-8")
                    return Pair("keyword", data)
                }
                is MuteAppEntity -> {
                    val data = URLEncoder.encode(baseObject.app, "utf-8")
                    return Pair("app", data)
                }
                else -> return null
            }
        }

        /**
         * Returns true only when no mute of any kind matches. A user mute matches either the
         * tweet's user or its originalUser. A hashtag mute ignores '#' and letter case. A keyword
         * mute is a case-insensitive substring test, so "cat" blocks "Concatenate". An app mute
         * needs the whole source string to match, ignoring case.
         */
        fun doesPassMute(fluceTweet: FluceTweet): Boolean {
            //User mute
            if (!userMutes.any { it.userid == fluceTweet.user.id || it.userid == fluceTweet.originalUser.id }) {
                if (!hashtagMutes.any { hashtagMute ->
                            val mute = hashtagMute.hashtag.replace("#", "")
                            fluceTweet.hashtagEntities.any { mute.toLowerCase() == it.text.toLowerCase() }
                        }) {
                    if (!keywordMutes.any { fluceTweet.text.toLowerCase().contains(it.keyword.toLowerCase()) }) {
                        if (!appMutes.any { fluceTweet.source.toLowerCase() == it.app.toLowerCase() }) return true
                    }
                }
            }
            return false
        }

        fun muteUser(fluceUser: FluceUser) {
            muteUser(fluceUser.id, fluceUser.screenName)
        }

        fun unmuteUser(fluceUser: FluceUser) {
            unmuteUser(fluceUser.id)
        }

        fun isUserMuted(fluceUser: FluceUser): Boolean {
            return isUserMuted(fluceUser.id)
        }

        /**
         * Replaces any earlier entry for the same id, so a changed screen name overwrites the old
         * one instead of adding a second entry.
         */
        fun muteUser(targetUserid: Long, screenName: String) {
            userMutes.removeAll { it.userid == targetUserid }
            val muteUser = MuteUserEntity(targetUserid, screenName)
            userMutes.add(muteUser)
            // The !! holds because a MuteUserEntity always produces a pair.
            val muteData = exportMuteData(muteUser)!!
            //Save to database
            doAsync(executorService = dbExecutor) {
                // Stored user data has the form "<userid>:<screenName>"
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='user' AND mutedata LIKE ?", arrayOf(userid, "$targetUserid:%"))
                // The preceding DELETE uses the pattern "<id>:%", so for id 42 it removes "42:old"
                // but not "420:x". Because of that delete, the insert leaves exactly one row per
                // muted user. The single-thread executor keeps the delete and insert together and
                // keeps them ordered against a later unmute.
                Fluce.storageHandler.database.execSQL("INSERT INTO user_mutes (userid,mutetype,mutedata) VALUES (?,?,?)", arrayOf(userid, muteData.first, muteData.second))
            }
            //Remove all relevent tweets from homeTimeline
            Fluce.homeTimelineHandler.getHomeTimeline(userid)?.removeUserTweets(targetUserid)
        }

        /**
         * Only forgets the mute; tweets that were removed from the home timeline when muting are
         * not restored here.
         */
        fun unmuteUser(targetUserid: Long) {
            userMutes.removeAll { it.userid == targetUserid }
            //Save to database
            doAsync(executorService = dbExecutor) {
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='user' AND mutedata LIKE ?", arrayOf(userid, "$targetUserid:%"))
            }
        }

        fun isUserMuted(targetUserid: Long): Boolean {
            return userMutes.any { it.userid == targetUserid }
        }

        /**
         * The tag is stored without '#', so "#Cats" and "Cats" name the same mute.
         */
        fun muteHashtag(_hashtag: String) {
            val hashtag = _hashtag.replace("#", "")
            hashtagMutes.removeAll { it.hashtag == hashtag }
            val muteHashtag = MuteHashtagEntity(hashtag)
            hashtagMutes.add(muteHashtag)
            val muteData = exportMuteData(muteHashtag)!!
            //Save to database
            doAsync(executorService = dbExecutor) {
                // The stored data for a hashtag is just its encoded text, so an exact match on the
                // same encoding finds the earlier row.
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='hashtag' AND mutedata=?", arrayOf(userid, URLEncoder.encode(hashtag, "utf-8")))
                Fluce.storageHandler.database.execSQL("INSERT INTO user_mutes (userid,mutetype,mutedata) VALUES (?,?,?)", arrayOf(userid, muteData.first, muteData.second))
            }
            //Remove all relevent tweets from homeTimeline
            Fluce.homeTimelineHandler.getHomeTimeline(userid)?.removeHashtagTweets(hashtag)
        }

        fun unmuteHashtag(_hashtag: String) {
            val hashtag = _hashtag.replace("#", "")
            hashtagMutes.removeAll { it.hashtag == hashtag }
            //Save to database
            doAsync(executorService = dbExecutor) {
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='hashtag' AND mutedata=?", arrayOf(userid, URLEncoder.encode(hashtag, "utf-8")))
            }
        }

        /**
         * Compares the argument exactly against the stored tags, which hold no '#' and keep their
         * original case.
         */
        fun isHashtagMuted(hashtag: String): Boolean {
            return hashtagMutes.any { it.hashtag == hashtag }
        }

        /**
         * Removal here is case-sensitive, so "Cat" and "cat" become two entries, even though
         * doesPassMute treats them alike.
         */
        fun muteKeyword(keyword: String) {
            keywordMutes.removeAll { it.keyword == keyword }
            val muteKeyword = MuteKeywordEntity(keyword)
            keywordMutes.add(muteKeyword)
            val muteData = exportMuteData(muteKeyword)!!
            //Save to database
            doAsync(executorService = dbExecutor) {
                // Deleting before inserting keeps one row per keyword when the same keyword is
                // muted again.
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='keyword' AND mutedata=?", arrayOf(userid, URLEncoder.encode(keyword, "utf-8")))
                Fluce.storageHandler.database.execSQL("INSERT INTO user_mutes (userid,mutetype,mutedata) VALUES (?,?,?)", arrayOf(userid, muteData.first, muteData.second))
            }
            //Remove all relevent tweets from homeTimeline
            Fluce.homeTimelineHandler.getHomeTimeline(userid)?.removeKeywordTweets(keyword)
        }

        fun unmuteKeyword(keyword: String) {
            keywordMutes.removeAll { it.keyword == keyword }
            //Save to database
            doAsync(executorService = dbExecutor) {
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='keyword' AND mutedata=?", arrayOf(userid, URLEncoder.encode(keyword, "utf-8")))
            }
        }

        /**
         * An exact, case-sensitive lookup, unlike the case-insensitive matching in doesPassMute.
         */
        fun isKeywordMutes(keyword: String): Boolean {
            return keywordMutes.any { it.keyword == keyword }
        }

        /**
         * Mutes the tweet's source string, which is the same value doesPassMute compares app mutes
         * against.
         */
        fun muteApp(fluceTweet: FluceTweet) {
            muteApp(fluceTweet.source)
        }

        fun unmuteApp(fluceTweet: FluceTweet) {
            unmuteApp(fluceTweet.source)
        }

        fun isAppMuted(fluceTweet: FluceTweet): Boolean {
            return isAppMuted(fluceTweet.source)
        }

        /**
         * Muting an app replaces an equal entry and then removes that app's tweets from the home
         * timeline after the write is queued.
         */
        fun muteApp(app: String) {
            appMutes.removeAll { it.app == app }
            val muteApp = MuteAppEntity(app)
            appMutes.add(muteApp)
            val muteData = exportMuteData(muteApp)!!
            //Save to database
            doAsync(executorService = dbExecutor) {
                // Deleting first keeps one row per app name in the table.
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='app' AND mutedata=?", arrayOf(userid, URLEncoder.encode(app, "utf-8")))
                Fluce.storageHandler.database.execSQL("INSERT INTO user_mutes (userid,mutetype,mutedata) VALUES (?,?,?)", arrayOf(userid, muteData.first, muteData.second))
            }
            //Remove all relevent tweets from homeTimeline
            Fluce.homeTimelineHandler.getHomeTimeline(userid)?.removeAppTweets(app)
        }

        /**
         * Unmuting an app changes the in-memory list at once; the row is deleted later, on the
         * shared database thread.
         */
        fun unmuteApp(app: String) {
            appMutes.removeAll { it.app == app }
            //Save to database
            doAsync(executorService = dbExecutor) {
                Fluce.storageHandler.database.execSQL("DELETE FROM user_mutes WHERE userid=? AND mutetype='app' AND mutedata=?", arrayOf(userid, URLEncoder.encode(app, "utf-8")))
            }
        }

        fun isAppMuted(app: String): Boolean {
            return appMutes.any { it.app == app }
        }
    }

    /**
     * screenName is mutable, but muteUser replaces the whole entity instead of editing this field.
     */
    class MuteUserEntity(val userid: Long, var screenName: String): Serializable
    class MuteHashtagEntity(val hashtag: String): Serializable
    class MuteKeywordEntity(val keyword: String): Serializable
    class MuteAppEntity(val app: String): Serializable
}
