/*
 * A signed-in app for tests, the way a person gets one: from the launcher through the setup screens
 * and LoginActivity, with the stand-in's OAuth sign-in.
 *
 *   val phone = Phone()
 *   val account = signIn(phone, "alice")
 *       The whole first run: launch, setup start, "Sign in", LoginActivity + browser step as
 *       @alice (created on the stand-in if unknown), Next through the pages (default design, no
 *       follow), Finish. Returns Fluce.accountHandler.currentAccount; phone.current is the
 *       LauncherActivity. StandIn.shared().byName("alice") is the same user on the service side.
 *
 *   val setup = signInOnSetup(phone, "alice")
 *       Only up to the sign-in: returns the SetupActivity showing @alice on its sign-in page.
 *
 *   phone.browse("bob")
 *       The browser's part on a screen showing a WebView (LoginActivity, after any button that
 *       opens it): fetches the URL the WebView was asked to load from the stand-in over HTTP as
 *       @bob, follows its redirects and hands the callback URL to the WebView's own WebViewClient,
 *       then settles. Its halves, to alter the callback on its way: phone.authorize("bob") returns
 *       the callback URL; phone.navigate(url) hands a URL to the WebView's client.
 *
 *   restart()
 *       A new process on the same app data: a new Phone, the Application created again, launched.
 */
package pridaza.fluce

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.LoginActivity
import pridaza.fluce.ui.SetupActivity
import standin.StandIn
import standin.shared
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

fun signIn(phone: Phone, screenName: String): FluceOauthAccount {
    val setup = signInOnSetup(phone, screenName)
    repeat(4) { setup.findViewById<View>(R.id.setup_next).performClick(); phone.settle(300) }
    phone.until { phone.current is LauncherActivity }
    return Fluce.accountHandler.currentAccount!!
}

fun signInOnSetup(phone: Phone, screenName: String): SetupActivity {
    StandIn.shared()
    val setup = phone.launch() as SetupActivity
    setup.findViewById<View>(R.id.setup_start).performClick()
    phone.settle(300)
    setup.findViewById<View>(R.id.setup_2_login_button).performClick()
    phone.until { phone.current is LoginActivity }
    phone.browse(screenName)
    phone.until { phone.current === setup && setup.user?.screenName == screenName }
    return setup
}

/** The first WebView on the current screen. */
fun Phone.webView(): WebView? {
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return current?.window?.decorView?.let { find(it) }
}

fun Phone.browse(screenName: String) = navigate(authorize(screenName))

/** The browser loads the page the WebView was asked to load, signed in as screenName, and follows web redirects; returns where it leaves the web. */
fun Phone.authorize(screenName: String): String {
    until { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
    var url = shadowOf(webView()!!).lastLoadedUrl + "&screen_name=" + URLEncoder.encode(screenName, "UTF-8")
    while (url.startsWith("http")) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        val code = c.responseCode
        url = c.getHeaderField("Location") ?: throw AssertionError("the page $url answered $code without a redirect")
        c.disconnect()
    }
    return url
}

/** The page goes to url: the WebView's client may take it over, as a phone's WebView asks it. */
fun Phone.navigate(url: String) {
    val view = webView()!!
    val client = view.webViewClient
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    if (!client.shouldOverrideUrlLoading(view, request)) {
        client.onPageStarted(view, url, null)
        view.loadUrl(url)
    }
    settle(300)
}

fun restart(): Phone {
    val phone = Phone()
    phone.app.onCreate()
    phone.launch()
    return phone
}

