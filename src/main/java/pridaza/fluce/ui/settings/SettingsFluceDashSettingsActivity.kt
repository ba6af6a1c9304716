/*
 * Shows one account's Fluce Dash settings as a list built at runtime, where the user can link,
 * unlink or toggle the unfollower dashboard. onCreate resolves the account from the "user" extra,
 * stores its userid and calls refillList, which rebuilds every row based on whether the account
 * has a token. Linking starts a login activity for a result, and onActivityResult reloads the
 * account by the stored userid and rebuilds the list. Toggling sets a flag, so settings are saved
 * asynchronously, once, in onDestroy.
 */
package pridaza.fluce.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.app.FluceUserSettings
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.ui.FluceDashLoginActivity
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync

/**
 * Configure the Fluce Dash settings of an account
 */
class SettingsFluceDashSettingsActivity: SettingsActivity() {

    /**
     * Request code that onActivityResult matches to recognise a return from the login activity.
     */
    val fluceDashLoginRequest = 10
    /**
     * Stays empty until onCreate finds the account; the toggle callback and onActivityResult both
     * depend on it.
     */
    var userid: String = ""
    private var changes = false //If changes occured save settings onDestroy
    /**
     * Used as the Context inside the click lambdas below.
     */
    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Setup view
        setContentView(R.layout.activity_settings_list)

        //Setup toolbar
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // If the extra is missing or names no known account, the activity finishes without
        // building any list.
        if (intent.hasExtra("user") && Fluce.accountHandler.getAccount(intent.getStringExtra("user")) != null) {
            val fluceOauthAccount = Fluce.accountHandler.getAccount(intent.getStringExtra("user"))!!
            supportActionBar!!.setSubtitle(resources.getString(R.string.settings_title) + "  ⋅  @" + fluceOauthAccount.screenName)
            userid = fluceOauthAccount.userid

            refillList(fluceOauthAccount)
        } else {
            //Account does not exist, just leave this activity
            finish()
        }
    }

    /** Fill the list in the layout with the current settings */
    fun refillList(fluceOauthAccount: FluceOauthAccount) {
        val list = findViewById<LinearLayout>(R.id.settings_default_list)
        // Clearing first lets refillList run again after an unlink or a login without duplicating
        // rows.
        list.removeAllViews()

        //Construct the list
        list.addView(Utils.createLabelItem(this, getString(R.string.settings_fluce_dash_label_general), false, null, true))
        // A null token means the account is not linked, so only the link row appears; otherwise
        // the unlink row and the dashboard toggle are shown.
        if(fluceOauthAccount.fluceDashToken == null) {
            list.addView(Utils.createTextFrameItem(this,
                    getString(R.string.settings_fluce_dash_link_title),
                    getString(R.string.settings_fluce_dash_link_description), {
                startActivityForResult(Intent(instance, FluceDashLoginActivity::class.java).apply {
                    putExtra("userid", fluceOauthAccount.userid)
                }, fluceDashLoginRequest)
                appendEnterTransition()
            }))
        } else {
            list.addView(Utils.createTextFrameItem(this,
                    getString(R.string.settings_fluce_dash_unlink_title), null, {
                AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.settings_fluce_dash_unlink_title))
                        .setMessage(resources.getString(R.string.settings_fluce_dash_unlink_dialog))
                        .setPositiveButton(android.R.string.yes, { _, _ ->
                            fluceOauthAccount.fluceDashToken = null

                            //Save changes
                            Fluce.accountHandler.fluceOauthAccounts.removeAll { it.userid == fluceOauthAccount.userid }
                            // The removeAll above drops every entry with this userid, so this add
                            // leaves exactly one copy: the modified object.
                            Fluce.accountHandler.fluceOauthAccounts.add(fluceOauthAccount)
                            Fluce.accountHandler.updateAccount(fluceOauthAccount)

                            runOnUiThread {
                                Toast.makeText(instance, getString(R.string.fluce_dash_unlink_toast), Toast.LENGTH_SHORT).show()
                                // Rebuilding swaps the unlink row for the link row because the
                                // token is now null.
                                refillList(fluceOauthAccount)
                            }
                        })
                        .setNegativeButton(android.R.string.no, { _, _ -> })
                        .show()
            }))

            //Unfollower dashboard
            list.addView(Utils.createLabelItem(this, getString(R.string.settings_fluce_dash_label_unfollowers)))
            // Assumes the user's settings contain a "fluceDashDashboard" entry holding a Boolean;
            // otherwise the !! or the cast throws.
            list.addView(Utils.createTogglerItem(this,
                    getString(R.string.settings_fluce_dash_dashboard_title),
                    getString(R.string.settings_fluce_dash_dashboard_description),
                    Fluce.userSettings.getUserSettings(fluceOauthAccount.userid)["fluceDashDashboard"]!!.value as Boolean,
                    {
                        // Marks that onDestroy must persist settings; without a toggle, nothing is
                        // saved.
                        changes = true
                        Fluce.userSettings.setUserSetting(userid, "fluceDashDashboard",
                                FluceUserSettings.Setting("fluceDashDashboard", it))
                    }))
        }

        // Runs after every rebuild, so the newly added rows also pass through the design handler.
        Fluce.designHandler.updateViewGroup(list)
    }

    override fun onDestroy() {
        // The save runs in the background, and onDestroy does not wait for it to finish.
        if (changes) doAsync { Fluce.userSettings.saveSettings() }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like back, and the method returns true.
                onBackPressed()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == fluceDashLoginRequest && resultCode == Activity.RESULT_OK) {
            // Looks the account up again by userid, so the list shows it as currently stored
            // rather than as the old object.
            val account = Fluce.accountHandler.getAccount(userid)
            if(account == null) {
                // If the account no longer exists, there is nothing to configure.
                finish()
            } else {
                refillList(account)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
