/*
 * Builds a settings screen for the current account's custom timeline provider, with one text row
 * for the query tag and several toggle rows. Every row's callback writes straight into the
 * provider fetched in onCreate and sets the changes flag. Leaving through back or the home arrow
 * calls updatePreferences on the provider for the current account, but only when something
 * changed. onCreate registers the activity as a CustomizableReceiver, so later global updates
 * re-prepare the toolbar.
 */
package pridaza.fluce.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.utilities.Utils
import kotlinx.android.synthetic.main.activity_custom_timeline_configuration.*

class CustomTimelineConfigurationActivity : AppCompatActivity(), CustomizableReceiver {
	// Set by every row's onChange and read only in onBackPressed, so preferences are saved once on
	// leaving instead of on every edit.
	private var changes = false

	// Only delegates to the CustomizableReceiver default, and onCreate calls it with this
	// activity.
	override fun startReceiver(appCompatActivity: AppCompatActivity) {
		super.startReceiver(appCompatActivity)
	}

	override fun stopReceiver(appCompatActivity: AppCompatActivity) {
		super.stopReceiver(appCompatActivity)
	}

	// Re-prepares the toolbar with the two-argument overload, while onCreate passes false as a
	// third argument.
	override fun receiveGlobalUpdate() {
		Utils.prepareView(this, custom_timeline_configuration_toolbar)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_custom_timeline_configuration)
		Utils.prepareView(this, custom_timeline_configuration_toolbar, false)

		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		startReceiver(this)

		// Both this line and the provider lookup below use currentAccount!!, so they throw if no
		// account is current. The subtitle reads like "@name".
		supportActionBar!!.subtitle = "@${Fluce.accountHandler.currentAccount!!.screenName}"

		// The provider is fetched once here, and every row callback below captures and mutates
		// this same reference.
		val ctp = Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!)

		custom_timeline_configuration_list_hidden.visibility = View.VISIBLE

		custom_timeline_configuration_list_hidden.addView(Utils.createLabelItem(this, getString(R.string.custom_timeline_configuration_label_settings)))

		// Typing "news" stores the tag and sets enabled to true, while clearing the field to ""
		// sets enabled to false, so the timeline's enabled state always follows whether a tag is
		// present.
		custom_timeline_configuration_list_hidden.addView(Utils.createTextInputItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_attribute_title),
				description = getString(R.string.custom_timeline_configuration_attribute_description),
				dialogTitle = getString(R.string.custom_timeline_configuration_attribute_input),
				_defaultState = ctp.queryTag,
				callback = {
					ctp.queryTag = it
					ctp.enabled = (it.isNotEmpty())
					changes = true
				},
				allowEmpty = true
		))

		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_enable_stream_title),
				description = getString(R.string.custom_timeline_configuration_toggler_enable_stream_description),
				_defaultState = ctp.streamEnabled,
				callback = {
					ctp.streamEnabled = it
					changes = true
				}
		))

		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_enable_highlights_title),
				description = getString(R.string.custom_timeline_configuration_toggler_enable_highlights_description),
				_defaultState = ctp.highlightsEnabled,
				callback = {
					ctp.highlightsEnabled = it
					changes = true
				}
		))

		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_media_only_title),
				description = getString(R.string.custom_timeline_configuration_toggler_media_only_description),
				_defaultState = ctp.mediaOnly,
				callback = {
					ctp.mediaOnly = it
					changes = true
				}
		))

		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_show_sensitive_title),
				description = getString(R.string.custom_timeline_configuration_toggler_show_sensitive_description),
				_defaultState = ctp.showSensitive,
				callback = {
					ctp.showSensitive = it
					changes = true
				}
		))

		// Passes a null description, so this retweets row has only a title.
		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_include_retweets_title),
				description = null,
				_defaultState = ctp.includeRetweets,
				callback = {
					ctp.includeRetweets = it
					changes = true
				}
		))

		custom_timeline_configuration_list_hidden.addView(Utils.createTogglerItem(
				activity = this,
				title = getString(R.string.custom_timeline_configuration_toggler_include_replies_title),
				description = getString(R.string.custom_timeline_configuration_toggler_include_replies_description),
				_defaultState = ctp.includeReplies,
				callback = {
					ctp.includeReplies = it
					changes = true
				}
		))

		// Runs after all rows are added, so both containers are updated with their full set of
		// children.
		Fluce.designHandler.updateViewGroup(custom_timeline_configuration_list)
		Fluce.designHandler.updateViewGroup(custom_timeline_configuration_list_hidden)
	}

	override fun onDestroy() {
		stopReceiver(this)
		super.onDestroy()
	}

	// Only the home arrow is handled, and it goes through onBackPressed so the save check runs.
	// Other items return false.
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				return true
			}
		}
		return false
	}

	override fun onBackPressed() {
		if (changes) {
			// Looks the provider up again for the current account and asks it to persist the edits
			// made to its fields.
			Fluce.customTimelineHandler.getCustomTimelineProvider(Fluce.accountHandler.currentAccount!!).updatePreferences()
		}
		super.onBackPressed()
		// Called after super.onBackPressed, once leaving the screen has begun.
		appendLeaveTransition(this)
	}
}
