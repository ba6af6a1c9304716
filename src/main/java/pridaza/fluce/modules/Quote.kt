/*
 * Builds the card shown for a quoted tweet, either from a tweet object already loaded or from a
 * status URL. The URL path checks the prefix, parses the trailing numeric id, inflates the layout
 * and fills it with a loading state, then asks the shared tweet cache for the tweet. The cache
 * callback moves to the UI thread and either fills the full card or shows an error. Filling
 * resolves theme colors from the current design, binds user details, text, date and the first
 * media item, and sets tap handlers that open the profile or tweet screens. In light mode, or for
 * sensitive tweets when the user has not allowed them, media waits behind a tap-to-reveal block.
 */
package pridaza.fluce.modules

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.placeProfilePicturePlaceholder
import pridaza.fluce.toRelativeTime
import pridaza.fluce.ui.TweetActivity
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.utilities.Utils

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.tweet_attachment_quote.view.*

object Quote {
    // Inflates without a parent, so the caller must attach the returned view; filling runs
    // synchronously because the tweet is already in hand.
    fun createView(fluceTweet: pridaza.fluce.items.FluceTweet, activity: Activity, includeMedia: Boolean = true, styleText: Boolean = true, profileColor : Boolean = true): View {
        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_quote, null)

        fillView(view, fluceTweet, activity, includeMedia, styleText, profileColor)

        return view
    }

    // Returns null when the URL fails validation or has no numeric last segment, so callers must
    // handle a missing card. Otherwise the view is returned at once in its loading state and is
    // filled later, when the cache answers.
    fun createView(url: String, activity: Activity, includeMedia: Boolean = true, styleText: Boolean = true, profileColor : Boolean = true): View? {
        if(!validateUrl(url))
            return null

        // A null id is folded into -1 so that one check rejects it.
        val id = fetchId(url) ?: -1L

        if(id == -1L)
            return null

        val view = activity.layoutInflater.inflate(R.layout.tweet_attachment_quote, null)

        fillDefaultView(id, view, activity)

        // Needs a current account, since the !! throws if none is set. The callback may arrive off
        // the main thread, hence the hop to runOnUiThread before any view is touched.
        Fluce.cache.getTweet(Fluce.accountHandler.currentAccount!!, id, true, false) {
            activity.runOnUiThread {
                // A missing tweet and an activity destroyed while loading both end in the error
                // state instead of a full fill.
                if (it == null || activity.isDestroyed)
                    fillError(activity, view)
                else fillView(view, it, activity, includeMedia, styleText, profileColor)
            }
        }

        return view
    }

    // Accepts only these four prefixes, and "status" may appear anywhere in the string; whether an
    // id is present is left to fetchId.
    fun validateUrl(url: String) : Boolean {
        return (url.startsWith("https://twitter.com/") || url.startsWith("twitter.com/")
                || url.startsWith("https://www.twitter.com/") || url.startsWith("www.twitter.com/")) && url.contains("status")
    }

    // The status id is the last path segment of the url
    private fun fetchId(url: String) : Long? {
        var adaptedUrl = url

        if(url.endsWith("/"))
            adaptedUrl = url.substring(0, url.length - 1)

        return adaptedUrl.split("/").last().toLongOrNull()
    }

    internal fun fillView(view: View, fluceTweet: pridaza.fluce.items.FluceTweet, activity: Activity, includeMedia: Boolean = true, styleText: Boolean = true, profileColor: Boolean = true) {
        // Built-in defaults, each replaced on its own by the matching design property when a
        // design is active; fillDefaultView repeats the same lookup.
        var backgroundColor = ContextCompat.getColor(activity, android.R.color.white)
        var textColor = ContextCompat.getColor(activity, R.color.text_primary)
        var secondaryTextColor = ContextCompat.getColor(activity, R.color.text_secondary)

        if (Fluce.designHandler.currentDesign != null) {
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("app_background"))
                backgroundColor = Fluce.designHandler.currentDesign!!.designProperties["app_background"]!!.color
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("primary_text_color"))
                textColor = Fluce.designHandler.currentDesign!!.designProperties["primary_text_color"]!!.color
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("secondary_text_color"))
                secondaryTextColor = Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color
        }

        // Picture loading is skipped once the activity is destroyed, while the plain view setup
        // below still runs.
        if (!activity.isDestroyed) {
            // A picture URL without "_normal" is loaded unchanged.
            view.taq_user_profile_picture.placeProfilePicture(activity, fluceTweet.originalUser.profilePicture.url.replace("_normal", "_400x400"))
            view.taq_user_profile_picture.appendProfileView(activity, fluceTweet.originalUser)
        }

        // Passes both the user id and the user object, so the profile screen receives the user
        // already loaded.
        view.taq_user_profile_picture.setOnClickListener {
            val intent = Intent(activity, UserProfileActivity::class.java)
            intent.putExtra("user", fluceTweet.originalUser.id)
            intent.putExtra("userItem", fluceTweet.originalUser)
            activity.startActivity(intent)

            activity.appendEnterTransition()
        }

        // Passes the original id together with the whole tweet object, replacing the id-only
        // listener that fillDefaultView set in the URL path.
        view.setOnClickListener {
            val intent = Intent(activity, TweetActivity::class.java)
            intent.putExtra("status", fluceTweet.originalId)
            intent.putExtra("statusItem", fluceTweet)
            activity.startActivity(intent)

            activity.appendEnterTransition()
        }

        // Names over 20 characters are cut to 20 and get "...", so a 25-character name shows as 23
        // characters.
        view.taq_user_name.text = if (fluceTweet.originalUser.name.length > 20)
            fluceTweet.originalUser.name.substring(0, 20) + "..."
        else fluceTweet.originalUser.name

        view.taq_user_screen_name.text = "@${fluceTweet.originalUser.screenName}"

        // The settings entry is force-unwrapped and cast, so it must exist and hold a Boolean.
        // Together with the next check, a verified user shows exactly one of the two badges, and
        // any other user shows none.
        if (fluceTweet.originalUser.isVerified && Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean)
            view.taq_user_verified.visibility = View.VISIBLE
        else view.taq_user_verified.visibility = View.GONE

        // Alternative verified badge, shown when the verified icon setting is off
        if (fluceTweet.originalUser.isVerified && !(Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean))
            view.taq_user_verified_2.visibility = View.VISIBLE
        else view.taq_user_verified_2.visibility = View.GONE

        if (fluceTweet.originalUser.isProtected)
            view.taq_user_protected.visibility = View.VISIBLE
        else view.taq_user_protected.visibility = View.GONE

        if (fluceTweet.originalUser.isTranslator)
            view.taq_user_translator.visibility = View.VISIBLE
        else view.taq_user_translator.visibility = View.GONE

        // With styling, a null result hides the text view entirely; without styling, the raw text
        // is set and no link movement is installed.
        if (!activity.isDestroyed && styleText) {
            val s = Utils.styleText(activity, fluceTweet, false, view.taq_replying_to)

            if (s == null)
                view.taq_text.visibility = View.GONE
            else {
                view.taq_text.visibility = View.VISIBLE
                view.taq_text.text = s
                // Lets the links inside the styled text react to taps.
                view.taq_text.movementMethod = LinkMovementMethod.getInstance()
            }
        } else if (!activity.isDestroyed) {
            view.taq_text.text = fluceTweet.text
        }

        // Shows either relative time or an hour:minute time; the absolute form omits the day.
        if (Fluce.settings.settings["tweetRelativeTime"]!!.value as Boolean)
            view.taq_date.text = fluceTweet.date.toRelativeTime()
        else view.taq_date.text = SimpleDateFormat("HH:mm", Locale.GERMANY).format(fluceTweet.date)

        // Local so that it can capture view, activity and tweet and be handed to showMediaBlock as
        // a deferred action. Only the first media entity is shown.
        fun loadMedia() {
            if (!activity.isDestroyed && fluceTweet.mediaEntities.isNotEmpty()) {
                view.taq_media_holder.visibility = View.VISIBLE
                view.taq_media.visibility = View.VISIBLE

                val entity = fluceTweet.mediaEntities[0]

                Glide.with(activity).load(entity.mediaUrl).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).into(view.taq_media)

                if (entity.type == PridaZaEntity.MediaType.ANIMATED_GIF || entity.type == PridaZaEntity.MediaType.VIDEO) {
                    val videoTypes = Utils.getVideoTypes(entity)

                    // With no first video source, no click listener is attached to the media.
                    if (videoTypes.first != null) {
                        view.taq_media.setOnClickListener {
                            Utils.playVideo(activity, videoTypes.first!!, videoTypes.second)
                        }
                    }
                } else {
                    view.taq_media.setOnClickListener {
                        Utils.showImage(activity, fluceTweet)
                    }
                }
            }
        }

        if (includeMedia) {
            // Light mode always blocks media; otherwise media is blocked only for a tweet flagged
            // possibly sensitive while the show-sensitive setting is off.
            if (!Fluce.settings.useLightmode()) {
                if (Fluce.settings.settings["tweetShowSensitive"]!!.value as Boolean || !fluceTweet.possiblySensitive)
                    loadMedia()
                else showMediaBlock(view, activity, fluceTweet, ::loadMedia)
            } else showMediaBlock(view, activity, fluceTweet, ::loadMedia)
        }

        // The user's color is used only when it is not -1, the setting is on and the caller
        // allowed it; text then takes a contrast color computed from that background.
        if (fluceTweet.originalUser.profileColor != -1 && Fluce.settings.settings["moduleQuoteProfileColor"]!!.value as Boolean && profileColor) {
            view.setBackgroundColor(fluceTweet.originalUser.profileColor)

            val contrastColor = Utils.getContrastColor(fluceTweet.originalUser.profileColor)

            view.taq_user_name.setTextColor(contrastColor)
            view.taq_user_screen_name.setTextColor(contrastColor)

            view.taq_date.setTextColor(contrastColor)
            view.taq_replying_to.setTextColor(contrastColor)

            view.taq_text.setTextColor(contrastColor)
        } else {
            view.setBackgroundColor(backgroundColor)

            view.taq_user_name.setTextColor(textColor)
            view.taq_user_screen_name.setTextColor(secondaryTextColor)

            view.taq_date.setTextColor(secondaryTextColor)
            view.taq_replying_to.setTextColor(secondaryTextColor)

            view.taq_text.setTextColor(textColor)
        }
    }

    // Hides the media behind a message until it is tapped
    private fun showMediaBlock(view: View, activity: Activity, fluceTweet: pridaza.fluce.items.FluceTweet, loadMedia: () -> Unit) {
        // A tweet without media leaves the holder and block untouched, so nothing is shown.
        if (fluceTweet.mediaEntities.isNotEmpty()) {
            view.taq_media_holder.visibility = View.VISIBLE
            view.taq_media_block.visibility = View.VISIBLE

            // The message matches the two blocking cases chosen in fillView: light mode, or
            // sensitive content.
            if (Fluce.settings.useLightmode())
                view.taq_media_block_message.text = activity.getString(R.string.tweet_media_block_lightmode)
            else view.taq_media_block_message.text = activity.getString(R.string.tweet_media_block_sensitive)

            view.taq_media_block.setOnClickListener {
                view.taq_media_block.visibility = View.GONE

                // loadMedia checks again that the activity is alive before showing anything.
                loadMedia()
            }
        }
    }

    // Gives the card colors, a placeholder picture and loading text before the tweet arrives.
    private fun fillDefaultView(id: Long, view: View, activity: Activity) {
        var backgroundColor = ContextCompat.getColor(activity, android.R.color.white)
        var textColor = ContextCompat.getColor(activity, R.color.text_primary)
        var secondaryTextColor = ContextCompat.getColor(activity, R.color.text_secondary)

        if (Fluce.designHandler.currentDesign != null) {
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("app_background"))
                backgroundColor = Fluce.designHandler.currentDesign!!.designProperties["app_background"]!!.color
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("primary_text_color"))
                textColor = Fluce.designHandler.currentDesign!!.designProperties["primary_text_color"]!!.color
            if (Fluce.designHandler.currentDesign!!.designProperties.containsKey("secondary_text_color"))
                secondaryTextColor = Fluce.designHandler.currentDesign!!.designProperties["secondary_text_color"]!!.color
        }

        if (!activity.isDestroyed) {
            view.taq_user_profile_picture.placeProfilePicturePlaceholder(activity)
        }

        // Only the id is known here, so the tweet screen gets no tweet object; fillView later
        // replaces this listener.
        view.setOnClickListener {
            val intent = Intent(activity, TweetActivity::class.java)
            intent.putExtra("status", id)
            activity.startActivity(intent)

            activity.appendEnterTransition()
        }

        view.taq_user_name.text = ""

        view.taq_user_screen_name.text = ""

        if (!activity.isDestroyed) {
            view.taq_text.text = activity.getText(R.string.loading)
        }

        view.taq_date.text = ""

        view.setBackgroundColor(backgroundColor)

        view.taq_user_name.setTextColor(textColor)
        view.taq_user_screen_name.setTextColor(secondaryTextColor)

        view.taq_date.setTextColor(secondaryTextColor)
        view.taq_replying_to.setTextColor(secondaryTextColor)

        view.taq_text.setTextColor(textColor)
    }

    // Leaves any earlier click listener in place, so after fillDefaultView a tap still opens the
    // tweet by id.
    internal fun fillError(activity: Activity, view: View) {
        view.taq_text.text = activity.getString(R.string.quote_error)

        view.taq_user_profile_holder.visibility = View.GONE
    }
}
