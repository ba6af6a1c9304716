package pridaza.fluce.ui

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.R
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class D2DebugTest {
    @Test
    fun dump() {
        val standIn = StandIn.shared()
        val me = standIn.user("xm" + standIn.nid()); val author = standIn.user("xa" + standIn.nid()); val other = standIn.user("xo" + standIn.nid())
        standIn.follow(me, author)
        val parent = standIn.tweet(author, "The parent tweet")
        val reply = standIn.tweet(author, "The reply in the middle", replyTo = parent.id)
        standIn.tweet(other, "@${author.screenName} An answer below", replyTo = reply.id)
        val phone = signedIn(me)
        val screen = phone.openTweet("The reply in the middle")
        phone.settle(3000)
        fun dump(v: View, d: Int) {
            println("D2 " + "  ".repeat(d) + v.javaClass.simpleName + " id=" + (if (v.id > 0) v.resources.getResourceEntryName(v.id) else "-") + " vis=" + v.visibility + " shown=" + v.isShown + " " + v.width + "x" + v.height + (if (v is android.widget.TextView) " '" + v.text + "'" else ""))
            if (v is ViewGroup && d < 9) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
        }
        dump(screen.findViewById(R.id.tweet_view_extra), 0)
        println("D2 list=" + screen.replyTimelineView!!.statusTimelineAdapter.tweetList.map { it.text })
    }
}
