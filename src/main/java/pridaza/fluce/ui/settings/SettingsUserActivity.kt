/*
 * Lists the accounts held by Fluce.accountHandler as user rows, each opening
 * SettingsUserConfigurationActivity with that user's id and screen name. The add button starts
 * LoginActivity for a result. A successful result appends only the new account instead of
 * rebuilding the list. User lookups are asynchronous, so each row is added on the UI thread when
 * its user arrives, and the design handler restyles the list after every addition.
 */
package pridaza.fluce.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.ui.LoginActivity
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.app.ShutdownReceiver
import pridaza.fluce.utilities.Utils
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition

import kotlinx.android.synthetic.main.activity_settings_user.*

class SettingsUserActivity : AppCompatActivity() {
	val instance = this
	// Request code that ties the LoginActivity launch below to its branch in onActivityResult.
	private val newAccountLogin = 11

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_user)
		Utils.prepareView(this, setting_user_toolbar, false)
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		supportActionBar!!.subtitle = this.resources.getString(R.string.settings_title)
		ShutdownReceiver.addListener(this)
		prepareAccounts()
		setting_user_add.setOnClickListener {
			val intent = Intent(this, LoginActivity::class.java)
			intent.putExtra("anim", false)
			intent.putExtra("setCurrent", false)
			startActivityForResult(intent, newAccountLogin)
			appendEnterTransition(this)
		}
	}

	private fun prepareAccounts(){
		// Clearing first keeps a rebuild from duplicating rows, and the label is added before any
		// user rows so it stays at the top.
		setting_user_account_list.removeAllViews()
		setting_user_account_list.addView(Utils.createLabelItem(this, getString(R.string.notification_settings_choose_account), false, null, true))
		for(account in Fluce.accountHandler.fluceOauthAccounts){
			// Rows appear in the order the callbacks finish, not the account order, and an account
			// whose user comes back null gets no row.
			account.getUser { user ->
				if(user != null) {
					runOnUiThread {
						setting_user_account_list.addView(Utils.createUserItem(this, user) {
							val intent = Intent(this, SettingsUserConfigurationActivity::class.java)
							intent.putExtra("userid", user.id.toString())
							intent.putExtra("screenName", user.screenName)
							startActivityForResult(intent, 1338)
							appendEnterTransition(this)
						})
						Fluce.designHandler.updateViewGroup(setting_user_account_list)
					}
				}
			}
		}
		// Styles the label right away, since user rows may arrive later and each restyles the list
		// itself.
		Fluce.designHandler.updateViewGroup(setting_user_account_list)
	}

	private fun addAccount(fluceOauthAccount: FluceOauthAccount){
		fluceOauthAccount.getUser { user ->
			if(user != null) {
				runOnUiThread {
					setting_user_account_list.addView(Utils.createUserItem(this, user) {
						val intent = Intent(this, SettingsUserConfigurationActivity::class.java)
						intent.putExtra("userid", user.id.toString())
						intent.putExtra("screenName", user.screenName)
						startActivityForResult(intent, 1338)
						appendEnterTransition( this)
					})
					Fluce.designHandler.updateViewGroup(setting_user_account_list)
				}
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// A cancelled login adds nothing; a successful one must carry "userid" in its data.
		if (requestCode == newAccountLogin && resultCode == Activity.RESULT_OK){
			val account = Fluce.accountHandler.getAccount(data!!.getStringExtra("userid"))
			addAccount(account!!)
		}
		// Any successful result for this request code rebuilds the whole list through
		// prepareAccounts.
		if (requestCode == 1338 && resultCode == Activity.RESULT_OK) {
			prepareAccounts()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				true
			}else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onBackPressed() {
		// The leave transition is applied after super, once the activity has been asked to finish.
		super.onBackPressed()
		appendLeaveTransition(this)
	}

}
