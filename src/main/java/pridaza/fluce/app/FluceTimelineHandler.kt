/*
 * Keeps one Twitter user stream per signed-in account and turns stream events into updates of the
 * shared cache, the home timelines, direct messages and user notifications. initialize must run
 * first: it sets the context, creates the custom_timeline cache table and then starts a stream for
 * each account. getFluceStream returns the existing FluceStream for an account's userid, or else
 * creates and registers one, so the list holds at most one stream per userid. Each FluceStream
 * guards its stream with a generation counter, so a disconnect restarts only the stream that is
 * currently live. destroyAll stops every stream and empties the list.
 */
package pridaza.fluce.app

import android.app.IntentService
import android.content.Context
import android.content.Intent
import pridaza.fluce.Fluce
import pridaza.fluce.app.FluceUserNotificationHandler.NotificationTypes
import pridaza.fluce.items.FluceTweet
import twitter4j.ConnectionLifeCycleListener
import twitter4j.DirectMessage
import twitter4j.StallWarning
import twitter4j.Status
import twitter4j.StatusDeletionNotice
import twitter4j.TwitterStream
import twitter4j.User
import twitter4j.UserList
import twitter4j.UserStreamListener

public class FluceTimelineHandler : IntentService("fluce-timeline-handler") {
    /**
     * Registry of per-account streams, searched by userid in getFluceStream and emptied by
     * destroyAll.
     */
    private val fluceStreams = ArrayList<FluceStream>()
    public lateinit var context: Context;
    public fun initialize(context: Context) {
        this.context = context;

        //Setup storage for persistence of custom timelines
        Fluce.storageHandler.cacheDatabase.execSQL("CREATE TABLE IF NOT EXISTS custom_timeline (identifier VARCHAR(100) NOT NULL, parameters LONGTEXT NOT NULL, cache INT(1) NOT NULL, stream INT(1) NOT NULL, account VARCHAR(100) NOT NULL)")

        // Goes through getFluceStream, so calling initialize again reuses the registered streams,
        // and startStream then replaces each one's running connection.
        for(fluceOauthAccount in Fluce.accountHandler.fluceOauthAccounts) {
            val fluceStream = getFluceStream(fluceOauthAccount)
            fluceStream.startStream()
        }
    }

    fun destroyAll() {
        for(fluceStream in this.fluceStreams) {
            fluceStream.stopStream()
        }
        // Clearing after stopping means a later getFluceStream builds new FluceStream objects
        // rather than reusing stopped ones.
        this.fluceStreams.clear()
    }

    public fun getFluceStream(fluceOauthAccount: FluceOauthAccount) : FluceStream {
        // Matches on userid alone, so two account objects with the same userid share one stream.
        val streams = this.fluceStreams.filter { it -> it.oauthAccount.userid == fluceOauthAccount.userid }
        // Returns the first match right away; the code below runs only when no stream exists for
        // this userid.
        streams.forEach {
            return it
        }
        val fluceStream = FluceStream(fluceOauthAccount)
        this.fluceStreams.add(fluceStream)
        return fluceStream
    }

    override fun onHandleIntent(intent: Intent?) {
    }

    /**
     * Owns at most one TwitterStream for one account; the listener methods convert stream events
     * into app-wide updates for that account.
     */
    class FluceStream constructor(val oauthAccount: FluceOauthAccount) {
        private var twitterStream: TwitterStream? = null
        /**
         * Counts starts and stops; each listener keeps the value from its own start, so a callback
         * from an older connection can tell it is stale.
         */
        private var generation = 0
        @Synchronized public fun stopStream() {
            // Bumping the counter before shutdown makes any onDisconnect raised by this shutdown
            // see a mismatch and leave the stream down.
            generation++
            this.twitterStream?.shutdown()
            this.twitterStream = null
        }

        @Synchronized public fun startStream() {
            // The captured value identifies this connection; for example the first start sets it
            // to 1, and a later stop or start moves generation on so this listener no longer
            // matches.
            val streamGeneration = ++generation
            // Only one connection may stay open, so any earlier one is closed before the new one
            // is created.
            this.twitterStream?.shutdown()
            this.twitterStream = FluceStreamHandler.createUserStream(this.oauthAccount, object: UserStreamListener {
                override fun onUserListMemberAddition(p0: User?, p1: User?, p2: UserList?) {}

                override fun onFavorite(source: User?, target: User?, tweet: Status?) {
                    //Broadcast the favorite to matching views
                    val fluceTweet = FluceTweet().createFromStatus(tweet!!)
                    // The string userid is parsed to a Long for this comparison; the same
                    // conversion is used in every listener check below.
                    if(source!!.getId() == oauthAccount.userid.toLong()) {
                        fluceTweet.isFavorited = true
                        // The broadcast key is "userid-tweetid", for example "42-7" for account 42
                        // and tweet 7; true marks the tweet as favorited.
                        Fluce.tweetHandler.broadcastInteractionUpdate("${oauthAccount.userid}-${tweet.id}", true)
                    } else {
                        // A favorite by someone else becomes a FAVORITE notification rather than a
                        // change to the account's favorited state.
                        Fluce.userNotificationHandler.addUserNotification(oauthAccount.userid, NotificationTypes.FAVORITE, oauthAccount, tweet, source)
                    }

                    // The tweet is cached in both branches; only the favorite made by the account
                    // itself has isFavorited set.
                    Fluce.cache.addTweet(oauthAccount, fluceTweet)
                }

                override fun onUserListUnsubscription(p0: User?, p1: User?, p2: UserList?) {}

                override fun onUnblock(p0: User?, p1: User?) {}

                override fun onUserSuspension(p0: Long) {}

                override fun onStallWarning(p0: StallWarning?) {}

                override fun onBlock(source: User?, target: User?) {
                    //Flush the home timeline of tweets from the blocked user
                    val homeTimeline = Fluce.homeTimelineHandler.getHomeTimeline(oauthAccount)
                    // Removes the blocked user's tweets from this account's home timeline.
                    homeTimeline.removeUserTweets(target!!.getId())
                }

                override fun onUserListUpdate(p0: User?, p1: UserList?) {}

                override fun onQuotedTweet(source: User?, target: User?, quotedTweet: Status?) {
                    //Notifications are only for the authed user
                    if(target!!.getId() != oauthAccount.userid.toLong()) return

                    //Send a notification about the quoted tweet
                    Fluce.userNotificationHandler.addUserNotification(
                        this@FluceStream.oauthAccount.userid,
                        NotificationTypes.QUOTED_TWEET,
                        this@FluceStream.oauthAccount,
                        quotedTweet!!,
                        source
                    )
                }

                override fun onDeletionNotice(notice: StatusDeletionNotice?) {
                    //Delete the tweet
                    val homeTimeline = Fluce.homeTimelineHandler.getHomeTimeline(oauthAccount)
                    // Removes the deleted status by id from this account's home timeline.
                    homeTimeline.removeTweetEntry(notice!!.getStatusId())
                }

                override fun onTrackLimitationNotice(p0: Int) {}

                override fun onUserListMemberDeletion(p0: User?, p1: User?, p2: UserList?) {}

                override fun onDeletionNotice(p0: Long, p1: Long) {}

                override fun onDirectMessage(message: DirectMessage?) {
                    //Forward the direct message to the handler
                    Fluce.directMessageHandler.addDirectMessage(this@FluceStream.oauthAccount, message!!)

                    //Dont send any notification if it is from the authed user
                    if(message!!.getSenderId().toString() == this@FluceStream.oauthAccount.userid) return

                    //Send notification about the direct message
                    Fluce.notificationHandler.createStreamDirectMessageNotification(this@FluceStream.oauthAccount, message)
                }

                override fun onFollow(source: User?, target: User?) {
                    //Send a notification about a new follower
                    if(target!!.getId() != oauthAccount.userid.toLong()) return
                    // FOLLOW notifications have no tweet, so null is passed for it.
                    Fluce.userNotificationHandler.addUserNotification(oauthAccount.userid, NotificationTypes.FOLLOW, oauthAccount, null, source!!)
                }

                override fun onFriendList(p0: LongArray?) {}

                override fun onScrubGeo(p0: Long, p1: Long) {}

                override fun onUserListSubscription(p0: User?, p1: User?, p2: UserList?) {}

                override fun onUnfollow(source: User?, target: User?) {
                    //Remove the users tweets from the home timeline
                    val homeTimeline = Fluce.homeTimelineHandler.getHomeTimeline(oauthAccount)
                    // Unfollowing drops the unfollowed user's tweets from the home timeline, in
                    // the same way as onBlock.
                    homeTimeline.removeUserTweets(target!!.getId())
                }

                override fun onUserListCreation(p0: User?, p1: UserList?) {}

                override fun onUserListDeletion(p0: User?, p1: UserList?) {}

                override fun onRetweetedRetweet(source: User?, target: User?, retweet: Status?) {
                    //Send a notification about the retweeted retweet
                    if(target!!.getId() != oauthAccount.userid.toLong()) return
                    Fluce.userNotificationHandler.addUserNotification(oauthAccount.userid, NotificationTypes.RETWEETED_RETWEET, oauthAccount, retweet!!, source!!)
                }

                override fun onFavoritedRetweet(source: User?, target: User?, retweet: Status?) {
                    //Send a notification about the favorited retweet
                    if(target!!.getId() != oauthAccount.userid.toLong()) return
                    Fluce.userNotificationHandler.addUserNotification(oauthAccount.userid, NotificationTypes.FAVORITE_RETWEET, oauthAccount, retweet!!, source!!)
                }

                override fun onUnfavorite(source: User?, target: User?, tweet: Status?) {
                    //Update the cached tweet after the unfavorite
                    val fluceTweet = FluceTweet().createFromStatus(tweet!!)
                    if(source!!.getId() == oauthAccount.userid.toLong()) {
                        // Clears the favorited flag and broadcasts false under the same
                        // "userid-tweetid" key that onFavorite uses.
                        fluceTweet.isFavorited = false
                        Fluce.tweetHandler.broadcastInteractionUpdate(
                            "${oauthAccount.userid}-${tweet!!.id}",
                            false
                        )
                    }
                    // Unlike onFavorite, an unfavorite made by someone else only refreshes the
                    // cache and creates no notification.
                    Fluce.cache.addTweet(oauthAccount, fluceTweet)
                }

                override fun onStatus(status: Status?) {
                    //Create a home timeline entry
                    val fluceTweet = FluceTweet().createFromStatus(status!!)

                    //Cache the tweet for later
                    Fluce.cache.addTweet(oauthAccount, fluceTweet)

                    //Forward the tweet to the home timeline handler
                    val homeTimeline = Fluce.homeTimelineHandler.getHomeTimeline(this@FluceStream.oauthAccount)
                    homeTimeline.addTweetEntry(fluceTweet)

                    //Dont handle tweets from the authorized user
                    val fluceUser = status!!.user
                    // From here on, only tweets by other users are considered for notifications.
                    if(fluceUser.getId() == oauthAccount.userid.toLong()) return

                    //Handle notifications based on type of tweet
                    val mentions = status!!.getUserMentionEntities()
                    // Only statuses that mention the account by id can produce a notification.
                    if(!mentions.any { it -> it.id ==  oauthAccount!!.userid.toLong() }) {
                        return
                    }

                    // Starts as MENTION, or REPLY when the status is a reply; a retweet then
                    // overrides this: RETWEET if the original tweet belongs to the account,
                    // RETWEET_MENTION if it belongs to someone else.
                    var notificationType = if(status!!.inReplyToScreenName == null) NotificationTypes.MENTION else NotificationTypes.REPLY
                    val retweetedStatus = status!!.retweetedStatus
                    if (status!!.isRetweet &&
                        retweetedStatus != null &&
                        retweetedStatus.user.id == oauthAccount.userid.toLong()
                    ) {
                        notificationType = NotificationTypes.RETWEET
                    } else if (status!!.isRetweet &&
                        retweetedStatus != null &&
                        retweetedStatus.user.id != oauthAccount.userid.toLong()
                    ) {
                        notificationType = NotificationTypes.RETWEET_MENTION
                    }
                    Fluce.userNotificationHandler.addUserNotification(this@FluceStream.oauthAccount.userid, notificationType, this@FluceStream.oauthAccount, status, status.user)
                }

                override fun onUserProfileUpdate(p0: User?) {}

                override fun onUserDeletion(p0: Long) {}

                override fun onException(exception: java.lang.Exception?) {}

            }, object: ConnectionLifeCycleListener {
                override fun onDisconnect() {
                    // A disconnect of the current stream triggers a reconnect, which builds a fresh
                    // stream with the same listeners; a stream that was stopped or replaced stays down.
                    synchronized(this@FluceStream) {
                        // Runs under the same lock as stopStream and startStream, so the check and
                        // the restart cannot interleave with them; a stale connection (say
                        // generation 1 while generation is now 3) returns without restarting.
                        if (streamGeneration != generation) return
                        // Restarts: stop moves generation to, for example, 2, and start moves it
                        // to 3, which the new listener captures.
                        this@FluceStream.stopStream()
                        this@FluceStream.startStream()
                    }
                }
                override fun onCleanUp() {}
                override fun onConnect() {}

            })

        }
    }
}
