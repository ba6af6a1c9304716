package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import pridaza.fluce.Fluce

/**
 * The launcher screen: waits for FluceCore, then opens the setup without an account and the
 * launcher with one.
 */
class BootActivity : AppCompatActivity() {
    private var routed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fluce.bootActivity = this
        if (Fluce.coreLoaded) onCoreLoaded()
    }

    /**
     * Called by FluceCore from its own thread once every handler has loaded.
     */
    fun onCoreLoaded() = runOnUiThread {
        if (!routed && !isFinishing) {
            routed = true
            val next = if (Fluce.accountHandler.fluceOauthAccounts.isEmpty()) SetupActivity::class.java else LauncherActivity::class.java
            startActivity(Intent(this, next))
            finish()
        }
    }
}
