/*
 * Builds the account settings screen for one account, whose userid and screenName come from the
 * launching Intent, as a list of two tappable rows. createButton turns a title, an optional
 * description and a callback into one row, and onCreate adds the edit-profile row and the
 * remove-account row before restyling the whole list through the design handler. Removing an
 * account either shuts the app down and reopens the launcher, or returns RESULT_OK to the caller
 * and closes. Both the toolbar Up button and Back leave through onBackPressed, so the leave
 * transition is always added.
 */
package pridaza.fluce.ui.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AppCompatActivity

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.ShutdownReceiver
import pridaza.fluce.ui.EditProfileActivity
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.utilities.Utils
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition

import kotlinx.android.synthetic.main.activity_settings_list.*
import kotlinx.android.synthetic.main.view_setting_item.view.*

class SettingsUserConfigurationActivity : AppCompatActivity() {

    // Both values are filled from the Intent in onCreate and read later by the row callbacks.
    var userid = ""
    var screenName = ""

    // Alias of the activity, passed as the Context for the launcher Intent.
    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)

        // Without a userid there is no account to configure; the return stops the rest of setup
        // from running on a finishing activity.
        if (!intent.hasExtra("userid")) {
            finish()
            return
        }

        userid = intent.getStringExtra("userid")
        screenName = intent.getStringExtra("screenName")

        // Registers with ShutdownReceiver, whose performShutdown is called below when the removed
        // account was the current one.
        ShutdownReceiver.addListener(this)

        Utils.prepareView(this, settings_default_toolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = "${resources.getString(R.string.settings_title)}  ⋅  @$screenName"

        // prepare settings items
        settings_default_list.addView(createButton(resources.getString(R.string.user_settings_edit_profile_title), resources.getString(R.string.user_settings_edit_profile_description),
                {
                    val intent = Intent(this, EditProfileActivity::class.java)
                    intent.putExtra("userid", userid)
                    startActivity(intent)
                    appendEnterTransition(this)
                }))
        settings_default_list.addView(createButton(resources.getString(R.string.user_settings_remove_account_title), resources.getString(R.string.user_settings_remove_account_description),
                {
                    // Read before the removal call, so the comparison uses the account that was
                    // current when the row was tapped.
                    val oldId = Fluce.accountHandler.currentAccount!!.userid
                    Fluce.accountHandler.removeAccountFromIndex(userid) { account ->
                        runOnUiThread {
                            // A null account from the callback, or removing the current account,
                            // triggers a shutdown and a launcher restart; otherwise the caller
                            // gets RESULT_OK and this screen closes.
                            if (account == null || oldId == userid) {
                                ShutdownReceiver.performShutdown()
                                startActivity(Intent(instance, LauncherActivity::class.java))
                                appendEnterTransition(this)
                            } else {
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                            }
                        }
                    }
                }))

        // apply custom design
        Fluce.designHandler.updateViewGroup(settings_default_list)
    }

    private fun createButton(title: String, description: String?, callback: () -> Unit): View {
        // Inflated with no parent, so the row takes its layout params from the later addView call.
        @SuppressLint("InflateParams") val settingsItem = layoutInflater.inflate(R.layout.view_setting_item, null)
        settingsItem.vsi_title.text = title
        // A null description hides the line with GONE, so the row takes no space for it.
        if (description != null)
            settingsItem.vsi_description.text = description
        else
            settingsItem.vsi_description.visibility = View.GONE
        settingsItem.setOnClickListener { callback() }
        return settingsItem
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

}
