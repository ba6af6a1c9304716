/*
 * Shows the profile of a chat partner passed in the intent extras: a serializable FluceUser under
 * "user" and an optional "lastSeen" string. It fills in the picture, name, @screen name and last
 * seen. It then adds a labelled options list whose single item opens the full profile through
 * OpenProfileAction. The up button and back both go through onBackPressed, which adds the leave
 * transition.
 */
package pridaza.fluce.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.utilities.Utils

/**
 *  Direct message user profile info
 */
class DirectMessageChatUserActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_message_chat_user)

        // prepare view
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.chat_user_toolbar), false)
        // Enables the up arrow, whose click arrives as android.R.id.home in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Without a "user" extra, the layout keeps its defaults and no option items are added.
        if (intent.hasExtra("user")){
            // The cast throws if the extra is not a FluceUser, and originalUrl!! below throws if
            // the picture has no URL.
            val user = intent.getSerializableExtra("user") as FluceUser
            var lastSeen : String? = null
            if (intent.hasExtra("lastSeen")){
                lastSeen = intent.getStringExtra("lastSeen")
            }

            findViewById<ImageView>(R.id.chat_user_profile_picture).placeProfilePicture(this, user.profilePicture.originalUrl!!)
            findViewById<CustomizableTextView>(R.id.chat_user_name).text = user.name
            findViewById<CustomizableTextView>(R.id.chat_user_screen_name).text = "@${user.screenName}"

            // The last-seen row is hidden entirely when no "lastSeen" extra was passed.
            if (lastSeen == null){
                findViewById<CustomizableTextView>(R.id.chat_user_last_seen).visibility = View.GONE
            }
            else {
                findViewById<CustomizableTextView>(R.id.chat_user_last_seen).text = lastSeen
            }

            // Buttons
            findViewById<LinearLayout>(R.id.chat_user_list).addView(Utils.createLabelItem(this,getString(R.string.direct_message_user_label_options)))
            // Show user
            findViewById<LinearLayout>(R.id.chat_user_list).addView(Utils.createTextFrameItem(this, getString(R.string.direct_message_user_show_user),
                    null, OpenProfileAction(user)))

            // Called after both rows are added, so the group it receives already contains them.
            Fluce.designHandler.updateViewGroup(findViewById(R.id.chat_user_list))
        }
    }

    /**
     *  Open profile action
     */
    private inner class OpenProfileAction(private val user : FluceUser) : (View) -> Unit{
        override fun invoke(p1: View) {
            Utils.openUserProfile(this@DirectMessageChatUserActivity, user)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home -> {
                // Routing up through onBackPressed gives it the same leave transition as the back
                // key.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The leave transition is appended after super.onBackPressed has handled the back press.
        super.onBackPressed()

        // End transition
        appendLeaveTransition(this)
    }
}
