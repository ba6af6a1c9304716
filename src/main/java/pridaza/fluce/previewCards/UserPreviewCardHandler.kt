/*
 * Attaches long-press profile preview cards to views, with one card shared by all views of an
 * activity. appendPreviewCard builds and wires a card the first time it sees an activity, then
 * records the user under the next integer position in that activity's map. The peek, pop and
 * hold-and-release callbacks use the position PeekAndPop passes back to find that user, fill the
 * card or act on release. Both maps are keyed by activity and emptied for it when it is destroyed,
 * through lifecycle callbacks registered with the application once. Nothing happens while the
 * overlayUserPreview setting is off.
 */
package pridaza.fluce.previewCards

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.peekandpop.shalskar.peekandpop.PeekAndPop
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.trimNumber
import pridaza.fluce.ui.DirectMessageChatActivity
import pridaza.fluce.ui.NewTweetActivity
import pridaza.fluce.utilities.Utils

object UserPreviewCardHandler {
    /**
     * One card per activity; every view registered for that activity opens the same peek layout.
     */
    private val previewCards = HashMap<Activity, PeekAndPop>()
    /**
     * Per activity, maps position to user; positions run densely from 0 because each is taken from
     * the map's size.
     */
    private val previewCardData = HashMap<Activity, HashMap<Int, FluceUser>>()
    /**
     * Set after the first registration and never reset, so the callbacks are registered with the
     * application only once.
     */
    private var lifecycleRegistered = false
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        // Dropping both entries stops the maps from holding destroyed activities, and a later
        // activity starts with a new card and positions from 0.
        override fun onActivityDestroyed(activity: Activity) {
            previewCards.remove(activity)
            previewCardData.remove(activity)
        }
    }

    /**
     * The settings lookups use !!, so the overlayUserPreview and overlayUserPreviewBlur keys must
     * exist or this throws; call once per view that should open a preview.
     */
    fun appendPreviewCard(activity: Activity, view: View, fluceUser: FluceUser) {
        val fluce = Fluce.settings.settings["overlayUserPreview"]!!
        if (!(fluce.value as Boolean)) return
        // getOrElse does not store the built card, so the containsKey check below still sees the
        // activity as new and wires listeners on the first call only.
        val previewCard = previewCards.getOrElse(activity) {
            val blur = Fluce.settings.settings["overlayUserPreviewBlur"]!!
            PeekAndPop.Builder(activity)
                    .peekLayout(R.layout.dialog_user_preview)
                    .blurBackground(blur.value as Boolean)
                    .build()
        }
        if (!previewCards.containsKey(activity)) {
            previewCard.setOnGeneralActionListener(object : PeekAndPop.OnGeneralActionListener {
                override fun onPeek(peekedView: View, position: Int) {
                    (peekedView.parent as ViewGroup).requestDisallowInterceptTouchEvent(true)
                    // If the activity is gone or the position has no user, the card keeps whatever
                    // it last showed.
                    if (activity.isDestroyed || !previewCardData.containsKey(activity)
                            || !previewCardData[activity]!!.containsKey(position)) return
                    val previewCardDataEntry = previewCardData[activity]!![position]!!
                    // Asks for a larger picture by changing the URL suffix, e.g.
                    // ".../abc_normal.jpg" becomes ".../abc_400x400.jpg".
                    placeProfilePicture(previewCard.peekView.findViewById<ImageView>(R.id.dup_profile_picture), activity,
                            previewCardDataEntry.profilePicture.url.replace("_normal", "_400x400"))
                    Glide.with(activity)
                            .load(previewCardDataEntry.profileBanner.iPadUrl)
                            .placeholder(R.drawable.profile_placeholder)
                            .into(previewCard.peekView.findViewById<ImageView>(R.id.dup_header))
                    // At most one of the two verified icons shows, chosen by the tweetVerifiedIcon
                    // setting; an unverified user hides both.
                    previewCard.peekView.findViewById<ImageView>(R.id.dup_user_verified).visibility = if (previewCardDataEntry.isVerified && Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean) View.VISIBLE else View.GONE
                    previewCard.peekView.findViewById<ImageView>(R.id.dup_user_verified_2).visibility = if (previewCardDataEntry.isVerified && !(Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean)) View.VISIBLE else View.GONE
                    previewCard.peekView.findViewById<TextView>(R.id.dup_user_protected).visibility = if (previewCardDataEntry.isProtected) View.VISIBLE else View.GONE
                    previewCard.peekView.findViewById<ImageView>(R.id.dup_user_translator).visibility = if (previewCardDataEntry.isTranslator) View.VISIBLE else View.GONE
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_user_name).text = previewCardDataEntry.name
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_screen_name).text = "@${previewCardDataEntry.screenName}"
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_description).text = previewCardDataEntry.description
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_tweets).text = previewCardDataEntry.tweetCount.trimNumber()
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_followers).text = previewCardDataEntry.followersCount.trimNumber()
                    previewCard.peekView.findViewById<CustomizableTextView>(R.id.dup_following).text = previewCardDataEntry.friendsCount.trimNumber()
                }

                // A hold can leave a button's background mid-transition, so all three are reset to
                // make the next peek start unhighlighted.
                override fun onPop(peekedView: View, position: Int) {
                    (peekedView.parent as ViewGroup).requestDisallowInterceptTouchEvent(false)
                    val profile = previewCard.peekView.findViewById<LinearLayout>(R.id.dup_profile)
                    (profile.background as TransitionDrawable).resetTransition()
                    val message = previewCard.peekView.findViewById<LinearLayout>(R.id.dup_direct_message)
                    (message.background as TransitionDrawable).resetTransition()
                    val tweet = previewCard.peekView.findViewById<LinearLayout>(R.id.dup_tweet_to)
                    (tweet.background as TransitionDrawable).resetTransition()
                }
            })
            // These three ids are the only ones the release handler acts on.
            previewCard.addHoldAndReleaseView(R.id.dup_profile)
            previewCard.addHoldAndReleaseView(R.id.dup_direct_message)
            previewCard.addHoldAndReleaseView(R.id.dup_tweet_to)
            Fluce.designHandler.updateViewGroup(previewCard.peekView as ViewGroup)
            previewCard.setOnHoldAndReleaseListener(object : PeekAndPop.OnHoldAndReleaseListener {
                // A hold gives a 50 ms vibration and a 100 ms background fade, which onLeave
                // reverses if the finger moves off.
                override fun onHold(peekedView: View?, position: Int) {
                    (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(50)
                    (peekedView!!.background as TransitionDrawable).startTransition(100)
                }

                override fun onLeave(peekedView: View?, position: Int) {
                    (peekedView!!.background as TransitionDrawable).reverseTransition(100)
                }

                override fun onRelease(peekedView: View, position: Int) {
                    // Same guard as in onPeek, since the release can come after the activity or
                    // its data is gone.
                    if (activity.isDestroyed || !previewCardData.containsKey(activity)
                            || !previewCardData[activity]!!.containsKey(position)) return
                    val previewCardDataEntry = previewCardData[activity]!![position]!!
                    when (peekedView.id) {
                        R.id.dup_profile -> Utils.openUserProfile(activity, previewCardDataEntry)
                        R.id.dup_direct_message -> {
                            val newIntent = Intent(activity, DirectMessageChatActivity::class.java)
                            newIntent.putExtra("partner", previewCardDataEntry)
                            activity.startActivity(newIntent)
                            activity.appendEnterTransition()
                        }
                        R.id.dup_tweet_to -> {
                            val newIntent = Intent(activity, NewTweetActivity::class.java)
                            // Prefills the new tweet with a mention and trailing space, e.g.
                            // screen name abc gives "@abc ".
                            newIntent.putExtra("text", "@${previewCardDataEntry.screenName} ")
                            activity.startActivity(newIntent)
                            activity.appendEnterTransition()
                        }
                    }
                }
            })
        }
        if (!lifecycleRegistered) {
            // Registered through the first activity's application, which also receives lifecycle
            // events for later activities.
            activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            lifecycleRegistered = true
        }
        if (!previewCardData.containsKey(activity))
            previewCardData.put(activity, HashMap())
        // Each registered view gets the next index, which the peek callbacks receive as position
        val nextEntry = previewCardData[activity]!!.size
        // Entries are never removed one by one, only per activity, so size stays equal to the next
        // free position: with users at 0 and 1, the next goes to 2.
        previewCardData[activity]!!.put(nextEntry, fluceUser)
        previewCard.addLongClickView(view, nextEntry)
        // Storing only now, after the wiring, is what makes the check at the top wire a card's
        // listeners once.
        previewCards[activity] = previewCard
    }
}
