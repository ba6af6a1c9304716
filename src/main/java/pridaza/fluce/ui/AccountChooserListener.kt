/*
 * Shows a dialog listing every account from the account handler so the user can pick the one to
 * post with. Each row first shows a picture and name built from the screen name alone, then is
 * refreshed with the real name and a larger picture if getUser answers while the dialog is still
 * showing. Tapping a row sets activity.toTweet, updates the header picture and the action bar
 * subtitle, and closes the dialog. Rows are built first and added to the dialog's list in one
 * UI-thread block, after which the whole dialog view is styled again.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.placeProfilePicture

/**
 * choose the twitter account for the tweet
 */
internal class AccountChooserListener(private val activity: NewTweetActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(activity.instance)
        val inflatedView = activity.layoutInflater.inflate(R.layout.dialog_choose_account, null) as ViewGroup
        // The view is styled before it goes into the dialog, and the dialog itself is styled only
        // after show() has created it.
        Fluce.designHandler.updateViewGroup(inflatedView)
        builder.setView(inflatedView)
        val dialog = builder.show()
        Fluce.designHandler.updateDialog(dialog)

        // Rows are collected here and attached to the list only after the loop has finished.
        val accountViews = ArrayList<View>()
        for (account in Fluce.accountHandler.fluceOauthAccounts) {
            val view = activity.layoutInflater.inflate(R.layout.view_auth_user, null) as ViewGroup

            val profilePictureImageView = view.findViewById<ImageView>(R.id.vau_profile_picture)
            // A placeholder picture comes from the screen name alone, so the row has an image
            // before any user details arrive.
            placeProfilePicture(profilePictureImageView, activity.instance, "https://twitter.com/" + account.screenName + "/profile_image?size=bigger")

            val nameView = view.findViewById<CustomizableTextView>(R.id.vau_name)
            // The screen name stands in for the display name until getUser answers.
            nameView.setText(account.screenName)

            val screenNameView = view.findViewById<CustomizableTextView>(R.id.vau_screen_name)
            screenNameView.setText("@" + account.screenName)

            view.setOnClickListener {
                activity.toTweet = account

                val userImageView = activity.findViewById<ImageView>(R.id.new_tweet_user_image)
                placeProfilePicture(userImageView, activity.instance, "https://twitter.com/" + account.screenName + "/profile_image?size=bigger")
                // The reply can arrive later, and its URL is switched to the larger size, e.g.
                // ".../a_normal.jpg" becomes ".../a_400x400.jpg".
                account.getUser { fluceTwitterUser ->
                    if (fluceTwitterUser != null) {
                        activity.runOnUiThread {
                            // A late answer is shown only while this account is still the chosen one.
                            if (activity.isDestroyed || activity.toTweet !== account) return@runOnUiThread
                            val userImageViewRefreshed = activity.findViewById<ImageView>(R.id.new_tweet_user_image)
                            placeProfilePicture(userImageViewRefreshed, activity, fluceTwitterUser.profilePicture.url.replace("_normal", "_400x400"))
                        }
                    }
                }

                // The !! throws if the activity has no support action bar.
                activity.supportActionBar!!.subtitle = activity.resources.getString(R.string.new_status_via, "@" + account.screenName)
                dialog.dismiss()
            }

            // Replies that arrive after the dialog has closed are ignored, so rows that are no
            // longer shown are not changed.
            account.getUser { fluceTwitterUser ->
                if (fluceTwitterUser != null && dialog.isShowing) {
                    activity.runOnUiThread {
                        val profilePictureIV = view.findViewById<ImageView>(R.id.vau_profile_picture)
                        placeProfilePicture(profilePictureIV, activity, fluceTwitterUser.profilePicture.url.replace("_normal", "_400x400"))

                        val nameV = view.findViewById<CustomizableTextView>(R.id.vau_name)
                        nameV.setText(fluceTwitterUser.name)
                        val screenNameV = view.findViewById<CustomizableTextView>(R.id.vau_screen_name)
                        screenNameV.setText("@" + fluceTwitterUser.screenName)
                    }
                }
            }
            accountViews.add(view)
        }

        // fill the dialog's list with the account views
        activity.runOnUiThread {
            accountViews.forEach {
                inflatedView.findViewById<LinearLayout>(R.id.dca_list).addView(it)
            }
            // The design pass runs again so the newly added rows get the same styling as the rest
            // of the dialog.
            Fluce.designHandler.updateViewGroup(inflatedView)
        }
    }
}
