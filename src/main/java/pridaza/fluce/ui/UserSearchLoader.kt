/*
 * Searches users by screen name on a background thread, then builds up to five suggestion rows on
 * the UI thread. Each row shows the user's picture, name and @handle. Tapping a row puts the
 * handle into the tweet through replaceWithScreenName and clears all suggestions.
 */
package pridaza.fluce.ui

import android.widget.ImageView
import android.widget.LinearLayout

import com.squareup.picasso.Picasso

import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView

import org.jetbrains.anko.AnkoAsyncContext

class UserSearchLoader(private val activity: NewTweetActivity, private val screenName: String) : (AnkoAsyncContext<NewTweetActivity>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<NewTweetActivity>) {
        // This is a network call, which is why the loader runs in an async context and not on the
        // UI thread.
        val results = activity.toTweet.twitter.searchUsers(screenName, 0)

        // takeWhile caps indices at 4, and filter drops indices past the end. With 3 results, 0..3
        // becomes 0,1,2; with 10 results it becomes 0..4.
        var userQueries = (0..results.size)
                .takeWhile { it <= 4 }
                .filter { results.size > it }

        for (userQuery in userQueries) {
            // `user` is captured per iteration, so each row's click handler uses its own user.
            val user = results.get(userQuery)
            activity.runOnUiThread {
                val userView = activity.layoutInflater.inflate(R.layout.view_user_suggestion, null) as LinearLayout

                val creator = Picasso.with(activity.instance).load(user.profileImageURLHttps)
                creator.into(userView.findViewById<ImageView>(R.id.view_user_profile_picture))

                userView.findViewById<CustomizableTextView>(R.id.view_user_name).text = user.name
                userView.findViewById<CustomizableTextView>(R.id.view_user_screen_name).text = "@" + user.screenName

                userView.setOnClickListener {
                    activity.replaceWithScreenName("@" + user.screenName)
                    // Clearing the container removes every suggestion row, including the one just
                    // tapped.
                    activity.findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).removeAllViews()
                }

                // Rows are not cleared before adding, so rows from earlier searches stay unless a
                // tap has cleared them.
                activity.findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).addView(userView)
            }
        }
    }
}
