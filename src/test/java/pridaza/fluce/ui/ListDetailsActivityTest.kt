/*
 * Robolectric tests drive the list screens end to end as a list owner and as a plain member,
 * checking both what the screens show and what lands in the shared StandIn. The extensions save,
 * click and yes wrap three recurring steps: saving the edit-list form, clicking a view on the
 * current screen, and confirming a dialog. Each one calls settle afterwards, so the next step sees
 * the screen its action produced. The owner test keeps the list object it found after creation and
 * reads its members and name again later.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import com.github.clans.fab.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pridaza.fluce.Phone
import pridaza.fluce.R
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class ListDetailsActivityTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())

    /**
     * Sets the name field, then fires the action_leo item of the edit toolbar through
     * onOptionsItemSelected instead of tapping it; current must be an EditListActivity or the cast
     * throws.
     */
    private fun Phone.save(name: String) {
        val edit = current as EditListActivity
        edit.findViewById<EditText>(R.id.edit_list_name).setText(name)
        edit.onOptionsItemSelected(edit.findViewById<Toolbar>(R.id.edit_list_toolbar).menu.findItem(R.id.action_leo))
        settle()
    }

    /**
     * click passes 300 to settle, while yes uses settle's default; yes needs an AlertDialog
     * showing with a positive button.
     */
    private fun Phone.click(id: Int) { current!!.findViewById<View>(id).performClick(); settle(300) }
    private fun Phone.yes() { (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle() }

    @Test
    fun `the owner creates a list, adds two members and sees their tweets, removes one, renames and deletes it`() {
        val me = user("om"); val a = user("oa"); val b = user("ob")
        standIn.tweet(a, "Tweet by A"); standIn.tweet(b, "Tweet by B")
        val phone = signedIn(me)
        phone.openFromDashboard(R.string.list)
        phone.click(R.id.list_overview_new)
        phone.current!!.findViewById<EditText>(R.id.edit_list_description).setText("People I read")
        // The name "2 good friends" is expected to be refused: the toast asserted next is the only
        // check, and the second save with "Friends" must then succeed.
        phone.save("2 good friends")
        assertEquals("The list could not be saved.", ShadowToast.getTextOfLatestToast())
        phone.save("Friends")
        phone.until { phone.current is ListOverviewActivity && "Friends" in phone.texts() }
        // single throws on zero or several matches, so this also confirms the refused save left no
        // extra list for the owner.
        val list = standIn.lists.values.single { it.owner === me }

        phone.tap("Friends")
        phone.until { phone.current is ListDetailsActivity }
        // Members are added one at a time: each pass waits for that member's id to reach
        // list.members before opening the next add dialog.
        for (member in listOf(a, b)) {
            phone.click(R.id.list_details_add_member)
            phone.tap("Enter manually")
            phone.answer(member.screenName)
            phone.until { phone.current is ListDetailsActivity && member.id in list.members }
        }
        phone.until { phone.row("Tweet by A") != null && phone.row("Tweet by B") != null }

        phone.tap("Members"); phone.settle(300)
        // Long-presses the shown members row that holds "@" plus a's screen name; the !! fails the
        // test if no such row is shown.
        phone.current!!.window.decorView.findShown { it.id == R.id.vsru_holder && "@" + a.screenName in phone.texts(it) }!!.performLongClick()
        phone.settle(300); phone.yes()
        // Both must hold together: b is the only member left and a's row has gone from the screen.
        phone.until { list.members == setOf(b.id) && phone.current!!.window.decorView.findShown { it.id == R.id.vsru_holder && "@" + a.screenName in phone.texts(it) } == null }

        phone.click(R.id.list_details_edit)
        phone.save("Best friends")
        phone.until { phone.current is ListDetailsActivity && list.name == "Best friends" }
        // The new name must reach both the stored list and the details screen's title.
        assertEquals("Best friends", phone.current!!.title)

        phone.click(R.id.list_details_delete)
        phone.yes()
        phone.until { phone.current is ListOverviewActivity && list.id !in standIn.lists }
    }

    @Test
    fun `a member subscribes to another user's list and unsubscribes again`() {
        val me = user("sm"); val owner = user("so")
        val list = standIn.list(owner, "Reading club", "Books")
        standIn.addMember(list, me)
        val phone = signedIn(me)
        phone.openFromDashboard(R.string.list)
        phone.tap("Member of")
        phone.until { "Reading club" in phone.texts() }
        phone.tap("Reading club")
        phone.until { phone.current is ListDetailsActivity }
        // The same button flips its label between Subscribe and Unsubscribe, so one reference is
        // kept across both clicks.
        val subscribe = phone.current!!.findViewById<FloatingActionButton>(R.id.list_details_subscribe)
        assertEquals("Subscribe", subscribe.labelText)
        subscribe.performClick()
        phone.until { me.id in list.subscribers }
        assertEquals("Unsubscribe", subscribe.labelText)
        subscribe.performClick()
        phone.until { me.id !in list.subscribers }
        // The signed-in user is a member, not the owner, and for them the delete button stays
        // GONE.
        assertTrue(phone.current!!.findViewById<View>(R.id.list_details_delete).visibility == View.GONE)
    }
}
