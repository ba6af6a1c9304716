/*
 * Builds a screen for adding one mute rule for the current account, with the kind of rule chosen
 * by the "type" intent extra: user, app, hashtag or keyword. Each kind adds a text input row.
 * User, app and hashtag also add a label and a list of suggestions drawn from the current home
 * timeline, skipping entries that are already muted. Entering text or tapping a suggestion writes
 * the rule to the shared mute center. The screen then returns RESULT_OK with an empty intent and
 * finishes, so the calling screen can refresh its list.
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
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync

/**
 * Uses the shared settings list layout, filling its LinearLayout with rows created by Utils
 * instead of using an adapter.
 */
class SettingsMuteSelectionActivity : SettingsActivity() {

    /**
     * Gives the lambdas an explicit handle to the activity, since inside receiver lambdas such as
     * the doAsync block `this` refers to the receiver instead.
     */
    private val instance = this
    /**
     * Resolved when the activity object is constructed, so a current account must already exist or
     * the `!!` throws before onCreate runs.
     */
    private val muteCenter = Fluce.muteHandler.getMuteCenter(Fluce.accountHandler.currentAccount!!.userid)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_list)

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.subtitle = resources.getString(R.string.settings_title)

        // Without a "type" extra there is nothing to show, so the activity closes right away; an
        // unknown type leaves only the empty styled list.
        if (intent.hasExtra("type")) {
            when (intent.getStringExtra("type")) {
                "user" -> {
                    title = getString(R.string.mutes_user_add)
                    val recentUsers: ArrayList<FluceUser> = ArrayList()
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextInputItem(instance, getString(R.string.mutes_insert), getString(R.string.mutes_insert_users), getString(R.string.mutes_insert_users), "", { text ->
                        val screenName = text.replace("@", "")
                        val dialogBuilder = AlertDialog.Builder(this)
                        dialogBuilder.setTitle(R.string.searching_user)
                        dialogBuilder.setMessage(R.string.searching_user_message)
                        // Not cancelable, so the blocking dialog stays up until the lookup
                        // callback dismisses it.
                        dialogBuilder.setCancelable(false)
                        val dialog = dialogBuilder.show()
                        // Look up the user by screen name in the background
                        doAsync {
                            // The lookup runs off the main thread, and its result is posted back
                            // with runOnUiThread before the dialog, toast or finish are touched,
                            // because view and activity calls belong on the main thread. A null
                            // user means the lookup failed, and the screen stays open so the user
                            // can retry.
                            Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, screenName, true, false) { user ->
                                runOnUiThread {
                                    dialog.dismiss()
                                    if (user != null) {
                                        muteCenter.muteUser(user)
                                        // An empty Intent with RESULT_OK is the only signal the
                                        // caller gets that a rule was added.
                                        setResult(Activity.RESULT_OK, Intent())
                                        finish()
                                        appendLeaveTransition()
                                    } else {
                                        Toast.makeText(instance, R.string.searching_user_failed, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }))
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(instance, getString(R.string.mutes_recent_users), false, null, true))
                    // Suggest users from the recent home timeline that are not muted yet
                    Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).tweets.take(100).forEach {
                        // Deduplicates by user id against the suggestions already collected and
                        // against existing user mutes, so each author appears once and muted
                        // authors never appear.
                        if (recentUsers.none { user -> user.id == it.originalUser.id } && !muteCenter.userMutes.any { item -> item.userid == it.originalUser.id }) {
                            recentUsers.add(it.originalUser)
                        }
                    }
                    // Tapping a suggested user mutes that exact user object without a lookup, then
                    // returns the same result as the text path.
                    recentUsers.forEach { user ->
                        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createUserItem(instance, user, { _ ->
                            muteCenter.muteUser(user)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            appendLeaveTransition()
                        }))
                    }
                }
                "app" -> {
                    title = getString(R.string.mutes_app_add)
                    val recentApps: ArrayList<String> = ArrayList()
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextInputItem(instance, getString(R.string.mutes_insert), getString(R.string.mutes_insert_apps), getString(R.string.mutes_insert_apps), "", { text ->
                        muteCenter.muteApp(text)
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }))
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(instance, getString(R.string.mutes_recent_apps), false, null, true))
                    // Suggest client apps from the recent home timeline that are not muted yet
                    Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).tweets.take(200).forEach {
                        // The existing-mute check ignores case, so "App" is hidden if "app" is
                        // muted, but the check against collected suggestions is exact, so sources
                        // that differ only in case can both be listed.
                        if (recentApps.none { item -> item == it.source } && !muteCenter.appMutes.any { item -> item.app!!.toLowerCase() == it.source.toLowerCase() }) {
                            recentApps.add(it.source)
                        }
                    }
                    recentApps.forEach { app ->
                        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextFrameItem(instance, app, getString(R.string.mutes_click_mute), {
                            muteCenter.muteApp(app)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            appendLeaveTransition()
                        }))
                    }
                }
                "hashtag" -> {
                    title = getString(R.string.mutes_hashtag_add)
                    val recentHashtags: ArrayList<String> = ArrayList()
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextInputItem(instance, getString(R.string.mutes_insert), getString(R.string.mutes_insert_hashtag), getString(R.string.mutes_insert_hashtag), "", { text ->
                        val hashtag = text.replace("#", "")
                        muteCenter.muteHashtag(hashtag)
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }))
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(instance, getString(R.string.mutes_recent_hashtags), false, null, true))
                    // Suggest hashtags from the recent home timeline that are not muted yet
                    Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!).tweets.take(150).forEach { tweet ->
                        tweet.hashtagEntities.forEach {
                            val hashtag = it.text.replace("#", "")
                            // As with apps, existing hashtag mutes are matched ignoring case while
                            // duplicate suggestions are matched exactly.
                            if (recentHashtags.none { tag -> tag == hashtag } && !muteCenter.hashtagMutes.any { tag -> tag.hashtag!!.toLowerCase() == hashtag.toLowerCase() }) {
                                recentHashtags.add(hashtag)
                            }
                        }
                    }
                    recentHashtags.forEach { hashtag ->
                        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextFrameItem(instance, "#$hashtag", getString(R.string.mutes_click_mute), {
                            muteCenter.muteHashtag(hashtag)
                            setResult(Activity.RESULT_OK, Intent())
                            finish()
                            appendLeaveTransition()
                        }))
                    }
                }
                "keyword" -> {
                    title = getString(R.string.mutes_keyword_add)
                    findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextInputItem(instance, getString(R.string.mutes_insert), getString(R.string.mutes_insert_keyword), getString(R.string.mutes_insert_keyword), "", { text ->
                        muteCenter.muteKeyword(text)
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }))
                }
            }

            // Runs after the branch has added its rows, so the design handler receives the list
            // with every row already in place.
            Fluce.designHandler.updateViewGroup(findViewById(R.id.settings_default_list))
        } else {
            finish()
        }
    }

    /**
     * Maps the toolbar's up arrow to the normal back behaviour, so leaving this way sets no
     * result.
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
