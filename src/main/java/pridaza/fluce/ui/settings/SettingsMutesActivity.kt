/*
 * Shows the mutes of the current account in four groups (users, hashtags, keywords and apps) and
 * lets the user remove or add them. redraw builds the whole list from the account's MuteCenter:
 * each group gets a label, one row per mute that unmutes on click, and an add row that opens
 * SettingsMuteSelectionActivity with a "type" extra. When that screen returns RESULT_OK,
 * onActivityResult calls redraw again, so added mutes appear by rebuilding the list rather than by
 * inserting rows.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.MuteHandler
import pridaza.fluce.utilities.Utils

class SettingsMutesActivity: SettingsActivity() {

    /**
     * Activity reference that the click lambdas use as the Intent context and as the receiver of
     * appendEnterTransition.
     */
    private val instance = this

    /**
     * Request codes for the selection screen; onActivityResult does not check them, so any one
     * only marks which add row was used.
     */
    private val resultUser = 11
    private val resultHashtag = 12
    private val resultKeyword = 13
    private val resultApp = 14

    /**
     * Set on every redraw from the current account, so unmute clicks always act on the MuteCenter
     * the list was built from.
     */
    lateinit var muteCenter: MuteHandler.MuteCenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The shared settings list layout; all rows go into its settings_default_list container.
        setContentView(R.layout.activity_settings_list)

        Utils.prepareView(
            this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar),
            false
        )

        // Relies on an action bar existing here; the up arrow is handled in onOptionsItemSelected
        // as a back press.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        // The first build of the list, done only after the layout and toolbar are ready because it
        // looks up views from them.
        redraw()

    }

    /**
     * Rebuilds the list in a fixed order: label, existing mutes, then the add row, for each group.
     * Safe to call repeatedly, since it clears the container first.
     */
    fun redraw() {

        // Throws if no account is current, because of the !!.
        muteCenter = Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid)

        // Clearing first keeps a repeated redraw from duplicating rows.
        findViewById<LinearLayout>(R.id.settings_default_list).removeAllViews()

        // Same reference as instance; passed as the context for the rows it creates.
        val activity = this

        //User

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createLabelItem(
                this,
                getString(R.string.mutes_label_user),
                false,
                null,
                true
            )
        )

        // One row per muted user, shown with an "@" before the screen name.
        muteCenter.userMutes.forEach { userMute ->
            findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTextFrameItem(
                    activity,
                    "@" + userMute.screenName,
                    getString(R.string.mutes_click_unmute),
                    {
                        // Unmutes by user id, not by the screen name shown.
                        muteCenter.unmuteUser(userMute.userid)

                        // Removes only the view given to the callback, so the list updates without
                        // a full redraw and the other rows keep their place.
                        findViewById<LinearLayout>(R.id.settings_default_list).removeView(it)
                    }
                )
            )
        }

        // The add row has no subtitle and a plus icon. Its false argument differs from the mute
        // rows, which leave that parameter at its default.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTextFrameItem(
                activity,
                getString(R.string.mutes_user_add),
                null,
                {
                    val intent = android.content.Intent(instance, SettingsMuteSelectionActivity::class.java)

                    // The "type" extra tells the selection screen which kind of mute to add; the
                    // other groups pass "hashtag", "keyword" and "app".
                    intent.putExtra("type", "user")

                    startActivityForResult(intent, resultHashtag)

                    instance.appendEnterTransition()
                },
                false,
                R.drawable.plus
            )
        )

        //Hashtags

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createLabelItem(
                this,
                getString(R.string.mutes_label_hashtags)
            )
        )

        // Hashtag rows show a "#" before the stored hashtag, and unmuting uses the stored hashtag
        // as is.
        muteCenter.hashtagMutes.forEach { hashtagMute ->
            findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTextFrameItem(
                    activity,
                    "#" + hashtagMute.hashtag,
                    getString(R.string.mutes_click_unmute),
                    {
                        muteCenter.unmuteHashtag(hashtagMute.hashtag)

                        findViewById<LinearLayout>(R.id.settings_default_list).removeView(it)
                    }
                )
            )
        }

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTextFrameItem(
                activity,
                getString(R.string.mutes_hashtag_add),
                null,
                {
                    val intent = android.content.Intent(instance, SettingsMuteSelectionActivity::class.java)

                    intent.putExtra("type", "hashtag")

                    startActivityForResult(intent, resultHashtag)

                    instance.appendEnterTransition()
                },
                false,
                R.drawable.plus
            )
        )

        //Keywords
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createLabelItem(
                this,
                getString(R.string.mutes_label_keywords)
            )
        )

        // Keywords and apps are shown exactly as stored and are unmuted by that same string.
        muteCenter.keywordMutes.forEach { keywordMute ->
            findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTextFrameItem(
                    activity,
                    keywordMute.keyword,
                    getString(R.string.mutes_click_unmute),
                    {
                        muteCenter.unmuteKeyword(keywordMute.keyword)

                        findViewById<LinearLayout>(R.id.settings_default_list).removeView(it)
                    }
                )
            )
        }

        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTextFrameItem(
                activity,
                getString(R.string.mutes_keyword_add),
                null,
                {
                    val intent = android.content.Intent(instance, SettingsMuteSelectionActivity::class.java)

                    intent.putExtra("type", "keyword")

                    startActivityForResult(intent, resultKeyword)

                    instance.appendEnterTransition()
                },
                false,
                R.drawable.plus
            )
        )

        //Apps
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createLabelItem(
                this,
                getString(R.string.mutes_label_apps)
            )
        )

        muteCenter.appMutes.forEach { appMute ->
            findViewById<LinearLayout>(R.id.settings_default_list).addView(
                Utils.createTextFrameItem(
                    activity,
                    appMute.app,
                    getString(R.string.mutes_click_unmute),
                    {
                        muteCenter.unmuteApp(appMute.app)

                        findViewById<LinearLayout>(R.id.settings_default_list).removeView(it)
                    }
                )
            )
        }

        // Last add row. Nothing follows it except the styling pass.
        findViewById<LinearLayout>(R.id.settings_default_list).addView(
            Utils.createTextFrameItem(
                activity,
                getString(R.string.mutes_app_add),
                null,
                {
                    val intent = android.content.Intent(instance, SettingsMuteSelectionActivity::class.java)

                    intent.putExtra("type", "app")

                    startActivityForResult(intent, resultApp)

                    instance.appendEnterTransition()
                },
                false,
                R.drawable.plus
            )
        )

        // Runs after every row has been added, so the design handler's styling reaches all of
        // them, including newly added mutes.
        Fluce.designHandler.updateViewGroup(findViewById(R.id.settings_default_list))

    }

    /**
     * Any result with RESULT_OK rebuilds the list, whatever the request code. A cancelled
     * selection leaves the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        if (resultCode == AppCompatActivity.RESULT_OK) {
            redraw()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only the home/up item is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
