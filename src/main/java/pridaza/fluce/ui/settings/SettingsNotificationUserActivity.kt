/*
 * Shows and edits one account's notification settings in two modes chosen by the launching intent.
 * Without a "type" extra it lists the general toggles and one summary row per notification type.
 * With a "type" extra it edits only that type's settings. Tapping a summary row starts this same
 * activity in type mode, and onActivityResult rebuilds the list so the summaries pick up the
 * edits. Every change is written to the NotificationCenter for the userid and saved at once; the
 * userid extra is required.
 */
package pridaza.fluce.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.support.v7.app.AppCompatActivity
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceUserNotificationHandler.NotificationCenter
import pridaza.fluce.app.FluceUserNotificationHandler.NotificationTypes
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition

class SettingsNotificationUserActivity : AppCompatActivity() {

	/**
	 * Taken from the launching intent and passed on unchanged when a per-type screen is opened;
	 * screenName is also shown after "@" in the subtitle.
	 */
	var userid: String = ""
	var screenName: String = ""

	/**
	 * Assigned in onCreate in type mode and in rerenderList in list mode; being lateinit, reading
	 * it before either assignment throws.
	 */
	private lateinit var notificationCenter: NotificationCenter

	/**
	 * Lets the row click lambdas reach this activity to start the child screen and apply its
	 * transition.
	 */
	val instance = this

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_list)

		// The layout is already set, but the activity closes before the toolbar or any settings
		// are touched.
		if( ! this.intent.hasExtra("userid")){
			finish()
			return
		}

		this.userid = intent.getStringExtra("userid")
		this.screenName = intent.getStringExtra("screenName")

		Utils.prepareView(this, this.findViewById<CustomizableToolbar>(R.id.settings_default_toolbar), false)

		supportActionBar!!.setDisplayHomeAsUpEnabled(true)

		if(intent.hasExtra("type")){
			this.notificationCenter = Fluce.userNotificationHandler.getNotificationCenter(this.userid)

			// The name is produced by type.toString() in rerenderList, which for an enum is the
			// constant's name, so valueOf maps it back; an unknown name would throw.
			val type = NotificationTypes.valueOf(intent.getStringExtra("type"))
			supportActionBar!!.title = this.getTypename(type)
			supportActionBar!!.subtitle = resources.getString(R.string.settings_notifications_title) + "  ⋅  @" + screenName

			// The !! expects an entry for this type; list rows are built from the keys of this
			// same map.
			val typeSettings = notificationCenter.notificationSettings.typeSettings[type]!!

			// Direct messages get only the show toggle; every other type also gets the restrict
			// toggle and the minimum-follower input.
			if(type == NotificationTypes.DIRECT_MESSAGES){
				this.findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this, resources.getString(R.string.notification_settings_show_notifications_title), null, typeSettings.show, {
					value: Boolean ->
					typeSettings.show = value
					// Each callback mutates the shared typeSettings object, writes it back under
					// its key, then saves.
					notificationCenter.notificationSettings.typeSettings.remove(type)
					notificationCenter.notificationSettings.typeSettings[type] = typeSettings
					notificationCenter.saveNotificationSettings()
				}))
			}else{
				this.findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this, resources.getString(R.string.notification_settings_show_notifications_title), null,  typeSettings.show, {
					value: Boolean ->
					typeSettings.show = value
					notificationCenter.notificationSettings.typeSettings.remove(type)
					notificationCenter.notificationSettings.typeSettings[type] = typeSettings
					notificationCenter.saveNotificationSettings()
				}))

				// Built before the restrict toggle so that toggle's callback can hide it, but
				// added after it so it appears below.
				val minFollowerCountView = Utils.createNumberInputItem(this, resources.getString(R.string.notification_settings_min_followers_title),
						resources.getString(R.string.notification_settings_min_followers_description),
						resources.getString(R.string.notification_settings_input_min_follower_count), typeSettings.showMinFollowers, {
					value: Int ->
					typeSettings.showMinFollowers = value
					notificationCenter.notificationSettings.typeSettings.remove(type)
					notificationCenter.notificationSettings.typeSettings[type] = typeSettings
					notificationCenter.saveNotificationSettings()
				})

				this.findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this, resources.getString(R.string.notification_settings_restrict_notifications_title),
						resources.getString(R.string.notification_settings_restrict_notifications_description), typeSettings.showOnlyFollowing, {
					value: Boolean ->
					typeSettings.showOnlyFollowing = value
					notificationCenter.notificationSettings.typeSettings.remove(type)
					notificationCenter.notificationSettings.typeSettings[type] = typeSettings
					notificationCenter.saveNotificationSettings()

					// With "only following" on, the follower minimum is hidden, matching the list
					// summary, which checks showOnlyFollowing before showMinFollowers.
					if(value){
						minFollowerCountView.visibility = View.GONE
					}else{
						minFollowerCountView.visibility = View.VISIBLE
					}
				}))

				// Sets the starting visibility from the saved state, since the callback only runs
				// on later changes.
				if(typeSettings.showOnlyFollowing){
					minFollowerCountView.visibility = View.GONE
				}

				this.findViewById<LinearLayout>(R.id.settings_default_list).addView(minFollowerCountView)
			}

		}else{
			supportActionBar!!.subtitle = resources.getString(R.string.settings_title) + "  ⋅  @" + screenName

			this.rerenderList()
		}

		// Styling is applied after all rows exist so the newly created views are included.
		Fluce.designHandler.updateViewGroup(this.findViewById<LinearLayout>(R.id.settings_default_list))
	}

	private fun rerenderList(){
		// Fetched again on each rebuild so values saved by a child screen are read back.
		this.notificationCenter = Fluce.userNotificationHandler.getNotificationCenter(this.userid)

		// Clearing first stops rows from doubling each time the list is rebuilt after returning
		// from a child screen.
		findViewById<LinearLayout>(R.id.settings_default_list).removeAllViews()

		findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this, resources.getString(R.string.notification_general_label)))
		findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this, resources.getString(R.string.notification_settings_show_notifications_title), null, this.notificationCenter.notificationSettings.showNotifications, {
			value: Boolean ->
			this.notificationCenter.notificationSettings.showNotifications = value
			this.notificationCenter.saveNotificationSettings()
		}))
		// The collapse toggle is the inverse of singleNotifications
		findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTogglerItem(this, resources.getString(R.string.notification_settings_collapse_notifications_title),
				resources.getString(R.string.notification_settings_collapse_notifications_description),
				! this.notificationCenter.notificationSettings.singleNotifications, {
			// Turning collapse on (true) stores singleNotifications as false, and the reverse.
			value: Boolean ->
			this.notificationCenter.notificationSettings.singleNotifications = ! value
			this.notificationCenter.saveNotificationSettings()
		}))
		findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createLabelItem(this, resources.getString(R.string.notification_list_label), false, null, true))

		// One row per entry in typeSettings, in that map's iteration order.
		for(type in this.notificationCenter.notificationSettings.typeSettings.keys){
			val settings = this.notificationCenter.notificationSettings.typeSettings[type]!!

			// Example: show true, showOnlyFollowing false, showMinFollowers 50 gives the enabled
			// label, " ⋅ ", then the everyone_min text formatted with 50; a minimum of 0 or less
			// uses the plain everyone text; show false gives only the disabled label.
			var description = ""

			if(settings.show){
				description += resources.getString(R.string.notification_state_enabled) + " ⋅ "

				description += if(settings.showOnlyFollowing){
					resources.getString(R.string.notification_state_following)
				}else if(settings.showMinFollowers > 0){
					resources.getString(R.string.notification_state_everyone_min,  settings.showMinFollowers)
				}else{
					resources.getString(R.string.notification_state_everyone)
				}
			}else{
				description += resources.getString(R.string.notification_state_disabled)
			}

			// The click opens a new instance of this activity for that type, passing on the
			// account extras.
			findViewById<LinearLayout>(R.id.settings_default_list).addView(Utils.createTextFrameItem(this, this.getTypename(type), description, {
				val intent = Intent(this, SettingsNotificationUserActivity::class.java)

				intent.putExtra("userid", this.userid)
				intent.putExtra("screenName", this.screenName)
				intent.putExtra("type", type.toString())

				// onActivityResult ignores both the request code and the result code, so any
				// return rebuilds the list.
				this.instance.startActivityForResult(intent, 1337)
				this.instance.appendEnterTransition()
			}, false, this.getIcon(type)))
		}

		Fluce.designHandler.updateViewGroup(findViewById<LinearLayout>(R.id.settings_default_list))
	}

	/**
	 * RETWEETED_RETWEET, FAVORITE_RETWEET and any unlisted type map to an empty string, so a row
	 * for one of them has an empty title.
	 */
	private fun getTypename(type: NotificationTypes): String{
		return when(type){
			NotificationTypes.FOLLOW -> resources.getString(R.string.notification_settings_new_followers_title)
			NotificationTypes.FAVORITE -> resources.getString(R.string.notification_settings_favorite_title)
			NotificationTypes.REPLY -> resources.getString(R.string.notification_settings_reply_title)
			NotificationTypes.MENTION -> resources.getString(R.string.notification_settings_mentions_title)
			NotificationTypes.RETWEET -> resources.getString(R.string.notification_settings_retweets_title)
			NotificationTypes.RETWEETED_RETWEET -> ""
			NotificationTypes.FAVORITE_RETWEET -> ""
			NotificationTypes.QUOTED_TWEET -> resources.getString(R.string.notification_settings_quotes_title)
			NotificationTypes.DIRECT_MESSAGES -> resources.getString(R.string.notification_settings_direct_message_title)
			else -> ""
		}
	}

	/**
	 * Types without a drawable here get -1 in place of a resource id.
	 */
	private fun getIcon(type: NotificationTypes): Int{
		return when(type){
			NotificationTypes.FOLLOW -> R.drawable.notification_new_follower
			NotificationTypes.FAVORITE -> R.drawable.notification_favorite
			NotificationTypes.REPLY -> R.drawable.notification_reply
			NotificationTypes.MENTION -> R.drawable.notification_mention
			NotificationTypes.RETWEET -> R.drawable.notification_retweet
			NotificationTypes.QUOTED_TWEET -> R.drawable.notification_quote
			NotificationTypes.DIRECT_MESSAGES -> R.drawable.notification_direct_message
			else -> -1
		}
	}

	/**
	 * The list is rebuilt on every return from a child screen, before the superclass handles the
	 * result.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		this.rerenderList()

		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// The toolbar's up arrow goes through onBackPressed so it gets the same leave
			// transition as the hardware back key.
			android.R.id.home -> {
				this.onBackPressed()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onBackPressed() {
		super.onBackPressed()

		// Runs after super.onBackPressed, which by default finishes the activity, so the exit
		// animation applies to that finish.
		this.appendLeaveTransition()
	}
}
