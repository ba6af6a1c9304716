/*
 * Gathers small helpers used across the app. They turn twitter4j users, statuses and direct
 * messages into the app's own item types, shorten ages and counts for display, load profile
 * pictures through Glide in the shape the tweetCircularProfilePicture setting asks for, and apply
 * the slide animations between activities. Each extension also has a top-level twin that takes the
 * receiver as its first argument, so Java code can call it as a static function.
 */
package pridaza.fluce

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.StringSignature

import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.items.FluceUser
import pridaza.fluce.previewCards.UserPreviewCardHandler
import pridaza.fluce.utilities.CircleTransform

import java.text.DecimalFormat
import java.util.Date

import kotlin.math.floor

import twitter4j.DirectMessage
import twitter4j.Status
import twitter4j.User

fun User.asFluceUser(): FluceUser = FluceUser().createFromUser(this)

fun User.asSlimFluceUser(): FluceUser = FluceUser().createFromUser(this, true)

fun Status.asFluceTweet(): FluceTweet = FluceTweet().createFromStatus(this)

fun DirectMessage.asFluceDirectMessage(): FluceDirectMessage = FluceDirectMessage().createFromDirectMessage(this)

/**
 * Counts whole seconds from this date to now and uses the largest unit that fits, rounding down.
 * For example, 7300 seconds is under 86400, and 7300 / 3600 = 2.03 gives "2h". A future date gives
 * a negative count, which falls into the first branch.
 */
fun Date.toRelativeTime(): String {
    val seconds = (System.currentTimeMillis() - time) / 1000

    return when {
        seconds < 60 -> {
            "${seconds.toInt()}s"
        }
        seconds < 3600 -> {
            "${floor(seconds / 60.toDouble()).toInt()}m"
        }
        seconds < 86400 -> {
            "${floor(seconds / 3600.toDouble()).toInt()}h"
        }
        else -> {
            "${floor(seconds / 86400.toDouble()).toInt()}d"
        }
    }
}

/**
 * Values below 1000 print unchanged, and so does every negative number, since it takes the first
 * branch.
 */
fun Int.trimNumber(): String {
    return when {
        this < 1000 -> {
            "$this"
        }
        // Divides as a Double, so one decimal is kept: 1500 gives "1.5K".
        this < 100000 -> {
            DecimalFormat("#.#").format(this / 1000.toDouble()) + "K"
        }
        this < 1000000 -> {
            floor(this / 1000.toDouble()).toString() + "K"
        }
        this < 100000000 -> {
            // Same Double division as the thousands branch: 2500000 gives "2.5M".
            DecimalFormat("#.#").format(this / 1000000.toDouble()) + "M"
        }
        else -> {
            floor(this / 1000000.toDouble()).toString() + "M"
        }
    }
}

fun ImageView.placeProfilePicture(activity: Activity, url: String, onReady: (() -> Unit)? = null, customPlaceholder: Int? = null) {
    // Both callbacks return false, so Glide still sets the image or the error drawable itself.
    // onReady runs only when loading succeeds. The signature differs by shape, so a result cached
    // on disk for the circular form is not reused for the square form of the same url.
    Glide.with(activity).load(url).listener(object: RequestListener<String, GlideDrawable> {
        override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
            onReady?.invoke()
            return false
        }

        override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
            return false
        }
    }).placeholder(customPlaceholder ?: if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean)
        R.drawable.profile_placeholder_circle else R.drawable.profile_placeholder)
            .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
            .diskCacheStrategy(DiskCacheStrategy.RESULT).transform(CircleTransform.Glide(activity,
                    if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) -1f else 15f)).into(this)
}

/**
 * Each settings lookup here and above uses !! and a Boolean cast, so it throws unless
 * tweetCircularProfilePicture holds a Boolean.
 */
fun ImageView.placeProfilePicturePlaceholder(activity: Activity) {
    this.setImageResource(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) R.drawable.profile_placeholder_circle
    else R.drawable.profile_placeholder)
}

fun View.appendProfileView(activity: Activity, fluceUser: FluceUser, parent: ViewGroup? = null) = UserPreviewCardHandler.appendPreviewCard(activity, this, fluceUser)

/**
 * Call this right after startActivity, or right after finish for the leave transition, so the
 * override applies to that change.
 */
fun Activity.appendEnterTransition() = this.overridePendingTransition(R.anim.slide_lr_enter, R.anim.slide_lr_leave)

fun Activity.appendLeaveTransition() = this.overridePendingTransition(R.anim.slide_lr_back_leave, R.anim.slide_lr_back_enter)

/**
 * Each twin needs its own JvmName, because a top-level extension and a same-named function taking
 * the receiver as its first parameter compile to the same JVM signature.
 */
@JvmName("appendEnterTransitionOf")
fun appendEnterTransition(activity: Activity) = activity.appendEnterTransition()

@JvmName("appendLeaveTransitionOf")
fun appendLeaveTransition(activity: Activity) = activity.appendLeaveTransition()

@JvmName("placeProfilePictureOf")
fun placeProfilePicture(imageView: ImageView, activity: Activity, url: String, onReady: (() -> Unit)? = null, customPlaceholder: Int? = null) = imageView.placeProfilePicture(activity, url, onReady, customPlaceholder)

@JvmName("appendProfileViewOf")
fun appendProfileView(view: View, activity: Activity, fluceUser: FluceUser, parent: ViewGroup? = null) = view.appendProfileView(activity, fluceUser, parent)

@JvmName("toRelativeTimeOf")
fun toRelativeTime(date: Date) = date.toRelativeTime()

@JvmName("trimNumberOf")
fun trimNumber(number: Int) = number.trimNumber()
