/*
 * Signs an account in to the microblogging service with OAuth 1.0a: gets a request token, shows
 * the authorize page in a WebView, catches the redirect to the callback URL and trades its
 * oauth_verifier for an access token. The account is stored through accountHandler, made the
 * current one unless the "setCurrent" extra is false, and returned as RESULT_OK with "userid".
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.auth.RequestToken
import twitter4j.conf.ConfigurationBuilder

class LoginActivity : AppCompatActivity() {

    /**
     * Must match the callback passed to getOAuthRequestToken below; shouldOverrideUrlLoading uses
     * it as a prefix to spot the redirect.
     */
    private val callbackUrl = "fluce://oauth-callback"

    private lateinit var twitter: Twitter
    /**
     * Stays null until the request token reaches the UI thread; a redirect seen before then is
     * treated as a failed login.
     */
    private var requestToken: RequestToken? = null

    inner class LoginWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            // Other pages, including the authorize page, load normally in the WebView; returning
            // true keeps the custom-scheme callback URL out of it.
            if (!url.startsWith(callbackUrl)) return false
            val verifier = Uri.parse(url).getQueryParameter("oauth_verifier")
            if (verifier == null || requestToken == null) loginFailed() else finishLogin(verifier)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val cb = ConfigurationBuilder()
        cb.setOAuthConsumerKey("YOUR_CONSUMER_KEY")
            .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
        twitter = TwitterFactory(cb.build()).instance

        val webView = WebView(this)
        // Clears stored cookies, so the authorize page starts without any session left by an
        // earlier sign-in.
        CookieManager.getInstance().removeAllCookie()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = LoginWebViewClient()
        setContentView(webView)

        // Getting the token is a network call, so it runs on a doAsync thread; storing the token
        // and loading the page are handed back to the UI thread.
        doAsync {
            try {
                val token = twitter.getOAuthRequestToken(callbackUrl)
                uiThread {
                    requestToken = token
                    webView.loadUrl(token.authorizationURL)
                }
            } catch (e: Exception) {
                uiThread { loginFailed() }
            }
        }
    }

    private fun finishLogin(verifier: String) {
        doAsync {
            try {
                // requestToken is not null here, because the WebView client checks it before
                // calling finishLogin.
                val accessToken = twitter.getOAuthAccessToken(requestToken, verifier)
                uiThread {
                    // The user id goes in as a string, together with the screen name and the token
                    // pair used to sign the account's requests.
                    val account = Fluce.accountHandler.addAccountToIndex(accessToken.userId.toString(), accessToken.screenName, accessToken.token, accessToken.tokenSecret)
                    // Both extras default to true when the caller does not set them.
                    if (intent.getBooleanExtra("setCurrent", true)) Fluce.accountHandler.switchActiveAccount(account)
                    setResult(Activity.RESULT_OK, Intent().putExtra("userid", account.userid))
                    finish()
                    // finish runs first and the leave transition follows; passing anim=false skips
                    // the transition.
                    if (intent.getBooleanExtra("anim", true)) appendLeaveTransition(this@LoginActivity)
                }
            } catch (e: Exception) {
                uiThread { loginFailed() }
            }
        }
    }

    /**
     * Every failure ends here (request token, missing verifier or access token), and the caller
     * gets RESULT_CANCELED with no userid.
     */
    private fun loginFailed() {
        Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (intent.getBooleanExtra("anim", true)) appendLeaveTransition(this)
    }

}
