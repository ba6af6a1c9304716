package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import pridaza.fluce.R
import standin.StandIn
import standin.shared

@Config(qualifiers = "h2400dp")
@RunWith(RobolectricTestRunner::class)
class SearchProbe2Test {
    private val standIn = StandIn.shared()
    @Test
    fun probe() {
        val me = standIn.user("qm" + standIn.nid()); val a = standIn.user("qa" + standIn.nid()); val b = standIn.user("qb" + standIn.nid())
        standIn.tweet(a, "mango from a"); standIn.tweet(b, "mango from b"); standIn.tweet(me, "mango mine")
        val phone = signedIn(me)
        val launcher = phone.current as LauncherActivity
        launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search))
        phone.settle(300)
        phone.tap("Advanced search")
        println("ADV " + phone.current + " " + phone.texts())
        phone.tap("From user"); phone.answer(b.screenName)
        val adv = phone.current as AdvancedSearchActivity
        adv.onOptionsItemSelected(adv.findViewById<Toolbar>(R.id.advanced_search_toolbar).menu.findItem(R.id.action_perform_search))
        phone.settle()
        println("RES " + phone.current + " " + phone.current!!.intent.getStringExtra("parameter") + " " + phone.texts())
        phone.back()
        println("BACK " + phone.current)
        launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search))
        phone.settle(300)
        phone.current!!.findViewById<EditText>(R.id.search_input).setText("zzqqnothing")
        phone.current!!.findViewById<View>(R.id.search_perform).performClick()
        phone.settle()
        println("EMPTY " + phone.current + " " + phone.texts() + " loading=" + phone.current!!.findViewById<View>(R.id.search_results_timeline_loading).visibility)
        phone.back()
        launcher.onOptionsItemSelected(launcher.findViewById<Toolbar>(R.id.launcher_toolbar).menu.findItem(R.id.action_search))
        phone.settle(300)
        phone.current!!.findViewById<EditText>(R.id.search_input).setText("mango")
        phone.current!!.findViewById<View>(R.id.search_perform).performClick()
        phone.settle()
        println("MANGO " + phone.texts())
        phone.row("mango from a")!!.findViewById<View>(R.id.tweet_like).performClick(); phone.settle()
        phone.row("mango from a")!!.findViewById<View>(R.id.tweet_retweet).performClick(); phone.settle()
        println("STATE " + standIn.tweets.values.filter { "mango" in it.text }.map { "$it likes=${it.likedBy} rts=${it.retweets}" })
        phone.row("mango from a")!!.findViewById<View>(R.id.tweet_retweet).performClick(); phone.settle()
        println("STATE " + standIn.tweets.values.filter { "mango" in it.text }.map { "$it likes=${it.likedBy} rts=${it.retweets}" })
        phone.row("mango mine")!!.findViewById<View>(R.id.tweet_options).performClick(); phone.settle(300)
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Delete tweet"); phone.settle(300)
        (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); phone.settle()
        println("DEL " + phone.texts())
        println("STATE " + standIn.tweets.values.filter { "mango" in it.text }.map { "$it likes=${it.likedBy} rts=${it.retweets}" })
    }
}
