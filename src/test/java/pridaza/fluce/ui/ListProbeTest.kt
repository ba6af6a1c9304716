package pridaza.fluce.ui

import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pridaza.fluce.R
import standin.StandIn
import standin.shared

@Config(qualifiers = "h2400dp")
@RunWith(RobolectricTestRunner::class)
class ListProbeTest {
    private val standIn = StandIn.shared()
    @Test
    fun probe() {
        val me = standIn.user("lm" + standIn.nid()); val a = standIn.user("la" + standIn.nid()); val b = standIn.user("lb" + standIn.nid())
        standIn.tweet(a, "Tweet by A"); standIn.tweet(b, "Tweet by B")
        val phone = signedIn(me)
        phone.openFromDashboard(R.string.list)
        phone.settle()
        println("LISTS " + phone.current + " " + phone.texts())
        phone.current!!.findViewById<View>(R.id.list_overview_new).performClick()
        phone.settle(300)
        val edit = phone.current as EditListActivity
        edit.findViewById<EditText>(R.id.edit_list_name).setText("Friends")
        edit.findViewById<EditText>(R.id.edit_list_description).setText("My friends")
        edit.onOptionsItemSelected(edit.findViewById<Toolbar>(R.id.edit_list_toolbar).menu.findItem(R.id.action_leo))
        phone.settle()
        println("CREATED " + phone.current + " " + phone.texts())
        phone.tap("Friends")
        phone.settle()
        println("DETAILS " + phone.current + " " + phone.texts())
        for (u in listOf(a, b)) {
            phone.current!!.findViewById<View>(R.id.list_details_add_member).performClick()
            phone.settle(300)
            println("SEL " + phone.current + " " + phone.texts())
            phone.tap("Enter manually")
            phone.answer(u.screenName)
            phone.settle()
            println("ADDED " + phone.current + " " + phone.texts())
        }
        println("MEMBERS " + standIn.lists.values.map { it.name + it.members })
        phone.tap("Members"); phone.settle(300)
        val row = phone.current!!.window.decorView.findShown { it.id == R.id.vsru_holder && phone.texts(it).contains("@" + a.screenName) }!!
        row.performLongClick(); phone.settle(300)
        (phone.dialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        phone.settle()
        println("REMOVED " + phone.current + " " + phone.texts())
        println("MEMBERS " + standIn.lists.values.map { it.name + it.members })
        phone.current!!.findViewById<View>(R.id.list_details_edit).performClick()
        phone.settle(300)
        val edit2 = phone.current as EditListActivity
        println("EDIT " + phone.current + " " + phone.texts())
        edit2.findViewById<EditText>(R.id.edit_list_name).setText("Best friends")
        edit2.onOptionsItemSelected(edit2.findViewById<Toolbar>(R.id.edit_list_toolbar).menu.findItem(R.id.action_leo))
        phone.settle()
        println("RENAMED " + phone.current + " " + phone.texts())
        println("LISTS " + standIn.lists.values.map { it.name + it.members })
        phone.current!!.findViewById<View>(R.id.list_details_delete).performClick()
        phone.settle(300)
        (phone.dialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        phone.settle()
        println("DELETED " + phone.current + " " + phone.texts())
        println("LISTS " + standIn.lists.values.map { it.name + it.members })
    }
}
