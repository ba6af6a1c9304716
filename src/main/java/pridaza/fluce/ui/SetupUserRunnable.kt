/*
 * Fills a user profile screen from a FluceUser as a Runnable that works only on the activity's
 * views. It swaps the loading layout for the profile layout, sets up the toolbar, pager and tabs,
 * then writes pictures, names, badges, banner, description, link, location and counts, attaching
 * click listeners that each receive this runnable. Account menu titles are adjusted only if the
 * activity's menu already exists. Unless detailsOnly is set, it either offers profile editing for
 * the signed-in user's own profile or starts a background FriendshipLoader for anyone else.
 */
package pridaza.fluce.ui

import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableTabLayout
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.items.entities.FluceUrlEntity
import pridaza.fluce.placeProfilePicture

import org.jetbrains.anko.doAsync

/**
 * detailsOnly set to true skips the whole friendship section at the end of run, so the friendship
 * holder keeps whatever state it already has.
 */
class SetupUserRunnable(val activity: UserProfileActivity,
                        val fluceUser: FluceUser,
                        private val detailsOnly: Boolean) : Runnable {
    override fun run() {
        // If the activity is destroyed, run does nothing at all, so no view is touched after
        // teardown.
        if (!activity.activity.isDestroyed) {
            //do UI things
            val uiLayout: CustomizableLinearLayout =
                    activity.findViewById(R.id.profile_user_loading)
            uiLayout.visibility = View.GONE
            val actualUiLayout: CoordinatorLayout =
                    activity.findViewById(R.id.profile_user_layout)
            actualUiLayout.visibility = View.VISIBLE

            activity.activity.setSupportActionBar(
                    activity.findViewById(R.id.user_profile_toolbar))
            // The non-null assertion relies on the toolbar set just above having become the
            // support action bar.
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            //pager
            val pager: ViewPager =
                    activity.findViewById(R.id.profile_view_pager)
            // The adapter must be in place before setupWithViewPager, because the tab layout
            // builds its tabs from the pager's adapter.
            pager.adapter = activity.UserViewPager()
            activity.findViewById<CustomizableTabLayout>(R.id.profile_tab_layout).setupWithViewPager(
                    activity.findViewById(R.id.profile_view_pager))

            Fluce.designHandler.updateActivity(activity.activity as AppCompatActivity)
            activity.findViewById<CustomizableTabLayout>(R.id.profile_tab_layout).addOnTabSelectedListener(
                    UserProfileTabListener(this)
            )

            val profileImageView: ImageView = activity.findViewById(R.id.profile_user_image)
            // Swaps the "_normal" part of the picture URL for "_400x400", so ".../a_normal.jpg"
            // becomes ".../a_400x400.jpg". A URL without "_normal" is passed on unchanged, and the
            // alternate image below gets the same URL.
            profileImageView.placeProfilePicture(activity.activity,
                    fluceUser.profilePicture.url.replace("_normal", "_400x400"))
            val altProfileImageView: ImageView = activity.findViewById(R.id.profile_user_image_alt)
            altProfileImageView.placeProfilePicture(activity.activity,
                    fluceUser.profilePicture.url.replace("_normal", "_400x400"))
            // Only the main profile image opens the avatar on click; the alternate image has no
            // listener.
            activity.findViewById<ImageView>(R.id.profile_user_image).setOnClickListener(
                    AvatarClickListener(this)
            )
            val nameView: CustomizableTextView = activity.findViewById(R.id.profile_user_name)
            nameView.text = fluceUser.name
            val screenNameView: TextView = activity.findViewById(R.id.profile_user_screen_name)
            screenNameView.text = "@${fluceUser.screenName}"
            val altNameView: TextView = activity.findViewById(R.id.profile_user_name_alt)
            altNameView.text = fluceUser.name
            val altScreenNameView: TextView = activity.findViewById(R.id.profile_screen_name_alt)
            altScreenNameView.text = "@${fluceUser.screenName}"

            // The menu may not be inflated yet when this runs; in that case the titles keep their
            // resource text. Each title replaces every "User" in its string with the handle, so a
            // title "Mute User" for screen name "ann" becomes "Mute @ann".
            if (activity.accountMenu != null) {
                val accountMenu = activity.accountMenu!!
                accountMenu.findItem(R.id.action_account_write_dm).title =
                        activity.getString(R.string.account_write_dm).replace(
                                "User", "@${fluceUser.screenName}"
                        )
                accountMenu.findItem(R.id.action_account_block).title =
                        activity.getString(R.string.account_block).replace(
                                "User", "@${fluceUser.screenName}"
                        )
                // The mute entry shows the "off" wording when the current account's mute center
                // already has this user muted. currentAccount!! throws if no account is signed in.
                if (Fluce.muteHandler.getMuteCenter(
                                Fluce.accountHandler.currentAccount!!.userid
                        ).isUserMuted(fluceUser)) {
                    accountMenu.findItem(R.id.action_account_mute).title =
                            activity.getString(R.string.account_mute_off).replace(
                                    "User", "@${fluceUser.screenName}"
                            )
                } else {
                    accountMenu.findItem(R.id.action_account_mute).title =
                            activity.getString(R.string.account_mute).replace(
                                    "User", "@${fluceUser.screenName}"
                            )
                }
                accountMenu.findItem(R.id.action_account_report).title =
                        activity.getString(R.string.account_report).replace(
                                "User", "@${fluceUser.screenName}"
                        )
            }

            // On the user's own profile, all four account actions are hidden; their titles were
            // still set above. The stored userid is converted to Long to compare with the user's
            // id.
            if (fluceUser.id == Fluce.accountHandler.currentAccount!!.userid.toLong() &&
                    activity.accountMenu != null) {
                val accountMenu = activity.accountMenu!!
                accountMenu.findItem(R.id.action_account_write_dm).isVisible = false
                accountMenu.findItem(R.id.action_account_block).isVisible = false
                accountMenu.findItem(R.id.action_account_mute).isVisible = false
                accountMenu.findItem(R.id.action_account_report).isVisible = false
            }
            // The badges are only ever made visible here, never hidden, so their hidden state
            // comes from the layout.
            if (fluceUser.isProtected) {
                activity.findViewById<CustomizableImageView>(R.id.user_protected).visibility =
                        View.VISIBLE
            }
            if (fluceUser.isTranslator) {
                activity.findViewById<ImageView>(R.id.user_translator).visibility =
                        View.VISIBLE
            }
            if (fluceUser.isVerified) {
                activity.findViewById<ImageView>(R.id.user_verified).visibility =
                        View.VISIBLE
            }

            // Loads the banner with Glide, caching the resized result on disk and showing the
            // placeholder colour until the image arrives.
            Glide.with(activity.activity).load(fluceUser.profileBanner.iPadRetinaUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.color.image_placeholder)
                    .into(activity.findViewById<ImageView>(R.id.profile_user_header))
            activity.findViewById<ImageView>(R.id.profile_user_header).setOnClickListener(
                    BannerClickListener(this)
            )
            // A null or empty description hides the view. Otherwise each URL entity's raw url is
            // replaced with its display form in list order, and every occurrence of it is
            // replaced.
            if (fluceUser.description.isNullOrEmpty()) {
                activity.findViewById<CustomizableTextView>(R.id.user_profile_description).visibility =
                        View.GONE
            } else {
                var description = fluceUser.description!!
                for (urlItem: FluceUrlEntity in fluceUser.descriptionURLEntities) {
                    description = description.replace(urlItem.url, urlItem.displayUrl)
                }
                activity.findViewById<CustomizableTextView>(R.id.user_profile_description).text =
                        description
            }
            if (fluceUser.url.isNullOrEmpty()) {
                activity.findViewById<LinearLayout>(R.id.user_profile_url_label).visibility =
                        View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.user_profile_url_label).visibility =
                        View.VISIBLE
                // urlEntity is assumed non-null whenever url is non-empty; the assertion throws
                // otherwise.
                var url: String = fluceUser.urlEntity!!.displayUrl
                // A display URL longer than 20 characters keeps its first 20 and gets "..." added,
                // so a 25-character URL is shown as 23 characters.
                if (url.length > 20) {
                    url = url.substring(0, 20) + "..."
                }
                activity.findViewById<TextView>(R.id.user_profile_url).text = url
                activity.findViewById<TextView>(R.id.user_profile_url).setOnClickListener(
                        UrlClickListener(this)
                )
            }
            if (fluceUser.location.isNullOrEmpty()) {
                activity.findViewById<LinearLayout>(R.id.user_profile_location_label).visibility =
                        View.GONE
            } else {
                // Location is cut the same way: more than 20 characters keeps the first 20 plus
                // "...", and anything up to 20 is shown whole.
                var loc: String = fluceUser.location!!
                if (loc.length > 20) {
                    loc = fluceUser.location!!.substring(0, 20) + "..."
                }
                activity.findViewById<LinearLayout>(R.id.user_profile_location_label).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.user_profile_location).text = loc
            }
            // The counts are shown as plain decimal numbers with no grouping or abbreviation.
            activity.findViewById<TextView>(R.id.user_profile_tweets_count)
                    .text = "${fluceUser.tweetCount}"
            activity.findViewById<TextView>(R.id.user_profile_friends_count)
                    .text = "${fluceUser.friendsCount}"
            activity.findViewById<TextView>(R.id.user_profile_followers_count)
                    .text = "${fluceUser.followersCount}"
            activity.findViewById<TextView>(R.id.user_profile_lists_count)
                    .text = "${fluceUser.listedCount}"
            activity.findViewById<LinearLayout>(R.id.user_profile_friends).setOnClickListener(
                    FriendsClickListener(this)
            )
            activity.findViewById<LinearLayout>(R.id.user_profile_followers).setOnClickListener(
                    FollowersClickListener(this)
            )
            activity.findViewById<LinearLayout>(R.id.user_profile_lists).setOnClickListener(
                    ListOverviewClickListener(this)
            )
            if (!detailsOnly) {
                // The own-profile check repeats the comparison used for the menu: the holder
                // becomes an edit-profile button, with its text taken from resources.
                if (fluceUser.id == Fluce.accountHandler.currentAccount!!.userid.toLong()) {
                    activity.findViewById<TextView>(R.id.profile_user_friendship).text =
                            activity.resources.getString(R.string.user_profile_edit)
                    activity.findViewById<LinearLayout>(R.id.profile_user_friendship_holder).visibility =
                            View.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.profile_user_friendship_holder)
                            .setOnClickListener(EditProfileClickListener(this))
                } else {
                    // FriendshipLoader is invoked off the main thread with Anko's async context as
                    // its argument. The friendship click listener is attached right away, before
                    // that load finishes.
                    activity.doAsync {
                        val callback = FriendshipLoader(this@SetupUserRunnable)
                        callback(this)
                    }
                    activity.findViewById<LinearLayout>(R.id.profile_user_friendship_holder)
                            .setOnClickListener(FriendshipClickListener(this))
                }
            }
        }
    }
}
