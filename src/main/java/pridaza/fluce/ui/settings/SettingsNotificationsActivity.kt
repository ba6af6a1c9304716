/*
 * Shows the signed-in OAuth accounts as a list so the user can pick one for notification settings.
 * A heading row is added first, then every account's user is requested through a callback. Each
 * user that comes back non-null gets a row on the UI thread. Tapping a row opens
 * SettingsNotificationUserActivity for that user.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.utilities.Utils

/**
 * This activity lets the user choose the account to
 * set the notification settings for.
 */
class SettingsNotificationsActivity : SettingsActivity(){

    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)

        Utils.prepareView(this, findViewById(R.id.settings_default_toolbar), false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)


        val activity = this
        // The heading is added at once, before any account request starts, so it always stays the
        // top row of the list.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this, getString(R.string.notification_settings_choose_account), false, null, true))

        val oauthAccounts = Fluce.accountHandler.fluceOauthAccounts

        for (i in 0 until oauthAccounts.size){
            val account = oauthAccounts[i]

            // Accounts whose callback returns a null user get no row, and rows appear in the order
            // the callbacks complete.
            account.getUser {
                user ->
                if(user != null){
                    // View changes are posted to the main thread because the callback is not
                    // assumed to run there.
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createUserItem(activity, user, {
                            val intent = Intent(instance, SettingsNotificationUserActivity::class.java)
                            // The id goes as a string under "userid", together with "screenName",
                            // as the extras of the started activity.
                            intent.putExtra("userid", user.id.toString())
                            intent.putExtra("screenName", user.screenName)
                            instance.startActivity(intent)

                            appendEnterTransition()
                        }))
                        // The list is restyled after every added row, since rows arrive one at a
                        // time rather than in one batch.
                        Fluce.designHandler.updateViewGroup(findViewById(R.id.settings_default_list))
                    }
                }
            }
        }
    }

    public override fun onBackPressed() {
        super.onBackPressed()
    }
}
