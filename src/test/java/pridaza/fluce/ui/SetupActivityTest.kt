/*
 * Runs the first-run setup screen on a Robolectric phone and then checks what is kept after a
 * restart. After sign-in, the test moves through the pages with the next button, picks the second
 * design and follows the suggested account, waiting until the StandIn service records the follow.
 * The launcher must then open with the signed-in user's id. After the restart, the app must start
 * on the launcher with exactly one active stored account and the black design still current.
 */
package pridaza.fluce.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.restart
import pridaza.fluce.signInOnSetup
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    @Test
    fun `the first run signs in, sets the design, follows the suggested account and survives a restart`() {
        val standIn = StandIn.shared()
        val phone = Phone()
        val setup = signInOnSetup(phone, "firstrunner")
        assertTrue(phone.texts().contains("@firstrunner"))
        val me = standIn.byName("firstrunner")!!
        // Each click is followed by settle(300), so that the next view lookup finds the new page
        // rather than the old one.
        fun next() { setup.findViewById<View>(R.id.setup_next).performClick(); phone.settle(300) }
        next(); next()
        setup.findViewById<View>(R.id.setup_4_design_2).performClick()
        next()
        setup.findViewById<View>(R.id.setup_5_follow_button).performClick()
        phone.until { standIn.byName("ExampleAccount")!!.id in me.following }
        next()
        phone.until { phone.current is LauncherActivity }
        assertEquals(me.id.toString(), phone.current!!.intent.getStringExtra("userid"))
        // The identifier is read before the restart. After the restart it must still be the
        // current design, which shows that the pick made with setup_4_design_2 was stored.
        val black = Fluce.designHandler.blackDesign.identifier

        val again = restart()
        assertTrue(again.current is LauncherActivity)
        Fluce.storageHandler.database.rawQuery("SELECT userid, screen_name, active FROM accounts", null).use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals(listOf(me.id.toString(), "firstrunner", "1"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
        assertEquals(me.id.toString(), Fluce.accountHandler.currentAccount!!.userid)
        assertEquals(black, Fluce.designHandler.currentDesign!!.identifier)
    }
}
