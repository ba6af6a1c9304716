/*
 * Holds a serializable snapshot of a twitter4j Status, filled in place by createFromStatus on a
 * new FluceTweet. For a retweet, the text, counts, entities and reply data come from the retweeted
 * status, while id, rtDate and user come from the wrapping status. A quoted status is built
 * recursively into its own FluceTweet. Any exception is printed and the partly filled object is
 * still returned.
 */
package pridaza.fluce.items

import pridaza.fluce.items.entities.FluceHashtagEntity
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.items.entities.FluceUrlEntity
import pridaza.fluce.items.entities.FluceUserMentionEntity
import java.io.Serializable
import java.util.Date

class FluceTweet : Serializable {

    var date: Date = Date()
    var rtDate: Date = Date()
    var lastUpdated: Date = Date()
    var text: String = ""
    var source: String = ""
    var isRetweet: Boolean = false
    var isReply: Boolean = false
    var possiblySensitive: Boolean = false
    var location: String? = null

    var user: FluceUser = FluceUser()
    var originalUser: FluceUser = FluceUser()

    var replyingUserId: Long = 0
    var replyingUserScreenName: String = ""
    var replyingTweetId: Long = 0
    var id: Long = 0
    /**
     * Evaluated at construction while id is still 0, so this starts at 0 until createFromStatus
     * sets it.
     */
    var originalId: Long = id
    /**
     * Stays null unless a Status reports a value other than -1.
     */
    var currentUserRetweetId: Long? = null
    var quotedStatusId: Long = 0
    var quotedStatus: FluceTweet? = null

    var isFavorited: Boolean = false
    var isRetweeted: Boolean = false
    var favoriteCount: Int = 0
    var retweetCount: Int = 0
    var isRetweetedByMe: Boolean = false

    var userMentionEntities:ArrayList<FluceUserMentionEntity> = arrayListOf<FluceUserMentionEntity>()
    var hashtagEntities = arrayListOf<FluceHashtagEntity>()
    var urlEntities = arrayListOf<FluceUrlEntity>()
    var mediaEntities = arrayListOf<PridaZaEntity>()

    val currentTweet: FluceTweet
        get() = this

    fun createFromStatus(status: twitter4j.Status): FluceTweet {
        // Passing null here means both users are built from the status.
        return createFromStatus(status,null)
    }
    fun createFromStatus(status: twitter4j.Status,user:FluceUser?):FluceTweet {
        try {
            // This local hides the currentTweet property; for a retweet whose retweetedStatus is
            // null, the wrapper itself is used.
            var currentTweet = if (status.isRetweet && status.retweetedStatus != null) {
                status.retweetedStatus
            } else {
                status
            }
            rtDate = status.createdAt
            date = currentTweet.createdAt
            id = status.id
            originalId = currentTweet.id
            text = currentTweet.text
            // The source comes as an HTML anchor; keep only the link text
            source = currentTweet.source.substring(currentTweet.source.indexOf("nofollow") + 10, currentTweet.source.length - 4)
            // Reply fields below are copied for any non-null screen name, even an empty one that
            // leaves isReply false.
            isReply = currentTweet.inReplyToScreenName != null && currentTweet.inReplyToScreenName.isNotEmpty()

            if (currentTweet.inReplyToScreenName != null) {
                replyingUserScreenName = currentTweet.inReplyToScreenName
                replyingTweetId = currentTweet.inReplyToStatusId
                replyingUserId = currentTweet.inReplyToUserId
            }

            isFavorited = currentTweet.isFavorited
            isRetweeted = currentTweet.isRetweeted

            favoriteCount = currentTweet.favoriteCount
            retweetCount = currentTweet.retweetCount

            // -1 marks no current-user retweet; when both checks pass, the retweeted status's
            // value, checked second, wins.
            if ((status.currentUserRetweetId).toInt() != -1) {
                currentUserRetweetId = status.currentUserRetweetId.toString().toLong()
            }
            if ((currentTweet.currentUserRetweetId).toInt() != -1) {
                currentUserRetweetId = currentTweet.currentUserRetweetId.toString().toLong()
            }
            // With a non-null user argument, user and originalUser keep their default empty
            // FluceUser objects.
            if(user == null) {
                this.user = FluceUser().createFromUser(status.user)
                this.originalUser = FluceUser().createFromUser(currentTweet.user)
            }
            isRetweet = status.isRetweet
            isRetweetedByMe = currentTweet.isRetweetedByMe || status.isRetweetedByMe

            possiblySensitive = currentTweet.isPossiblySensitive

            quotedStatusId = currentTweet.quotedStatusId
            if (currentTweet.quotedStatus != null) {
                quotedStatus = FluceTweet().createFromStatus(currentTweet.quotedStatus)
            }

            if (currentTweet.place != null) {
                location = currentTweet.place.fullName
            }

            // The entity lists are appended to, never cleared, so calling createFromStatus twice
            // on one instance duplicates entries.
            for (entity in currentTweet.userMentionEntities) {
                userMentionEntities.add(FluceUserMentionEntity().fromUserMentionEntity(entity))

            }
            for (entity in currentTweet.hashtagEntities) {
                hashtagEntities.add(FluceHashtagEntity().fromHashtagEntity(entity))
            }
            for (entity in currentTweet.urlEntities) {
                urlEntities.add(FluceUrlEntity().fromUrlEntity(entity))
            }
            for (entity in currentTweet.mediaEntities) {
                mediaEntities.add(PridaZaEntity().fromMediaEntity(entity))
            }

            // Falls back to the wrapper id when the content status has id 0.
            if (originalId == 0L) {
                originalId = id
            }

        }
        catch(e:Exception) {
            // Fields set before the failure remain, and the method returns this either way.
            e.printStackTrace()
        }
        return this
    }

}
