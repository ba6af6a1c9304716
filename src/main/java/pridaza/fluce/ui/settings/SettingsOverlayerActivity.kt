/*
 * Builds a settings screen with three sections: user, direct message and image previews. Each
 * section has an enable toggle and a blur toggle for its overlay. Every toggle writes its state
 * straight into the shared Fluce.settings.settings map and marks the screen as changed. When the
 * activity is destroyed, a changed screen saves the settings in the background and asks the
 * launcher activity to refresh its timelines.
 */
package pridaza.fluce.ui.settings

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceSettings.Setting
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync

/**
 * This activity lets the user enable or disable the
 * user, direct message and image preview overlays
 * and their blur.
 *
 * Each change is put into the settings object right
 * away; the settings are saved when the activity
 * gets destroyed.
 */
class SettingsOverlayerActivity : SettingsActivity(){

    /**
     * Set by any toggle event, even one that is switched back to its starting state; onDestroy
     * reads it to decide whether to save and refresh.
     */
    private var changes = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)

        Utils.prepareView(this, findViewById(R.id.settings_default_toolbar), false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        val activity = this

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(activity, getString(R.string.overlay_settings_profile_title), false, null, true))

        // Each starting state is read with !! and cast with as Boolean, so a missing key throws a
        // NullPointerException and a non-Boolean value throws a ClassCastException here.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_enable_title), getString(R.string.overlay_settings_enable_description), (Fluce.settings.settings["overlayUserPreview"]!!.value as Boolean), {
                checked ->
                changes = true
                // The map entry is replaced by a new Setting rather than changed in place, and the
                // name inside the Setting is the same string as the map key.
                Fluce.settings.settings["overlayUserPreview"] = Setting("overlayUserPreview", checked)
            })
        )

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_blur_title), getString(R.string.overlay_settings_blur_description), (Fluce.settings.settings["overlayUserPreviewBlur"]!!.value as Boolean), {
                checked ->
                changes = true
                Fluce.settings.settings["overlayUserPreviewBlur"] = Setting("overlayUserPreviewBlur", checked)
            })
        )

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(activity, getString(R.string.overlay_settings_direct_message_title)))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_enable_title), getString(R.string.overlay_settings_enable_description), (Fluce.settings.settings["overlayChatPreview"]!!.value as Boolean), {
                checked ->
                changes = true
                Fluce.settings.settings["overlayChatPreview"] = Setting("overlayChatPreview", checked)
            })
        )

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_blur_title), getString(R.string.overlay_settings_blur_description), (Fluce.settings.settings["overlayChatPreviewBlur"]!!.value as Boolean), {
                checked ->
                changes = true
                Fluce.settings.settings["overlayChatPreviewBlur"] = Setting("overlayChatPreviewBlur", checked)
            })
        )

        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(activity, getString(R.string.overlay_settings_images_title)))

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_enable_title), getString(R.string.overlay_settings_enable_description), (Fluce.settings.settings["overlayMediaPreview"]!!.value as Boolean), {
                checked ->
                changes = true
                Fluce.settings.settings["overlayMediaPreview"] = Setting("overlayMediaPreview", checked)
            })
        )

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTogglerItem(activity, getString(R.string.overlay_settings_blur_title), getString(R.string.overlay_settings_blur_description), (Fluce.settings.settings["overlayMediaPreviewBlur"]!!.value as Boolean), {
                checked ->
                changes = true
                Fluce.settings.settings["overlayMediaPreviewBlur"] = Setting("overlayMediaPreviewBlur", checked)
            })
        )

        // Applies the design to every row at once, so it must come after the last addView.
        Fluce.designHandler.updateViewGroup(findViewById(R.id.settings_default_list))
    }

    override fun onDestroy() {
        // When nothing was toggled, neither the save nor the timeline refresh happens.
        if (changes) {
            // Anko's doAsync runs the save off the main thread, and the timelines are refreshed
            // without waiting for it to finish.
            doAsync {
                Fluce.settings.saveSettings()
            }
            // The !! throws if no launcher activity is set when this screen is destroyed after a
            // change.
            Fluce.launcherActivity!!.updateTimelines()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow is handled like the back button, and returning true marks the
            // event as consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
