package pridaza.fluce.app

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.squareup.picasso.Picasso

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.asFluceDirectMessage
import pridaza.fluce.ui.RedirectionActivity
import pridaza.fluce.utilities.CircleTransform

import java.util.Random
import java.util.UUID

import twitter4j.DirectMessage

/**
 * The service does no work per intent beyond wiring itself up; all posting happens through direct
 * calls on the instance held in Fluce.notificationHandler.
 */
class FluceNotificationHandler : IntentService("fluce-notification-handler") {
    override fun onHandleIntent(intent: Intent?) {
        // initialize runs before the instance is published, so code that reaches
        // Fluce.notificationHandler finds context and notificationManager already set.
        initialize(this)
        Fluce.notificationHandler = this
    }

    lateinit var context: Context
    lateinit var notificationManager: NotificationManager

    /**
     * nextInt(2000) gives 0..1999, so the counter starts between 20 and 2019; each user of it adds
     * one before posting, so the ids it hands out are at least 21, above the small per-account ids
     * used for collapsed notifications.
     */
    private var nextNotificationId = Random().nextInt(2000) + 20
    /**
     * Maps a caller's UUID to the notification id to cancel; read and cleared by
     * removeNotification(UUID).
     */
    val notifications = hashMapOf<UUID, Int>()


    /**
     * Keyed by account userid; the pair holds that account's collapsed notification id and its
     * lines, newest first. This class only adds to these lists.
     */
    val userNotificationCollab = hashMapOf<String, Pair<Int, ArrayList<CharSequence>>>()
    /**
     * Keyed by "accountUserid-partnerId"; the pair holds the conversation's notification id and
     * its message texts, newest first.
     */
    val directMessageNotifications = hashMapOf<String, Pair<Int, ArrayList<CharSequence>>>()
    val fluceDashNotifications = hashMapOf<String, Pair<Int, ArrayList<CharSequence>>>() //Dashboard notifications of Fluce

    fun initialize(context: Context) {
        // Any Context works here; the service passes itself.
        this.context = context
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Registers one channel, optionally in a group, with light and vibration settings applied only
     * when their flags are true.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(id: String, name: String, importance: Int, description: String, lights: Boolean, lightColor: String, vibration: Boolean, groupId: String?) {
        val notificationChannel = NotificationChannel(id, name, importance)
        notificationChannel.description = description
        notificationChannel.enableLights(lights)
        if (groupId != null) {
            notificationChannel.group = groupId
        }
        if (lights) {
            // The color string is parsed only when lights are on, so callers can pass an empty
            // string otherwise; Color.parseColor throws IllegalArgumentException on an unparseable
            // value.
            notificationChannel.lightColor = Color.parseColor(lightColor)
        }
        notificationChannel.enableVibration(vibration)
        if (vibration) {
            // Android reads the pattern as wait, then vibrate: a 500 ms delay followed by a 100 ms
            // buzz.
            notificationChannel.vibrationPattern = longArrayOf(500L, 100L)
        }
        notificationChannel.importance = importance
        // For an ID that already exists the platform keeps the existing settings such as
        // importance, lights and vibration, so changes to these arguments do not reach channels
        // created earlier.
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * When single is true, posts a separate notification for this event; otherwise appends a line
     * to the account's collapsed notification and reposts it under the same id.
     */
    fun createUserNotification(single: Boolean, notification: FluceUserNotificationHandler.Notification, fluceOauthAccount: FluceOauthAccount) {
        // Follows skip the mute test; every other type is dropped when the account's mute center
        // reports that the tweet does not pass.
        if (notification.type != FluceUserNotificationHandler.NotificationTypes.FOLLOW &&
                !Fluce.muteHandler.getMuteCenter(fluceOauthAccount.userid).doesPassMute(notification.tweet))
            return //If the tweet is mentioned by mute, will be ignored
        if (single) {
            try {
                // Incremented before use so that the PendingIntent request code, the
                // notificationId extra and the notify id below all share one new value.
                nextNotificationId++
                val notificationBuilder = NotificationCompat.Builder(context, getNotificationPrefix(notification.targetUser.id) + notification.type.getShort())
                // Read once for all types; the status branches pass it as "data", while FOLLOW
                // passes the sender's user id instead.
                val tweetId = notification.tweet.originalId
                when (notification.type) {
                    FluceUserNotificationHandler.NotificationTypes.FOLLOW -> {
                        val contentTitle = context.resources.getString(R.string.notification_new_follower, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_new_follower)
                        notificationBuilder.setContentTitle(contentTitle)
                        // The collapsed text shows the sender as @screenName, while the expanded
                        // text below uses the display name.
                        notificationBuilder.setContentText(context.resources.getString(R.string.notification_new_follower_content, "@${notification.senderUser.screenName}"))
                        val inboxStyle = NotificationCompat.BigTextStyle()
                        notificationBuilder.setStyle(
                                inboxStyle.bigText(context.resources.getString(R.string.notification_new_follower_content, notification.senderUser.name))
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        // Picasso's get() loads the picture synchronously on the calling thread;
                        // if it throws, the catch around this branch drops the whole notification
                        // without posting.
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "user")
                        intent.putExtra("data", notification.senderUser.id)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        // A distinct request code per notification keeps Android from reusing an
                        // earlier PendingIntent whose intent differs only in extras; FLAG_ONE_SHOT
                        // lets it fire once.
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                    // The remaining branches repeat the FOLLOW layout with the tweet text as
                    // content; only the string resource and small icon change, and they open the
                    // tweet ("status") instead of the user.
                    FluceUserNotificationHandler.NotificationTypes.FAVORITE -> {
                        val contentTitle = context.resources.getString(R.string.notification_favorite, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_favorite)
                        notificationBuilder.setContentTitle(contentTitle)
                        notificationBuilder.setContentText(notification.tweet.text)
                        notificationBuilder.setStyle(
                                NotificationCompat.BigTextStyle().bigText(notification.tweet.text)
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "status")
                        intent.putExtra("data", tweetId)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                    FluceUserNotificationHandler.NotificationTypes.REPLY -> {
                        val contentTitle = context.resources.getString(R.string.notification_reply, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_reply)
                        notificationBuilder.setContentTitle(contentTitle)
                        notificationBuilder.setContentText(notification.tweet.text)
                        notificationBuilder.setStyle(
                                NotificationCompat.BigTextStyle().bigText(notification.tweet.text)
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "status")
                        intent.putExtra("data", tweetId)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                    FluceUserNotificationHandler.NotificationTypes.MENTION -> {
                        val contentTitle = context.resources.getString(R.string.notification_mention, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_mention)
                        notificationBuilder.setContentTitle(contentTitle)
                        notificationBuilder.setContentText(notification.tweet.text)
                        notificationBuilder.setStyle(
                                NotificationCompat.BigTextStyle().bigText(notification.tweet.text)
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "status")
                        intent.putExtra("data", tweetId)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                    FluceUserNotificationHandler.NotificationTypes.RETWEET -> {
                        val contentTitle = context.resources.getString(R.string.notification_retweet, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_retweet)
                        notificationBuilder.setContentTitle(contentTitle)
                        notificationBuilder.setContentText(notification.tweet.text)
                        notificationBuilder.setStyle(
                                NotificationCompat.BigTextStyle().bigText(notification.tweet.text)
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "status")
                        intent.putExtra("data", tweetId)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                    FluceUserNotificationHandler.NotificationTypes.QUOTED_TWEET -> {
                        val contentTitle = context.resources.getString(R.string.notification_quote, notification.senderUser.name)
                        notificationBuilder.setSmallIcon(R.drawable.notification_quote)
                        notificationBuilder.setContentTitle(contentTitle)
                        notificationBuilder.setContentText(notification.tweet.text)
                        notificationBuilder.setStyle(
                                NotificationCompat.BigTextStyle().bigText(notification.tweet.text)
                                        .setSummaryText("@${notification.targetUser.screenName}")
                                        .setBigContentTitle(contentTitle))
                        notificationBuilder.setGroupSummary(false)
                        notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
                        notificationBuilder.setLargeIcon(Picasso.with(context).load(notification.senderUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
                        val intent = Intent(context, RedirectionActivity::class.java)
                        intent.putExtra("action", "status")
                        intent.putExtra("data", tweetId)
                        intent.putExtra("notificationId", nextNotificationId)
                        intent.putExtra("auth", fluceOauthAccount.userid)
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextNotificationId, intent, PendingIntent.FLAG_ONE_SHOT))
                    }
                }


                val builtNotification = notificationBuilder.build()
                // Before Android O there are no channels, so importance is set through the
                // notification's own priority field.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    builtNotification.priority = Notification.PRIORITY_DEFAULT
                // Any exception raised while building or posting ends in the empty catch below, so
                // nothing is shown and the counter stays advanced.
                notificationManager.notify(nextNotificationId, builtNotification)
            } catch (ignored: Exception) {
            }
        } else {
            // Collapsed notifications go to the shared "ge" channel whatever the activity type.
            val builder = NotificationCompat.Builder(context, "ge")
            // Falls back to an empty prefix only if the type matches no branch.
            var action = ""
            when (notification.type) {
                FluceUserNotificationHandler.NotificationTypes.FOLLOW -> {
                    action = context.resources.getString(R.string.notification_new_follower, notification.senderUser.name)
                }
                FluceUserNotificationHandler.NotificationTypes.FAVORITE -> {
                    action = context.resources.getString(R.string.notification_favorite, notification.senderUser.name)
                }
                FluceUserNotificationHandler.NotificationTypes.REPLY -> {
                    action = context.resources.getString(R.string.notification_reply, notification.senderUser.name)
                }
                FluceUserNotificationHandler.NotificationTypes.MENTION -> {
                    action = context.resources.getString(R.string.notification_mention, notification.senderUser.name)
                }
                FluceUserNotificationHandler.NotificationTypes.RETWEET -> {
                    action = context.resources.getString(R.string.notification_retweet, notification.senderUser.name)
                }
                FluceUserNotificationHandler.NotificationTypes.QUOTED_TWEET -> {
                    action = context.resources.getString(R.string.notification_quote, notification.senderUser.name)
                }
            }

            val playingNotification = "$action: ${notification.tweet.text}"
            val ss = SpannableString(playingNotification)
            val color = Color.parseColor("#424242")
            // The span starts one past the action, covering the space and the tweet text; for
            // action "Ann liked" (9 characters) and text "hi", the string is "Ann liked: hi" and
            // the color covers indices 10 to 13, " hi", leaving the action and colon uncolored.
            ss.setSpan(ForegroundColorSpan(color), action.length + 1, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val inboxStyle = NotificationCompat.InboxStyle()

            // An account that already has a collapsed notification keeps its id; a new account
            // gets the current map size, so the first account gets 0, the second 1, and so on.
            val dashId = userNotificationCollab[fluceOauthAccount.userid]?.first ?: userNotificationCollab.size

            if (!userNotificationCollab.containsKey(fluceOauthAccount.userid))
                userNotificationCollab[fluceOauthAccount.userid] = Pair(dashId, ArrayList())

            // The new line goes to index 0 so the inbox lists the newest activity first.
            userNotificationCollab[fluceOauthAccount.userid]!!.second.add(0, ss)

            // The style is rebuilt from the whole list on each call, since the reposted
            // notification replaces the previous one rather than adding to it.
            for (item in userNotificationCollab[fluceOauthAccount.userid]!!.second)
                inboxStyle.addLine(item)

            // The count shown is the number of collapsed lines of this account.
            val lines = userNotificationCollab[fluceOauthAccount.userid]!!.second.size
            // With one line the singular resource is used; with three lines
            // notification_count_more is formatted with 3.
            val summaryText = context.resources.getString(
                    if (lines <= 1) R.string.notification_count_1 else R.string.notification_count_more,
                    lines
            )
            // The account's @screenName tells multiple accounts' collapsed notifications apart.
            inboxStyle.setSummaryText("@${fluceOauthAccount.screenName}")

            builder.setSmallIcon(R.drawable.ic_notification_icon)
            builder.setContentTitle(summaryText)
            // The collapsed view shows only the newest line; the inbox style shows the rest when
            // expanded.
            builder.setContentText(ss)
            builder.setGroupSummary(false)
            builder.setStyle(inboxStyle)
            builder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
            val intent = Intent(context, RedirectionActivity::class.java)
            intent.putExtra("action", "notifications")
            // -1L is passed as data since the target is the notifications screen, not a particular
            // user or tweet.
            intent.putExtra("data", -1L)
            intent.putExtra("notificationId", dashId)
            intent.putExtra("auth", fluceOauthAccount.userid)
            // dashId is used as request code, so each account's collapsed notification keeps its
            // own PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, dashId, intent, PendingIntent.FLAG_ONE_SHOT))

            val theNotification = builder.build()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                // Collapsed notifications get high priority before Android O, unlike the default
                // priority of single ones.
                theNotification.priority = Notification.PRIORITY_HIGH

            // Posting again under the same dashId replaces the account's existing collapsed
            // notification.
            notificationManager.notify(dashId, theNotification)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun prepareNotificationChannels(userid: Long, screenName: String) {
        val generalNotificationsGroup = NotificationChannelGroup("fg", context.resources.getString(R.string.general))
        notificationManager.createNotificationChannelGroup(generalNotificationsGroup)
        // Group IDs are "fg" plus the userid, matching the groupId passed to each per-account
        // channel below.
        val group = NotificationChannelGroup("fg$userid", "@$screenName")
        notificationManager.createNotificationChannelGroup(group)
        //Tweet updates
        var id = "f$userid-tu"
        var title = context.resources.getString(R.string.notification_settings_tweet_updates_title)
        var description = context.resources.getString(R.string.notification_settings_tweet_updates_description)
        // Tweet updates use minimum importance with no lights or vibration; the activity channels
        // below all use high importance, light color #00B0FF and vibration.
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_MIN, description, false, "", false, "fg$userid")
        //Follows
        id = "f$userid-nf"
        title = context.resources.getString(R.string.notification_settings_new_followers_title)
        description = context.resources.getString(R.string.notification_settings_new_followers_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")
        //Favorites
        id = "f$userid-fa"
        title = context.resources.getString(R.string.notification_settings_favorite_title)
        description = context.resources.getString(R.string.notification_settings_favorite_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")
        //Replies
        id = "f$userid-re"
        title = context.resources.getString(R.string.notification_settings_reply_title)
        description = context.resources.getString(R.string.notification_settings_reply_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")
        //Mentions
        id = "f$userid-me"
        title = context.resources.getString(R.string.notification_settings_mentions_title)
        description = context.resources.getString(R.string.notification_settings_mentions_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")
        //Retweets
        id = "f$userid-rt"
        title = context.resources.getString(R.string.notification_settings_retweets_title)
        description = context.resources.getString(R.string.notification_settings_retweets_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")
        //Quoters
        id = "f$userid-qu"
        title = context.resources.getString(R.string.notification_settings_quotes_title)
        description = context.resources.getString(R.string.notification_settings_quotes_description)
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg$userid")

        //Direct Messages
        id = "dm"
        title = context.resources.getString(R.string.notification_settings_direct_message_title)
        description = context.resources.getString(R.string.notification_settings_direct_messages_description)
        // "dm" and "ge" have no userid in their IDs and sit in the general group, so every account
        // shares them; calling this for another account registers them again under the same IDs.
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH, description, true, "#00B0FF", true, "fg")
        //GE = General
        id = "ge"
        title = context.resources.getString(R.string.notification_settings_collapsed_title)
        description = context.resources.getString(R.string.notification_settings_collapsed_description)
        // The collapsed channel has lights but no vibration and default importance.
        createNotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT, description, true, "#00B0FF", false, "fg")
    }

    private fun getNotificationPrefix(userid: Long): String {
        // For userid 42 this returns "f42-", to which callers append a suffix such as "tu" to form
        // "f42-tu".
        return "f$userid-"
    }

    /**
     * Posts an error on the current account's tweet updates channel; currentAccount must be
     * non-null or the !! throws before anything is posted.
     */
    fun createStatusUpdateErrorNotification(text: String) {
        // Posted on the current account's tweet updates channel.
        val notificationBuilder = NotificationCompat.Builder(context, getNotificationPrefix(Fluce.accountHandler.currentAccount!!.userid.toLong()) + "tu")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(context.getString(R.string.notification_status_update_error))
                .setContentText(text)
        val notification = notificationBuilder.build()
        // The color is written onto the built Notification object rather than set through the
        // builder.
        notification.color = ContextCompat.getColor(context, R.color.baseColor)
        // The counter is advanced first and then posted, as createUserNotification does.
        nextNotificationId++
        notificationManager.notify(nextNotificationId, notification)
    }

    /**
     * Posts or updates the notification for one conversation, unless the account's notification
     * settings refuse DM notifications or the sender is muted.
     */
    fun createStreamDirectMessageNotification(fluceOauthAccount: FluceOauthAccount, directMessage: DirectMessage) {
        val currentNotificationCenter = Fluce.userNotificationHandler.getNotificationCenter(fluceOauthAccount.userid)
        if (!Fluce.userNotificationHandler.canDMNotify(currentNotificationCenter))
            return
        if (Fluce.muteHandler.getMuteCenter(fluceOauthAccount.userid).isUserMuted(directMessage.senderId))
            return
        val directMessageFluce = directMessage.asFluceDirectMessage()
        // The partner is the other side of the message: if the account sent it, the receiver;
        // otherwise the sender.
        val partnerId = if (directMessageFluce.senderUserId == fluceOauthAccount.userid.toLong()) directMessageFluce.receiverUserId else directMessageFluce.senderUserId
        // For account 7 and partner 99 the key is "7-99", the same form
        // clearDirectMessageNotification builds.
        val identifier = "${fluceOauthAccount.userid}-$partnerId"
        // Captured as a fallback for when the lambda below finds no entry for this conversation.
        val messages = directMessageNotifications[identifier]?.second ?: arrayListOf()

        // The rest runs only when addUserCacheCallback invokes this lambda with the partner's
        // user.
        Fluce.directMessageHandler.addUserCacheCallback(partnerId) { cachedUser ->
            val messages = directMessageNotifications[identifier]?.second ?: messages
            // A new conversation takes counter + 1, and the check below then advances the counter
            // to reserve it; with the counter at 500, the id is 501 and the counter becomes 501.
            // An existing conversation keeps its stored id.
            var nextId = directMessageNotifications[identifier]?.first ?: (this.nextNotificationId + 1)
            if (this.nextNotificationId + 1 == nextId)
                this.nextNotificationId++
            messages.add(0, directMessageFluce.text)
            // Storing the pair before posting means the next message in this conversation reuses
            // nextId and replaces this notification.
            directMessageNotifications[identifier] = Pair(nextId, messages)
            val notificationBuilder = NotificationCompat.Builder(context, "dm")
            val inboxStyle = NotificationCompat.InboxStyle()

            for (item in messages)
                inboxStyle.addLine(item)

            inboxStyle.setSummaryText("@${fluceOauthAccount.screenName}")

            notificationBuilder.setSmallIcon(R.drawable.notification_direct_message)
            notificationBuilder.setContentTitle(cachedUser.name)
            notificationBuilder.setContentText(directMessageFluce.text)
            notificationBuilder.setGroupSummary(false)
            notificationBuilder.setStyle(inboxStyle)
            notificationBuilder.color = ContextCompat.getColor(context, R.color.twitter_brand)!!
            val intent = Intent(context, RedirectionActivity::class.java)
            intent.putExtra("action", "directMessage")
            intent.putExtra("data", partnerId)
            // Besides "auth", the account id is also sent as a Long under "user".
            intent.putExtra("user", fluceOauthAccount.userid.toLong())
            intent.putExtra("notificationId", nextId)
            intent.putExtra("auth", fluceOauthAccount.userid)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, nextId, intent, PendingIntent.FLAG_ONE_SHOT))
            // The picture loads synchronously with no try/catch in this method, so a failed load
            // throws out of the lambda before notify is reached.
            notificationBuilder.setLargeIcon(Picasso.with(context).load(cachedUser.profilePicture.biggerUrl).transform(CircleTransform.Picasso()).get())
            val builtNotification = notificationBuilder.build()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                builtNotification.priority = Notification.PRIORITY_HIGH
            // Notifying under nextId replaces any earlier notification for this conversation.
            notificationManager.notify(nextId, builtNotification)
        }
    }

    /**
     * Forgets the conversation's collected messages and cancels its notification, so the next
     * message starts a fresh list.
     */
    fun clearDirectMessageNotification(userid: Long, partnerId: Long) {
        val identifier = "$userid-$partnerId"
        // With no entry, -1 is cancelled, an id this class never posts, since collapsed ids start
        // at 0 and counter ids at 21.
        val notificationId = directMessageNotifications[identifier]?.first ?: -1
        directMessageNotifications.remove(identifier)
        removeNotification(notificationId)
    }

    /**
     * Cancels only ids registered in notifications under this UUID, then drops the mapping; an
     * unknown UUID does nothing.
     */
    fun removeNotification(identifier: UUID) {
        if (notifications.containsKey(identifier)) {
            val nid = notifications[identifier]!!
            notificationManager.cancel(nid)
            notifications.remove(identifier)
        }
    }

    /**
     * Cancels by raw id, without looking at or changing any of the maps.
     */
    fun removeNotification(id: Int) {
        notificationManager.cancel(id)
    }
}
