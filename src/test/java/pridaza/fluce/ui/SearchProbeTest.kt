package pridaza.fluce.ui

import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.TextView
import android.text.Spanned
import android.text.style.ClickableSpan
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.R
import standin.StandIn
import standin.shared

@org.robolectric.annotation.Config(qualifiers = "h2400dp")
@RunWith(RobolectricTestRunner::class)
class SearchProbeTest {
    private val standIn = StandIn.shared()
    @Test
    fun probe() {
        val me = standIn.user("sm" + standIn.nid()); val a = standIn.user("kiwi" + standIn.nid(), "Kiwi Fan"); val b = standIn.user("sb" + standIn.nid())
        standIn.follow(me, a)
        standIn.tweet(a, "I love kiwi #fruit"); standIn.tweet(b, "kiwi pie #fruit #food"); standIn.tweet(b, "no match here #food"); standIn.tweet(b, "kiwi 3"); standIn.tweet(b, "kiwi 4")
        val phone = signedIn(me)
        val launcher = phone.current as LauncherActivity
        launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search))
        phone.settle(300)
        println("NOW " + phone.current + " " + phone.texts())
        phone.current!!.findViewById<EditText>(R.id.search_input).setText("kiwi")
        phone.current!!.findViewById<android.view.View>(R.id.search_perform).performClick()
        phone.settle()
        println("NOW " + phone.current + " " + phone.texts())
        phone.tap("Show more")
        phone.settle()
        println("MORE " + phone.current + " " + phone.texts())
        phone.back(); phone.back()
        println("BACK " + phone.current + " " + phone.texts())
        phone.until { phone.row("I love kiwi") != null }
        val tv = phone.row("I love kiwi")!!.findShown { it is TextView && "I love kiwi" in (it as TextView).text.toString() } as TextView
        val sp = tv.text as Spanned
        val spans = sp.getSpans(0, sp.length, ClickableSpan::class.java)
        spans.forEach { println("SPAN " + sp.subSequence(sp.getSpanStart(it), sp.getSpanEnd(it))) }
        spans.first { sp.subSequence(sp.getSpanStart(it), sp.getSpanEnd(it)).toString() == "#fruit" }.onClick(tv)
        phone.settle()
        println("TAG " + phone.current + " " + phone.texts())
        phone.back()
        phone.openFromDashboard(R.string.list)
        phone.settle()
        println("LISTS " + phone.current + " " + phone.texts())
    }
}
