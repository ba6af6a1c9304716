/*
 * Searches users by name on a background thread and rebuilds the direct-message dialog's
 * suggestion list from the results. The network call runs first. Then, on the UI thread, the old
 * rows are cleared and one row per user is inflated with picture, name and screen name. Each row
 * gets a tap handler that sends the tweet link to that user and closes the dialog. Afterwards the
 * design handler restyles the list, and its scroll view is made visible.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.utilities.CircleTransform
import org.jetbrains.anko.AnkoAsyncContext
import twitter4j.TwitterException

internal class UserSearchTask(private val parent: TweetSearchWatcher, private val name: String) :
        (AnkoAsyncContext<TweetSearchWatcher>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<TweetSearchWatcher>) {
        try {
            // Requests result page 0 of the Twitter user search for the typed name.
            val userList = Fluce.accountHandler.currentAccount!!.twitter.searchUsers(name, 0)

            parent.tweetActivity.activity.runOnUiThread {
                parent.shareViaDirectMessageDialog.findViewById<LinearLayout>(R.id.dsvdm_search_suggestion)
                        .removeAllViews()

                for (user in userList) {
                    val userSuggestionView = parent.tweetActivity.activity.layoutInflater
                            .inflate(R.layout.view_user_suggestion, null)
                    val userId = user.id
                    // The cache signature differs by the circular-picture setting, so transformed
                    // images cached on disk in one shape are not reused for the other.
                    Glide.with(parent.tweetActivity.activity)
                            .load(user.profileImageURLHttps)
                            .placeholder(R.drawable.profile_placeholder)
                            .signature(StringSignature(
                                    if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle"
                                    else "square"))
                            .transform(CircleTransform.Glide(parent.tweetActivity.activity))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(userSuggestionView.findViewById<ImageView>(R.id.view_user_profile_picture))
                    userSuggestionView.findViewById<CustomizableTextView>(R.id.view_user_name).text = user.name
                    userSuggestionView.findViewById<CustomizableTextView>(R.id.view_user_screen_name).text =
                            "@${user.screenName}"

                    parent.shareViaDirectMessageDialog.findViewById<LinearLayout>(R.id.dsvdm_search_suggestion)
                            .addView(userSuggestionView)

                    // Tapping a row works like DirectMessageClickListener: it sends to this user's
                    // id, then dismisses the dialog.
                    userSuggestionView.setOnClickListener {
                        parent.sendDirectMessage.invoke(userId)
                        parent.dialog.dismiss()
                    }
                }

                // Styling runs after all rows are added so that each new row picks up the current
                // design.
                Fluce.designHandler.updateViewGroup(
                        parent.shareViaDirectMessageDialog.findViewById<LinearLayout>(R.id.dsvdm_search_suggestion))
                parent.shareViaDirectMessageDialog.findViewById<ScrollView>(R.id.dsvdm_search_suggestion_scroll_view)
                        .visibility = View.VISIBLE
            }
        } catch (e: TwitterException) { }
    }
}
