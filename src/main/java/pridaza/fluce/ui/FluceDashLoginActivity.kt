/*
 * Shows a login page in a full-screen WebView, catches the redirect to the app URL and stores the
 * token it carries on the matching account. The inner client turns the redirect's query into a map
 * and reports an error flag plus a token or error code through a callback. onCreate supplies that
 * callback, which runs on the UI thread, shows a toast, updates the account handler on success and
 * then finishes the activity. The userid to compare against comes from an intent extra, or else
 * from the current account, and is set in onCreate before any page loads.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition

class FluceDashLoginActivity : AppCompatActivity() {

    lateinit var activity: FluceDashLoginActivity
    /**
     * Set in onCreate from the "userid" extra, or else from the current account.
     */
    lateinit var comparableUserid: String

    inner class LoginWebViewClient(val callback: (Boolean, String?) -> Unit): WebViewClient() {

        /**
         * Only the piece after the first "?" is read, split on "&". Pairs without "=" are skipped,
         * and for "a=b=c" only "b" is kept. For example, "...?result=success&userid=7&token=x"
         * gives {result=success, userid=7, token=x}.
         */
        private fun urlToHashMap(url: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            url.split("?").getOrElse(1) { "" }.split("&").forEach {
                if (it.contains("=")) {
                    val items = it.split("=")
                    map[items[0]] = items[1]
                }
            }

            return map
        }

        /**
         * For the app URL, the callback gets the token only when result is "success" and userid
         * equals comparableUserid. Any other result gets "err". Every other URL is reloaded with
         * the fluce-app header, and returning true stops the WebView from also loading it without
         * the header.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            if (url.contains("https://portal.example/app")) {
                val items = urlToHashMap(url)
                if (items.containsKey("result")) {
                    if (items["result"] == "success") {
                        if (items["userid"] == comparableUserid) {
                            callback(false, items["token"])
                            return false
                        } else {
                            callback(true, "id") // Was wrong account
                            return false
                        }
                    }
                }
                callback(true, "err")
                return false
            }

            val header = HashMap<String, String>()
            header["fluce-app"] = "true"
            view!!.loadUrl(url, header)

            return true
        }

        /**
         * Any certificate error cancels the load. No callback fires here, so the activity stays
         * open.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        activity = this

        // This must run before the first load so that the client compares against this userid.
        comparableUserid = if (intent.hasExtra("userid")) intent.getStringExtra("userid") else Fluce.accountHandler.currentAccount!!.userid

        val webView = WebView(this)

        // Clearing cookies first means the login page starts without any earlier session.
        CookieManager.getInstance().removeAllCookie()
        webView.webViewClient = LoginWebViewClient { error, token ->
            this.runOnUiThread {
                // When the flag is true, token holds a code ("id" or "err") rather than a token.
                if (error) {
                    when (token) {
                        "id" -> Toast.makeText(
                            activity,
                            getString(R.string.fluce_plus_wrong_account),
                            Toast.LENGTH_SHORT
                        ).show()
                        "err" -> Toast.makeText(
                            activity,
                            getString(R.string.fluce_plus_login_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                else {
                    val account = Fluce.accountHandler.getAccount(comparableUserid)
                    if (account != null) {
                        val oldAccount = account

                        oldAccount.fluceDashToken = token

                        // Removing by userid before adding keeps a single entry per userid in the
                        // list.
                        Fluce.accountHandler.fluceOauthAccounts.removeAll { it.userid == oldAccount.userid }
                        Fluce.accountHandler.fluceOauthAccounts.add(oldAccount)

                        Fluce.accountHandler.updateAccount(oldAccount)

                        Toast.makeText(activity, getString(R.string.fluce_plus_login_success), Toast.LENGTH_SHORT).show()

                        // RESULT_OK is set only on this path. Every other outcome leaves the
                        // default result.
                        setResult(Activity.RESULT_OK, Intent())
                    } else {
                        Toast.makeText(
                            activity,
                            getString(R.string.fluce_plus_login_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Runs for every outcome, so the first callback closes the screen.
                finish()
            }
        }

        val settings = webView.settings
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true

        val hashMap = HashMap<String, String>()
        hashMap["fluce-app"] = "true"

        webView.loadUrl("https://portal.example/login", hashMap)

        setContentView(webView)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The leave transition is applied after the default back handling has run.
        appendLeaveTransition(this)
    }

}
