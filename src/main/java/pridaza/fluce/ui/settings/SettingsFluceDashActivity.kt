/*
 * Lists the Fluce OAuth accounts so the user can pick one, then opens the dash settings for the
 * chosen account. After the toolbar and a label row are set up, each account's user is fetched
 * through a callback. Every non-null result adds a clickable user row, and tapping it starts
 * SettingsFluceDashSettingsActivity with that user's id.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils

class SettingsFluceDashActivity : SettingsActivity() {

    /**
     * Names the activity inside the nested callbacks, where it is used to build intents and play
     * transitions.
     */
    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this,
                getString(R.string.notification_settings_choose_account), false, null, true))

        Fluce.accountHandler.fluceOauthAccounts.forEach { fluceAccount ->
            fluceAccount.getUser { user ->
                if (user != null) {
                    // Posts the row insertion to the UI thread, since views may only be changed
                    // there.
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createUserItem(instance, user) {
                            val intent = Intent(instance, SettingsFluceDashSettingsActivity::class.java)
                            // The id is passed as a string under the key "user".
                            intent.putExtra("user", user.id.toString())

                            instance.startActivity(intent)
                            instance.appendEnterTransition()
                        })

                        // Re-run after every insertion, because rows arrive one at a time.
                        Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_default_list))
                    }
                }
            }
        }
    }

}
