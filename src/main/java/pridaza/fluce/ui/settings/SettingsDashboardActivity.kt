/*
 * Builds the settings home screen: a header with the current account's picture, name and handle,
 * then a list of rows built from the settings table, each opening its own activity. onCreate does
 * all of it in one pass. It sets up the toolbar, registers this activity as a customizable
 * receiver and shutdown listener, and fills the header. It then inflates a separator when an entry
 * asks for one, plus a row for every entry, and finally hands the finished list to the design
 * handler. The receiver started in onCreate is stopped in onDestroy, and the back key and the
 * toolbar's up button share one path that plays the leave transition.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.ShutdownReceiver
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.ui.CustomTimelineConfigurationActivity
import pridaza.fluce.ui.CustomizeDashboardActivity
import pridaza.fluce.ui.WearableSetupActivity
import pridaza.fluce.utilities.Utils

class SettingsDashboardActivity : AppCompatActivity(), CustomizableReceiver {

    /**
     * The order of this list is the order on screen. An entry that passes a separator string gets
     * a section header placed above its row. Entries that leave the default separator value of -1
     * get no header. All four separators here also pass true, so their divider line stays visible.
     */
    val settings = arrayListOf(
            Setting(R.drawable.settings_general, R.string.settings_general_title, R.string.settings_general_description,
                    SettingsGeneralActivity::class.java),
            Setting(R.drawable.setting_user, R.string.settings_accounts_title, R.string.settings_accounts_description,
                    SettingsUserActivity::class.java, R.string.settings_separator_account, true),
            Setting(R.drawable.setting_fluce_dash, R.string.settings_dash_title, R.string.settings_dash_description,
                    SettingsFluceDashActivity::class.java),
            Setting(R.drawable.setting_notifications, R.string.settings_notifications_title, R.string.settings_notifications_description,
                    SettingsNotificationsActivity::class.java),
            Setting(R.drawable.setting_design, R.string.settings_designs_title, R.string.settings_designs_description,
                    CustomizeDashboardActivity::class.java, R.string.settings_separator_appearance, true),
            Setting(R.drawable.setting_tweets, R.string.settings_tweets_title, R.string.settings_tweets_description,
                    SettingsTweetsActivity::class.java),
            Setting(R.drawable.settings_modules, R.string.settings_modules_title, R.string.settings_modules_description,
                    SettingsModulesActivity::class.java),
            Setting(R.drawable.settings_overlayer, R.string.settings_overlayer_title, R.string.settings_overlayer_description,
                    SettingsOverlayerActivity::class.java),
            Setting(R.drawable.setting_mute, R.string.settings_mutes_title, R.string.settings_mutes_description,
                    SettingsMutesActivity::class.java, R.string.settings_separator_timeline, true),
            Setting(R.drawable.setting_custom, R.string.settings_custom_timeline_title, R.string.settings_custom_timeline_description,
                    CustomTimelineConfigurationActivity::class.java),
            Setting(R.drawable.setting_about, R.string.settings_about_title, R.string.settings_about_description,
                    SettingsAboutActivity::class.java, R.string.settings_separator_fluce, true),
            Setting(R.drawable.setting_wearable, R.string.settings_wearable_title, R.string.settings_wearable_description,
                    WearableSetupActivity::class.java))

    override fun receiveGlobalUpdate() {
        // Re-applies the toolbar styling whenever a global design update is delivered to this
        // receiver.
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_toolbar), false)
    }

    override fun onDestroy() {
        // Pairs with startReceiver in onCreate, so the activity no longer receives design updates
        // once it is being destroyed.
        stopReceiver(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_toolbar), false)
        // Shows the up arrow; tapping it reaches onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        startReceiver(this)
        ShutdownReceiver.addListener(this)

        // Throws if no account is current; the screen relies on one being selected.
        val currentAccount = Fluce.accountHandler.currentAccount!!

        // get the url of the user based on their FluceUser instance
        val imageUrl = if (currentAccount.fluceUser == null) {
            "https://twitter.com/${currentAccount.screenName}/profile_image?size=original"
        } else {
            // Asks for a larger size of the stored picture by swapping the size suffix, so a url
            // ending in "abc_normal.jpg" becomes "abc_400x400.jpg". A url without "_normal" is
            // used unchanged. Without a FluceUser, the picture is requested by screen name
            // instead.
            currentAccount.fluceUser!!.profilePicture.url.replace("_normal", "_400x400")
        }

        findViewById<ImageView>(R.id.settings_profile_picture).placeProfilePicture(this, imageUrl)

        // add the user's profile view if it's a registered FluceUser
        if (currentAccount.fluceUser != null) {
            // The profile view is attached to the picture's parent layout and is only added for
            // accounts that have a FluceUser.
            findViewById<ImageView>(R.id.settings_profile_picture).appendProfileView(this, currentAccount.fluceUser!!, findViewById<ImageView>(R.id.settings_profile_picture).parent as ViewGroup)
        }

        // Falls back to the account's own screen name when there is no FluceUser, so the name line
        // is never left empty.
        findViewById<CustomizableTextView>(R.id.settings_name).text = currentAccount.fluceUser?.name ?: currentAccount.screenName
        // Uses the same fallback as the name line, with "@" prepended.
        findViewById<CustomizableTextView>(R.id.settings_screen_name).text = "@${currentAccount.fluceUser?.screenName ?: currentAccount.screenName}"

        // add all of the categories and settings to the list of settings
        settings.forEach { setting ->

            // create the separator if it exists
            if (setting.separatorTitle != -1) {
                // Inflated with a null parent and only attached to the settings list further down.
                val separatorView = layoutInflater.inflate(R.layout.view_setting_separator, null)
                // When an entry asks for no line, the line is set to GONE, so it takes no space
                // and only the title shows.
                if (!setting.separatorLine) {
                    separatorView.findViewById<CustomizableLinearLayout>(R.id.separator_line).visibility = View.GONE
                }
                separatorView.findViewById<CustomizableTextView>(R.id.separator_title).text = getString(setting.separatorTitle)

                // Added before the entry's own row, so the header sits directly above the row it
                // introduces.
                findViewById<LinearLayout>(R.id.settings_setting_list).addView(separatorView)
            }

            // create the entry view that opens the setting's activity
            val activityClass = setting.activityClass

            val topView = layoutInflater.inflate(R.layout.view_setting, null)
            topView.findViewById<CustomizableImageView>(R.id.setting_icon).setImageResource(setting.icon)
            topView.findViewById<CustomizableTextView>(R.id.setting_title).text = resources.getString(setting.title)
            topView.findViewById<CustomizableTextView>(R.id.setting_description).text = resources.getString(setting.description)
            topView.setOnClickListener {
                // Opens the entry's activity and then plays the enter transition.
                startActivity(Intent(this, activityClass))
                appendEnterTransition()
            }

            findViewById<LinearLayout>(R.id.settings_setting_list).addView(topView)

        }

        // Called once, after every separator and row has been added, so all the views inflated
        // above are inside the group passed to the design handler.
        Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_setting_list))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition()
    }

    /**
     * Treats the toolbar's up button like the back key, so both play the leave transition; every
     * other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    /**
     * Holds the metadata of a single setting entry
     */
    class Setting(
            val icon: Int,
            val title: Int,
            val description: Int,
            val activityClass: Class<out AppCompatActivity>,
            val separatorTitle: Int = -1,
            val separatorLine: Boolean = false)

}
