/*
 * Holds the listeners and actions behind a tweet row, its long-press menu and its peek preview.
 * MediaDisplayAction lays media into a TweetViewHolder by how many entities the tweet has, and
 * MediaBlockClickListener runs it when the media warning is tapped. Each menu action does one job
 * on the tweet or its original user, through muteHandler, ActivityUtils, an intent or the
 * clipboard, and cancels its dialog. The preview listener acts on releases over the peek buttons,
 * and the parse callbacks replace a card holder's contents with the view a module builds from
 * parsed values.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.peekandpop.shalskar.peekandpop.PeekAndPop

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler.DesignValue
import pridaza.fluce.app.FluceDesignHandler.DesignValue.DesignValueType
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.modules.Quote
import pridaza.fluce.modules.Spotify
import pridaza.fluce.modules.Swarm
import pridaza.fluce.modules.WebsiteMeta
import pridaza.fluce.modules.Youtube
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.toRelativeTime
import pridaza.fluce.trimNumber
import pridaza.fluce.ui.MediaImageView
import pridaza.fluce.ui.MediaVideoView
import pridaza.fluce.ui.SearchResultsActivity
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.views.TweetTimelineAdapter

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.roundToInt

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

// Left out of the build (pom.xml <build.excludes>): these classes, nested in Utils in the first
// commit, call names that do not exist (copyToClipBoard, SearchUser, ActivityUtils.deleteTweetDialog,
// ParseCallback, ...); their jobs run through the top-level classes in utilities/.
object UtilsNested {

    /**
     * Fills the media area by count: one item shows a photo or video, two or three fill the first
     * box and optionally the second, four or more show only the first four.
     */
    class MediaDisplayAction(private val activity: Activity, private val currentTweet: FluceTweet,
                             private val holder: TweetTimelineAdapter.TweetViewHolder, private val showVideos: Boolean)
        : (() -> Unit) {

        /**
         * Views are only switched to VISIBLE here; nothing in this method hides the boxes or items
         * again.
         */
        override fun invoke() {

            // With no entities, the holder is left as it is; every branch below needs at least
            // one.
            if (currentTweet.mediaEntities.isNotEmpty()) {
                holder.tweetMediaHolder.visibility = View.VISIBLE
            }

            //One media item?
            if (currentTweet.mediaEntities.size == 1)
            // The frame and video view are shown for single videos; the preview image is loaded
            // separately from the media url at large size.
            when (currentTweet.mediaEntities[0].type) {
                // For a single entity of any type other than video or photo, only the holder is
                // made visible and nothing is loaded.
                TypeGetter.MEDIA_VIDEO -> {
                    holder.tweetMediaItem1VideoFrame.visibility = View.VISIBLE
                    holder.tweetMediaItem1Video.visibility = View.VISIBLE


                    holder.tweetMediaItem1Video.findViewById<TextView>(R.id.miv_duration).text = timeString(
                            currentTweet.mediaEntities[0].videoDurationMillis)

                    // The pair's first element is the url used below for the provider, and both
                    // elements go to the frame's click listener.
                    val videoRes = getVideoTypes(currentTweet.mediaEntities[0])

                    //Handle onTouch listener
                    holder.tweetMediaItem1Image.findViewById<TextView>(R.id.miv_duration).text = timeString(
                            currentTweet.mediaEntities[0].videoDurationMillis)

                    // Both the video view and the image view get the same duration text, from
                    // videoDurationMillis through timeString.
                    holder.tweetMediaItem1VideoFrame.setOnClickListener(TimelineHolderVideoClickListener(videoRes.first,
                            activity, videoRes.second))

                    // With showVideos, the inline frame is shown and a provider is made for it;
                    // otherwise the preview dialog is bound to the whole video view and the frame
                    // stays as it was.
                    if (showVideos) {
                        holder.tweetMediaItem1Video.videoFrame.visibility = View.VISIBLE

                        // The lambda hides the video frame again when called; in this branch the
                        // preview is bound to the frame itself.
                        showImagePreviewDialog(activity, currentTweet, { _, _ ->
                            holder.tweetMediaItem1Video.videoFrame.visibility = View.GONE
                        }, holder.tweetMediaItem1Video.videoFrame)

                        // The highest bitrate url is null when a video has no mp4 variant; then
                        // no provider is made.
                        videoRes.first?.let { OverlayTextureVideoProvider(it, holder.tweetMediaItem1Video.videoFrame, activity) }

                    } else {

                        showImagePreviewDialog(activity, currentTweet, { _, _ ->
                            holder.tweetMediaItem1Video.videoFrame.visibility = View.GONE
                        }, holder.tweetMediaItem1Video)

                    }

                    // As with every image in this method, the ':large' suffix is appended to the
                    // media url and the picture is requested at size 800.
                    placeProfilePicture(holder.tweetMediaItem1Video.previewView, activity,
                            currentTweet.mediaEntities[0]!!.mediaUrl + ":large", size = 800)
                }
                // A single photo fills item1Image; the ':large' url feeds the picture, while the
                // plain url goes to the click listener.
                TypeGetter.MEDIA_PHOTO -> {
                    placeProfilePicture(holder.tweetMediaItem1Image, activity,
                            currentTweet.mediaEntities[0].mediaUrl + ":large", size = 800)
                    holder.tweetMediaItem1Image.setOnClickListener(TimelineHolderImageClickListener(activity,
                            currentTweet.mediaEntities[0].mediaUrl, currentTweet))

                    showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem1Image))

                    holder.tweetMediaItem1Image.visibility = View.VISIBLE
                }
            } else if (currentTweet.mediaEntities.size in 2..3) {
                //Images
                holder.tweetMediaBox1.visibility = View.VISIBLE

                // With three photos, entity 1 goes to item2, entity 2 to item3, and entity 0 to
                // item1, which is filled last; with two, item3 is not touched.
                placeProfilePicture(holder.tweetMediaItem2, activity, currentTweet.mediaEntities[1].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem2.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[1].mediaUrl, currentTweet))

                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem2))

                // For exactly two items box2 keeps its current visibility.
                if (currentTweet.mediaEntities.size == 3) {

                    holder.tweetMediaBox2.visibility = View.VISIBLE

                    placeProfilePicture(holder.tweetMediaItem3, activity, currentTweet.mediaEntities[2].mediaUrl + ":large", size = 800)
                    holder.tweetMediaItem3.setOnClickListener(TimelineHolderImageClickListener(activity,
                            currentTweet.mediaEntities[2].mediaUrl, currentTweet))

                    showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem3))
                }

                //First image needs to load!
                placeProfilePicture(holder.tweetMediaItem1, activity, currentTweet.mediaEntities[0].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem1.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[0].mediaUrl, currentTweet))

                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem1))

            } else if (currentTweet.mediaEntities.size >= 4) {
                //Images
                holder.tweetMediaBox1.visibility = View.VISIBLE
                // Entities 1 to 3 go to items 2 to 4 and entity 0 to item1; the same three calls
                // (picture, click listener, preview dialog) are made for each.
                holder.tweetMediaBox2.visibility = View.VISIBLE

                placeProfilePicture(holder.tweetMediaItem2, activity, currentTweet.mediaEntities[1].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem2.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[1].mediaUrl, currentTweet))

                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem2))

                placeProfilePicture(holder.tweetMediaItem3, activity, currentTweet.mediaEntities[2].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem3.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[2].mediaUrl, currentTweet))

                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem3))

                placeProfilePicture(holder.tweetMediaItem4, activity, currentTweet.mediaEntities[3].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem4.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[3].mediaUrl, currentTweet))

                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem4))

                //First image needs to load!
                placeProfilePicture(holder.tweetMediaItem1, activity, currentTweet.mediaEntities[0].mediaUrl + ":large", size = 800)
                holder.tweetMediaItem1.setOnClickListener(TimelineHolderImageClickListener(activity,
                        currentTweet.mediaEntities[0].mediaUrl, currentTweet))
                showImagePreviewDialog(activity, currentTweet, views = *arrayOf(holder.tweetMediaItem1))

            }

        }
    }

    /**
     * The media stay unloaded until this listener runs.
     */
    class MediaBlockClickListener(private val holder: TweetTimelineAdapter.TweetViewHolder,
                                  private val displayMedia: MediaDisplayAction)
        : View.OnClickListener{

        /**
         * Loads media first, then hides the warning so the area never shows empty.
         */
        override fun onClick(view: View) {

            //Start to load images
            displayMedia.invoke()

            //hide all views
            holder.tweetMediaBlock.visibility = View.GONE

        }

    }

    class DeleteTweetAction(private val activity: Activity, private val deletionCallback: ((Long) -> Unit),
                            private val currentTweet: FluceTweet, private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // The tweet and the deletion callback go to the confirmation dialog; the menu is
            // cancelled as soon as that dialog is opened, not once the delete finishes.
            ActivityUtils.deleteTweetDialog(activity, deletionCallback, currentTweet)
            alert.cancel()
        }

    }

    class BlockUserAction(private val currentTweet: FluceTweet, private val activity: Activity,
                          private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // Takes a success callback and then a failure callback, and each posts its toast with
            // uiThread. String.replace swaps every occurrence of the literal text username for '@'
            // plus the original user's screen name.
            ActivityUtils.blockUserDialog(currentTweet.originalUser, activity, {
                uiThread {
                    Toast.makeText(activity, activity.getString(R.string.tweet_menu_block_user_success)
                            .replace("username", "@" + currentTweet.originalUser.screenName),
                            Toast.LENGTH_SHORT).show()
                }
            }, {
                uiThread {
                    Toast.makeText(activity, activity.getString(R.string.tweet_menu_block_user_failed)
                            .replace("username", "@" + currentTweet.originalUser.screenName),
                            Toast.LENGTH_SHORT).show()
                }
            })
            // The menu closes at once; the toasts arrive whenever the block request ends.
            alert.cancel()
        }

    }

    class UnmuteUserAction(private val currentTweet: FluceTweet, private val activity: Activity,
                           private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // Each mute action looks up the mute center for the current account's userid, changes
            // it, looks it up again and saves it with the activity as context;
            // getCurrentAccount()!! throws when no account is active.
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .removeMutedClient(currentTweet.originalUser)
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .save(activity)

            // The toast and the dialog cancel follow the save, on the caller's thread.
            Toast.makeText(activity, R.string.tweet_menu_unmute_user_success, Toast.LENGTH_SHORT).show()
            alert.cancel()
        }

    }

    class MuteUserAction(private val currentTweet: FluceTweet, private val activity: Activity,
                         private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // Adds originalUser; UnmuteUserAction removes the same object.
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .addMutedClient(currentTweet.originalUser)
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .save(activity)

            Toast.makeText(activity, R.string.tweet_menu_mute_user_success, Toast.LENGTH_SHORT).show()
            alert.cancel()
        }

    }

    class UnmuteAppAction(private val currentTweet: FluceTweet, private val activity: Activity,
                          private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // Apps are keyed by the tweet's source field, in both unmute and mute.
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .removeMutedApp(currentTweet.source)
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .save(activity)

            Toast.makeText(activity, R.string.tweet_menu_unmute_success, Toast.LENGTH_SHORT).show()
            alert.cancel()
        }

    }

    class MuteAppAction(private val currentTweet: FluceTweet, private val activity: Activity,
                        private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // The same source value that UnmuteAppAction removes is added here.
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .addMutedApp(currentTweet.source)
            Fluce.muteHandler
                    .getMuteCenter(Fluce.accountHandler.getCurrentAccount()!!.userid)
                    .save(activity)

            Toast.makeText(activity, R.string.tweet_menu_mute_success, Toast.LENGTH_SHORT).show()
            alert.cancel()
        }

    }

    class SendDmAction(private val activity: Activity, private val currentTweet: FluceTweet,
                       private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // The link goes to SearchUser as the shareText extra.
            val sendDM = Intent(activity, SearchUser::class.java)
            // The DM share text links by user id, while share and copy link use the screen name.
            sendDM.putExtra("shareText", "https://twitter.com/${currentTweet.originalUser.id}/status/${currentTweet.id}")
            activity.startActivity(sendDM)
            alert.cancel()
        }

    }

    class LikeFromAccountsAction(private val activity: Activity, private val currentTweet: FluceTweet,
                                 private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // The menu is closed before the panel opens.
            alert.cancel()
            // An empty user name makes the panel show the like text; the tweet id is passed as the
            // id.
            openFollowFromAccountPanel(activity, "", currentTweet.currentTweet.id)
        }

    }

    class FollowFromAccountsAction(private val activity: Activity, private val currentTweet: FluceTweet,
                                   private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // The menu is closed before the panel opens.
            alert.cancel()
            // -1 is passed as the id for following by screen name.
            openFollowFromAccountPanel(activity, currentTweet.originalUser.screenName, -1)
        }

    }

    class ShareDmAction(private val activity: Activity, private val currentTweet: FluceTweet,
                        private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            // Shares the tweet's text rather than a link, unlike SendDmAction.
            val sendDM = Intent(activity, SearchUser::class.java)
            sendDM.putExtra("shareText", currentTweet.text)
            activity.startActivity(sendDM)
            alert.cancel()
        }

    }

    class CopyLinkAction(private val currentTweet: FluceTweet, private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            alert.cancel()
            // The link uses screenName and the tweet's id; the context comes from the tapped view,
            // since this action holds no activity.
            copyToClipBoard(it.context, "https://twitter.com/${currentTweet.originalUser.screenName}/status/${currentTweet.id}")
        }

    }

    class ShareAction(private val currentTweet: FluceTweet, private val activity: Activity,
                      private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            alert.cancel()
            // ACTION_SEND with text/plain, wrapped in a chooser titled with tweet_menu_share, so
            // the user picks the receiving app each time.
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, "https://twitter.com/${currentTweet.originalUser.screenName}/status/${currentTweet.id}")
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.tweet_menu_share)))
        }

    }

    class PreviewHoldReleaseListener(private val activity: Activity, private val tweet: FluceTweet,
                                     private val callback: ((String, Boolean) -> Unit)?)
        : PeekAndPop.OnHoldAndReleaseListener {

        override fun onHold(view: View, position: Int) {}

        override fun onLeave(view: View, position: Int) {}

        /**
         * Only a release acts; the view's id tells which peek button the finger was over, and any
         * other id does nothing.
         */
        override fun onRelease(view: View, position: Int) {
            when (view.id) {
                R.id.dmip_like -> {
                    // A null callback is replaced by a no-op, so like and retweet always receive a
                    // function.
                    ActivityUtils.preformTweetLike(tweet, callback ?: {_, _ ->  }, activity)
                    activity.runOnUiThread({
                        // After a like or retweet the released view is re-tinted on the UI thread;
                        // the cast needs those button views to be ViewGroups.
                        Fluce.designHandler.updateViewGroup(view as ViewGroup)
                    })
                }
                R.id.dmip_retweet -> {
                    ActivityUtils.preformTweetRetweet(tweet, callback ?: {_, _ ->  })
                    activity.runOnUiThread({
                        Fluce.designHandler.updateViewGroup(view as ViewGroup)
                    })
                }
                R.id.dmip_reply -> {
                    // Reply opens the composer through createTweetActivity with quote left false.
                    ActivityUtils.createTweetActivity(activity, activity.getString(R.string.tweet_name),
                            selfItem = tweet)
                }
            }
        }
    }

    /**
     * Peek and pop need no action here; both callbacks are empty.
     */
    class PreviewGeneralActionListener internal constructor(private val activity: Activity,
                                                            private val currentTweet: FluceTweet,
                                                            private val pop: PeekAndPop) : PeekAndPop.OnGeneralActionListener {

        override fun onPeek(longClickView: View, position: Int) {}

        override fun onPop(longClickView: View, position: Int) {}
    }

    /**
     * Parsing may finish on another thread, so the view is replaced on the UI thread, removing the
     * placeholder preview.
     */
    class YoutubeParseCallback(val activity: Activity, val cardHolder: ViewGroup) : ParseCallback {
        /**
         * Removing all views first drops whatever the holder showed before, so only one card is
         * ever inside it.
         */
        override fun invoke(value: ArrayList<Any>) {
            activity.runOnUiThread {
                cardHolder.removeAllViews()
                cardHolder.addView(Youtube.createView(value, activity))
            }
        }
    }

    class SpotifyParseCallback(val activity: Activity, val cardHolder: ViewGroup) : ParseCallback {
        /**
         * Works as YoutubeParseCallback does, with Spotify.createView building the card from the
         * parsed values.
         */
        override fun invoke(value: ArrayList<Any>) {
            activity.runOnUiThread {
                cardHolder.removeAllViews()
                cardHolder.addView(Spotify.createView(value, activity))
            }
        }
    }

    class WebsiteParseCallback(val activity: Activity, val cardHolder: ViewGroup) : ParseCallback {
        /**
         * Works as YoutubeParseCallback does, with WebsiteMeta.createView building the card.
         */
        override fun invoke(value: ArrayList<Any>) {
            activity.runOnUiThread {
                cardHolder.removeAllViews()
                cardHolder.addView(WebsiteMeta.createView(value, activity))
            }
        }
    }

    class SwarmParseCallback(val activity: Activity, val cardHolder: ViewGroup) : ParseCallback {
        /**
         * Works as YoutubeParseCallback does, with Swarm.createView building the card.
         */
        override fun invoke(value: ArrayList<Any>) {
            activity.runOnUiThread {
                cardHolder.removeAllViews()
                cardHolder.addView(Swarm.createView(value, activity))
            }
        }
    }

}
