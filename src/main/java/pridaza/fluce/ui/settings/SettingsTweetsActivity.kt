/*
 * Builds the tweet settings screen as one vertical list of section labels, on/off toggles and one
 * emoji set picker. Each row starts from the current entry in the shared Fluce.settings map, and
 * its callback writes a new Setting back to that map under the same key. Nothing is saved while
 * the screen is open; the in-memory map changes right away. onDestroy checks two flags to decide
 * whether to save and refresh the timelines, and whether to show a toast about the emoji set. Rows
 * appear in the order of the addView calls.
 */
package pridaza.fluce.ui.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceSettings
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils

import org.jetbrains.anko.doAsync

class SettingsTweetsActivity : SettingsActivity() {

    /**
     * Set by every row callback and read only in onDestroy, so any number of edits leads to one
     * save and one timeline refresh.
     */
    private var changes = false
    /**
     * Set only by the emoji set picker; it only controls the toast in onDestroy and has no effect
     * on saving.
     */
    private var emojisUpdated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call, or the toolbar and list lookups
        // find nothing.
        setContentView(R.layout.activity_settings_list)
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)
        // The !! means onCreate throws if no action bar exists by this point, so toolbar setup
        // must come first.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)
        // Section header for the content group; the list container is looked up again by id for
        // every row rather than kept in a field.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createLabelItem(this, getString(R.string.tweet_settings_label_content), false, null, true)
        )

        // Each toggle reads its starting value with !! and a Boolean cast, so a missing key throws
        // NullPointerException and a non-Boolean value throws ClassCastException. The key string
        // is written once for the lookup and twice in the callback, and all three must match.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_relative_time_title)
                , getString(R.string.tweet_settings_relative_time_description)
                , Fluce.settings.settings["tweetRelativeTime"]!!.value as Boolean, {
            changes = true
            // A fresh Setting replaces the map entry instead of changing the old object, so
            // anything still holding the old Setting keeps the old value.
            Fluce.settings.settings["tweetRelativeTime"] = FluceSettings.Setting("tweetRelativeTime", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_separate_replies_title)
                , getString(R.string.tweet_settings_separate_replies_description)
                , Fluce.settings.settings["tweetSeparateReplies"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetSeparateReplies"] = FluceSettings.Setting("tweetSeparateReplies", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_show_sensitive_title)
                , getString(R.string.tweet_settings_show_sensitive_description)
                , Fluce.settings.settings["tweetShowSensitive"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetShowSensitive"] = FluceSettings.Setting("tweetShowSensitive", it)
        }))

        // Starts the appearance group; this label call passes only the context and the text.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this
                , getString(R.string.tweet_settings_label_appearance)))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_bold_name_title)
                , getString(R.string.tweet_settings_bold_name_description)
                , Fluce.settings.settings["boldName"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["boldName"] = FluceSettings.Setting("boldName", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_circular_profile_picture_title)
                , getString(R.string.tweet_settings_circular_profile_picture_description)
                , Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetCircularProfilePicture"] = FluceSettings.Setting("tweetCircularProfilePicture", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_right_align_action_title)
                , getString(R.string.tweet_settings_right_align_action_description)
                , Fluce.settings.settings["tweetAlignRightAction"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetAlignRightAction"] = FluceSettings.Setting("tweetAlignRightAction", it)
        }))

        // The current value must be stored as an Int, and it is paired with the list of names from
        // exportEmojiSetNames. The callback stores whatever Int the picker returns under emojiSet
        // without checking its range.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createSwitchItem(this
                , getString(R.string.tweet_settings_emoji_set_title)
                , getString(R.string.tweet_settings_emoji_set_description)
                , getString(R.string.tweet_settings_emoji_set_dialog_title)
                ,Fluce.settings.settings["emojiSet"]!!.value as Int
                ,Fluce.settings.exportEmojiSetNames(), {
            // Both flags are set here: emojisUpdated only triggers the toast, and changes still
            // drives saving and refresh.
            emojisUpdated = true
            changes = true
            Fluce.settings.settings["emojiSet"] = FluceSettings.Setting("emojiSet", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_stars_title)
                , getString(R.string.tweet_settings_tweet_stars_description)
                , Fluce.settings.settings["tweetStars"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetStars"] = FluceSettings.Setting("tweetStars", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_counters_title)
                , getString(R.string.tweet_settings_tweet_counters_description)
                , Fluce.settings.settings["tweetCounters"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetCounters"] = FluceSettings.Setting("tweetCounters", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_trim_counters_title)
                , getString(R.string.tweet_settings_tweet_trim_counters_description)
                , Fluce.settings.settings["tweetTrimBigNumbers"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetTrimBigNumbers"] = FluceSettings.Setting("tweetTrimBigNumbers", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_verified_icon_title)
                , getString(R.string.tweet_settings_verified_icon_description)
                , Fluce.settings.settings["tweetVerifiedIcon"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetVerifiedIcon"] = FluceSettings.Setting("tweetVerifiedIcon", it)
        }))

        // Starts the group for options of the single tweet view.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this
                , getString(R.string.tweet_settings_label_tweet_view)))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_full_date_title)
                , getString(R.string.tweet_settings_tweet_full_date_description)
                , Fluce.settings.settings["tweetFullDate"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetFullDate"] = FluceSettings.Setting("tweetFullDate", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_source_title)
                , getString(R.string.tweet_settings_tweet_source_description)
                , Fluce.settings.settings["tweetShowSource"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetShowSource"] = FluceSettings.Setting("tweetShowSource", it)
        }))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this
                , getString(R.string.tweet_settings_tweet_replies_separator_title)
                , getString(R.string.tweet_settings_tweet_replies_separator_description)
                , Fluce.settings.settings["tweetRepliesSeparator"]!!.value as Boolean, {
            changes = true
            Fluce.settings.settings["tweetRepliesSeparator"] = FluceSettings.Setting("tweetRepliesSeparator", it)
        }))

        // Runs once after every row has been added, so it reaches all of them; a row added after
        // this line would skip this pass.
        Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_default_list))
    }

    override fun onDestroy() {
        // The save runs on a background thread through doAsync, and updateTimelines is called
        // right away without waiting for it. The timelines still see the new values because the
        // in-memory map was already updated by the callbacks.
        if (changes) {
            doAsync { Fluce.settings.saveSettings() }
            // The !! throws if launcherActivity is null when this screen closes.
            Fluce.launcherActivity!!.updateTimelines()
        }
        if (emojisUpdated) {
            // The toast is shown while the activity is being destroyed, before super.onDestroy,
            // using this activity as its context.
            Toast.makeText(this, getString(R.string.tweet_settings_emoji_dialog_toast), Toast.LENGTH_SHORT).show()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow is sent to onBackPressed, so it behaves like the back button;
        // leaving the screen this way still goes through onDestroy above. All other items go to
        // the superclass.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
