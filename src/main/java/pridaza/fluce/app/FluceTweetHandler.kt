/*
 * Posts tweets, threads and media for an account, and likes, retweets and undoes them, with all
 * network calls run on Anko doAsync background threads. postStatus puts reply mentions in front of
 * the text. It then either uploads media and posts one status or, past 275 characters, splits the
 * text into paged chunks. In that case it groups the media with filterMediaItems and hands both to
 * postStatuses, which posts them one by one, each as a reply to the last. Retweet and unretweet
 * refetch the affected tweet through Fluce.cache and pass it to an optional callback. A separate
 * registry keyed by identifier lets callers subscribe to and broadcast boolean interaction
 * results.
 */
package pridaza.fluce.app

import pridaza.fluce.Fluce
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.ui.NewTweetActivity
import org.jetbrains.anko.doAsync
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.TwitterException
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FluceTweetHandler {

    /**
     * Callbacks collect per identifier until removeInteractionUpdateListener takes them out. Adding
     * the same callback twice makes it run twice.
     */
    private val interactionUpdateListeners: HashMap<String, CopyOnWriteArrayList<(Boolean) -> Unit>> = HashMap()

    /**
     * Returns the identifier and callback, which removeInteractionUpdateListener takes.
     */
    fun addInteractionUpdateListener(identifier: String, callback: (Boolean) -> Unit): Pair<String, (Boolean) -> Unit> {
        // A new identifier gets a fresh list, and a known one appends to its list. Callers keep
        // the returned pair so they can remove this callback later.
        if (interactionUpdateListeners.containsKey(identifier)) {
            interactionUpdateListeners[identifier]!!.add(callback)
        } else {
            val list = CopyOnWriteArrayList<(Boolean) -> Unit>()
            list.add(callback)
            interactionUpdateListeners[identifier] = list
        }
        return Pair(identifier, callback)
    }

    fun removeInteractionUpdateListener(listener: Pair<String, (Boolean) -> Unit>) {
        // Removes the first entry equal to the callback. An unknown identifier is ignored, and a
        // list left empty stays in the map.
        interactionUpdateListeners[listener.first]?.remove(listener.second)
    }

    fun broadcastInteractionUpdate(identifier: String, result: Boolean) {
        val list = interactionUpdateListeners[identifier]
        // Callbacks run on the caller's thread in the order they were added. CopyOnWriteArrayList
        // iterates a snapshot, so a callback may remove itself during the broadcast. An identifier
        // with no listeners does nothing.
        list?.forEach {
            it.invoke(result)
        }
    }

    fun postStatus(oauthAccount: FluceOauthAccount, text: String, callback: (Status?, uuid: UUID) -> Unit, inReplyToStatusId: Long?,
                   mediaItems: ArrayList<NewTweetActivity.MediaItem>, inReply: FluceTweet? = null, replyList: ArrayList<NewTweetActivity.MentionEntity>? = null) {
        var newText = text
        if (inReply != null) {
            var replyString = ""
            // Without a replyList, mentions come from the replied tweet: its user, its original
            // user, then each mentioned user. Each is skipped if its handle text already appears
            // in replyString. For example, user and originalUser both "a" and a mention of "b"
            // give "@a @b " before the text.
            if (replyList == null) {
                if (!replyString.contains("@${inReply.user.screenName}")) {
                    replyString = "@${inReply.user.screenName} "
                }
                if (!replyString.contains("@${inReply.originalUser.screenName}")) {
                    replyString += "@${inReply.originalUser.screenName} "
                }
                inReply.userMentionEntities.forEach {
                    if (!replyString.contains("@${it.screenName}")) {
                        replyString += "@${it.screenName} "
                    }
                }
            } else {
                // A given replyList is used in order, with no duplicate check.
                replyList.forEach {
                    replyString += "@${it.screenName} "
                }
            }
            newText = replyString + text
        }
        // Too long for a single tweet: post it as a paged thread instead
        if (newText.length > 275) {
            // The length test counts the prepended mentions. On this path the callback fires once,
            // with a null status and a fresh UUID, and only after postStatuses has posted every
            // chunk and media group. A failed part ends the chain without calling it.
            postStatuses(oauthAccount, splitStatus(newText).addPager(), {
                callback(null, UUID.randomUUID())
            }, inReplyToStatusId, mediaItems.filterMediaItems(), inReply)
            return
        }
        val statusUpdate = StatusUpdate(newText)
        if (inReplyToStatusId != null) {
            statusUpdate.inReplyToStatusId = inReplyToStatusId
        }
        // The UUID is made before the background work, so the same value reaches the callback on
        // success and on failure. postStatuses uses it to remove a notification.
        val uuid = UUID.randomUUID()
        doAsync {
            try {
                // Media upload one after another, and the ids keep the order of mediaItems. A
                // TwitterException during any upload or the post skips the post and reports a null
                // status.
                val mediaIds = LongArray(mediaItems.size)
                for (i in mediaItems.indices) {
                    val uploadMedia = oauthAccount.twitter.uploadMediaEntity(mediaItems[i].file, mediaItems[i].mimeType, mediaItems[i].mediaType.mediaCategory)
                    mediaIds[i] = uploadMedia.mediaId
                }
                statusUpdate.setMediaIds(*mediaIds)
                if (inReply != null) {
                    // A replied tweet's id overrides the inReplyToStatusId set above.
                    statusUpdate.inReplyToStatusId(inReply.id)
                }
                val status = oauthAccount.twitter.updateStatus(statusUpdate)
                // The callback runs on the doAsync thread, not the UI thread.
                callback(status, uuid)
            } catch (e: TwitterException) {
                e.printStackTrace()
                callback(null, uuid)
            }
        }
    }

    fun postStatuses(oauthAccount: FluceOauthAccount, texts: ArrayList<String>, callback: () -> Unit, inReplyToStatusId: Long?,
                     mediaItems: TreeMap<Int, ArrayList<NewTweetActivity.MediaItem>>, inReply: FluceTweet? = null) {
        // The recursion ends here once every text and every media group has been posted.
        if (texts.isEmpty() && mediaItems.isEmpty()) {
            callback()
            return
        }
        var text = ""
        var mediaGroupItem = ArrayList<NewTweetActivity.MediaItem>()
        // The texts come from postStatus with the reply mentions already in front of the first one.
        if (texts.isNotEmpty()) {
            text = texts[0]
        }
        if (mediaItems.isNotEmpty()) {
            // TreeMap keys are sorted, so the lowest-numbered group goes with the first text. Once
            // texts run out, the remaining groups post with empty text, and once groups run out,
            // texts post without media.
            mediaGroupItem = mediaItems[mediaItems.keys.first()]!!
        }
        // Each posted part continues the thread as a reply to the previous one
        postStatus(oauthAccount, text, { status, uuid ->
            Fluce.notificationHandler.removeNotification(uuid)
            // A failed part raises an error notification with its text and stops the thread, so
            // the final callback is not invoked.
            if (status == null) {
                Fluce.notificationHandler.createStatusUpdateErrorNotification(text)
            } else {
                if (texts.isNotEmpty()) {
                    // texts and mediaItems are changed in place, so the collections passed in are
                    // used up as the thread goes on.
                    texts.removeAt(0)
                }
                if (mediaItems.isNotEmpty()) {
                    mediaItems.remove(mediaItems.keys.first())
                }
                // Each later part is a reply to the status just posted.
                postStatuses(oauthAccount, texts, callback, status.id, mediaItems)
            }
        }, inReplyToStatusId = inReply?.id ?: inReplyToStatusId, mediaItems = mediaGroupItem)
    }

    // Groups up to four images per tweet; every other media item gets a tweet of its own
    private fun ArrayList<NewTweetActivity.MediaItem>.filterMediaItems(): TreeMap<Int, ArrayList<NewTweetActivity.MediaItem>> {
        val result = TreeMap<Int, ArrayList<NewTweetActivity.MediaItem>>()
        var currentPosition = 0
        this.forEach {
            // Any item other than an image starts a group of its own.
            if (it.mediaType != NewTweetActivity.MediaType.IMAGE && result.containsKey(currentPosition)) {
                currentPosition++
            }
            if (result.containsKey(currentPosition)) {
                result[currentPosition]!!.add(it)
            } else {
                result[currentPosition] = arrayListOf(it)
            }
            // Images fill the current group up to four. Any other item closes its own group. For
            // example, [image, image, video, image] gives {0: [image, image], 1: [video],
            // 2: [image]}.
            if (it.mediaType == NewTweetActivity.MediaType.IMAGE) {
                if (result[currentPosition]!!.size >= 4) {
                    currentPosition++
                }
            } else {
                currentPosition++
            }
        }
        return result
    }

    private fun splitStatus(text: String): ArrayList<String> {
        var limit = 270
        var results: ArrayList<String>
        do {
            results = ArrayList()
            var buffer = text
            // Chunks are at most limit characters. The limit is lowered until the longest " (n/m)"
            // pager suffix fits under the 275 threshold used in postStatus. A 600-character text
            // with spaces yields three chunks.
            while (buffer.length > limit) {
                val subString = buffer.substring(0, limit)
                val newString: String = subString.minifyString()
                results.add(newString)
                // For these limits minifyString never returns an empty string, so each pass
                // shortens buffer and the loop ends.
                buffer = buffer.substring(newString.length, buffer.length)
            }
            results.add(buffer)
            // The last suffix is the longest, since index + 1 never has more digits than the
            // count. With three chunks " (3/3)" has 6 characters, so 270 + 6 = 276 fails and the
            // split reruns at limit 269.
            val pagerLength = " (${results.size}/${results.size})".length
            val fits = limit + pagerLength <= 275
            limit = 275 - pagerLength
        } while (!fits)
        return results
    }

    // Cuts the text back to its last space, or drops one character if there is none
    private fun String.minifyString(): String {
        // The index of the first space in the reversed string counts the characters after the last
        // space. So "ab cd" gives 2 and returns "ab ", keeping the space at the chunk's end. A
        // string ending in a space comes back whole, and with no space the dropped character
        // starts the next chunk.
        val neededCharacters = this.reversed().indexOfFirst { it == ' ' }.let { if (it == -1) 1 else it }
        return this.substring(0, this.length - neededCharacters)
    }

    private fun ArrayList<String>.addPager(): ArrayList<String> {
        val results = ArrayList<String>()
        // Each chunk gets " (i/n)" with i counted from 1, so three chunks end in " (1/3)", "
        // (2/3)" and " (3/3)".
        this.forEachIndexed { index, _ -> results.add(this[index] + " (${index + 1}/${this.size})") }
        return results
    }

    fun likeTweet(id: Long, oauthAccount: FluceOauthAccount) {
        println("[Info] Like tweet $id with ${oauthAccount.screenName}")
        // There is no callback here, and any exception is only printed.
        doAsync {
            try {
                oauthAccount.twitter.createFavorite(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun unlikeTweet(id: Long, oauthAccount: FluceOauthAccount) {
        println("[Info] Unlike tweet $id with ${oauthAccount.screenName}")
        doAsync {
            try {
                oauthAccount.twitter.destroyFavorite(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun retweetTweet(id: Long, oauthAccount: FluceOauthAccount, callback: ((FluceTweet?) -> Unit)? = null) {
        println("[Info] Retweet tweet $id with ${oauthAccount.screenName}")
        doAsync {
            try {
                val newTweet = FluceTweet()
                // The returned status becomes a FluceTweet, and the tweet under its originalId is
                // fetched through the cache, added back and passed to the callback. A null lookup
                // gives the callback null.
                oauthAccount.twitter.retweetStatus(id).run {
                    newTweet.createFromStatus(this).run {
                        Fluce.cache.getTweet(oauthAccount, this.originalId, true, true) {
                            if (it != null) {
                                Fluce.cache.addTweet(oauthAccount, it)
                                callback?.invoke(it)
                            } else {
                                callback?.invoke(null)
                            }
                        }
                    }
                }
            } catch (e: TwitterException) {
                // Only TwitterException is caught, and it reports null to the callback.
                callback?.invoke(null)
            }
        }
    }

    fun unretweetTweet(id: Long, oauthAccount: FluceOauthAccount, findRetweetId: Boolean = false, callback: ((FluceTweet?) -> Unit)? = null, originalId: Long? = null) {
        println("[Info] Unretweet tweet $id with ${oauthAccount.screenName}")
        // With findRetweetId, id names the original tweet, and its cached currentUserRetweetId is
        // the status to delete. A null value or one of -1 or below reports null with no network
        // call.
        if (findRetweetId) {
            Fluce.cache.getTweet(oauthAccount, id, true, true) {
                val retweetId = it?.currentUserRetweetId
                if (retweetId == null || retweetId <= -1) {
                    callback?.invoke(null)
                } else {
                    unretweetTweet(retweetId, oauthAccount, callback = callback, originalId = id)
                }
            }
        } else {
            doAsync {
                try {
                    // Here id is the retweet status itself. After deleting it, the entry is
                    // removed from the current account's home timeline, which may differ from
                    // oauthAccount.
                    oauthAccount.twitter.destroyStatus(id)
                    val homeTimeline = Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!)
                    homeTimeline.removeTweetEntry(id)
                    // Only when originalId is known is the original tweet refetched and cached
                    // under oauthAccount. Otherwise the callback gets null even on success.
                    if (originalId != null) {
                        Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, originalId, true, true) {
                            if (it != null) {
                                Fluce.cache.addTweet(oauthAccount, it)
                                callback?.invoke(it)
                            } else {
                                callback?.invoke(null)
                            }
                        }
                    } else {
                        callback?.invoke(null)
                    }
                } catch (e: TwitterException) {
                    callback?.invoke(null)
                }
            }
        }
    }

}
