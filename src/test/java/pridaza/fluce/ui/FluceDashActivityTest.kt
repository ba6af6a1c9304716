/*
 * Tests linking an account to FluceDash and what the link shows. dashSettings walks to the
 * account's FluceDash settings. link opens the login page, asks the portal address it loaded for a
 * redirect with the account's screen name, and hands the Location to the app. The first test
 * follows an unfollower from the dashboard dialog into FluceDash, the unfollower list and the
 * profile. The second unlinks and checks that the dashboard row and the stored token are gone.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.navigate
import pridaza.fluce.ui.settings.SettingsFluceDashSettingsActivity
import pridaza.fluce.webView
import standin.StandIn
import standin.User
import standin.shared
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FluceDashActivityTest {
    private val standIn = StandIn.shared()
    private fun user(prefix: String) = standIn.user(prefix + standIn.nid())
    private fun Phone.string(id: Int) = app.getString(id)
    /**
     * All texts shown in the current dialog's window.
     */
    private fun Phone.dialogTexts() = texts(dialog().window!!.decorView)

    /** From the home screen to the account's FluceDash settings: dashboard, Settings, FluceDash, the account. */
    private fun Phone.dashSettings(me: User) {
        openFromDashboard(R.string.action_settings)
        tap(string(R.string.settings_dash_title))
        until { me.screenName in texts() }
        tap(me.screenName)
        until { current is SettingsFluceDashSettingsActivity }
    }

    /** Links the account at the dashboard portal the way its login page does, and returns home. */
    private fun Phone.link(me: User) {
        dashSettings(me)
        tap(string(R.string.settings_fluce_dash_link_title))
        // Waits until the login screen's web view has loaded a URL, which is the portal address
        // used below.
        until { current is FluceDashLoginActivity && webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        // Requests that address directly over HTTP, with the screen name as a query parameter.
        val page = URL(shadowOf(webView()!!).lastLoadedUrl + "?screen_name=" + me.screenName).openConnection() as HttpURLConnection
        // Redirects are not followed, so the response keeps the Location header that completes the
        // login.
        page.instanceFollowRedirects = false
        // navigate hands that location to the app.
        navigate(page.getHeaderField("Location"))
        until { current is SettingsFluceDashSettingsActivity && string(R.string.settings_fluce_dash_unlink_title) in texts() }
        // Three backs leave the account screen, the FluceDash list and Settings, reaching the home
        // screen.
        repeat(3) { back() }
    }

    @Test
    fun `a linked account shows its unfollower on the dashboard, in FluceDash and in the unfollower history`() {
        val me = user("dm"); val fan = user("df")
        val phone = signedIn(me)
        phone.link(me)
        // StandIn's dashTokens maps the token saved on the account to this user's id.
        assertEquals(me.id, standIn.dashTokens[Fluce.accountHandler.currentAccount!!.fluceDashToken])
        // A follow followed by an unfollow makes fan a recent unfollower.
        standIn.follow(fan, me); standIn.unfollow(fan, me)
        (phone.current as LauncherActivity).openDashboard()
        phone.until { phone.dialogTexts().containsAll(listOf(phone.string(R.string.dashboard_fluce_dash_recent_unfollower), "@" + fan.screenName)) }
        // Tapping the FluceDash row in the dashboard dialog opens FluceDashActivity.
        tap(phone.dialog().window!!.decorView, phone.string(R.string.dashboard_fluce_dash_title))
        phone.until { phone.current is FluceDashActivity && phone.texts().containsAll(listOf(phone.string(R.string.dashboard_fluce_dash_recent_unfollower), "@" + fan.screenName)) }
        phone.tap(phone.string(R.string.fluce_dash_unfollowers))
        phone.until { phone.current is FluceDashUserListActivity && "@" + fan.screenName in phone.texts() }
        phone.tap("@" + fan.screenName)
        phone.until { phone.current is UserProfileActivity && "@" + fan.screenName in phone.texts() }
    }

    @Test
    fun `unlinking removes the FluceDash row from the dashboard`() {
        val me = user("um")
        val phone = signedIn(me)
        phone.link(me)
        phone.dashSettings(me)
        phone.tap(phone.string(R.string.settings_fluce_dash_unlink_title))
        (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phone.until { phone.string(R.string.settings_fluce_dash_link_title) in phone.texts() }
        repeat(3) { phone.back() }
        (phone.current as LauncherActivity).openDashboard()
        phone.settle(300)
        // The Settings row shows that the dashboard itself opened.
        assertTrue(phone.string(R.string.action_settings) in phone.dialogTexts())
        assertFalse(phone.string(R.string.dashboard_fluce_dash_title) in phone.dialogTexts())
        // The token is cleared from the account as well.
        assertEquals(null, Fluce.accountHandler.currentAccount!!.fluceDashToken)
    }
}
