/*
 * Builds the general settings screen as a list of on/off rows, each bound to one Boolean entry in
 * the shared Fluce.settings map. Each row reads its starting state from the map, and every flip
 * writes a new Setting back into the map and sets a local flag. Nothing is persisted while the
 * screen is open. When the activity is destroyed with the flag set, it saves the settings in the
 * background and asks the launcher activity to refresh its timelines.
 */
package pridaza.fluce.ui.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceSettings
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync

class SettingsGeneralActivity : SettingsActivity() {

    /**
     * Becomes true on any toggle, even one switched back to its original state, and is read only
     * in onDestroy.
     */
    private var changes = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_list)

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)
        // The !! throws unless an action bar is set once prepareView has run.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        // The !! and the Boolean cast require the key to exist and to hold a Boolean; otherwise
        // onCreate throws before the screen appears.
        run {
            var list = findViewById<LinearLayout>(R.id.settings_default_list)
            val title = getString(R.string.tweet_settings_inapp_browser_title)
            val description = getString(R.string.tweet_settings_inapp_browser_description)
            val value = Fluce.settings.settings.get("inAppBrowser")!!.value as Boolean
            // The callback replaces the map entry with a new Setting under the same key, so the
            // change lives only in memory until onDestroy.
            list.addView(Utils.createTogglerItem(this, title, description, value, { value ->
                changes = true
                run {
                    Fluce.settings.settings.put("inAppBrowser", FluceSettings.Setting("inAppBrowser", value))
                }
            }))
        }
        run {
            var list = findViewById<LinearLayout>(R.id.settings_default_list)
            val title = getString(R.string.tweet_settings_light_mode_title)
            val description = getString(R.string.tweet_settings_light_mode_description)
            val value = Fluce.settings.settings["tweetLightmode"]!!.value as Boolean
            list.addView(Utils.createTogglerItem(this, title, description, value, { value ->
                changes = true
                run {
                    Fluce.settings.settings.put("tweetLightmode", FluceSettings.Setting("tweetLightmode", value))
                }
            }))
        }
        run {
            var list = findViewById<LinearLayout>(R.id.settings_default_list)
            val title = getString(R.string.tweet_settings_show_screen_name_title)
            val description = getString(R.string.tweet_settings_show_screen_name_description)
            val value = Fluce.settings.settings["homeShowScreenname"]!!.value as Boolean
            list.addView(Utils.createTogglerItem(this, title, description, value, { value ->
                changes = true
                run {
                    Fluce.settings.settings.put("homeShowScreenname", FluceSettings.Setting("homeShowScreenname", value))
                }
            }))
        }
        run {
            var list = findViewById<LinearLayout>(R.id.settings_default_list)
            val title = getString(R.string.settings_media_retweets_title)
            val description = getString(R.string.settings_media_retweets_description)
            // Uses the same row pattern as above; rows appear in the list in the order they are
            // added.
            val value = Fluce.settings.settings["userMediaRetweets"]!!.value as Boolean
            list.addView(Utils.createTogglerItem(this, title, description, value, { value ->
                changes = true
                run {
                    Fluce.settings.settings.put("userMediaRetweets", FluceSettings.Setting("userMediaRetweets", value))
                }
            }))
        }
        run {
            var list = findViewById<LinearLayout>(R.id.settings_default_list)
            val title = getString(R.string.tweet_settings_hide_scroll_title)
            val description = getString(R.string.tweet_settings_hide_scroll_description)
            val value = Fluce.settings.settings["hideScroll"]!!.value as Boolean
            list.addView(Utils.createTogglerItem(this, title, description, value, { value ->
                changes = true
                run {
                    Fluce.settings.settings.put("hideScroll", FluceSettings.Setting("hideScroll", value))
                }
            }))
        }

        // Runs after all five rows are added, so the design update covers every row.
        Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_default_list))
    }

    override fun onDestroy() {
        if (changes) {
            // The save runs off the main thread, so teardown does not wait for storage.
            doAsync {
                Fluce.settings.saveSettings()
            }
            // Called right after the save is started, without waiting for it to finish; the !!
            // throws if no launcher activity is set.
            Fluce.launcherActivity!!.updateTimelines()
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow is treated as a back press, and returning true marks the item
            // as handled.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
