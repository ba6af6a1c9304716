/*
 * Builds an About screen by appending tappable rows to a list in the settings layout, each made by
 * Utils.createTextFrameItem from a title, a value or description and a click action. Some rows
 * open a web page or a user profile screen, some do nothing, and two count taps to trigger small
 * hidden reactions. After all rows exist, the design handler is applied to the whole list, and the
 * toolbar's up button closes the screen.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceConfiguration
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.utilities.Utils
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_settings_list.*

class SettingsAboutActivity : AppCompatActivity() {

    // Tap count for the version row, never reset, so its reaction fires only on the third tap of
    // this activity instance; a recreated activity starts again at zero.
    var versionCounter = 0
    // Tap count for the build row, read by its click action to choose a countdown or final
    // message; it is also never reset.
    var buildCounter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)
        // Must follow setContentView, because the synthetic toolbar and list views are looked up
        // in the inflated layout; the action bar is then expected to be non-null.
        Utils.prepareView(this,
                settings_default_toolbar as CustomizableToolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        settings_default_list.addView(Utils.createTextFrameItem(
                this, getString(R.string.settings_about_version), "1.1.2", {
            ++versionCounter
            // An exact match, so taps four and later do nothing more.
            if (versionCounter == 3) {
                runOnUiThread {
                    // 540 degrees is one and a half turns, which leaves the window upside down.
                    window.decorView.animate().rotation(540f).setDuration(1200).start()
                    Toast.makeText(this, "You messed up!", Toast.LENGTH_SHORT).show()
                }
            }
        }))
        settings_default_list.addView(Utils.createTextFrameItem(
                this, getString(R.string.settings_about_build), String.format("%04d", 19), {
            ++buildCounter
            // Taps four, five and six show 3, 2 and 1, computed as 7 minus the count.
            if (4 <= buildCounter && 6 >= buildCounter)
                runOnUiThread {
                    Toast.makeText(
                            this, "${7 - buildCounter}...", Toast.LENGTH_SHORT).show()
                }
            // The seventh tap ends the countdown; from tap eight on, no message appears.
            if (buildCounter == 7)
                runOnUiThread {
                    Toast.makeText(
                            this, "Ooops, nothing available :/", Toast.LENGTH_SHORT).show()
                }
        }))
        settings_default_list.addView(Utils.createTextFrameItem(
                this, getString(R.string.settings_about_release_type), FluceConfiguration.buildType.toString(), {}))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_images_title),
                getString(R.string.settings_about_images_description), {
            Utils.openUrl(this, "https://unsplash.com")
        }))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_icons_title),
                getString(R.string.settings_about_icons_description), {
            Utils.openUrl(this, "https://www.flaticon.com/authors/freepik")
        }))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_app_account_title),
                getString(R.string.settings_about_app_account_description), {
            val intent = Intent(this, UserProfileActivity::class.java)
            // The profile to open is passed as a Long under the key "user".
            intent.putExtra("user", 888843620186562561L)
            startActivity(intent)
            appendEnterTransition()
        }))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_developer_title),
                getString(R.string.settings_about_developer_description), {
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("user", 3292060903L)
            startActivity(intent)
            appendEnterTransition()
        }))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_plugins_title),
                getString(R.string.settings_about_plugins_description), {}))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_translation_ge_title),
                getString(R.string.settings_about_translation_ge_description), {
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("user", 2799747621L)
            startActivity(intent)
            appendEnterTransition()
        }))
        settings_default_list.addView(Utils.createTextFrameItem(this,
                getString(R.string.settings_about_thanks_title),
                getString(R.string.settings_about_thanks_description), {}))

        // Runs after every row is added so that the whole list is included in the styling pass.
        Fluce.designHandler.updateViewGroup(settings_default_list)
    }

    // Only the toolbar up item is handled here; it acts like the back button and reports the event
    // as consumed, while other items go to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
