/*
 * Collects user notifications for each account of a Twitter client, keeps them in memory and in an
 * SQLite cache, and decides which ones become system notifications. parseObjects turns an incoming
 * event into a Notification. The account's NotificationCenter then checks it against mutes and the
 * identifiers it already holds, and an accepted one is shown, cached and passed to listeners, in
 * that order. Each NotificationCenter creates its tables and loads its settings and cached list on
 * a background thread when it is built, and fetches the mentions timeline instead when the cache
 * is empty. Listeners added with addLoadCallback learn when that loading ends, while those added
 * with addCallback receive every accepted notification.
 */
package pridaza.fluce.app

import android.app.IntentService
import android.content.Context
import android.content.Intent
import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.anko.doAsync
import twitter4j.Paging
import twitter4j.Status
import twitter4j.TwitterException
import twitter4j.User

/**
 * Runs as an IntentService. Handling any intent publishes this instance in
 * Fluce.userNotificationHandler and builds a notification center for every known account.
 */
class FluceUserNotificationHandler: IntentService("fluce-user-notification-handler") {

    /**
     * Set by initialize; as a lateinit property, reading it before initialize has run throws.
     */
    lateinit var context: Context
    /**
     * Holds one center per user id, created on demand by getNotificationCenter and kept for the
     * life of this handler.
     */
    private val notificationCenters = ArrayList<NotificationCenter>()

    /**
     * The intent's content is not read; only registering this instance and initializing matter.
     */
    override fun onHandleIntent(intent: Intent?) {
        Fluce.userNotificationHandler = this
        this.initialize(this)
    }

    /**
     * Calling getNotificationCenter for each account creates any missing center, which starts that
     * center's background load of settings and cache.
     */
    fun initialize(context: Context) {
        this.context = context
        (Fluce.accountHandler.fluceOauthAccounts).forEach {
            this.getNotificationCenter(it.userid)
        }
    }

    /**
     * Serves live events: builds the notification and admits it only if it passes the center's
     * checks. An admitted notification is then shown if allowed, cached and broadcast.
     */
    fun addUserNotification(userid: String, notificationType: FluceUserNotificationHandler.NotificationTypes, oauthAccount: FluceOauthAccount, status: Status?, user: User?) {

        val notificationCenter = this.getNotificationCenter(userid)
        // The non-null assertions in parseObjects throw a NullPointerException if the status or
        // user that the type needs is null, before any center state is touched.
        val notification = FluceUserNotificationHandler.Notification(notificationType).parseObjects(oauthAccount, status, user)

        // Order matters: the duplicate and mute check runs before anything is shown, stored or
        // broadcast, so a rejected notification leaves no trace in the list, the cache or the
        // listeners.
        // Only the check and the add hold the list's lock; the system notification, with its
        // picture download, and the listeners run after it.
        val added = synchronized(notificationCenter.notifications) {
            notificationCenter.canAddNotification(notification).also {
                // Inserting at index 0 keeps the list newest first, the same order loadMentions
                // sorts into.
                if (it) notificationCenter.notifications.add(0, notification)
            }
        }
        if (added) {
            if (this.canNotify(notificationCenter, notification)) {
                Fluce.notificationHandler.createUserNotification(notificationCenter.notificationSettings.singleNotifications, notification, oauthAccount)
            }
            // Caching and broadcasting happen whether or not a system notification was shown.
            notificationCenter.addToCache(notification)
            notificationCenter.broadcastCallback(notification)
        }

    }

    /**
     * Decides whether an accepted notification also becomes a system notification, using the
     * global switch, the per-type settings and the sender's standing.
     */
    private fun canNotify(notificationCenter: NotificationCenter, notification: Notification): Boolean {

        // These types are only listed, never shown as a system notification
        val listedOnly = (notification.type == NotificationTypes.RETWEETED_RETWEET || notification.type == NotificationTypes.FAVORITE_RETWEET) || notification.type == NotificationTypes.NULL || notification.type == NotificationTypes.RETWEET_MENTION
        // This check has to come before the lookup below, because these types have no entry in the
        // default typeSettings map.
        if (listedOnly) {
            return false
        }

        if (!notificationCenter.notificationSettings.showNotifications) {
            return false
        }
        val settings = notificationCenter.notificationSettings.typeSettings[notification.type]!!
        // The account must be known to the account handler, since its followingIds feed the
        // following check below.
        val account = Fluce.accountHandler.getAccount(notificationCenter.userid)!!

        if (!settings.show) {
            return false
        }
        // A sender qualifies by follower count only while showOnlyFollowing is off. For example,
        // with show on, showOnlyFollowing off and showMinFollowers 400, a sender with 500
        // followers returns true here, while one with 350 followers falls through to the following
        // check.
        if (!settings.showOnlyFollowing && (notification.senderUser.followersCount) >= settings.showMinFollowers) {
            return true
        }
        // Reached when showOnlyFollowing is on or the follower threshold was missed. With the
        // default MENTION settings, this is the only way to pass.
        if (account.followingIds.contains(notification.senderUser.id)) {
            return true
        }
        return false
    }

    /**
     * Applies only the global switch and the direct message show flag; the follower filters of
     * that type are not consulted.
     */
    fun canDMNotify(notificationCenter: NotificationCenter): Boolean {

        if (!notificationCenter.notificationSettings.showNotifications) {
            return false
        }

        val settings = notificationCenter.notificationSettings.typeSettings[NotificationTypes.DIRECT_MESSAGES]!!

        if (!settings.show) {
            return false
        }
        return true

    }

    /**
     * Returns the first center with this user id, or else creates and registers a new one, which
     * starts its background table creation and loading.
     */
    fun getNotificationCenter(userid: String): NotificationCenter {
        this.notificationCenters.filter { it.userid == userid }.forEach {
            return it
        }
        val center = NotificationCenter(userid)
        this.notificationCenters.add(center)
        return center
    }

    /**
     * Each type carries a short code returned by getShort. Identifiers and the cache's type column
     * use the enum name from toString instead.
     */
    enum class NotificationTypes(private val short: String) {
        NULL(""), FOLLOW("nf"), FAVORITE("fa"), REPLY("re"), MENTION("me"), RETWEET("rt"), RETWEET_MENTION("rm"), RETWEETED_RETWEET("rr"), FAVORITE_RETWEET("fr"), QUOTED_TWEET("qu"), DIRECT_MESSAGES("dm");

        fun getShort(): String {
            return this.short
        }
    }

    /**
     * Holds one account's notifications newest first, together with its settings and listeners.
     * The notifications list is itself the lock for the changes made by addUserNotification and
     * loadMentions.
     */
    class NotificationCenter(val userid: String) {

        val notifications = ArrayList<Notification>()
        /**
         * Copy-on-write lists let listeners be added or removed while a broadcast is iterating
         * them.
         */
        private val callbacks = CopyOnWriteArrayList<(notification: Notification) -> Unit>()
        private val loadCallback = CopyOnWriteArrayList<() -> Unit>()

        /**
         * Read and written under this center's monitor by addLoadCallback and
         * broadcastLoadCallback.
         */
        private var cacheLoaded = false

        /**
         * Starts as defaults and is replaced by loadSettings if a stored row exists.
         */
        var notificationSettings = NotificationSettings()

        /**
         * Runs off the calling thread and loads settings before the cache. Until it finishes,
         * callers see default settings and an empty or partial list.
         */
        init {
            doAsync {
                // Each user gets its own notifications table, named by appending the user id,
                // while settings share one table keyed by userid.
                Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications_" + this@NotificationCenter.userid + " (type VARCHAR(100) NOT NULL, created VARCHAR(100), identifier VARCHAR(200) NOT NULL, json LONGTEXT NOT NULL)")
                Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS notification_settings (userid VARCHAR(200) NOT NULL, json LONGTEXT NOT NULL)")
                this@NotificationCenter.loadSettings()
                this@NotificationCenter.loadCache()
            }
        }

        /**
         * Rejects a notification whose tweet is muted or whose identifier is already in the list.
         * FOLLOW skips the mute check because parseObjects leaves its tweet as a blank FluceTweet.
         */
        fun canAddNotification(notification: Notification): Boolean {

            if (notification.type != NotificationTypes.FOLLOW && !Fluce.muteHandler.getMuteCenter(this.userid).doesPassMute(notification.tweet)) {
                return false
            }

            this.notifications.filter { notification.identifier == it.identifier }.forEach {
                return false
            }

            return true
        }

        /**
         * Reads the settings row for this user. If several rows exist, the last one read wins, and
         * on any failure the current settings stay.
         */
        private fun loadSettings() {

            try {

                Fluce.storageHandler.cacheDatabase.rawQuery("SELECT * FROM notification_settings WHERE userid=?", arrayOf(this.userid)).use { rawQuery ->

                if (rawQuery.moveToFirst()) {
                    while (!rawQuery.isAfterLast) {

                        // Column 1 is json in the (userid, json) table. saveNotificationSettings
                        // stored it URL-encoded, so it is decoded before Gson parses it.
                        val settings = Fluce.gson.fromJson(URLDecoder.decode(rawQuery.getString(1), "utf-8"), NotificationSettings::class.java)
                        this@NotificationCenter.notificationSettings = settings

                        rawQuery.moveToNext()
                    }
                }

                }

            } catch (e: Exception) {
                println("[Error] Failed while loading from cache for notification center " + this@NotificationCenter.userid)
            }

        }

        /**
         * Deleting before inserting keeps at most one settings row per user. The JSON is
         * URL-encoded before storage, mirroring loadSettings.
         */
        fun saveNotificationSettings() {

            val json = URLEncoder.encode(Fluce.gson.toJson(this@NotificationCenter.notificationSettings), "utf-8")

            try {
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM notification_settings WHERE userid=?", arrayOf<Any>(this@NotificationCenter.userid))
                Fluce.storageHandler.cacheDatabase.execSQL("INSERT INTO notification_settings (userid, json) VALUES (?, ?)", arrayOf<Any>(this@NotificationCenter.userid, json))
            } catch (e: Exception) {
                println("[Error] Failed while saving notification settings to notification center " + this@NotificationCenter.userid + " " + e.message)
            }

        }

        /**
         * Fills the list from the cache table and then signals that loading has finished. The
         * exception is a list that is still empty for a known account, where loadMentions takes
         * over the signalling.
         */
        private fun loadCache() {

            try {

                Fluce.storageHandler.cacheDatabase.rawQuery("SELECT * FROM notifications_" + this@NotificationCenter.userid + " ORDER BY created DESC", null).use { rawQuery ->

                if (rawQuery.moveToFirst()) {
                    while (!rawQuery.isAfterLast) {

                        // Column 3 is json in the (type, created, identifier, json) table, stored
                        // URL-encoded by addToCache.
                        val notification = Fluce.gson.fromJson(URLDecoder.decode(rawQuery.getString(3), "utf-8"), Notification::class.java)
                        this@NotificationCenter.notifications.add(notification)

                        rawQuery.moveToNext()
                    }
                }

                }

            } catch (e: Exception) {
                println("[Error] Failed while loading from cache for notification center " + this@NotificationCenter.userid)
            }

            // Nothing cached yet: fetch mentions from the account's timeline instead
            if (this@NotificationCenter.notifications.isEmpty()) {
                (Fluce.accountHandler.fluceOauthAccounts).asReversed().forEach {
                    if (it.userid == this@NotificationCenter.userid) {
                        this@NotificationCenter.loadMentions(it)
                        // Returns without broadcasting, because loadMentions broadcasts and sets
                        // cacheLoaded once its fetch ends.
                        return
                    }
                }
                this@NotificationCenter.broadcastLoadCallback()
                this@NotificationCenter.cacheLoaded = true
            } else {
                this@NotificationCenter.broadcastLoadCallback()
                this@NotificationCenter.cacheLoaded = true
            }

        }

        /**
         * Fetches the first page of up to 200 mentions on a background thread and caches and lists
         * those that pass the mute check. It then sorts and de-duplicates the whole list and
         * signals that loading has finished.
         */
        fun loadMentions(oauthAccount: FluceOauthAccount) {
            println("[Info] Manual Load Tweets for mentions " + this@NotificationCenter.userid)
            doAsync {
                try {
                    oauthAccount.twitter.getMentionsTimeline(Paging(1, 200)).forEach {

                        // A mention with no reply target counts as MENTION, and any reply counts
                        // as REPLY.
                        val type = if (it.inReplyToScreenName == null) NotificationTypes.MENTION else NotificationTypes.REPLY
                        val notification = Notification(type).parseObjects(oauthAccount, it, null)

                        // Unlike canAddNotification, this step has no identifier check;
                        // tidyNotifications removes duplicates afterwards.
                        if (Fluce.muteHandler.getMuteCenter(this@NotificationCenter.userid).doesPassMute(notification.tweet)) {
                            this@NotificationCenter.addToCache(notification)
                            synchronized(this@NotificationCenter.notifications) {
                                this@NotificationCenter.notifications.add(notification)
                            }
                        }

                    }
                } catch (e: TwitterException) {
                    println("[Info] Manual Load Tweets for mentions " + this@NotificationCenter.userid + " failed " + e.errorMessage)
                }

                // Runs even after a TwitterException, so load listeners are signalled either way.
                synchronized(this@NotificationCenter.notifications) {
                val notifications = ArrayList<Notification>()
                notifications.addAll(this@NotificationCenter.notifications)
                // Newest first
                Collections.sort(notifications, { t: Notification, t1: Notification ->
                    t1.created.compareTo(t.created)
                })
                this@NotificationCenter.notifications.clear()
                this@NotificationCenter.notifications.addAll(this@NotificationCenter.tidyNotifications(notifications))
                }
                this@NotificationCenter.broadcastLoadCallback()
                this@NotificationCenter.cacheLoaded = true
            }
        }

        /**
         * Keeps the first notification for each identifier, which on a newest-first list is the
         * newest. For example, identifiers A, B, A give A, B, with the later A dropped.
         */
        private fun tidyNotifications(notifications: ArrayList<Notification>): ArrayList<Notification> {
            val out = ArrayList<Notification>()
            notifications.forEach {
                val identifier = it.identifier
                if (out.none { it.identifier == identifier }) {
                    out.add(it)
                }
            }
            return out
        }

        /**
         * Deleting by identifier before inserting keeps one row per identifier. created is stored
         * as its millisecond time in text form.
         */
        fun addToCache(notification: Notification) {
            val json = URLEncoder.encode(Fluce.gson.toJson(notification), "utf-8")
            try {
                Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM notifications_" + this@NotificationCenter.userid + " WHERE identifier=?", arrayOf<Any>(notification.identifier))
                Fluce.storageHandler.cacheDatabase.execSQL("INSERT INTO notifications_" + this@NotificationCenter.userid + " (type, created, identifier, json) VALUES (?, ?, ?, ?)", arrayOf<Any>(notification.type.toString(), notification.created.time.toString(), notification.identifier, json))
            } catch (e: Exception) {
                println("[Error] Failed while adding item to notification center " + this@NotificationCenter.userid + " " + e.message)
            }
        }

        fun addCallback(callback: (notification: Notification) -> Unit) {
            this.callbacks.add(callback)
        }

        /**
         * If loading has already finished, the callback runs at once and is also kept, so it runs
         * again on any later load broadcast. Sharing a monitor with broadcastLoadCallback means a
         * callback added during loading is not missed between the check and the add.
         */
        @Synchronized
        fun addLoadCallback(callback: () -> Unit) {
            if (this.cacheLoaded) {
                callback()
            }
            this.loadCallback.add(callback)
        }

        fun removeCallbacks(callback: (notification: Notification) -> Unit, loadCallback: () -> Unit) {
            this.callbacks.remove(callback)
            this.loadCallback.remove(loadCallback)
        }

        /**
         * Runs on the caller's thread, after addUserNotification has added and cached the
         * notification.
         */
        fun broadcastCallback(notification: Notification) {
            this.callbacks.forEach {
                it(notification)
            }
        }

        @Synchronized
        private fun broadcastLoadCallback() {
            this.cacheLoaded = true
            this.loadCallback.forEach {
                it()
            }
        }

    }

    /**
     * Built with a type and then filled by parseObjects. created keeps the construction time
     * unless the type takes it from the tweet.
     */
    class Notification(val type: NotificationTypes) {

        var created = Date()
        var targetUser = FluceUser()
        var senderUser = FluceUser()
        var tweet = FluceTweet()
        var identifier = ""

        /**
         * targetUser is always the account that receives the notification. The identifier joins
         * type, tweet id, target user id and sender id with hyphens. For example, tweet 123,
         * account 10 and sender 20 give REPLY-123-10-20, and FOLLOW, which has no tweet, gives
         * FOLLOW-10-20.
         */
        fun parseObjects(oauthAccount: FluceOauthAccount, status: Status?, user: User?): Notification {

            this.targetUser = FluceUser().createFromOauthAccount(oauthAccount)

            when(this.type) {
                NotificationTypes.REPLY -> {
                    this.tweet = FluceTweet().createFromStatus(status!!)
                    this.senderUser = this.tweet.user
                    this.created = this.tweet.date
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.MENTION -> {
                    this.tweet = FluceTweet().createFromStatus(status!!)
                    this.senderUser = this.tweet.user
                    this.created = this.tweet.date
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.RETWEET -> {
                    // For a retweet, the notification points at the original tweet while the
                    // sender is the retweeting user.
                    this.tweet = FluceTweet().createFromStatus(status!!.retweetedStatus)
                    this.senderUser = FluceUser().createFromUser(status.user)
                    this.created = this.tweet.date
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                // This type, like RETWEETED_RETWEET, RETWEET_MENTION, FAVORITE_RETWEET and FOLLOW,
                // takes the sender from the user argument and keeps created as the construction
                // time.
                NotificationTypes.FAVORITE -> {
                    this.tweet = FluceTweet().createFromStatus(status!!)
                    this.senderUser = FluceUser().createFromUser(user!!)
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.RETWEETED_RETWEET -> {
                    this.tweet = FluceTweet().createFromStatus(status!!.retweetedStatus)
                    this.senderUser = FluceUser().createFromUser(user!!)
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.RETWEET_MENTION -> {
                    this.tweet = FluceTweet().createFromStatus(status!!.retweetedStatus)
                    this.senderUser = FluceUser().createFromUser(user!!)
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.FAVORITE_RETWEET -> {
                    this.tweet = FluceTweet().createFromStatus(status!!.retweetedStatus)
                    this.senderUser = FluceUser().createFromUser(user!!)
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.QUOTED_TWEET -> {
                    this.tweet = FluceTweet().createFromStatus(status!!)
                    this.senderUser = this.tweet.user
                    this.created = this.tweet.date
                    this.identifier = this.type.toString() + "-" + this.tweet.id + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                NotificationTypes.FOLLOW -> {
                    this.senderUser = FluceUser().createFromUser(user!!)
                    this.identifier = this.type.toString() + "-" + this.targetUser.id + "-" + this.senderUser.id
                }
                else -> {
                }
            }

            return this
        }
    }

    /**
     * Gson serializes this in saveNotificationSettings and parses it in loadSettings, so every
     * field here round-trips through the settings table.
     */
    class NotificationSettings {

        /**
         * Passed to createUserNotification by addUserNotification.
         */
        var singleNotifications = false
        var typeSettings = HashMap<NotificationTypes, TypeSettings>()
        var showNotifications = true

        /**
         * Any TypeSettings built without arguments is hidden, following-only, with a 400-follower
         * minimum.
         */
        class TypeSettings(var show: Boolean = false, var showOnlyFollowing: Boolean = true, var showMinFollowers: Int = 400)

        /**
         * Only seven types get entries. NULL, RETWEET_MENTION, RETWEETED_RETWEET and
         * FAVORITE_RETWEET have none, and canNotify returns early for exactly those.
         */
        init {
            /**
             * FOLLOW and DIRECT_MESSAGES have following-only off and a follower minimum of 0. With
             * show on, any FOLLOW sender therefore passes canNotify, and canDMNotify reads only
             * the show flag.
             */
            this.typeSettings.put(NotificationTypes.FOLLOW, TypeSettings(true, false, 0))
            this.typeSettings.put(NotificationTypes.FAVORITE, TypeSettings(true, true, 400))
            this.typeSettings.put(NotificationTypes.REPLY, TypeSettings(true, true, 400))
            this.typeSettings.put(NotificationTypes.MENTION, TypeSettings(true, true, 400))
            this.typeSettings.put(NotificationTypes.RETWEET, TypeSettings(true, true, 400))
            this.typeSettings.put(NotificationTypes.QUOTED_TWEET, TypeSettings(true, true, 400))
            this.typeSettings.put(NotificationTypes.DIRECT_MESSAGES, TypeSettings(true, false, 0))
        }

    }
}
