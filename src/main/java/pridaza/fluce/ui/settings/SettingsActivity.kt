package pridaza.fluce.ui.settings

import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import pridaza.fluce.appendLeaveTransition

// Base of the settings screens: each sets activity_settings_list itself; Home and Back leave with the leave transition
open class SettingsActivity : AppCompatActivity() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition()
    }
}
