/*
 * Fills the tweet detail screen for one FluceTweet once its data is ready, as a Runnable handed to
 * whatever runs it. When fullTweet is true it sets up the header, text, date, source, menu, media,
 * action icons and their click handlers, and registers one interaction update listener per screen.
 * Whichever way it runs, it then colors the like and retweet icons, writes their counts and
 * appends cards, so that tail decides the final icon state. Click handlers receive this object and
 * read the tweet, drawables and colors from it.
 */
package pridaza.fluce.ui

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.toRelativeTime
import pridaza.fluce.utilities.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Carries the screen state shared with the click and result handlers built below. likeColor and
 * retweetColor are passed through ContextCompat.getColor or resources.getColor, so they are color
 * resource ids. staticIconColor is applied as it is, so it is already a resolved color value.
 * Color filters are set on the given drawable objects themselves.
 */
internal class TweetSetupRunnable(val tweetActivity: TweetActivity, private val fullTweet: Boolean, val fluceTweet: FluceTweet, val likeDrawable: Drawable, val likeColor: Int, val staticIconColor: Int, private val retweetDrawable: Drawable, private val retweetColor: Int) : Runnable {
    /**
     * Returns the same TweetActivity as tweetActivity; it is a different member from
     * tweetActivity.activity, which is used below for resources and lifecycle checks.
     */
    val activity get() = tweetActivity

    /**
     * Order matters: the toolbar must be installed before supportActionBar is read, because the !!
     * on that read throws if no action bar has been set.
     */
    override fun run() {
        tweetActivity.findViewById<CoordinatorLayout>(R.id.tweet_layout).visibility = CoordinatorLayout.VISIBLE
        tweetActivity.findViewById<CustomizableLinearLayout>(R.id.tweet_loading).visibility = View.GONE
        tweetActivity.activity.setSupportActionBar(tweetActivity.findViewById<CustomizableToolbar>(R.id.tweet_toolbar))
        tweetActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // With fullTweet false only the tail after this block runs: icon colors, counts and cards.
        // The header, text, menu, media and listeners stay as they were.
        if (fullTweet) {
            tweetActivity.appendRepliedTweet() //Append Tweet that original tweet was replying to
            tweetActivity.appendReplies() //AppendReplies

            //Set ProfilePicture
            if (!tweetActivity.activity.isDestroyed) {
                // Each "_normal" in the picture URL becomes "_400x400"; a URL without that marker
                // is loaded unchanged.
                placeProfilePicture(tweetActivity.findViewById(R.id.tweet_user_profile_picture), tweetActivity.activity, fluceTweet.originalUser.profilePicture.url.replace("_normal", "_400x400"))
            }

            tweetActivity.findViewById<ImageView>(R.id.tweet_user_profile_picture).setOnClickListener(TweetActivityOpenUserClick(this))

            // Names longer than 20 characters keep their first 20 and gain "...", so a
            // 25-character name is shown as 23 characters. A name of exactly 20 is kept whole.
            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_user_name).text = if (fluceTweet.originalUser.name.length > 20) {
                "" + fluceTweet.originalUser.name.substring(0, 20) + "..."
            } else {
                fluceTweet.originalUser.name
            }

            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_user_screen_name).text = "@" + fluceTweet.originalUser.screenName

            // This block and the next one work as a pair: a verified user gets exactly one badge,
            // tweet_user_verified when tweetVerifiedIcon is true and tweet_user_verified_2 when it
            // is false, and an unverified user gets neither. The !! and the Boolean cast throw if
            // the setting is missing or holds another type.
            if (fluceTweet.originalUser.isVerified) {
                val showNextToName = Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean
                if (showNextToName) {
                    tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified).visibility = View.VISIBLE
                } else {
                    tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified).visibility = View.GONE
                }
            } else {
                tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified).visibility = View.GONE
            }

            if (fluceTweet.originalUser.isVerified) {
                val showNextToName = Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean
                if (!showNextToName) {
                    tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified_2).visibility = View.VISIBLE
                } else {
                    tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified_2).visibility = View.GONE
                }
            } else {
                tweetActivity.findViewById<ImageView>(R.id.tweet_user_verified_2).visibility = View.GONE
            }

            if (fluceTweet.originalUser.isProtected) {
                tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_user_protected).visibility = View.VISIBLE
            } else {
                tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_user_protected).visibility = View.GONE
            }

            if (fluceTweet.originalUser.isTranslator) {
                tweetActivity.findViewById<ImageView>(R.id.tweet_user_translator).visibility = ImageView.VISIBLE
            } else {
                tweetActivity.findViewById<ImageView>(R.id.tweet_user_translator).visibility = ImageView.GONE
            }

            //Set Tweet TextView
            if (!tweetActivity.activity.isDestroyed) {
                //Hide the "replying to" line; styleText receives it as well
                val tweetTextView = tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_replying_to)
                tweetTextView.visibility = View.GONE
                // A null result means there is no text to show, so the text view is hidden rather
                // than left empty.
                val styledText = Utils.styleText(tweetActivity.activity, fluceTweet, false, tweetActivity.findViewById(R.id.tweet_replying_to), false)
                if (styledText == null) {
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_text).visibility = View.GONE
                } else {
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_text).visibility = View.VISIBLE
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_text).text = styledText
                    // LinkMovementMethod makes the clickable spans in the styled text respond to
                    // taps.
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_text).movementMethod = LinkMovementMethod.getInstance()
                }
            }

            // The month name comes from months_array at index Calendar.MONTH, which counts from 0,
            // so a tweet from the third month uses entry 2. The name sits inside quotes so the
            // formatter prints it literally, followed by day, year and time.
            if (Fluce.settings.settings["tweetFullDate"]!!.value as Boolean) {
                val cal = Calendar.getInstance()
                cal.time = fluceTweet.date
                val month = cal.get(Calendar.MONTH)

                tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_date).text = SimpleDateFormat("dd. '" + tweetActivity.activity.resources.getStringArray(R.array.months_array)[month] + "' yyy '•' HH:mm", Locale.GERMANY).format(fluceTweet.date)
            } else {
                tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_date).text = toRelativeTime(fluceTweet.date)
            }

            // When a location is present, both source and location are formatted into
            // tweet_source_location; otherwise only the source goes into tweet_source. With the
            // setting off, the whole source row is hidden.
            val showSource = Fluce.settings.settings["tweetShowSource"]!!.value as Boolean
            if (showSource) {
                //Append Source Text
                if (fluceTweet.location != null) {
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_source_message).text = tweetActivity.getString(R.string.tweet_source_location, fluceTweet.source, fluceTweet.location)
                } else {
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_source_message).text = tweetActivity.getString(R.string.tweet_source, fluceTweet.source)
                }
            } else {
                //Hide Source frame
                tweetActivity.findViewById<LinearLayout>(R.id.tweet_source).visibility = LinearLayout.GONE
            }

            //Listeners for Reply- and Quotebutton
            tweetActivity.findViewById<LinearLayout>(R.id.tweet_reply).setOnClickListener(TweetActivityReplyClick(this))
            tweetActivity.findViewById<LinearLayout>(R.id.tweet_quote).setOnClickListener(TweetActivityQuoteClick(this))

            // The menu may still be null if it has not been created yet; in that case none of the
            // menu items are changed.
            if (!tweetActivity.activity.isDestroyed && tweetActivity.menu != null) {
                //Hide delete option
                if (fluceTweet.originalUser.id != tweetActivity.userid) {
                    // Another user's tweet loses the delete item; the user's own tweet instead
                    // loses block, mute and report, so each case shows only the items that apply.
                    tweetActivity.menu!!.findItem(R.id.to_menu_delete_tweet).isVisible = false
                } else {
                    tweetActivity.menu!!.findItem(R.id.to_menu_block_user).isVisible = false
                    tweetActivity.menu!!.findItem(R.id.to_menu_mute_user).isVisible = false
                    tweetActivity.menu!!.findItem(R.id.to_menu_report).isVisible = false
                }

                //Setup options
                val blockMessage = tweetActivity.menu!!.findItem(R.id.to_menu_block_user).title.toString()
                // Every "user" in the title text becomes "@" plus the screen name; a title without
                // that word is left unchanged.
                tweetActivity.menu!!.findItem(R.id.to_menu_block_user).title = blockMessage.replace("user", "@" + fluceTweet.originalUser.screenName)
                // The !! on currentAccount throws when no account is active. The label switches to
                // unmute when that account has already muted the author.
                if (Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid).isUserMuted(fluceTweet.originalUser)) {
                    tweetActivity.menu!!.findItem(R.id.to_menu_mute_user).title = tweetActivity.getString(R.string.tweet_menu_unmute_user).replace("user", "@" + fluceTweet.originalUser.screenName)
                } else {
                    tweetActivity.menu!!.findItem(R.id.to_menu_mute_user).title = tweetActivity.getString(R.string.tweet_menu_mute_user).replace("user", "@" + fluceTweet.originalUser.screenName)
                }
            }

            // Built once so that both paths share it: it is run right away when media is not
            // blocked, or handed to the block's click handler to run after the user taps the
            // block.
            val sensitiveAction = TweetMediaSetup(this)
            // Media is held behind a block when light mode is on, or when the tweet is
            // possiblySensitive and showing sensitive media is off. With no media entities nothing
            // is shown and the block listener is never set, so TweetMediaSetup runs only
            // on the else branch.
            if (Fluce.settings.settings["tweetLightmode"]!!.value as Boolean || (!(Fluce.settings.settings["tweetShowSensitive"]!!.value as Boolean) && fluceTweet.possiblySensitive)) {
                //Should set up block
                if (fluceTweet.mediaEntities.isNotEmpty()) {
                    tweetActivity.findViewById<LinearLayout>(R.id.tweet_media_holder).visibility = LinearLayout.VISIBLE
                    tweetActivity.findViewById<LinearLayout>(R.id.tweet_media_block).visibility = LinearLayout.VISIBLE
                    // The block message is picked from useLightmode() rather than from the
                    // tweetLightmode value tested above, so it follows whatever that method
                    // reports.
                    if (Fluce.settings.useLightmode()) {
                        tweetActivity.findViewById<TextView>(R.id.tweet_media_block_message).text = tweetActivity.activity.getString(R.string.tweet_media_block_lightmode)
                    } else {
                        tweetActivity.findViewById<TextView>(R.id.tweet_media_block_message).text = tweetActivity.activity.getString(R.string.tweet_media_block_sensitive)
                    }
                    tweetActivity.findViewById<LinearLayout>(R.id.tweet_media_block).setOnClickListener(TweetActivityHideMediaClick(this, sensitiveAction))
                }
            } else {
                //Should not set up block
                sensitiveAction()
            }

            //Set Color of the Favorite-Action Icon
            if (!tweetActivity.activity.isDestroyed && fluceTweet.isFavorited) {
                // A liked tweet gets likeColor on both icon and count. Any other case, including a
                // destroyed activity, gets staticIconColor.
                likeDrawable.setColorFilter(ContextCompat.getColor(tweetActivity.activity, likeColor), PorterDuff.Mode.SRC_IN)
                tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(ContextCompat.getColor(tweetActivity.activity, likeColor))
            } else {
                likeDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
                tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(staticIconColor)
            }

            //Set Color of the Retweet-Action Icon
            if (!tweetActivity.activity.isDestroyed) {
                // The retweet color is used when isRetweetedByMe is true or currentUserRetweetId
                // is above -1, so an id of 0 counts as retweeted. A null id or -1 gives the static
                // color.
                if (fluceTweet.isRetweetedByMe) {
                    retweetDrawable.setColorFilter(tweetActivity.activity.resources.getColor(retweetColor), PorterDuff.Mode.SRC_IN)
                    tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(tweetActivity.activity.resources.getColor(retweetColor))
                } else {
                    if (fluceTweet.currentUserRetweetId == null) {
                        retweetDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
                        tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(staticIconColor)
                    } else if (fluceTweet.currentUserRetweetId!! > -1) {
                        retweetDrawable.setColorFilter(tweetActivity.activity.resources.getColor(retweetColor), PorterDuff.Mode.SRC_IN)
                        tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(tweetActivity.activity.resources.getColor(retweetColor))
                    } else {
                        retweetDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
                        tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(staticIconColor)
                    }
                }
            } else {
                retweetDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
                tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(staticIconColor)
            }

            // The icons are set only after their drawables have been filtered, so the views show
            // the colors chosen above.
            tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(likeDrawable)
            tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setImageDrawable(retweetDrawable)

            // The listener key joins user id and tweet id, e.g. user 42 and tweet 1001 give
            // "42-1001", so each account gets its own updates for the same tweet. The listener of
            // an earlier setup of this screen is removed first.
            tweetActivity.interactionListener?.let { Fluce.tweetHandler.removeInteractionUpdateListener(it) }
            // The returned listener is kept on the activity so that the next full setup can remove
            // it through the line above, and only one stays registered.
            tweetActivity.interactionListener = Fluce.tweetHandler.addInteractionUpdateListener(tweetActivity.userid.toString() + "-" + fluceTweet.id, TweetActivityLikeResultHandler(this))
            //Add listeners to like and retweet buttons
            tweetActivity.findViewById<LinearLayout>(R.id.tweet_like).setOnClickListener(TweetActivityLikeClick(this))
            tweetActivity.findViewById<LinearLayout>(R.id.tweet_retweet).setOnClickListener(TweetActivityRetweetClick(this))
        }

        //Set Color of the Favorite-Action Icon
        if (!tweetActivity.activity.isDestroyed && fluceTweet.isFavorited) {
            // This runs on both paths and sets the like color again, so it decides what the like
            // icon finally shows.
            likeDrawable.setColorFilter(ContextCompat.getColor(tweetActivity.activity, likeColor), PorterDuff.Mode.SRC_IN)
            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(ContextCompat.getColor(tweetActivity.activity, likeColor))
        } else {
            likeDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).setTextColor(staticIconColor)
        }

        //Set Color of the Retweet-Action Icon
        if (!tweetActivity.activity.isDestroyed && fluceTweet.currentUserRetweetId != null && fluceTweet.currentUserRetweetId!! > -1) {
            retweetDrawable.setColorFilter(ContextCompat.getColor(tweetActivity.activity, retweetColor), PorterDuff.Mode.SRC_IN)
            tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setImageDrawable(retweetDrawable)
            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(ContextCompat.getColor(tweetActivity.activity, retweetColor))
        } else {
            retweetDrawable.setColorFilter(staticIconColor, PorterDuff.Mode.SRC_IN)
            tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setImageDrawable(retweetDrawable)
            tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).setTextColor(staticIconColor)
        }

        //Set favorite and retweet icons and counts
        tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_like_icon).setImageDrawable(likeDrawable)
        tweetActivity.findViewById<CustomizableImageView>(R.id.tweet_retweet_icon).setImageDrawable(retweetDrawable)
        // The counts are written on every run, so a later run with fresher tweet data updates them
        // even when fullTweet is false. For example, a favoriteCount of 12 is shown as "12".
        tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_like_message).text = fluceTweet.favoriteCount.toString() + ""
        tweetActivity.findViewById<CustomizableTextView>(R.id.tweet_retweet_message).text = fluceTweet.retweetCount.toString() + ""

        //Append cards
        Utils.appendCards(tweetActivity.findViewById(R.id.tweet_card_holder), tweetActivity.activity, fluceTweet)
    }
}
