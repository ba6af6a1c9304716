package pridaza.fluce.ui

import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import org.junit.Assert.assertTrue
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import standin.User

/** A new phone signed in through the app's first run as [user] (a stand-in user seeded beforehand), on the home screen. */
fun signedIn(user: User): Phone = Phone().also { signIn(it, user.screenName) }

/** The shown timeline row (a tweet_view) holding [text], or null. */
fun Phone.row(text: String): View? = current?.window?.decorView?.findShown { it.id == R.id.tweet_view && texts(it).any { t -> text in t } }

/** The texts of the home timeline's shown rows, top to bottom. */
fun Phone.rows(): List<String> {
    val list = current!!.findViewById<RecyclerView>(R.id.status_recycler_view)
    return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown }.sortedBy { it.top }
        .map { it.findViewById<TextView>(R.id.tweet_text).text.toString().trim() }
}

/** Taps the home timeline row holding [text] and waits for the tweet screen to show that tweet. */
fun Phone.openTweet(text: String): TweetActivity {
    until { row(text) != null }
    row(text)!!.performClick()
    until { current is TweetActivity && current!!.findViewById<View>(R.id.tweet_layout).isShown && text in texts().joinToString() }
    return current as TweetActivity
}

/** A finger pulls the list down until the refresh starts. */
fun Phone.pull() {
    val v = current!!.findViewById<SwipeRefreshLayout>(R.id.status_timeline_refresh)
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 20f, 0))
    for (i in 1..20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f, 20f + i * 40f, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100f, 820f, 0))
    assertTrue(v.isRefreshing)
    // The layout tells its listener when the spinner's animation ends; Robolectric draws no
    // frames, so the test hands on what that animation end does.
    (SwipeRefreshLayout::class.java.getDeclaredField("mRefreshListener").apply { isAccessible = true }.get(v) as Animation.AnimationListener).onAnimationEnd(null)
    settle(300)
}

