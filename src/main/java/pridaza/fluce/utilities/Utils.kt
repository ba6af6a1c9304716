/*
 * Collects shared helpers for the app's activities in one singleton object. bindTweet fills a
 * recycled TweetTimelineAdapter.TweetViewHolder from a FluceTweet and reads its display switches
 * from Fluce.settings on every call. styleText turns the tweet text into a SpannableString whose
 * link, mention and hashtag spans open URLs, profiles or searches. appendCards then picks one kind
 * of attachment card from the tweet's entities. The same object starts the media, profile and
 * search screens through intents, builds the tweet options dialog and the settings rows, and
 * resolves content URIs to file paths. Each settings row keeps its value in a Ref box shared with
 * its click listener, so every dialog opens on the last accepted value; initialize must run before
 * styleText, or the reply label keeps its built-in English text.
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

object Utils {

    /**
     * Holds bitmaps under a key chosen by the caller, so that a following activity can find one
     * through the key sent as the "bitmap" intent extra. Nothing in this object removes entries,
     * and storing under an existing key replaces the earlier bitmap.
     */
    val bitmapCache = HashMap<String, Bitmap>()

    /**
     * Untyped list that lives as long as the process; this object declares it and leaves reading
     * and writing to callers.
     */
    val searchResultCache = ArrayList<Any>()

    /**
     * Label that starts the "replying to" line which styleText puts into the mention view. It
     * keeps this English default until initialize replaces it.
     */
    private var replyingTo = "replying to"

    /**
     * Call with any Context before tweets are styled. Each call reads R.string.replying_to again
     * and overwrites the label.
     */
    fun initialize(context: Context) {
        replyingTo = context.resources.getString(R.string.replying_to)
    }

    //Prepare toolbar and window design of an activity
    @JvmOverloads
    fun prepareView(activity: AppCompatActivity, toolbar: Toolbar?, withToolBarChanges: Boolean = true) {

        // Both a toolbar and withToolBarChanges = true are needed to resize it. Example: an
        // actionBarSize of 56dp at density 2.0 gives a 112px tall toolbar, and a status bar of
        // 48px gives it a 48px top margin, so it starts below the status bar area.
        if (toolbar != null && withToolBarChanges) {

            //Set height of toolbar to actionBarSize
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    Utils.getActionBarHeight(activity.theme, activity.resources))
            //Move down so that the statusBar stays visible
            params.setMargins(0, Utils.getStatusBarHeight(activity.resources), 0, 0)
            // These are LinearLayout params, so they fit a toolbar whose parent is a LinearLayout.
            toolbar.layoutParams = params

        }


        //Set toolbar as ActionBar
        activity.setSupportActionBar(toolbar)

        //Set window background
        val window = activity.window
        // The window background comes from the design's "status_bar" entry. With no current
        // design, or a design without that key, R.drawable.defaultheadergradient is used instead.
        val design = Fluce.designHandler.currentDesign
        if (design != null) {

            if (design.designProperties.containsKey("status_bar")) {
                val designValue = design.designProperties["status_bar"]!!
                // Only the two background types change the window. Any other value type leaves the
                // window's existing background alone, unlike a missing key, which falls back to
                // the default gradient.
                when (designValue.designValueType) {
                    DesignValueType.BACKGROUND_COLOR -> {

                        window.setBackgroundDrawable(ColorDrawable(designValue.color))

                    }
                    DesignValueType.BACKGROUND_GRADIENT -> {

                        // The gradient uses the design's orientation and its color array exactly
                        // as stored.
                        window.setBackgroundDrawable(GradientDrawable(designValue.gradientOrientation,
                                designValue.gradientColors))

                    }
                    else -> {}
                }
            } else {

                window.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.defaultheadergradient))

            }

        } else {

            window.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.defaultheadergradient))

        }


        //NavigationBar Design
        if (design != null) {

            // The navigation bar takes one color, so a gradient design uses its first color.
            // first() needs at least one color in the array. With no design or no "navigation_bar"
            // key, the bar color stays unchanged.
            if (design.designProperties.containsKey("navigation_bar")) {
                val designValue = design.designProperties["navigation_bar"]!!
                when (designValue.designValueType) {
                    DesignValueType.BACKGROUND_COLOR -> window.navigationBarColor = designValue.color
                    DesignValueType.BACKGROUND_GRADIENT -> window.navigationBarColor = designValue.gradientColors.first()
                    else -> {}
                }

            }
        }



        // Runs last, so the design handler works on the activity after the toolbar has become the
        // action bar and the window colors are set.
        Fluce.designHandler.updateActivity(activity)

    }

    //Get actionBarSize
    fun getActionBarHeight(theme: Resources.Theme, resources: Resources): Int {
        // Resolves the theme's actionBarSize attribute, following references because of the true
        // flag.
        val value = TypedValue()
        if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // Converts the complex dimension to whole pixels with the current display density. For
            // example, 56dp at density 3.0 gives 168.
            return TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        }
        // A theme without actionBarSize gives 0, and prepareView then makes the toolbar zero
        // pixels tall.
        return 0
    }

    //Get statusBarSize
    fun getStatusBarHeight(resources: Resources): Int {
        // Looks up the platform dimen "status_bar_height" by name. getIdentifier returns 0 when no
        // such resource exists, and the result is then 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    //Get the last path segment of an url
    fun getNameFromURL(url: String): String {
        val split = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return split[split.size - 1]
    }

    //Get the bitrates of all videos
    fun getVideoTypes(pridaZaEntity: PridaZaEntity): Pair<String?, VideoVariants> {
        //Get all supported media items
        val mediaVideoVariantItems = pridaZaEntity.videoVariants.filter { p -> p.url.contains(".mp4") || p.url.contains(".mpeg4") }

        //Create basic object
        val vouchedVideoVariantItems = VideoVariants()

        //If mediaVideoVariantItems is empty return default value
        if (mediaVideoVariantItems.isEmpty()) {
            // Without an .mp4 or .mpeg4 variant, the caller gets a null URL and a VideoVariants
            // with no bitrates.
            return Pair(null, vouchedVideoVariantItems)
        }

        // Starts at -1, so any variant with bitrate 0 or more replaces the seed. The URL is seeded
        // with the first variant, so a URL is returned even if no bitrate passes the check.
        var highestBitrate = -1
        // Example: (832000, a.mp4), (2176000, b.mp4), (0, c.mp4) returns b.mp4 with all three
        // bitrates in the map. When two variants share a bitrate, the map keeps the later URL,
        // while the strict > keeps the first one as the highest.
        var highestBitrateItem = mediaVideoVariantItems.first().url
        for (variant in mediaVideoVariantItems) {

            //Add every bitrate with the corresponding url
            vouchedVideoVariantItems.bitrates[variant.bitrate] = variant.url

            //Check if there is a bitrate bigger than the max value
            if (variant.bitrate > highestBitrate) {
                highestBitrate = variant.bitrate
                highestBitrateItem = variant.url
            }

        }

        //return Pair
        return Pair(highestBitrateItem, vouchedVideoVariantItems)

    }

    //Display video in another activity
    fun playVideo(activity: Activity, url: String, videoVariants: VideoVariants) {
        // The URL to play goes in "url", and the bitrate table goes in "videoVariants". putExtra
        // only takes this object if VideoVariants is Parcelable or Serializable.
        val startVideo = Intent(activity, MediaVideoView::class.java)
        startVideo.putExtra("url", url)
        startVideo.putExtra("videoVariants", videoVariants)
        activity.startActivity(startVideo)
        // Every launcher in this object calls appendEnterTransition right after startActivity on
        // the same activity.
        activity.appendEnterTransition()
    }

    //Display video from a DM in another activity
    fun playVideo(activity: Activity, url: String, isDM: Boolean) {
        // A direct message video sends the "isDM" flag instead of a variant table, so the receiver
        // can tell the two kinds of request apart by their extras.
        val startVideo = Intent(activity, MediaVideoView::class.java)
        startVideo.putExtra("url", url)
        startVideo.putExtra("isDM", isDM)
        activity.startActivity(startVideo)
        activity.appendEnterTransition()
    }

    //Display image in another activity
    fun showImage(activity: Activity, url: String) {
        // Sends a single image by URL, with no tweet or bitmap attached.
        val showImage = Intent(activity, MediaImageView::class.java)
        showImage.putExtra("url", url)
        activity.startActivity(showImage)
        activity.appendEnterTransition()
    }

    //Display the images of a tweet in another activity
    fun showImage(activity: Activity, fluceTweet: FluceTweet) {
        // Sends the whole FluceTweet as "tweet", so the viewer gets all of the tweet's images
        // rather than one URL.
        val showImage = Intent(activity, MediaImageView::class.java)
        showImage.putExtra("tweet", fluceTweet)
        activity.startActivity(showImage)
        activity.appendEnterTransition()
    }

    //Display image from an already loaded bitmap
    fun showImage(activity: Activity, key: String, bitmap: Bitmap, url: String) {

        //Add to cache, so that the bitmap can be accessed from the next activity
        bitmapCache[key] = bitmap

        // Only the cache key goes into the intent, as "bitmap", together with the URL. The
        // receiver can read the bitmap from bitmapCache with that key.
        val showImage = Intent(activity, MediaImageView::class.java)
        showImage.putExtra("bitmap", key)
        showImage.putExtra("url", url)
        activity.startActivity(showImage)
        activity.appendEnterTransition()
    }

    /**
     * Holders are reused for other tweets, so each branch below sets both the shown and the hidden
     * state of its views; skipping one would leave the previous tweet's value visible. userid and
     * deleteEvent go to the options menu, showVideos goes to the media binder, showHighlight turns
     * user highlight colors on or off, and parent (by default the row itself) is passed to
     * appendProfileView.
     */
    fun bindTweet(userid: String,
                  activity: Activity,
                  holder: TweetTimelineAdapter.TweetViewHolder,
                  tweet: FluceTweet,
                  showVideos: Boolean,
                  deleteEvent: ((Long) -> Unit),
                  showHighlight: Boolean = true,
                  parent: ViewGroup? = null) {

        // One neutral color is used for icons and counters that are not liked or retweeted. It is
        // the design's "action_icon_color" if present, or R.color.staticColor otherwise.
        val design = Fluce.designHandler.currentDesign
        val color = if (design != null && design.designProperties.containsKey("action_icon_color")) {
            design.designProperties["action_icon_color"]!!.color
        } else {
            activity.resources.getColor(R.color.staticColor)
        }

        //Load userImage
        if (!activity.isDestroyed) placeProfilePicture(holder.userProfilePicture, activity,
                tweet.originalUser.profilePicture.url.replace("_normal", "_400x400"))
        // The avatar opens originalUser's profile. For a retweet that is the author, not the
        // account that retweeted.
        holder.userProfilePicture.setOnClickListener(AvatarClickListener(activity, tweet))
        // When parent is null, itemView is cast to ViewGroup, and that cast throws if the row's
        // root view is not a ViewGroup.
        appendProfileView(holder.userProfilePicture, activity, tweet.originalUser, parent ?: holder.itemView as ViewGroup)

        //Item has been clicked
        holder.tweet.setOnClickListener(TweetClickListener(activity, tweet))

        //Load content
        holder.userName.text = if (tweet.originalUser.name.length > 20)
            // Names longer than 20 characters keep their first 20 and get "...". A 25-character
            // name therefore shows as 23 characters.
            tweet.originalUser.name.substring(0, 20) + "..."
        else
            tweet.originalUser.name

        // Every settings key read in this method must be in Fluce.settings.settings, and its value
        // must be a Boolean. Otherwise the !! or the cast throws while binding.
        holder.userName.setTypeface(null,
                if (Fluce.settings.settings["boldName"]!!.value as Boolean)
                    Typeface.BOLD
                else
                    Typeface.NORMAL)

        holder.userScreenName.text = "@" + tweet.originalUser.screenName
        // The highlight lookup runs twice for highlighted users. Others get a transparent
        // background, which clears a highlight left from the holder's previous tweet.
        if (showHighlight && Fluce.cosmetics.getUserHighlight(tweet.originalUser) != null) {
            val userHighlight = Fluce.cosmetics.getUserHighlight(tweet.originalUser)!!
            holder.userScreenName.setBackgroundColor(userHighlight)
        } else {
            holder.userScreenName.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent))
        }
        // The two verified icons are exclusive. tweetVerifiedIcon true shows verifiedIcon, false
        // shows verifiedIcon2, and unverified users show neither.
        if (tweet.originalUser.isVerified && (Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean)) {
            holder.verifiedIcon.visibility = View.VISIBLE
        } else {
            holder.verifiedIcon.visibility = View.GONE
        }

        if (tweet.originalUser.isVerified && !(Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean)) {
            holder.verifiedIcon2.visibility = View.VISIBLE
        } else {
            holder.verifiedIcon2.visibility = View.GONE
        }

        if (tweet.originalUser.isProtected)
            holder.protectedIcon.visibility = View.VISIBLE
        else
            holder.protectedIcon.visibility = View.GONE

        if (tweet.originalUser.isTranslator)
            holder.translatorIcon.visibility = View.VISIBLE
        else
            holder.translatorIcon.visibility = View.GONE

        // When tweetAlignRightAction is false, each of the five action views gets weight 1.0, so
        // they share the row width equally. When it is true, they get no weight and keep their
        // natural width.
        val alignRightOptions = Fluce.settings.settings["tweetAlignRightAction"]!!.value as Boolean
        if (!alignRightOptions) {
            holder.reply.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            holder.retweet.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            holder.like.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            holder.quote.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            holder.options.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        } else {
            holder.reply.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            holder.retweet.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            holder.like.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            holder.quote.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            holder.options.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        // Counters are shown or hidden as a pair. trimNumber is used only when tweetTrimBigNumbers
        // is set.
        if (Fluce.settings.settings["tweetCounters"]!!.value as Boolean) {
            holder.likeCount.visibility = View.VISIBLE
            holder.retweetCount.visibility = View.VISIBLE
            if (Fluce.settings.settings["tweetTrimBigNumbers"]!!.value as Boolean) {
                holder.likeCount.text = trimNumber(tweet.favoriteCount)
                holder.retweetCount.text = trimNumber(tweet.retweetCount)
            } else {
                // Concatenating with "" turns the Int into its plain decimal string, for example
                // 12345 becomes "12345".
                holder.likeCount.text = "" + tweet.favoriteCount
                holder.retweetCount.text = "" + tweet.retweetCount
            }
        } else {
            holder.likeCount.visibility = View.GONE
            holder.retweetCount.visibility = View.GONE
        }

        // The text is only rebuilt while the activity is alive. The replying-to view is hidden
        // first, and styleText shows it again when it separates reply mentions.
        if (!activity.isDestroyed) {
            holder.replyingTo.visibility = View.GONE
            val text = styleText(activity, tweet, showHighlight, holder.replyingTo)
            // styleText returns null when nothing is left after mentions and media links are
            // removed, or when indexing fails. The text view is then hidden.
            if (text == null) {
                holder.text.visibility = View.GONE
            } else {
                holder.text.visibility = View.VISIBLE
                holder.text.text = text
                // LinkMovementMethod sends taps on the text to its ClickableSpans. Without it, the
                // link, mention, hashtag and whole-text spans would not react.
                holder.text.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        if (Fluce.settings.settings["tweetRelativeTime"]!!.value as Boolean) {
            holder.date.text = toRelativeTime(tweet.date)
        } else {
            // Absolute time shows only hours and minutes on a 24-hour clock, for example "14:05",
            // with no date.
            val date = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    .format(tweet.date)
            holder.date.text = date
        }

        // For a retweet, currentTweet.user is the account that retweeted and originalUser is the
        // author shown above.
        if (tweet.isRetweet) {
            holder.retweetedByLayout.visibility = View.VISIBLE

            val retweetedBy = activity.getString(R.string.notification_retweet, tweet.currentTweet.user.name)
            val string = SpannableString(retweetedBy)
            // Bolds the first name.length characters of the formatted string, so the string
            // resource must start with the name. For "Ann", characters 0 to 3 are bold.
            string.setSpan(StyleSpan(Typeface.BOLD), 0, tweet.currentTweet.user.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            holder.retweetetBy.text = string

            appendProfileView(holder.retweetedByImage, activity, tweet.currentTweet.user, parent ?: holder.itemView as ViewGroup)
            if (!activity.isDestroyed) placeProfilePicture(holder.retweetedByImage, activity,
                    tweet.currentTweet.user.profilePicture.url.replace("_normal", "_400x400"))
        } else {
            holder.retweetedByLayout.visibility = View.GONE
        }

        //Action icons
        val useStars = Fluce.settings.settings["tweetStars"]!!.value as Boolean
        // mutate() gives this row its own drawable state. Without it, setting a color filter could
        // tint the same icon in every other row.
        val starDrawable = ContextCompat.getDrawable(activity, if (useStars) R.drawable.star else R.drawable.like_heart)!!.mutate()
        // Stars use R.color.like_old and hearts use R.color.like as the liked color.
        val colorResource = if (useStars) R.color.like_old else R.color.like

        //Create retweetDrawable
        val retweetDrawable = ContextCompat.getDrawable(activity, R.drawable.retweet)!!.mutate()


        // A destroyed activity always takes the neutral branch, even for a liked tweet.
        if (!activity.isDestroyed && tweet.isFavorited) {
            starDrawable.setColorFilter(ContextCompat.getColor(activity, colorResource), PorterDuff.Mode.SRC_IN)
            holder.likeCount.setTextColor(
                    ContextCompat.getColor(activity, colorResource))
        } else {
            starDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            holder.likeCount.setTextColor(color)
        }

        // Counts as retweeted by the user if isRetweetedByMe is set, or if currentUserRetweetId is
        // not null and greater than -1. A null id or -1 falls through to the neutral color.
        if (!activity.isDestroyed && (tweet.isRetweetedByMe
                        || (tweet.currentUserRetweetId != null && tweet.currentUserRetweetId!! > -1))) {
            retweetDrawable.setColorFilter(activity.resources.getColor(R.color.retweet), PorterDuff.Mode.SRC_IN)
            holder.retweetCount.setTextColor(activity.resources.getColor(R.color.retweet))
        } else {
            retweetDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            holder.retweetCount.setTextColor(color)
        }

        holder.likeIcon.setImageDrawable(starDrawable)
        holder.retweetIcon.setImageDrawable(retweetDrawable)

        holder.reply.setOnClickListener(Utils.ReplyClickListener(activity, tweet))
        holder.quote.setOnClickListener(Utils.QuoteClickListener(activity, tweet))
        // The options listener is only attached while the activity is alive. A destroyed activity
        // keeps whatever listener the recycled holder already had.
        if (!activity.isDestroyed) holder.options.setOnClickListener(OptionsClickListener(activity, tweet, userid, deleteEvent))

        //Hide media blocks
        holder.tweetMediaBlock.visibility = View.GONE
        // All media views are hidden before choosing what to show, so a recycled holder never
        // shows media from its previous tweet.
        holder.tweetMediaHolder.visibility = View.GONE
        holder.tweetMediaBox1.visibility = View.GONE
        holder.tweetMediaBox2.visibility = View.GONE
        holder.tweetMediaItem1Image.visibility = View.GONE
        holder.tweetMediaItem1Video.visibility = View.GONE
        holder.tweetMediaItem1VideoFrame.visibility = View.GONE
        holder.tweetMediaItem2.visibility = View.GONE
        holder.tweetMediaItem3.visibility = View.GONE
        holder.tweetMediaItem4.visibility = View.GONE


        //Media blocks
        val displayMedia = BindTweetLoadMedia(activity, tweet, holder, showVideos)
        // Media shows right away only when light mode is off and either tweetShowSensitive is set
        // or the tweet is not possiblySensitive. Example: light mode off, sensitive tweet, setting
        // off goes to the blocked branch.
        if (!Fluce.settings.useLightmode()
                && ((Fluce.settings.settings["tweetShowSensitive"]!!.value as Boolean)
                        || !tweet.possiblySensitive)) {

            // Runs the media binder at once on the holder that was just reset.
            displayMedia.invoke()

        } else if (tweet.mediaEntities.isNotEmpty()) {

            // A blocked tweet without media shows nothing. With media, a warning block is shown in
            // place of the items.
            holder.tweetMediaHolder.visibility = View.VISIBLE

            //Display media warning
            holder.tweetMediaBlock.visibility = View.VISIBLE
            // The light-mode message wins even when the tweet is also sensitive.
            if (Fluce.settings.useLightmode()) {
                holder.tweetMediaBlockMessage.text = activity.getString(R.string.tweet_media_block_lightmode)
            } else {
                holder.tweetMediaBlockMessage.text = activity.getString(R.string.tweet_media_block_sensitive)
            }

            // Tapping the block hands the same binder to BindTweetMediaBlockClick, so the media
            // can be shown later from that block.
            holder.tweetMediaBlock.setOnClickListener(BindTweetMediaBlockClick(holder, displayMedia))

        }

        //Cards
        appendCards(holder.itemHolder as ViewGroup, activity, tweet)

        //Refresh design
        val currentDesign = Fluce.designHandler.currentDesign
        // The design is applied last, so it also reaches the views added above, including the card
        // previews that appendCards adds right away.
        if (currentDesign != null) {
            Fluce.designHandler.performLoop(currentDesign, holder.tweet as ViewGroup)
        }

    }

    //Types of items that can be attached to a tweet
    enum class TweetItemType { NONE, WEBSITE, QUOTE, SWARM }

    /**
     * Returns the kind of card and, for SWARM and WEBSITE, the expanded URL to use. Media always
     * wins: any tweet with media entities gets NONE.
     */
    private fun getTweetItemType(tweet: FluceTweet): Pair<TweetItemType, String?> {

        // A quoted tweet without media is always QUOTE, even if it has URLs.
        if (tweet.quotedStatus != null && tweet.mediaEntities.isEmpty()) {
            return Pair(TweetItemType.QUOTE, null)
        } else if (tweet.quotedStatus == null && tweet.mediaEntities.isEmpty() && tweet.urlEntities.isNotEmpty()) {

            //Test for Swarm checkins
            for (urlItem in tweet.urlEntities) {
                // The first URL that Swarm accepts wins, and the order of the entities decides
                // which one.
                if (Swarm.validateUrl(urlItem.expandedUrl)) {
                    return Pair(TweetItemType.SWARM, urlItem.expandedUrl)
                }
            }

            // With no Swarm URL, the last URL entity becomes the website card. For entities [a,
            // b], that is b.
            return Pair(TweetItemType.WEBSITE, tweet.urlEntities.last().expandedUrl)
        }

        // Also reached by a tweet with a quote and media, and by a plain text tweet without URLs.
        return Pair(TweetItemType.NONE, null)

    }

    //Append cards to the cardHolder
    fun appendCards(cardHolder: ViewGroup, activity: Activity, fluceTweet: FluceTweet) {
        // Hidden and emptied on every bind, so a recycled holder loses its old cards. Each branch
        // below makes the holder visible again only when its setting is on.
        cardHolder.visibility = View.GONE
        cardHolder.removeAllViews()
        // A recycled row gets another tweet, so a card that arrives late checks this tag.
        cardHolder.tag = fluceTweet
        // The preview view is added right away, and parseFromURL gets an Append*Card callback that
        // holds the same cardHolder for the later result.
        val url = getTweetItemType(fluceTweet)
        when(url.first) {
            Utils.TweetItemType.WEBSITE -> {
                //Url is a Youtube video
                if (Youtube.validateUrl(url.second!!)) {
                    // A YouTube URL with tweetShowYoutube off shows no card at all; it does not
                    // fall back to the website card.
                    if (Fluce.settings.settings["tweetShowYoutube"]!!.value as Boolean) {
                        cardHolder.visibility = View.VISIBLE
                        println("[URL Parser] URL validated as Youtube Video: ${url.second}")
                        cardHolder.addView(Youtube.createPreview(url.second!!, activity))
                        Youtube.parseFromURL(url.second!!, AppendYoutubeCard(activity, cardHolder))
                    }
                } else if (Spotify.validateUrl(url.second!!)) {
                    // The same rule holds for Spotify: with tweetShowSpotify off, no card and no
                    // website fallback.
                    if (Fluce.settings.settings["tweetShowSpotify"]!!.value as Boolean) {
                        cardHolder.visibility = View.VISIBLE
                        println("[URL Parser] URL validated as Spotify Link: ${url.second}")
                        cardHolder.addView(Spotify.createPreview(url.second!!, activity))
                        Spotify.parseFromURL(url.second!!, AppendSpotifyCard(activity, cardHolder))
                    }
                } else {
                    // Every other URL is a website card and is logged even when tweetWebsiteMeta
                    // is off.
                    println("[URL Parser] URL validated as Website: ${url.second}")
                    if (Fluce.settings.settings["tweetWebsiteMeta"]!!.value as Boolean) {
                        cardHolder.visibility = View.VISIBLE
                        cardHolder.addView(WebsiteMeta.createPreview(url.second!!, activity))
                        WebsiteMeta.parseFromURL(url.second!!, AppendWebsiteCard(activity, cardHolder))
                    }
                }
            }
            Utils.TweetItemType.QUOTE -> {
                println("[URL Parser] URL validated as Quote")
                if (Fluce.settings.settings["tweetShowQuotes"]!!.value as Boolean) {
                    cardHolder.visibility = View.VISIBLE
                    // The quote card is built at once from quotedStatus, with no asynchronous
                    // parsing.
                    cardHolder.addView(Quote.createView(fluceTweet.quotedStatus!!, activity))
                }
            }
            Utils.TweetItemType.SWARM -> {
                // SWARM always carries the expanded URL that Swarm accepted in getTweetItemType.
                println("[URL Parser] URL validated as Swarm: : ${url.second}")
                if (Fluce.settings.settings["tweetShowSwarm"]!!.value as Boolean) {
                    cardHolder.visibility = View.VISIBLE
                    cardHolder.addView(Swarm.createPreview(url.second!!, activity))
                    Swarm.parseFromURL(url.second!!, AppendSwarmCard(activity, cardHolder))
                }
            }
            else -> {}

        }
    }

    //Open dialog for liking/following from another account
    fun openFollowFromAccountPanel(activity: Activity, userName: String, userid: Long) {
        // Builds the accounts dialog, in which each account the user is signed in with can act on
        // the given user.
        val dialogBuilder = AlertDialog.Builder(activity)
        // Inflated without a root, so the dialog's own frame sets the layout parameters.
        val lv = activity.layoutInflater.inflate(R.layout.dialog_follow_from_accounts, null) as ViewGroup
        dialogBuilder.setView(lv)
        // The dialog is shown before its content is filled in, and the design is applied to it
        // right after.
        val dialog = dialogBuilder.show()
        // updateDialog runs before the title and account rows are filled in.
        Fluce.designHandler.updateDialog(dialog)

        //Set title
        activity.runOnUiThread(Utils.ShowAccountPanelRunnable(lv, activity, userName))
        // Accounts are loaded off the main thread; each account's row is added on the UI thread
        // once its friendship is known.
        doAsync(task = FollowFromAccountsLoader(userid, activity, FriendshipStateUpdater(activity), dialog, lv))
    }

    //Open URL
    fun openUrl(activity: Activity, url: String) {
        // With inAppBrowser on, the URL opens in a Custom Tab colored from the design's
        // "toolbar_background" when set. Otherwise an ACTION_VIEW intent lets the system choose an
        // app.
        if (Fluce.settings.settings["inAppBrowser"]!!.value as Boolean) {
            val builder = CustomTabsIntent.Builder()
            val toolbarBackground = Fluce.designHandler.currentDesign?.designProperties?.get("toolbar_background")
            if (toolbarBackground != null) {
                builder.setToolbarColor(toolbarBackground.color)
            }
            builder.build().launchUrl(activity, Uri.parse(url))
        } else {
            //Open url in another activity
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // The enter transition is only added on the external intent path, not after a Custom
            // Tab launch.
            activity.appendEnterTransition()
        }
    }

    /**
     * Builds the tweet text in passes: strip media URLs, optionally cut leading reply mentions,
     * swap each entity URL for its display form while recording ranges, then find mentions and
     * hashtags in the rewritten text. All ranges therefore refer to the final text. Any
     * IndexOutOfBoundsException along the way gives null.
     */
    fun styleText(activity: Activity, fluceTweet: FluceTweet, showHighlights: Boolean,
                  mentionView: TextView? = null, appendOnClickEvent: Boolean = true): SpannableString? {
        try {
            // Plain tweet text.
            var text = fluceTweet.text

            //Move reply mentions at the beginning into the mentionView
            val separateReply = (Fluce.settings.settings["tweetSeparateReplies"]!!.value as Boolean) && fluceTweet.isReply

            // Media URLs are removed completely. Every later range is measured in this shorter
            // text.
            for (mediaItem in fluceTweet.mediaEntities) {
                text =  text.replace(mediaItem.url, "")
            }

            // Each mention counts one extra character for the space after it. For ["@a", "@bob"]:
            // 3 + 5 = 8.
            fun replyLength(replyUserMentionEntity: List<String>): Int {
                var replyLength = 0
                for (mention in replyUserMentionEntity) replyLength += mention.length + 1
                return replyLength
            }

            // Collects leading words that start with "@" up to the first other word. "@a @bob hi
            // there" gives 8 characters to skip and leaves "hi there".
            if (separateReply) {
                var charactersJumped = 0
                val list = ArrayList<String>()
                // Splits on single spaces, so a double space gives an empty part, which ends the
                // mention scan.
                val parts = text.split(" ")
                for (part in parts) {
                    if (part.startsWith("@")) {
                        list.add(part)
                    } else {
                        break
                    }
                }

                charactersJumped = replyLength(list)
                // A reply made only of mentions, such as "@a @bob" (7 characters, 8 to skip),
                // returns null, so no text is shown.
                if (charactersJumped >= text.length) return null
                text = text.substring(charactersJumped)

            }

            // Also reached after removing media URLs leaves nothing, such as a tweet that was only
            // an image link.
            if (text.isEmpty()) return null

            //Color hashTags & link and create individual clicks
            //Get Urls
            val links = ArrayList<Pair<Pair<Int, Int>, String>>()

            //Get mentions
            val mentions = ArrayList<Pair<Pair<Int, Int>, Pair<String, Long>>>()

            //Get hashtags
            val hashtags = ArrayList<Pair<Pair<Int, Int>, String>>()


            //IndexOf equivalent to jump over mentions
            var index = 0

            // index marks where the next URL search starts. Each replaced URL moves it to the end
            // of its display text, so the entities are expected in text order, and one not found
            // after index is skipped.
            for (url in fluceTweet.urlEntities) {
                val originalUrl = url.url
                val showUrl = url.displayUrl
                val substring = text.substring(index)

                val currentPos = substring.indexOf(originalUrl)
                if(currentPos != -1 && substring.contains(originalUrl)) {
                    index += currentPos
                } else {
                    continue
                }

                //Remove quoted statuses and replace them with placeholder link
                if(showUrl.contains("twitter.com") && fluceTweet.quotedStatus != null) {
                    text = text.replaceFirst(originalUrl, "")
                }else {

                    // The text now holds the display URL at index. With the display "site.org/p"
                    // (10 characters), the span is 3 to 13, and the next search starts at 13.
                    val substringEnd = index + showUrl.length
                    text = text.replaceFirst(originalUrl, showUrl)
                    // The span keeps the original URL, so a tap opens the full link while the
                    // shorter display text is shown.
                    links.add(Pair(Pair(index, substringEnd), originalUrl))
                    index = substringEnd
                }
            }

            // Mentions are searched in the rewritten text, each starting where the previous one
            // ended. A mention not found after userIndex gets no span.
            var userIndex = 0
            for (user in fluceTweet.userMentionEntities) {
                val userMentionString = "@" + user.screenName
                val substring = text.substring(userIndex)
                val currentPos = substring.indexOf(userMentionString)

                //Check whether currentPos has been found
                if(currentPos != -1 && substring.contains(userMentionString)) {
                    userIndex += currentPos
                    val substringEnd = userIndex + userMentionString.length
                    // Stores the screen name for the highlight lookup and the id for opening the
                    // profile.
                    mentions.add(Pair(Pair(userIndex, substringEnd), Pair(user.screenName, user.id)))
                    userIndex = substringEnd
                }
            }

            // Hashtags use their own search position. The stored tag keeps its "#", which is
            // passed to openSearch.
            var hashIndex = 0
            for (hashtag in fluceTweet.hashtagEntities) {
                val hashTagString = "#" + hashtag.text
                val substring = text.substring(hashIndex)
                val currentPos = substring.indexOf(hashTagString)

                //Check whether currentPos has been found
                if(currentPos != -1 && substring.contains(hashTagString)) {
                    hashIndex += currentPos
                    val substringEnd = hashIndex + hashTagString.length
                    hashtags.add(Pair(Pair(hashIndex, substringEnd), hashTagString))
                    hashIndex = substringEnd
                }
            }

            //Change colors and add onclicklisteners

            val spannableText = SpannableString(text)

            //Call on every url the on-click function
            for ((pair, link) in links) {
                val start = pair.first
                val end = pair.second

                if (start >= 0 && end >= 0) {
                    // Exclusive-exclusive spans cover exactly the recorded range and do not grow
                    // over text inserted at their edges.
                    spannableText.setSpan(FluceURLSpan(link,
                            activity), start,
                            end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            //Call on every mention the on-click function
            for ((pair, users) in mentions) {
                val start = pair.first
                val end = pair.second

                val screenName = users.first
                val userId = users.second

                if (start >= 0 && end >= 0) {
                    // Mentions use R.color.twitter_brand. The highlight color is looked up by
                    // screen name only when showHighlights is true, otherwise none is passed.
                    val span = FluceClickableColorSpan(ContextCompat.getColor(activity, R.color.twitter_brand),
                            MentionClickAction(userId, spannableText, activity, showHighlights),
                            if (showHighlights) Fluce.cosmetics.getUserHighlight(screenName) else null)
                    spannableText.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            //Call on every tag the on-click function
            for ((pair, tag) in hashtags) {
                val start = pair.first
                val end = pair.second

                if (start >= 0 && end >= 0) {
                    // Hashtags get the same brand color but no highlight. A tap searches for the
                    // tag.
                    spannableText.setSpan(FluceClickableColorSpan(ContextCompat.getColor(activity, R.color.twitter_brand),
                            HashtagClickAction(tag, spannableText, activity)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            // Covers the whole text from 0 to length, so a tap outside the link, mention and
            // hashtag spans opens the tweet itself.
            if (appendOnClickEvent) {
                spannableText.setSpan(FluceClickableSpan(StyleTextDefaultClick(activity, fluceTweet)), 0,
                        spannableText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            if(separateReply && mentionView != null) {
                // Starts with the reply target, then adds mention names not yet present anywhere
                // in the label. A name already contained, even inside a longer name, is skipped.
                // Once the label is longer than 50 characters, ",..." is added once and the loop
                // ends.
                var replyingToString = replyingTo + " @" + fluceTweet.replyingUserScreenName
                for (mention in fluceTweet.userMentionEntities) {
                    //Add mentions to replying to count
                    if (replyingToString.length > 50) {
                        replyingToString += ",..."
                        break
                    } else if (!replyingToString.contains(mention.screenName)) {
                        replyingToString += " @" + mention.screenName
                    }
                }

                // The mention view is only shown when reply separation is on. Otherwise it is
                // hidden, which clears it on recycled rows.
                mentionView.visibility = View.VISIBLE
                mentionView.text = replyingToString
            } else if(mentionView != null) {
                mentionView.visibility = View.GONE
            }

            // The same SpannableString is also the one held by the mention and hashtag click
            // actions.
            return spannableText
        }catch(err: IndexOutOfBoundsException) {
            //Text could not be formatted
            return null
        }
    }

    /**
     * Sets up a press-and-hold preview over the given views. At least one view is needed, because
     * the first view's parent is the ViewGroup that stops intercepting touches while the preview
     * is open.
     */
    fun showImagePreviewDialog(activity: Activity, tweet: FluceTweet,
                                       callback: ((String, Boolean) -> Unit)? = null,
                                       vararg views: View) {
        //Disable if the users has disabled it
        if (!(Fluce.settings.settings["overlayMediaPreview"]!!.value as Boolean)) return

        //Create basic configuration
        val builder = PeekAndPop.Builder(activity)
                .peekLayout(R.layout.dialog_media_image_preview)
                .parentViewGroupToDisallowTouchEvents(views.first().parent as ViewGroup)
                .blurBackground(Fluce.settings.settings["overlayMediaPreviewBlur"]!!.value as Boolean)

        //Create PeekAndPop objects
        val peekAndPop = builder.build()

        //Bind every view to the context-menu
        for ((index, view) in views.withIndex()) {
            // Each view is registered with its position among the varargs, so the listeners can
            // tell which image was pressed.
            peekAndPop.addLongClickView(view, index)
        }

        // PreviewPeekListener gets the PeekAndPop instance as well as the tweet.
        peekAndPop.setOnGeneralActionListener(PreviewPeekListener(activity, tweet, peekAndPop))

        //Bind All buttons
        peekAndPop.addHoldAndReleaseView(R.id.dmip_like)
        // Like, retweet, reply and expand are the four targets that react when the finger is
        // released over them.
        peekAndPop.addHoldAndReleaseView(R.id.dmip_retweet)
        peekAndPop.addHoldAndReleaseView(R.id.dmip_reply)
        peekAndPop.addHoldAndReleaseView(R.id.dmip_expand)

        //Bind OnHoldAndReleaseListener to PeekAndPop
        peekAndPop.setOnHoldAndReleaseListener(PreviewHoldListener(activity, tweet, callback))

        //Disable retweet button if tweet is protected
        if (tweet.originalUser.isProtected) {
            // Protected tweets cannot be retweeted from the preview, so that target is hidden.
            peekAndPop.peekView.findViewById<LinearLayout>(R.id.dmip_retweet).visibility = View.GONE
        }

        //Refresh design
        Fluce.designHandler.updateViewGroup(peekAndPop.peekView as ViewGroup)


    }

    /**
     * Works like styleText without reply handling, hashtags or the whole-text click, and without
     * its IndexOutOfBoundsException catch. Link spans use textColor, and ranges refer to the text
     * after media URLs are removed and display URLs are substituted.
     */
    fun styleDirectMessageText(activity: Activity, fluceDirectMessage: FluceDirectMessage, textColor: Int): SpannableString? {
        var text = fluceDirectMessage.text

        // Removes media URLs first, so every later position refers to the shorter text.
        for (m in fluceDirectMessage.mediaEntities) {
            text = text.replace(m.url, "")
        }

        // Keyed by range, so two entities with the same start and end keep only the last one.
        // Iteration order does not matter, because each span is set on its own.
        val links = HashMap<Pair<Int, Int>, String>()
        val mentions = HashMap<Pair<Int, Int>, Long>()

        var lastUrlIndex = 0
        //Get all regular links
        for (url in fluceDirectMessage.urlEntities) {

            val substring = text.substring(lastUrlIndex)
            // indexOf gives -1 when the URL is missing, which would turn into lastUrlIndex - 1.
            // The contains check below keeps that value from being used.
            val currentPos = substring.indexOf(url.url) + lastUrlIndex

            // The end uses the display length, because the text is rewritten to the display form
            // on the next lines.
            val urlEnd = currentPos + url.displayUrl.length
            if (substring.contains(url.url)) {

                links[Pair(currentPos, urlEnd)] = url.url
                // replaceFirst rewrites the first match in the whole text.
                text = text.replaceFirst(url.url, url.displayUrl)
                lastUrlIndex = urlEnd

            }

        }

        var userIndex = 0

        //Get Users
        for (userM in fluceDirectMessage.userMentionEntities) {

            val substring = text.substring(userIndex)
            val currentPos = substring.indexOf("@" + userM.screenName) + userIndex
            // The end adds 1 for the "@". For "@bob" found at 4, the range is 4 to 8.
            val userEndPos = currentPos + userM.screenName.length + 1
            if (substring.contains("@" + userM.screenName)) {
                mentions[Pair(currentPos, userEndPos)] = userM.id
                userIndex = userEndPos
            }

        }

        // An empty text, for example a message that was only a media link, gives null.
        if(text.isNotEmpty()) {
            val spannableText = SpannableString(text)

            //Add all links to message
            for ((key, value) in links) {
                // The URL span gets the original link and the DM text color, passed with the true
                // flag.
                val span = FluceURLSpan(value,
                        activity, true, textColor)
                spannableText.setSpan(span, key.first, key.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            for ((key, value) in mentions) {
                // The mention span gets no color and no highlight, passes true as its last
                // argument, and opens the profile for the stored id.
                val span = FluceClickableColorSpan(null, DmMentionClickAction(Pair(key, value), spannableText, activity),
                        null, null, true)
                spannableText.setSpan(span, key.first, key.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return spannableText
        } else {
            return null
        }

    }

    //Create a tweet menu dialog
    fun createTweetMenu(activity: Activity, fluceTweet: FluceTweet,
                        authUserid: String, deletionCallback: ((Long) -> Unit)) {

        // A destroyed activity gets no menu, since a dialog cannot be shown for it.
        if (activity.isDestroyed) return

        //Build the popup
        val alertBuilder = AlertDialog.Builder(activity)
        // Inflated without a root so the AlertDialog sets its size. All items go into the dtm_list
        // layout.
        val popupLock = activity.layoutInflater.inflate(R.layout.dialog_tweet_menu, null) as ViewGroup

        //Set the view
        alertBuilder.setView(popupLock)

        //Make view visible
        val alert = alertBuilder.create()
        // The dialog is shown before its items are added. Every action receives the dialog, and
        // ReportUserAction cancels it after it runs.
        alert.show()

        // Share, copy link, share via DM and follow-from-accounts are always present, in this
        // order.
        popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_share),
                        null, ShareTweetAction(fluceTweet, activity, alert)))

        popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_copy_link),
                        null, CopyTweetLinkAction(fluceTweet, alert)))

        popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_share_dm),
                        null, ShareViaDirectMessageAction(activity, fluceTweet, alert)))

        popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_follow_from_accounts),
                        null, OpenFollowAction(activity, fluceTweet, alert)))


        // Liking from other accounts is not offered for protected authors.
        if (!fluceTweet.originalUser.isProtected) {
            //Create item for liking the tweet from another account
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_like_from_accounts),
                            null, TweetMenuAccountsClick(activity, fluceTweet, alert)))
        }

        popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                Utils.createSmallTextFrameItem(activity, activity.getString(R.string.tweet_menu_send_dm),
                        null, TweetMenuMessageClick(activity, fluceTweet, alert)))

        //Create item for muting the tweets app
        if (Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid)
                        .isAppMuted(fluceTweet)) {
            // The app entry reads the mute center of the current account, so
            // Fluce.accountHandler.currentAccount must not be null. The label includes the tweet's
            // source.
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity,
                            activity.getString(R.string.tweet_menu_unmute_app, fluceTweet.source),
                            null,
                            TweetMenuUnmuteAppClick(fluceTweet, activity, alert)))
        } else {
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity,
                            activity.getString(R.string.tweet_menu_mute_app, fluceTweet.source),
                            null,
                            TweetMenuMuteAppClick(fluceTweet, activity, alert)))
        }

        //Check wether to show the mute, block and report tweet item
        if (fluceTweet.originalUser.id == authUserid.toLong()) {} else {

            //Create item for muting the tweets user
            if (Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid)
                            .isUserMuted(fluceTweet.originalUser)) {
                // Mute, block and report only appear for tweets by other users. authUserid must
                // parse as a Long, or toLong throws. The word "user" in the label is replaced by
                // the "@" screen name wherever it occurs.
                popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                        Utils.createSmallTextFrameItem(activity,
                                activity.getString(R.string.tweet_menu_unmute_user).replace("user", "@" +
                                        fluceTweet.originalUser.screenName), null,
                                TweetMenuUnmuteUserClick(fluceTweet, activity, alert)))
            } else {
                // Users who are not yet muted get the mute entry, and muted users get unmute.
                popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                        Utils.createSmallTextFrameItem(activity,
                                activity.getString(R.string.tweet_menu_mute_user).replace("user", "@" +
                                        fluceTweet.originalUser.screenName), null,
                                MuteUserAction(fluceTweet, activity, alert)))
            }

            //Create item for blocking the tweets user
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity,
                            activity.getString(R.string.tweet_menu_block_user),
                            null,
                            BlockUserAction(fluceTweet, activity, alert)))

            //Create item for reporting the tweets user
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity,
                            activity.getString(R.string.tweet_menu_report),
                            null,
                            ReportUserAction(fluceTweet, authUserid, activity, alert)))
        }

        //Check wether to show the delete tweet item
        if (fluceTweet.originalUser.id == authUserid.toLong()) {

            // Only the account's own tweets get the delete entry, which passes deletionCallback
            // on.
            popupLock.findViewById<LinearLayout>(R.id.dtm_list).addView(
                    Utils.createSmallTextFrameItem(activity,
                            activity.getString(R.string.tweet_menu_delete_tweet),
                            null,
                            DeleteTweetAction(activity, deletionCallback, fluceTweet, alert)))
        }

        //Set dialog width
        val window = alert.window
        // The window exists because the dialog is already shown.
        val wlp = window.attributes
        // 300dp converted to pixels. At density 2.75 this is 825.
        wlp.width = (300 * activity.resources.displayMetrics.density).roundToInt()
        window.attributes = wlp

        // Applied after every item has been added, so all entries receive the design.
        Fluce.designHandler.updateViewGroup(popupLock)
    }

    fun openUserProfile(activity: Activity, fluceUser: FluceUser) {
        //Open user profile page in a new activity
        val userProfile = Intent(activity, UserProfileActivity::class.java)

        // Sends the id and the full FluceUser, so the profile screen can use the known user data.
        userProfile.putExtra("user", fluceUser.id)
        userProfile.putExtra("userItem", fluceUser)

        activity.startActivity(userProfile)
        activity.appendEnterTransition()
    }

    /**
     * Overload for when only an id is known, for example from mention spans.
     */
    fun openUserProfile(activity: Activity, userId: Long) {
        //Open user profile page in a new activity
        val userProfile = Intent(activity, UserProfileActivity::class.java)

        // Only the "user" extra is set, with no "userItem".
        userProfile.putExtra("user", userId)

        activity.startActivity(userProfile)
        activity.appendEnterTransition()
    }

    /**
     * Opens the search results screen for a query, such as a hashtag with its "#".
     */
    fun openSearch(activity: Activity, searchQuery: String) {
        //Open search results in a new activity
        val userProfile = Intent(activity, SearchResultsActivity::class.java)
        // The query travels as "parameter". The variable is named userProfile but starts
        // SearchResultsActivity.
        userProfile.putExtra("parameter", searchQuery)
        activity.startActivity(userProfile)
        activity.appendEnterTransition()
    }

    /*_______________________________________________________________________
                                Settings Builder
     -----------------------------------------------------------------------*/

    fun createTogglerItem(activity: Activity, title: String, description: String?,
                          _defaultState: Boolean, callback: ((Boolean) -> Unit),
                          hide: Boolean = false): View {

        // The starting value is copied into a BooleanRef shared with the listener. After that, the
        // box, not this local, holds the current state.
        var state = _defaultState

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_toggler, null)

        // Every settings row follows the same pattern: title, optional description (hidden when
        // null), current value, listener, optional hiding.
        itemView.findViewById<CustomizableTextView>(R.id.vsit_title).text = title

        if (description != null) {
            itemView.findViewById<CustomizableTextView>(R.id.vsit_description).text = description
        } else {
            itemView.findViewById<CustomizableTextView>(R.id.vsit_description).visibility = View.GONE
        }

        itemView.findViewById<Switch>(R.id.vsit_switch).isChecked = state

        // Each tap flips the shared box, sets the switch, and reports the new value.
        itemView.setOnClickListener(TogglerClickListener(itemView, Ref.BooleanRef().apply { element = state }, callback))

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    fun createNumberInputItem(activity: Activity, title: String, description: String?, dialogTitle: String,
                              _defaultState: Int, callback: ((Int) -> Unit), hide: Boolean = false): View {

        // Copied into an IntRef so the dialog opens on the last accepted number, not on
        // _defaultState.
        var state = _defaultState

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_number_input, null)

        itemView.findViewById<CustomizableTextView>(R.id.vsini_title).text = title

        if (description != null) {
            itemView.findViewById<CustomizableTextView>(R.id.vsini_description).text = description
        } else {
            itemView.findViewById<CustomizableTextView>(R.id.vsini_description).visibility = View.GONE
        }

        // Shows the number as decimal text, for example 15 becomes "15".
        itemView.findViewById<CustomizableTextView>(R.id.vsini_input).text = "$state"

        itemView.setOnClickListener(NumberInputClickListener(activity,
                Ref.IntRef().apply { element = state },
                dialogTitle,
                itemView,
                callback))

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    /**
     * Shows an OK-only dialog with a numeric EditText prefilled with defaultValue. Dismissing it
     * without OK calls nothing.
     */
    fun numberInputDialog(activity: Activity, defaultValue: Int, title: String, callback: (Int) -> Unit) {
        val builder = android.support.v7.app.AlertDialog.Builder(activity)
        val input = EditText(activity)
        // Lets the keyboard offer digits only.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setRawInputType(Configuration.KEYBOARD_12KEY)
        input.setText("$defaultValue")
        builder.setView(input)

        builder.setTitle(title)
        // The OK listener falls back to defaultValue for input that does not parse.
        builder.setPositiveButton(android.R.string.ok, NumberInputOkListener(callback, input,
                defaultValue)).show()
    }

    fun createTextInputItem(activity: Activity, title: String, description: String?, dialogTitle: String,
                            _defaultState: String, callback: ((String) -> Unit), hide: Boolean = false,
                            allowEmpty: Boolean = false): View {

        // Copied into an ObjectRef. allowEmpty decides whether clearing the text is accepted.
        var state = _defaultState

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_text_input, null)

        itemView.findViewById<CustomizableTextView>(R.id.vsiti_title).text = title

        if (description != null) {
            itemView.findViewById<CustomizableTextView>(R.id.vsiti_description).text = description
        } else {
            itemView.findViewById<CustomizableTextView>(R.id.vsiti_description).visibility = View.GONE
        }

        // Shows the current text as the row's value.
        itemView.findViewById<CustomizableTextView>(R.id.vsiti_input).text = state

        itemView.setOnClickListener(TextInputClickListener(activity,
                Ref.ObjectRef<String>().apply { element = state },
                dialogTitle,
                itemView,
                callback, allowEmpty))

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    /**
     * Builds a clickable row that only runs onClick and keeps no state. icon is a drawable
     * resource id, and null or -1 hides the icon.
     */
    fun createTextFrameItem(activity: Activity, title: String, description: String?,
                            onClick: ((View) -> Unit), hide: Boolean = false, icon: Int? = -1): View {

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_text_frame, null)

        itemView.findViewById<CustomizableTextView>(R.id.vsitf_title).text = title

        if (description != null) {

            itemView.findViewById<CustomizableTextView>(R.id.vsitf_description).text = description

        } else {

            itemView.findViewById<CustomizableTextView>(R.id.vsitf_description).visibility = View.GONE

        }

        // The function is passed as the row's click listener, receiving the clicked view.
        itemView.setOnClickListener(onClick)

        // A resource id other than null or -1 shows the icon, otherwise the icon view is hidden.
        if (icon != null && icon != -1) {

            itemView.findViewById<CustomizableImageView>(R.id.vsitf_icon).visibility = View.VISIBLE
            itemView.findViewById<CustomizableImageView>(R.id.vsitf_icon).setImageResource(icon)

        } else {

            itemView.findViewById<CustomizableImageView>(R.id.vsitf_icon).visibility = View.GONE

        }

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    /**
     * Same as createTextFrameItem with the small layout. createTweetMenu builds its entries with
     * it.
     */
    fun createSmallTextFrameItem(activity: Activity, title: String, description: String?,
                                 onClick: ((View) -> Unit), hide: Boolean = false, icon: Int? = -1): View {

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_small_item_text_frame, null)

        itemView.findViewById<CustomizableTextView>(R.id.vssitf_title).text = title

        if (description != null) {
            itemView.findViewById<CustomizableTextView>(R.id.vssitf_description).text = description
        } else {
            itemView.findViewById<CustomizableTextView>(R.id.vssitf_description).visibility = View.GONE
        }

        itemView.setOnClickListener(onClick)

        if (icon != null && icon != -1) {

            itemView.findViewById<CustomizableImageView>(R.id.vssitf_icon).visibility = View.VISIBLE
            itemView.findViewById<CustomizableImageView>(R.id.vssitf_icon).setImageResource(icon)

        } else {

            itemView.findViewById<CustomizableImageView>(R.id.vssitf_icon).visibility = View.GONE

        }

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    /**
     * Builds a row with the user's name, "@" screen name and picture. onClick is attached as is.
     */
    fun createUserItem(activity: Activity, fluceUser: FluceUser, onClick: ((View) -> Unit)): View {

        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_user, null)

        //Configure design
        itemView.findViewById<CustomizableTextView>(R.id.vsiu_name).text = fluceUser.name
        itemView.findViewById<CustomizableTextView>(R.id.vsiu_screen_name).text = "@${fluceUser.screenName}"
        // Uses the same "_normal" to "_400x400" rewrite of the picture URL as bindTweet.
        placeProfilePicture(itemView.findViewById<ImageView>(R.id.vsiu_profile_picture), activity,
                fluceUser.profilePicture.url.replace("_normal", "_400x400"))

        itemView.setOnClickListener(onClick)

        return itemView
    }

    /**
     * Like numberInputDialog, but for free text.
     */
    fun textInputDialog(activity: Activity, defaultValue: String, title: String, allowEmpty: Boolean = false, callback: (String) -> Unit) {
        val builder = android.support.v7.app.AlertDialog.Builder(activity)
        val input = EditText(activity)
        input.setText(defaultValue)
        builder.setView(input)

        builder.setTitle(title)
        // Input is trimmed. Blank input gives "" when allowEmpty is true, and the previous value
        // when it is false. For example, "  " with allowEmpty false keeps the old text.
        builder.setPositiveButton(android.R.string.ok, TextInputOkListener(callback, input, if (allowEmpty) "" else defaultValue)).show()
    }


    /**
     * Builds a section heading row. Only a hideSeparator of exactly true hides the separator, so
     * null keeps it.
     */
    fun createLabelItem(activity: Activity, title: String, hide: Boolean = false,
                        onClick: (() -> Unit)? = null, hideSeparator: Boolean? = false): View {

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_label, null)

        itemView.findViewById<CustomizableTextView>(R.id.vsil_title).text = title

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        if (hideSeparator == true) {
            itemView.findViewById<CustomizableLinearLayout>(R.id.vsil_separator).visibility = View.GONE
        }

        // Without onClick, no listener is set and the label does not react to taps.
        if (onClick != null) itemView.setOnClickListener(LabelClickListener(onClick))

        return itemView
    }

    /**
     * Builds a row for choosing one of several labels. _defaultState and every later state are
     * indexes into states.
     */
    fun createSwitchItem(activity: Activity, title: String, description: String?, dialogTitle: String,
                         _defaultState: Int, states: Array<String>, callback: ((Int) -> Unit),
                         hide: Boolean = false): View {

        var state = _defaultState

        //Inflate default view
        val itemView = activity.layoutInflater.inflate(R.layout.view_setting_item_switch, null)

        itemView.findViewById<CustomizableTextView>(R.id.vsis_title).text = title

        if (description != null) {
            itemView.findViewById<CustomizableTextView>(R.id.vsis_description).text = description
        } else {
            itemView.findViewById<CustomizableTextView>(R.id.vsis_description).visibility = View.GONE
        }

        // The index must be inside states, or this throws. With states ["A", "B"], 0 shows "A".
        itemView.findViewById<CustomizableTextView>(R.id.vsis_input).text = states[state]

        // Shares an IntRef with the listener, so reopening preselects the last confirmed choice.
        itemView.setOnClickListener(SwitchClickListener(activity,
                Ref.IntRef().apply { element = state },
                states,
                dialogTitle,
                itemView,
                callback))

        //Initiate hiding
        if (hide) itemView.visibility = View.GONE

        return itemView
    }

    /**
     * Shows a single-choice list with OK. Tapping an item only records its index, and OK reports
     * it.
     */
    fun switchItemDialog(activity: Activity, defaultValue: Int, states: Array<String>, title: String, callback: (Int) -> Unit) {
        val builder = android.support.v7.app.AlertDialog.Builder(activity)

        //Initiate a default value
        val ref = Ref.IntRef().apply { element = defaultValue }

        //Set every object
        builder.setTitle(title)
        // Arrays on the JVM are covariant, and String implements CharSequence, so this cast
        // succeeds at run time. Example: states [A, B, C], default 1, tapping C sets the box to 2.
        builder.setSingleChoiceItems(states as Array<CharSequence>, defaultValue, SwitchChoiceListener(ref))
        // OK reports the index in the box, for example 2. Closing the dialog another way reports
        // nothing.
        builder.setPositiveButton(android.R.string.ok, SwitchOkListener(callback, ref)).show()
    }

    /**
     * Turns a picked URI into a file path, or null. Document URIs from the other authorities, and
     * other schemes, reach the final return null. Any exception, such as a bad document id, also
     * gives null.
     */
    fun getPath(context: Context, uri: Uri): String? {
        try {
            // DocumentProvider
            when {
                DocumentsContract.isDocumentUri(context, uri) -> when {
                    // External storage document ids have the form "volume:relative/path".
                    isExternalStorageDocument(uri) -> {
                        val docId = DocumentsContract.getDocumentId(uri)
                        // Trailing empty pieces are dropped, so "primary:" gives one element,
                        // split[1] throws, and the catch returns null.
                        val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val type = split[0]
                        // Only the "primary" volume is resolved, for example "primary:DCIM/x.jpg"
                        // becomes the external storage directory plus "/DCIM/x.jpg". Other volumes
                        // fall through to null.
                        if ("primary".equals(type, ignoreCase = true)) {
                            return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                        }
                    }
                    isDownloadsDocument(uri) -> {
                        val id = DocumentsContract.getDocumentId(uri)
                        // The download document id must be numeric. Anything else makes valueOf
                        // throw, and the catch returns null.
                        val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)!!)
                        return getDataColumn(context, contentUri, null, null)
                    }
                    // Media ids have the form "type:rowId", for example "image:42", which queries
                    // the image table with _id=42.
                    isMediaDocument(uri) -> {
                        val docId = DocumentsContract.getDocumentId(uri)
                        val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val type = split[0]
                        var contentUri: Uri? = null
                        // An unknown type leaves contentUri null, and getDataColumn then returns
                        // null.
                        when (type) {
                            "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        }
                        val selection = "_id=?"
                        val selectionArgs = arrayOf(split[1])
                        return getDataColumn(context, contentUri, selection, selectionArgs)
                    }
                }
                "content".equals(uri.scheme, ignoreCase = true) -> return getDataColumn(context, uri, null, null)
                "file".equals(uri.scheme, ignoreCase = true) -> return uri.path
            }
        } catch (e: Exception) {
            // Also covers the !! in getDataColumn and index errors from the splits above.
            return null
        }

        return null
    }

    /**
     * Reads the "_data" column of the first matching row and accepts only values that look like
     * file paths. Every failure, including a null column value or a failed query, gives null.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                              selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            // A null uri throws at the !!. The catch below swallows that and returns null.
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
            // Only the first row is read. An empty result skips to the final null.
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                val str = cursor.getString(column_index)
                return if (str.startsWith("content://")) {
                    null
                } else if (str.startsWith("/") || str.startsWith("file://")) {
                    str
                } else {
                    null
                }
            }
        } catch (e: Exception) {
        } finally {
            // The cursor is closed whether the method returns early, finishes, or an exception was
            // swallowed.
            cursor?.close()
        }
        return null
    }

    /**
     * Matches the authority exactly, case-sensitive. A null authority gives false.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Picks black or white text for a background. Darkness is 1 minus the weighted channel sum
     * over 255. Pure red gives 1 - 0.299 = 0.701, so white. Mid gray 128 gives about 0.498, so
     * black.
     */
    fun getContrastColor(color: Int): Int {
        // Counting the perceptive luminance - human eye favors green color...
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        val fontColor: Int
        // A darkness of exactly 0.5 counts as dark and gets white text.
        if (darkness < 0.5) {
            fontColor = 0 // bright colors - black font
        } else {
            fontColor = 255 // dark colors - white font
        }

        // Packs the gray level into an opaque color: 0 gives opaque black, 255 gives opaque white.
        return getIntFromColor(fontColor, fontColor, fontColor)
    }


    /**
     * With locked true the field takes no more input and the keyboard is closed; false makes it
     * editable again.
     */
    fun prepareEditText(activity: Activity, editText: EditText, locked: Boolean) {
        // Unlocking makes the field focusable again but does not reopen the keyboard. Only locking
        // calls the input method manager.
        editText.isFocusable = !locked
        editText.isFocusableInTouchMode = !locked
        editText.isCursorVisible = !locked
        if (locked) (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * Uses the same darkness formula as getContrastColor and is true exactly when that method
     * would pick white text.
     */
    fun shouldUseLightMode(color: Int): Boolean {
        // Counting the perceptive luminance - human eye favors green color...
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return !(darkness < 0.5)
    }

    /**
     * All four state specs map to the same color, so the list gives that color for any view state.
     */
    fun createColorStateList(color: Int): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), // enabled
                intArrayOf(-android.R.attr.state_enabled), // disabled
                intArrayOf(android.R.attr.state_checked), // checked
                intArrayOf(android.R.attr.state_pressed))  // pressed

        // One color entry for each state spec, in the same order.
        val colors = intArrayOf(color, color, color, color)
        return ColorStateList(states, colors)
    }

    /**
     * Builds an opaque ARGB color from three channel values. Each channel is masked to its low 8
     * bits, so 256 becomes 0.
     */
    fun getIntFromColor(red_: Int, green_: Int, blue_: Int): Int {
        var red = red_
        var green = green_
        var blue = blue_
        // Red moves to bits 16 to 23 and green to bits 8 to 15. The masks drop any bits that would
        // spill into other channels.
        red = red shl 16 and 0x00FF0000
        green = green shl 8 and 0x0000FF00
        blue = blue and 0x000000FF
        // -0x1000000 is 0xFF000000 written as a signed Int, which makes alpha fully opaque. (255,
        // 255, 255) gives -1, or 0xFFFFFFFF.
        return -0x1000000 or red or green or blue
    }

    /**
     * Each click builds a new menu dialog for the tweet that was bound.
     */
    class OptionsClickListener constructor(val activity: Activity, val item: FluceTweet,
                                            val userid: String, val deleteEvent: (Long) -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            createTweetMenu(activity, item, userid, deleteEvent)
        }
    }

    /**
     * Used for the avatar and opens the author's profile with the full user object.
     */
    class AvatarClickListener constructor(val activity: Activity, val item: FluceTweet) : View.OnClickListener {
        override fun onClick(view: View) {
            openUserProfile(activity, item.originalUser)
        }
    }

    /**
     * Opens the compose screen with the tweet passed as selfItem and quote = true.
     */
    class QuoteClickListener constructor(val activity: Activity, val item: FluceTweet) : View.OnClickListener {
        override fun onClick(view: View) {
            ActivityUtils.createTweetActivity(activity, activity.getString(R.string.tweet_name), selfItem = item, quote = true)
        }

    }

    /**
     * Same call as quoting but without the quote flag.
     */
    class ReplyClickListener constructor(val activity: Activity, val item: FluceTweet) : View.OnClickListener {
        override fun onClick(view: View) {
            ActivityUtils.createTweetActivity(activity, activity.getString(R.string.tweet_name), selfItem = item)
        }
    }

    /**
     * A tweet that quotes another one opens the quoted tweet when tapped, not the quoting tweet. A
     * signed-in current account is required because of the !!.
     */
    class TweetClickListener constructor(val activity: Activity, val item: FluceTweet) : View.OnClickListener {
        override fun onClick(view: View) {
            if (item.quotedStatus != null) {
                ActivityUtils.showActivityForTweet(activity, item.quotedStatus!!, Fluce.accountHandler.currentAccount!!.userid)
            } else {
                ActivityUtils.showActivityForTweet(activity, item, Fluce.accountHandler.currentAccount!!.userid)
            }
        }
    }

    /**
     * Shares the report flow address as plain text through a chooser, then cancels the menu
     * dialog.
     */
    class ReportUserAction(private val currentTweet: FluceTweet, private val authUserid: String,
                           private val activity: Activity, private val alert: Dialog) : (View) -> Unit {
        override fun invoke(it: View) {
            val userBaseURL = "https://twitter.com/i/flows/report_flow?reported_user_id="
            val report = Intent(Intent.ACTION_SEND)
            report.type = "text/plain"
            // The reported user goes in as the screen name. authUserid must parse as a Long, or
            // toLong throws before anything is shared.
            report.putExtra(Intent.EXTRA_TEXT, "$userBaseURL${currentTweet.originalUser.screenName}&ref_url=https://twitter.com/${authUserid.toLong()}")
            activity.startActivity(Intent.createChooser(report, activity.getString(R.string.tweet_menu_report)))
            alert.cancel()
        }

    }

    /**
     * Only the second value of the pair, the user id, is used to open the profile.
     */
    class DmMentionClickAction(private val itemData: Pair<Pair<Int, Int>, Long>,
                               private val tweetSpan: SpannableString,
                               private val activity: Activity) : () -> Unit {

        override fun invoke() {
            //Open user profile
            Utils.openUserProfile(activity, itemData.second)
        }

    }

    /**
     * Tapping a mention span opens the profile for the stored id.
     */
    class MentionClickAction(private val userId: Long,
                             private val tweetSpan: SpannableString,
                             private val activity: Activity,
                             private val showHighlights: Boolean) : () -> Unit {

        override fun invoke() {
            //Open user profile
            Utils.openUserProfile(activity, userId)
        }

    }

    /**
     * itemData is the hashtag with its "#", and it becomes the search query.
     */
    class HashtagClickAction(private val itemData: String,
                             private val tweetSpan: SpannableString,
                             private val activity: Activity) : () -> Unit {

        override fun invoke() {
            //Hashtag has been clicked
            Utils.openSearch(activity, itemData)
        }

    }

    /**
     * Handles taps anywhere else in the styled text and opens the tweet itself for the current
     * account.
     */
    class StyleTextDefaultClick(private val activity: Activity, private val tweet: FluceTweet) : () -> Unit {

        override fun invoke() {
            //Open the tweet
            ActivityUtils.showActivityForTweet(activity, tweet, Fluce.accountHandler.currentAccount!!.userid)
        }

    }

    /**
     * Reports the index that SwitchChoiceListener last wrote into the shared box.
     */
    class SwitchOkListener(private val callback: ((Int) -> Unit),
                           private val ref: Ref.IntRef) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            callback.invoke(ref.element)
        }
    }

    /**
     * which is the position of the tapped item. It is stored so that OK can report it.
     */
    class SwitchChoiceListener(private val ref: Ref.IntRef) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            ref.element = which
        }

    }

    /**
     * Trims the input. Blank input becomes defaultValue, which textInputDialog sets to "" when
     * empty input is allowed.
     */
    class TextInputOkListener(private val callback: ((String) -> Unit), private val input: EditText,
                              private val defaultValue: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            //Return input string
            callback.invoke(if (input.text.toString().trim().isEmpty()) defaultValue else input.text.toString().trim())
        }
    }

    /**
     * Reopens the choice dialog on the current index. On OK it updates the box, the row label and
     * the callback, in that order.
     */
    class SwitchClickListener(private val activity: Activity, private val state: Ref.IntRef,
                              private val states: Array<String>, private val dialogTitle: String,
                              private val itemView: View, private val callback: ((Int) -> Unit))
        : View.OnClickListener {

        override fun onClick(view: View) {

            //Create new dialog
            switchItemDialog(activity, state.element, states, dialogTitle, {
                // The box is updated before the label, so states[state.element] shows the new
                // choice.
                state.element = it
                itemView.findViewById<TextView>(R.id.vsis_input).text = states[state.element]
                callback.invoke(state.element)
            })
        }
    }

    /**
     * toIntOrNull returns null for empty text or a number outside Int range, such as
     * "99999999999", and defaultValue is used instead.
     */
    class NumberInputOkListener(val callback: (Int) -> Unit, val input: EditText,
                                val defaultValue: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            //Return input number, or the default for empty or unreadable input
            callback.invoke(input.text.toString().toIntOrNull() ?: defaultValue)
        }
    }

    /**
     * Opens the text dialog on the last accepted value. OK writes the result into the box and the
     * row, then reports it.
     */
    class TextInputClickListener constructor(val activity: Activity, val state: Ref.ObjectRef<String>,
                                             val dialogTitle: String, val itemView: View,
                                             val callback: (String) -> Unit, val allowEmpty: Boolean = false) : View.OnClickListener {

        override fun onClick(view: View) {

            //Create new dialog
            Utils.textInputDialog(activity, state.element, dialogTitle, allowEmpty, {
                // The box is updated first, so a later click prefills the new text.
                state.element = it
                itemView.findViewById<CustomizableTextView>(R.id.vsiti_input).text = it
                callback.invoke(state.element)
            })
        }
    }

    /**
     * Same flow for numbers: dialog, box, row label, then callback.
     */
    class NumberInputClickListener constructor(val activity: Activity, val state: Ref.IntRef,
                                                      val dialogTitle: String, val itemView: View,
                                                      val callback: (Int) -> Unit) : View.OnClickListener {

        /**
         * The dialog opens on the number held in the box, not on the row's starting value.
         */
        override fun onClick(view: View) {

            //Create new dialog
            Utils.numberInputDialog(activity, state.element, dialogTitle, {
                state.element = it
                itemView.findViewById<CustomizableTextView>(R.id.vsini_input).text = it.toString()
                callback.invoke(state.element)
            })
        }
    }

    /**
     * No dialog is involved. Each click flips the shared box and reports the new state.
     */
    class TogglerClickListener constructor(val itemView: View, val state: Ref.BooleanRef,
                                                  val callback: (Boolean) -> Unit) : View.OnClickListener {

        override fun onClick(view: View) {

            //Switch through all states
            state.element = !state.element

            //Set switch settings
            itemView.findViewById<Switch>(R.id.vsit_switch).isChecked = state.element

            callback.invoke(state.element)
        }
    }

    /**
     * Adapts a function without arguments to a click listener and ignores the clicked view, which
     * may be null.
     */
    class LabelClickListener constructor(val onClick: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View?) = this.onClick.invoke()
    }

    /**
     * Sets the dialog's status label. It is posted with runOnUiThread from
     * openFollowFromAccountPanel.
     */
    class ShowAccountPanelRunnable constructor(val lv: ViewGroup, val activity: Activity,
                                                      val userName: String): Runnable {

        override fun run() {
            // A non-empty userName fills the follow text, with every "username" replaced by "@"
            // and the name. An empty name shows the like text instead.
            lv.findViewById<TextView>(R.id.dffa_status_label).text =
                    (if (userName != "")
                        activity.getString(R.string.follow_from_accounts_with_name)
                                .replace("username", "@$userName")
                    else
                        activity.getString(R.string.like_from_accounts_with_name))
        }
    }

}
