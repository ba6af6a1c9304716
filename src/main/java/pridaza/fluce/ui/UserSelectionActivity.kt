/*
 * Lets the user pick a Twitter-style user and returns it to the calling activity as the "user"
 * extra with RESULT_OK. There are two ways to choose. A typed name is looked up in the background
 * through Fluce.cache while a dialog blocks input. A list of recent authors from the current
 * account's home timeline is built once in onCreate. Both paths need a current account. They end
 * the activity after the result is set, and the design handler styles every row once they are all
 * added.
 */
package pridaza.fluce.ui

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
import pridaza.fluce.ui.settings.SettingsActivity
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync

// Activity where users can be selected and passed back to the calling activity
class UserSelectionActivity: SettingsActivity() {

    /**
     * Keeps a reference to the activity for use inside the doAsync block, where `this` refers to
     * that lambda's receiver rather than the activity.
     */
    val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Create the activity
        setContentView(R.layout.activity_settings_list)
        val toolbar = findViewById<CustomizableToolbar>(R.id.settings_default_toolbar)

        // Apply the toolbar and enable the up button
        Utils.prepareView(this, toolbar, false)
        // The `!!` throws if no support action bar is set after prepareView.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setTitle(getString(R.string.search_user))

        // Store users in a list to display them later
        val users = ArrayList<FluceUser>()

        // Add an option for inserting a username manually
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextInputItem(
                this,
                getString(R.string.mutes_insert),
                getString(R.string.mutes_insert_users),
                getString(R.string.mutes_insert_users),
                "",
                {
                    // Remove all @ symbols from the entered name
                    val name = it.replace("@", "")

                    // Show progress dialog while searching the user
                    val builder = AlertDialog.Builder(instance)
                    // The lookup dialog is not cancelable, so the user cannot dismiss it while the
                    // search runs. It is closed only in the result callback below.
                    builder.setTitle(R.string.searching_user)
                    builder.setMessage(R.string.searching_user_message)
                    builder.setCancelable(false)
                    // show() returns the dialog, which is kept so the result callback can dismiss
                    // it on either outcome.
                    val progress = builder.show()

                    // Do the lookup asynchronously
                    doAsync {

                        // Get the user from cache
                        Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, name, true, false) {
                            // Handle the result on the UI thread
                            runOnUiThread {
                                // If the user was found, end this activity and pass the user
                                if(it != null) {
                                    // Dismiss progress dialog
                                    progress.dismiss()

                                    // Pass the user to the calling activity
                                    val resultIntent = Intent()
                                    // This reply uses a fresh Intent, so only the found user goes
                                    // back to the caller.
                                    resultIntent.putExtra("user", it)
                                    setResult(Activity.RESULT_OK, resultIntent)
                                    finish()

                                    // Add a leave transition
                                    appendLeaveTransition(instance)
                                }
                                else {
                                    // Dismiss progress dialog, notify the user about failure and stay in this activity
                                    progress.dismiss()
                                    // The activity stays open after a failed lookup, so the user
                                    // can edit the name and try again.
                                    Toast.makeText(instance, R.string.searching_user_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
        ))

        // Add an option for showing recent users
        findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this, getString(R.string.mutes_recent_users), false, null, true))

        // List the recentest users in timeline
        val tweets = Fluce.homeTimelineHandler.getHomeTimeline(Fluce.accountHandler.currentAccount!!)

        // Only the first 100 timeline entries are scanned. Authors are de-duplicated by id and
        // kept in first-seen order, so authors A, B, A give the list [A, B].
        for(tweet in tweets.tweets.take(100)) {
            if(!users.any { it.id == tweet.originalUser.id })
                users.add(tweet.originalUser)
        }

        // Display the collected users
        users.forEach { toFollow ->
            findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createUserItem(this, toFollow) {
                // Submit the user and end this activity
                intent.putExtra("user", toFollow)
                // This reply reuses the activity's own launch intent, so any extras the caller
                // supplied come back alongside "user".
                setResult(Activity.RESULT_OK, intent)
                finish()

                // Add a leave transition
                appendLeaveTransition(this)
            })
        }

        // Apply the design to all appended views
        Fluce.designHandler.updateViewGroup(findViewById(R.id.settings_default_list))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle clicks on up button which will close the current activity
        return when(item.itemId) {
            // The up button behaves like back and returns true to consume the event. Other items
            // go to the superclass.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
