/*
 * Tests the sign-in flow twice over: adding a second account from the settings user screen, and a
 * sign-in refused during setup. activeRows reads the accounts table straight from the database, so
 * what was stored is checked apart from what accountHandler reports. The first test asserts that
 * LoginActivity returned RESULT_OK with the new user id, that the first account stays current, and
 * that the settings screen lists the new name. The second asserts RESULT_CANCELED, a failure
 * toast, an empty table and a setup screen still offering login.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.authorize
import pridaza.fluce.browse
import pridaza.fluce.navigate
import pridaza.fluce.signIn
import pridaza.fluce.ui.settings.SettingsUserActivity
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Maps each stored userid to its active column; if a userid appeared twice, only the last row
     * read would remain. use closes the cursor even when the read throws.
     */
    private fun activeRows() = Fluce.storageHandler.database.rawQuery("SELECT userid, active FROM accounts", null).use {
        val rows = HashMap<String, Int>()
        while (it.moveToNext()) rows[it.getString(0)] = it.getInt(1)
        rows
    }

    @Test
    fun `an added account is returned by id and stays inactive when setCurrent is false`() {
        val standIn = StandIn.shared()
        val phone = Phone()
        val first = signIn(phone, "loginfirst")
        phone.current!!.startActivity(Intent(phone.current, SettingsUserActivity::class.java))
        phone.until { phone.current is SettingsUserActivity }
        val settings = phone.current!!
        settings.findViewById<View>(R.id.setting_user_add).performClick()
        phone.until { phone.current is LoginActivity }
        val login = phone.current as LoginActivity
        // The id is turned into a String so it can be compared with the userid extra and with the
        // database row.
        val second = standIn.user("loginsecond", "Login Second").id.toString()
        phone.browse("loginsecond")
        // The test waits for LoginActivity to be destroyed before it reads the result code and
        // intent from its shadow.
        phone.until { login.isDestroyed }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(second, shadowOf(login).resultIntent.getStringExtra("userid"))
        assertEquals(first, Fluce.accountHandler.currentAccount)
        assertEquals(second, Fluce.accountHandler.getAccount(second)!!.userid)
        // Worked case: two rows, with the first account active (1) and the added one inactive (0),
        // matching setCurrent being false.
        assertEquals(mapOf(first.userid to 1, second to 0), activeRows())
        phone.until { phone.current === settings && "Login Second" in phone.texts() }
    }

    @Test
    fun `a refused sign-in stores no account and says so`() {
        StandIn.shared()
        val phone = Phone()
        val setup = phone.launch() as SetupActivity
        setup.findViewById<View>(R.id.setup_start).performClick()
        phone.settle(300)
        setup.findViewById<View>(R.id.setup_2_login_button).performClick()
        phone.until { phone.current is LoginActivity }
        val login = phone.current as LoginActivity
        // Keeps the URL from authorize but swaps the oauth_verifier value for "wrong"; the pattern
        // stops at the next "&", so the other parameters stay as they were.
        phone.navigate(phone.authorize("loginrefused").replace(Regex("oauth_verifier=[^&]*"), "oauth_verifier=wrong"))
        phone.until { phone.current === setup }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        assertEquals(setup.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(Fluce.accountHandler.fluceOauthAccounts.isEmpty())
        // Not a single row may be written to the accounts table after the refusal.
        assertEquals(emptyMap<String, Int>(), activeRows())
        assertTrue(setup.findViewById<View>(R.id.setup_2_login_button).isShown)
    }
}
