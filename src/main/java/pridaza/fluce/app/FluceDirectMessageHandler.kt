/*
 * Keeps Twitter direct message conversations for each OAuth account, grouped by chat partner, and
 * a shared cache of the users in them. Both are stored in SQLite tables as URL-encoded Gson JSON.
 * initialize works in the background: it creates the user table, loads stored users, then creates
 * one DirectMessageCenter per account. Each center creates its own table and fills its partner map
 * from storage, or from the API when storage yields nothing. addDirectMessage files new messages,
 * refreshes both users, persists everything and notifies listeners; callers waiting for a user not
 * yet cached are served by one-shot callbacks keyed by user id.
 */
package pridaza.fluce.app

import android.content.Context
import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.FluceDirectMessageChat
import pridaza.fluce.items.FluceUser
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.Comparator
import java.util.SortedSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.anko.doAsync
import twitter4j.DirectMessage
import twitter4j.Paging
import twitter4j.TwitterException

class FluceDirectMessageHandler {

    /**
     * Pending listeners per user id, waiting for that user to appear in userCache; an id's list is
     * dropped whenever it is broadcast.
     */
    private val userCacheCallback = HashMap<Long, ArrayList<(FluceUser) -> Unit>>()
    /**
     * Calls back at once with the cached user if present; otherwise queues the callback so the
     * next broadcastUserCacheCallback for this id delivers it.
     */
    fun addUserCacheCallback(userid: Long, callback: (FluceUser) -> Unit) {
        if (userCache.containsKey(userid)) {
            callback(userCache[userid]!!)
        } else if (userCacheCallback.containsKey(userid)) {
            userCacheCallback[userid]!!.add(callback)
        } else {
            userCacheCallback[userid] = arrayListOf(callback)
        }
    }

    /**
     * Runs every queued callback for the id with the cached user and then removes the queue, so
     * each queued callback runs at most once; callers put the user into userCache first so the
     * inner check passes.
     */
    fun broadcastUserCacheCallback(userid: Long) {
        if (userCacheCallback.containsKey(userid)) {
            if (userCache.containsKey(userid)) {
                for (userCacheCallback in userCacheCallback[userid]!!) {
                    userCacheCallback(userCache[userid]!!)
                }
            }
        }
        userCacheCallback.remove(userid)
    }

    /**
     * Users keyed by id, filled from the stored table, API lookups, Fluce.cache.getUser results
     * and incoming messages.
     */
    val userCache = HashMap<Long, FluceUser>()

    /**
     * At most one center per account userid, guaranteed by getDirectMessageCenter's lookup.
     */
    private val directMessageCenters = ArrayList<DirectMessageCenter>()
    lateinit var context: Context

    /**
     * The context is stored before the background block starts; inside it the table is created
     * before loadUserCache queries it.
     */
    fun initialize(context: Context) {
        this.context = context

        doAsync {
            Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS directmessage_usercache (identifier VARCHAR(200) NOT NULL, json LONGTEXT NOT NULL)")

            loadUserCache()

            // Requesting each center here creates it, which starts that account's own table setup
            // and cache load.
            for (oauthAccount in Fluce.accountHandler.fluceOauthAccounts) {
                getDirectMessageCenter(oauthAccount)
            }
        }
    }

    /**
     * Linear search by userid; on a miss it creates and registers a new center, whose init block
     * immediately starts loading in the background.
     */
    fun getDirectMessageCenter(fluceOauthAccount: FluceOauthAccount): DirectMessageCenter {
        for (directMessageCenter in directMessageCenters) {
            if (directMessageCenter.oauthAccount.userid == fluceOauthAccount.userid) {
                return directMessageCenter
            }
        }

        val directMessageCenter = DirectMessageCenter(fluceOauthAccount)
        directMessageCenters.add(directMessageCenter)
        return directMessageCenter
    }

    /**
     * Rebuilds userCache from storage; column 1 is json, column 0 the identifier. Each user also
     * goes to Fluce.cache and fires its queued callbacks. An exception on any row ends the loop,
     * but users read before it stay loaded.
     */
    private fun loadUserCache() {
        try {
            Fluce.storageHandler.cacheDatabase.rawQuery("SELECT * FROM directmessage_usercache", null).use { cursor ->
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Rows were URL-encoded by addUserToCache, so they are decoded before Gson
                    // parses them.
                    val item: FluceUser = Fluce.gson.fromJson(URLDecoder.decode(cursor.getString(1), "utf-8"), FluceUser::class.java)
                    userCache[item.id] = item
                    Fluce.cache.updateUser(item)
                    broadcastUserCacheCallback(item.id)
                    cursor.moveToNext()
                }
            }
            }

        } catch (exception: Exception) {
            println("[Error] Failed while loading users from cache for direct messages user cache - ${exception.message}")
        }
    }

    /**
     * Keeps one row per user id by deleting any existing row before inserting; the JSON is
     * URL-encoded and loadUserCache decodes it. Failures are printed, not thrown.
     */
    public fun addUserToCache(fluceUser: FluceUser) {
        try {
            val json = URLEncoder.encode(Fluce.gson.toJson(fluceUser), "utf-8")

            Fluce.storageHandler.cacheDatabase.execSQL("DELETE FROM directmessage_usercache WHERE identifier='${fluceUser.id}'")
            Fluce.storageHandler.cacheDatabase.execSQL("INSERT INTO directmessage_usercache (identifier, json) VALUES ('${fluceUser.id}', '${json}')")
        } catch (exception: Exception) {
            println("[Error] Failed while adding user to direct message user cache ${exception.message}")
        }
    }

    /**
     * Handles one new message for the account on the calling thread, including two showUser
     * network lookups. The message goes to the front of its partner's list, both users are
     * refreshed everywhere, the message is persisted, then chat list and chat listeners are
     * notified.
     */
    fun addDirectMessage(oauthAccount: FluceOauthAccount, _directMessage: DirectMessage) {
        val accountId = oauthAccount.userid.toLong()
        val directMessageCenter = getDirectMessageCenter(oauthAccount)

        val directMessage = FluceDirectMessage().createFromDirectMessage(_directMessage)
        // twitter4j 4.0.7's DM events carry only the user ids (getSender/getRecipient throw)
        val senderUser = FluceUser().createFromUser(oauthAccount.twitter.showUser(_directMessage.senderId))
        val receiverUser = FluceUser().createFromUser(oauthAccount.twitter.showUser(_directMessage.recipientId))
        // The partner is whichever side is not the account: with account 10, a message from 10 to
        // 42 files under 42, and a message from 42 to 10 also files under 42.
        var partnerId = if (directMessage.senderUserId == accountId) {
            directMessage.receiverUserId
        } else {
            directMessage.senderUserId
        }

        // A first message starts a one-item list; later ones are inserted at index 0, keeping the
        // newest-first order that orderChats produces.
        if (!directMessageCenter.directMessages.containsKey(partnerId)) {
            directMessageCenter.directMessages[partnerId] = arrayListOf(directMessage)
        } else {
            directMessageCenter.directMessages[partnerId]!!.add(0, directMessage)
        }

        // For each user: memory, shared cache, storage, then broadcast last, because
        // broadcastUserCacheCallback reads userCache.
        userCache[senderUser.id] = senderUser
        Fluce.cache.updateUser(senderUser)
        addUserToCache(senderUser)
        broadcastUserCacheCallback(senderUser.id)
        userCache[receiverUser.id] = receiverUser
        Fluce.cache.updateUser(receiverUser)
        addUserToCache(receiverUser)
        broadcastUserCacheCallback(receiverUser.id)

        directMessageCenter.addToCache(directMessage)

        // Chat list listeners receive a chat summary built from the message; chat listeners
        // receive the message itself.
        directMessageCenter.broadcastChatListCallback(FluceDirectMessageChat().parseFromDirectMessage(directMessage, accountId.toString()))
        directMessageCenter.broadcastChatUserCallback(directMessage)
    }

    /**
     * Holds one account's conversations keyed by partner id, its storage table, and its listener
     * lists.
     */
    inner class DirectMessageCenter constructor(val oauthAccount: FluceOauthAccount) {
        /**
         * Numeric account id, used in the table name and to tell which side of a message is the
         * partner.
         */
        var userid = oauthAccount.userid.toLong()
        /**
         * Partner id to that chat's messages; after orderChats each list is newest first, and
         * getDirectMessageChats relies on index 0 being the latest.
         */
        val directMessages = TreeMap<Long, ArrayList<FluceDirectMessage>>()
        /**
         * Copy-on-write lists let listeners be added or removed while a broadcast is iterating
         * over them.
         */
        private val chatListCallbacks = CopyOnWriteArrayList<(FluceDirectMessageChat) -> Unit>()
        private val chatUserCallbacks = CopyOnWriteArrayList<(FluceDirectMessage) -> Unit>()
        private val initCallbacks = CopyOnWriteArrayList<() -> Unit>()
        /**
         * Becomes true only after the first load, from storage or from the API, has finished.
         */
        var cacheLoaded = false

        /**
         * The per-account table is created before loadCache runs, in the same background block.
         */
        init {
            doAsync {
                Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS directmessage_${userid} (created VARCHAR(100), identifier VARCHAR(200) NOT NULL, json LONGTEXT NOT NULL)")

                loadCache()
            }
        }

        /**
         * Reads stored messages, appending each to its partner's list in query order, then sorts
         * every list newest first. Partners missing from userCache are fetched through
         * Fluce.cache.getUser and, when found, stored and broadcast. If the map ends up empty,
         * including after a failed read, five API pages are loaded; either way cacheLoaded is set
         * and init callbacks fire.
         */
        fun loadCache() {
            try {
                Fluce.storageHandler.database.rawQuery("SELECT * FROM directmessage_${userid} " + "ORDER BY created ASC", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Column 2 is json, after created and identifier.
                        val item: FluceDirectMessage = Fluce.gson.fromJson(URLDecoder.decode(cursor.getString(2), "utf-8"), FluceDirectMessage::class.java)

                        val partnerId = if (item.senderUserId == userid) {
                            item.receiverUserId
                        } else {
                            item.senderUserId
                        }

                        if (!userCache.containsKey(partnerId)) {
                            Fluce.cache.getUser(oauthAccount, partnerId, true, false) {
                                if (it != null) {
                                    userCache[it.id] = it
                                    Fluce.cache.updateUser(it)
                                    addUserToCache(it)
                                    broadcastUserCacheCallback(it.id)
                                }
                            }
                        }

                        if (!directMessages.containsKey(partnerId)) {
                            directMessages[partnerId] = arrayListOf(item)
                        } else {
                            directMessages[partnerId]!!.add(item)
                        }

                        cursor.moveToNext()
                    }

                    // Reached only when at least one row was read.
                    orderChats()
                }

                }
            } catch (exception: Exception) {
                println("[Error] Failed while loading from cache for direct messages center ${userid} - ${exception.message}")
            }

            // With nothing stored, init callbacks wait for the network load's callback instead of
            // firing now.
            if (directMessages.isEmpty()) {
                loadDirectMessages(5) {
                    cacheLoaded = true
                    broadcastInitCallback()
                }
            } else {
                cacheLoaded = true
                broadcastInitCallback()
            }
        }

        /**
         * Replaces each partner's list with a sorted copy, newest first: created times 100, 300,
         * 200 become 300, 200, 100. Keys are unchanged; clearing and refilling happens after the
         * loop, so the entries are not modified while being iterated.
         */
        fun orderChats() {
            val _directMessages = HashMap<Long, ArrayList<FluceDirectMessage>>()

            for (entry in directMessages.entries) {
                val directMessageList = ArrayList<FluceDirectMessage>()
                directMessageList.addAll(entry.value)
                Collections.sort(directMessageList, Comparator<FluceDirectMessage>({ d1, d2 -> d2.created.compareTo(d1.created) }))

                _directMessages[entry.key] = directMessageList
            }

            directMessages.clear()
            directMessages.putAll(_directMessages)
        }

        /**
         * Fetches pages 1 to pages of received and sent messages, 200 per page, so pages = 5 makes
         * up to ten requests. The results are merged, sorted newest first and deduplicated by id,
         * then replace directMessages entirely and are each persisted. The callback runs after
         * success and after a TwitterException alike.
         */
        fun loadDirectMessages(pages: Int, callback: () -> Unit) {
            println("[Info] Manual Load Direct Message for $userid")
            doAsync {
                try {
                    val directMessageList = ArrayList<DirectMessage>()
                    val directMessagesSorted = ArrayList<DirectMessage>()
                    val _userCache = HashMap<Long, FluceUser>()

                    for (page in 1..pages) {
                        directMessageList.addAll(oauthAccount.twitter.getDirectMessages(Paging(page, 200)))
                        directMessageList.addAll(oauthAccount.twitter.getSentDirectMessages(Paging(page, 200)))
                    }

                    directMessagesSorted.addAll(directMessageList)
                    // Sorting newest first before deduplication makes the partner lists come out
                    // newest first as they are built below.
                    Collections.sort(directMessagesSorted, Comparator<DirectMessage>({t1, t2 -> t2.createdAt.compareTo(t1.createdAt) }))

                    directMessageList.clear()
                    directMessageList.addAll(tidyDirectMessages(directMessagesSorted))
                    directMessagesSorted.clear()

                    // Any chats loaded earlier are discarded; the map is rebuilt only from the
                    // fetched messages.
                    directMessages.clear()
                    for (fdm in directMessageList) {
                        val directMessage = FluceDirectMessage().createFromDirectMessage(fdm)
                        // The local map ensures each user id is looked up with showUser at most
                        // once per load.
                        val sender = _userCache[fdm.senderId] ?: FluceUser().createFromUser(oauthAccount.twitter.showUser(fdm.senderId))
                        val receiver = _userCache[fdm.recipientId] ?: FluceUser().createFromUser(oauthAccount.twitter.showUser(fdm.recipientId))

                        _userCache[directMessage.senderUserId] = sender
                        _userCache[directMessage.receiverUserId] = receiver

                        addToCache(directMessage)
                        var partnerId = if (directMessage.senderUserId == userid) {
                            directMessage.receiverUserId
                        } else {
                            directMessage.senderUserId
                        }

                        if (!directMessages.containsKey(partnerId)) {
                            directMessages[partnerId] = arrayListOf(directMessage)
                        } else {
                            directMessages[partnerId]!!.add(directMessage)
                        }
                    }

                    // Users are published only after every message is processed, so each user is
                    // stored and broadcast once.
                    for (user in _userCache.values) {
                        userCache[user.id] = user
                        Fluce.cache.updateUser(user)
                        addUserToCache(user)
                        broadcastUserCacheCallback(user.id)
                    }

                    orderChats()

                    println("[Info] Loaded ${directMessages.size} chats with ${directMessageList.size} messages")
                } catch (exception: TwitterException) {
                    println("[Info] Manual Load Direct Messages for ${userid} failed ${exception.errorMessage}")
                }

                callback()
            }
        }

        /**
         * Keeps the first message seen for each id and preserves order: ids 5, 3, 5, 1 become 5,
         * 3, 1.
         */
        fun tidyDirectMessages(directMessageList: ArrayList<DirectMessage>): ArrayList<DirectMessage> {
            val _directMessageList = ArrayList<DirectMessage>()

            for (directMessage in directMessageList) {
                if (_directMessageList.none { it.id == directMessage.id }) {
                    _directMessageList.add(directMessage)
                }
            }

            return _directMessageList
        }

        /**
         * Orders chats by their latest message, newest first, reading index 0 of each list, so
         * every list passed in must be non-empty.
         */
        private fun entriesSortedByValues(_map: Map<Long, ArrayList<FluceDirectMessage>>): SortedSet<Map.Entry<Long, ArrayList<FluceDirectMessage>>> {
            // Never reports equality so chats with the same latest date are all kept in the set
            val sortedEntries = TreeSet<Map.Entry<Long, ArrayList<FluceDirectMessage>>>(Comparator<Map.Entry<Long, ArrayList<FluceDirectMessage>>> { e1, e2 ->
                val res = e2.value[0].created.compareTo(e1.value[0].created)
                if (res == 0) 1 else res
            })
            sortedEntries.addAll(_map.entries)
            return sortedEntries
        }

        /**
         * Builds one summary per partner in latest-message order, using the list head as the
         * latest message and skipping partners with no messages.
         */
        fun getDirectMessageChats(): ArrayList<FluceDirectMessageChat> {
            val fluceDirectMessageChats = ArrayList<FluceDirectMessageChat>()

            for (entry in entriesSortedByValues(directMessages)) {
                if (directMessages[entry.key]!!.size > 0) {
                    var item = directMessages[entry.key]!![0]
                    fluceDirectMessageChats.add(FluceDirectMessageChat().parseFromDirectMessagePartner(item, entry.key.toString()))
                }
            }

            return fluceDirectMessageChats
        }

        /**
         * Returns a new newest-first list, so callers can change it without touching the map; an
         * unknown partner yields an empty list. It sorts oldest first and then reverses.
         */
        fun getChatMessages(partnerId: Long): ArrayList<FluceDirectMessage> {
            if (!directMessages.containsKey(partnerId)) {
                return ArrayList()
            }

            var newestFirst = ArrayList<FluceDirectMessage>()
            val oldestFirst = ArrayList<FluceDirectMessage>()
            oldestFirst.addAll(directMessages[partnerId]!!)
            Collections.sort(oldestFirst, Comparator<FluceDirectMessage>({ d1, d2 -> d1.created.compareTo(d2.created) }))
            newestFirst.addAll(oldestFirst)
            Collections.reverse(newestFirst)
            return newestFirst
        }

        /**
         * Same delete-then-insert rule as addUserToCache, keyed by message id; created holds the
         * millisecond time that loadCache orders by.
         */
        fun addToCache(fluceDirectMessage: FluceDirectMessage) {
            val json = URLEncoder.encode(Fluce.gson.toJson(fluceDirectMessage), "utf-8")

            try {
                Fluce.storageHandler.database.execSQL("DELETE FROM directmessage_${userid} WHERE identifier='${fluceDirectMessage.id}'")
                Fluce.storageHandler.database.execSQL("INSERT INTO directmessage_${userid} (created, identifier, json) VALUES " + "('${fluceDirectMessage.created.time}','${fluceDirectMessage.id}', '${json}')")
            } catch (exception: Exception) {
                println("[Error] Failed while adding item to direct message center ${userid} ${exception.message}")
            }
        }

        /**
         * Callbacks stay registered after running, so each later broadcast calls them again.
         */
        fun broadcastInitCallback() {
            for (initCallback in initCallbacks) {
                initCallback()
            }
        }

        fun broadcastChatListCallback(fluceDiretMessageChat: FluceDirectMessageChat) {
            for (callback in chatListCallbacks) {
                callback(fluceDiretMessageChat)
            }
        }

        fun broadcastChatUserCallback(fluceDirectMessage: FluceDirectMessage) {
            for (callback in chatUserCallbacks) {
                callback(fluceDirectMessage)
            }
        }

        /**
         * Calls the callback immediately if loading already finished, and registers it in either
         * case, so it also runs on any later broadcastInitCallback.
         */
        fun addInitCallback(callback: () -> Unit) {
            if (cacheLoaded) {
                callback()
            }

            initCallbacks.add(callback)
        }

        fun addChatListCallback(callback: (FluceDirectMessageChat) -> Unit) {
            chatListCallbacks.add(callback)
        }

        fun addChatUserCallback(callback: (FluceDirectMessage) -> Unit) {
            chatUserCallbacks.add(callback)
        }

        fun removeChatUserCallback(callback: (FluceDirectMessage) -> Unit) {
            chatUserCallbacks.remove(callback)
        }

        /**
         * Removes one init and one chat list listener together; removal matches by equality, so
         * the same lambda instances that were added must be passed.
         */
        fun removeChatListCallbacks(initCallback: () -> Unit, chatListCallback: (FluceDirectMessageChat) -> Unit) {
            initCallbacks.remove(initCallback)
            chatListCallbacks.remove(chatListCallback)
        }
    }
}
