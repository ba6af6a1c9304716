/*
 * Builds a settings screen of on/off toggles for tweet modules and a coloured-quote option, all
 * read from and written to the shared Fluce.settings map. Each toggle's callback replaces its
 * entry with a new FluceSettings.Setting under the same key and sets the changes flag. Nothing is
 * saved while the screen is open. When the activity is destroyed, a true flag triggers a
 * background save and a timeline refresh on the launcher activity. The edits therefore take effect
 * in memory at once but reach storage only on exit.
 */
package pridaza.fluce.ui.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceSettings
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils

import org.jetbrains.anko.doAsync

/**
 * Builds on SettingsActivity. It keeps one piece of state, the changes flag, shared between the
 * toggle callbacks and onDestroy.
 */
class SettingsModulesActivity : pridaza.fluce.ui.settings.SettingsActivity() {

    //
    // Attributes

    private var changes = false

    //
    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class must finish its setup before any layout or action-bar work below.
        super.onCreate(savedInstanceState)

        // This layout supplies the toolbar and the settings_default_list container. Every toggle
        // and label is appended to that container in the order written, so this call must come
        // before any findViewById lookup.
        setContentView(R.layout.activity_settings_list)

        // The toolbar found in the just-inflated layout is passed along with false. This runs
        // before the action bar is touched on the next lines.
        Utils.prepareView(
                this,
                findViewById<CustomizableToolbar>(R.id.settings_default_toolbar),
                false
        )

        // supportActionBar!! throws if the activity has no action bar by now. Enabling the home
        // arrow is what produces the android.R.id.home item handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The subtitle shows the general settings title, so this screen reads as a section of the
        // settings area.
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        //
        // Tweet Settings Load Meta

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(
                this,
                getString(R.string.tweet_settings_load_meta_title),
                getString(R.string.tweet_settings_load_meta_description),
                Fluce.settings.settings["tweetWebsiteMeta"]!!.value as Boolean
            , { v -> changes = true; Fluce.settings.settings["tweetWebsiteMeta"] = FluceSettings.Setting("tweetWebsiteMeta", v)
            })
        )

        //
        // Tweet Settings Show Quote

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTogglerItem(
                        this,
                        getString(R.string.tweet_settings_label_module_quote_title),
                        getString(R.string.tweet_settings_label_module_quote_description),
                        Fluce.settings.settings["tweetShowQuotes"]!!.value as Boolean
                , { v -> changes = true; Fluce.settings.settings["tweetShowQuotes"] = FluceSettings.Setting("tweetShowQuotes", v) })
        )
        //
        // Tweet Settings Show Swarm

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTogglerItem(
                        this,
                        getString(R.string.tweet_settings_label_module_swarm_title),
                        getString(R.string.tweet_settings_label_module_swarm_description),
                        Fluce.settings.settings["tweetShowSwarm"]!!.value as Boolean
                , { v -> changes = true; Fluce.settings.settings["tweetShowSwarm"] = FluceSettings.Setting("tweetShowSwarm", v) })
        )

        //
        // Tweet Settings Show Spotify

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTogglerItem(
                        this,
                        getString(R.string.tweet_settings_label_module_spotify_title),
                        getString(R.string.tweet_settings_label_module_spotify_description),
                        Fluce.settings.settings["tweetShowSpotify"]!!.value as Boolean
                , { v -> changes = true; Fluce.settings.settings["tweetShowSpotify"] = FluceSettings.Setting("tweetShowSpotify", v)})
        )

        //
        // Tweet Settings Show Youtube

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTogglerItem(
                        this,
                        getString(R.string.tweet_settings_label_module_youtube_title),
                        getString(R.string.tweet_settings_label_module_youtube_description),
                        Fluce.settings.settings["tweetShowYoutube"]!!.value as Boolean
                , { v -> changes = true; Fluce.settings.settings["tweetShowYoutube"] = FluceSettings.Setting("tweetShowYoutube", v)})
        )

        //
        // Labels

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createLabelItem(
                        this,
                        getString(R.string.tweet_settings_label_module_quote)
                )
        )

        //
        // Colored Quotes

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTogglerItem(
                        this,
                        getString(R.string.tweet_settings_quote_color_title),
                        getString(R.string.tweet_settings_quote_color_description),
                        Fluce.settings.settings["moduleQuoteProfileColor"]!!.value as Boolean
                , { v -> changes = true; Fluce.settings.settings["moduleQuoteProfileColor"] = FluceSettings.Setting("moduleQuoteProfileColor", v)})
        )

        //
        // Set theme

        Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_default_list) as ViewGroup)
    }

    /**
     * Changes are flushed here rather than per toggle, so several edits cost one save and one
     * refresh.
     */
    override fun onDestroy() {
        // The flag is never reset. A toggle switched on and back off still counts as a change, and
        // the save and refresh run anyway.
        if (changes) {
            // saveSettings runs off the main thread. The map already holds the new values from the
            // callbacks, so the refresh below does not wait for the save to finish.
            doAsync { Fluce.settings.saveSettings() }
            // launcherActivity!! throws if it is null when a change was made. The refresh lets
            // timelines pick up the new module choices.
            Fluce.launcherActivity!!.updateTimelines()
        }

        // Called after the flush so the base class tears down last.
        super.onDestroy()
    }

    //
    // Options menu

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Only the home arrow is handled here.
        when (item.itemId) {
            android.R.id.home -> {
                // Treating the arrow like the back button finishes the activity, which leads to
                // onDestroy and the save.
                onBackPressed()
                // Returning true marks the item as consumed, so the superclass never sees it.
                return true
            }
        }

        // Every other item is left to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
