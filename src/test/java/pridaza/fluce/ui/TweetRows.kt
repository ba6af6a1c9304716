package pridaza.fluce.ui

import android.view.View
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import standin.User

/** A new phone signed in through the app's first run as [user] (a stand-in user seeded beforehand), on the home screen. */
fun signedIn(user: User): Phone = Phone().also { signIn(it, user.screenName) }

/** The shown timeline row (a tweet_view) holding [text], or null. */
fun Phone.row(text: String): View? = current?.window?.decorView?.findShown { it.id == R.id.tweet_view && texts(it).any { t -> text in t } }

/** Taps the home timeline row holding [text] and waits for the tweet screen to show that tweet. */
fun Phone.openTweet(text: String): TweetActivity {
    until { row(text) != null }
    row(text)!!.performClick()
    until { current is TweetActivity && current!!.findViewById<View>(R.id.tweet_layout).isShown && text in texts().joinToString() }
    return current as TweetActivity
}
