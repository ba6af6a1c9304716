/*
 * Covers the direct message tab and the chat screen. dmTab signs in and opens the launcher's DM
 * tab, chats reads the partner names in the order the list lays them out, and openChat waits for a
 * partner's row and taps it. One test sends a text with a gallery image. Another checks the tab's
 * newest-first order, a chat moving up when the stream brings a message, and the chat showing an
 * image. The last checks that a chat with a partner who can't receive messages is locked, so
 * sending does nothing.
 */
package pridaza.fluce.ui

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import standin.StandIn
import standin.User
import standin.shared

@RunWith(RobolectricTestRunner::class)
class DirectMessageChatActivityTest {
    private val standIn = StandIn.shared()
    private val phone = Phone()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())
    /**
     * Reads under the shared instance's monitor, so the read does not interleave with other code
     * synchronized on it.
     */
    private fun dmsOf(u: User) = synchronized(standIn) { standIn.dmsOf(u) }

    /** Signed in as [me], on the launcher's DM tab. */
    private fun dmTab(me: User): RecyclerView {
        signIn(phone, me.screenName)
        phone.current!!.findViewById<View>(R.id.launcher_bottom_menu_direct_messages).performClick()
        phone.settle(300)
        return phone.current!!.findViewById(R.id.direct_message_recycler_view)
    }
    /** The partners' names in the DM tab, top to bottom. */
    private fun chats(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.direct_message_action_text).text.toString() }

    private fun openChat(list: RecyclerView, partner: User): DirectMessageChatActivity {
        phone.until { partner.name in chats(list) }
        tap(list, partner.name)
        phone.until { phone.current is DirectMessageChatActivity }
        return phone.current as DirectMessageChatActivity
    }

    @Test
    fun `a text with an image sent from the chat reaches the partner`() {
        val me = user("sm"); val partner = user("sp")
        // Unlike the locked-chat test below, partner follows me here.
        standIn.follow(partner, me)
        standIn.dm(partner, me, "Send me a picture")
        // Storage permissions are granted up front so the chat's image strip can read the gallery.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The media store now answers with one picture, which the strip shows.
        phone.galleryPicture()
        val chat = openChat(dmTab(me), partner)
        chat.findViewById<View>(R.id.chat_file).performClick()
        val strip = chat.findViewById<RecyclerView>(R.id.chat_image_list)
        // The strip fills in after the click, so the test waits for an image view.
        phone.until { strip.findShown { it.id == R.id.vntmi_image } != null }
        (strip.findShown { it.id == R.id.vntmi_image }!!.parent as View).performClick()
        chat.findViewById<EditText>(R.id.chat_text).setText("Here it is")
        chat.findViewById<View>(R.id.chat_send).performClick()
        // The partner's first message is the one checked, so the test waits until it comes from
        // me.
        phone.until { dmsOf(partner).first().from == me.id }
        val sent = dmsOf(partner).first()
        assertEquals("Here it is", sent.text)
        // The attached picture arrives as photo media.
        assertEquals("photo", sent.media!!.type)
        phone.until { chat.findViewById<RecyclerView>(R.id.chat_recycler_view).findShown { it.id == R.id.message_own_text && (it as TextView).text.toString() == "Here it is" } != null }
    }

    @Test
    fun `the DM tab lists chats newest first, a new message moves its chat up, and the chat shows it with its image`() {
        val me = user("rm"); val older = user("ro"); val newer = user("rn")
        standIn.dm(older, me, "An older message")
        // newer's message is sent later and carries media, so its chat must be listed first.
        standIn.dm(newer, me, "A newer message with a picture", standIn.media())
        val list = dmTab(me)
        phone.until { chats(list) == listOf(newer.name, older.name) }
        // Waits until StandIn reports a stream open for me, so the next DM can arrive live.
        phone.until { standIn.streaming(me) }
        phone.settle(3000) // the first loads finish before the stream is relied on
        standIn.dm(older, me, "The newest message")
        // A message from older moves its chat above newer's.
        phone.until { chats(list) == listOf(older.name, newer.name) }
        val chat = openChat(list, newer)
        phone.until { phone.texts().any { it.trim() == "A newer message with a picture" } }
        // The picture has loaded once the image view holds a BitmapDrawable.
        phone.until { (chat.window.decorView.findShown { it.id == R.id.message_other_image } as? ImageView)?.drawable is BitmapDrawable }
        standIn.dm(newer, me, "Saved you the wheel by the window")
        val messages = chat.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // The partner's new message must appear at adapter position 0.
        phone.until { messages.findViewHolderForAdapterPosition(0)?.itemView?.findShown { it.id == R.id.message_other_text && (it as TextView).text.toString() == "Saved you the wheel by the window" } != null }
        // After the partner's new message, the toolbar shows the right-now text for last seen.
        assertEquals(chat.getString(R.string.last_seen_right_now), chat.findViewById<TextView>(R.id.chat_toolbar_last_seen).text.toString())
    }

    @Test
    fun `a chat with a partner who can't receive DMs is locked`() {
        val me = user("lm"); val partner = user("lp")
        // No follow is set up between the two, unlike the sending test.
        standIn.dm(partner, me, "You can't answer me")
        val chat = openChat(dmTab(me), partner)
        // The locked chat puts the blocked message into the text field itself.
        phone.until { chat.findViewById<EditText>(R.id.chat_text).text.toString() == chat.getString(R.string.general_message_blocked) }
        // The send button is hidden or gone rather than visible.
        assertTrue(chat.findViewById<View>(R.id.chat_send).visibility != View.VISIBLE)
        chat.findViewById<EditText>(R.id.chat_text).setText("Let me answer")
        chat.findViewById<View>(R.id.chat_send).performClick()
        phone.settle()
        // The partner still has only their own message, so the click sent nothing.
        assertEquals(1, dmsOf(partner).size)
    }
}
