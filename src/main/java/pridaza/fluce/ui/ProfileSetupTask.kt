/*
 * Prepares the profile screen: the toolbar and up navigation, the activity's receiver, a collapse
 * listener on the app bar, and then the user to show. The user comes from the launching intent. A
 * serialized "userItem" is preferred; otherwise a "user" id is looked up through Fluce.cache for
 * the current account. When neither yields a user, the activity finishes with its leave
 * transition. The header listener reads and writes the activity's altPicIn flag.
 */
package pridaza.fluce.ui

import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils

class ProfileSetupTask(private val profile: UserProfileActivity) : () -> Unit {
    override fun invoke() {
        val toolbar = this@ProfileSetupTask.profile.findViewById(R.id.user_profile_toolbar) as Toolbar
        Utils.prepareView(this@ProfileSetupTask.profile, toolbar, false)
        this@ProfileSetupTask.profile.activity.setSupportActionBar(this@ProfileSetupTask.profile.findViewById(R.id.profile_user_loading_toolbar) as CustomizableToolbar)
        this@ProfileSetupTask.profile.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this@ProfileSetupTask.profile.startReceiver(profile)
        (this@ProfileSetupTask.profile.findViewById(R.id.profile_app_bar_layout) as AppBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            // Fades the full header into the compact header as the app bar collapses
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                this@ProfileSetupTask.profile.runOnUiThread {
                    // The app bar offset runs from 0 when expanded to minus totalScrollRange when
                    // collapsed, so progress goes from 0 to 1. For example, an offset of -270 with
                    // a range of 300 gives 0.9.
                    val progress = Math.abs(i.toFloat() / (this@ProfileSetupTask.profile.findViewById(R.id.profile_app_bar_layout) as AppBarLayout).totalScrollRange)
                    (this@ProfileSetupTask.profile.findViewById(R.id.profile_details) as LinearLayout).alpha = 1 - progress
                    (this@ProfileSetupTask.profile.findViewById(R.id.profile_alt_header) as LinearLayout).alpha = progress

                    // altPicIn records which state the small picture is in, so each animation
                    // starts only once per crossing of 0.9 rather than on every offset callback.
                    if (progress >= 0.9f && !this@ProfileSetupTask.profile.altPicIn) {
                        (this@ProfileSetupTask.profile.findViewById(R.id.profile_user_image_alt) as ImageView).animate().translationY(0f).alpha(1f).setDuration(300).start()
                        this@ProfileSetupTask.profile.altPicIn = true
                    } else if (progress < 0.9f && this@ProfileSetupTask.profile.altPicIn) {
                        (this@ProfileSetupTask.profile.findViewById(R.id.profile_user_image_alt) as ImageView).animate().translationY(200f).alpha(0f).setDuration(300).start()
                        this@ProfileSetupTask.profile.altPicIn = false
                    }
                }
            }
        })
        if (this@ProfileSetupTask.profile.intent.hasExtra("userItem")) {
            this@ProfileSetupTask.profile.setupUser(this@ProfileSetupTask.profile.intent.getSerializableExtra("userItem") as FluceUser, false)
        } else if (this@ProfileSetupTask.profile.intent.hasExtra("user")) {
            // -1 is returned when the extra is missing or not a long, so any negative id is
            // treated as having no user.
            val id = this@ProfileSetupTask.profile.intent.getLongExtra("user", -1L)

            if (id < 0) {
                this@ProfileSetupTask.profile.finish()
                appendLeaveTransition(this@ProfileSetupTask.profile)
                return
            }

            // The lookup answers through a callback, and a null user closes the screen the same
            // way as a bad id.
            Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, id, true, false) { u ->
                if (u == null) {
                    this@ProfileSetupTask.profile.finish()
                    appendLeaveTransition(this@ProfileSetupTask.profile)
                } else {
                    this@ProfileSetupTask.profile.setupUser(u, false)
                }
            }
        } else {
            this@ProfileSetupTask.profile.finish()
            appendLeaveTransition(this@ProfileSetupTask.profile)
        }
    }

}
