/*
 * Shows the Fluce Dash screen for the current account: cards for the most recent follower and
 * unfollower, plus rows that open the follower list, the unfollower list and the settings.
 * onCreate closes the screen when the account has no fluceDashToken. Otherwise it draws any cached
 * unfollower info at once and asks UnfollowerHandler for fresh info when the cache is missing or
 * stale. The loading spinner stays visible until appendFluceDashData hides it. Fetched info is
 * stored on the account through Fluce.accountHandler, and every back navigation, including the
 * toolbar home button, plays the leave transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.ui.settings.SettingsFluceDashActivity
import pridaza.fluce.utilities.Utils

class FluceDashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fluce_dash)
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.fluce_dash_toolbar), false)

        // The double bang throws if no account is selected, so this screen assumes a current
        // account exists.
        val currentAccount = Fluce.accountHandler.currentAccount!!

        if(currentAccount.fluceDashToken == null){
            // finish() does not stop onCreate, so the else branch is what keeps the menu rows from
            // being built for an account without a token.
            this.finish()
        }else{

            if(currentAccount.fluceDashUnfollowerInfo != null){

                val fluceDashUnfollowerInfo = currentAccount.fluceDashUnfollowerInfo!!

                appendFluceDashData(fluceDashUnfollowerInfo)

                // Refresh the cached data once it is older than 15 minutes
                if(fluceDashUnfollowerInfo.lastUpdate + 900000 < System.currentTimeMillis()){

                    // For example, info with lastUpdate 0 read at time 900001 is refreshed, while
                    // info read at exactly 900000 is not. The cards already drawn from the cache
                    // stay on screen while the spinner runs.
                    findViewById<ProgressBar>(R.id.fluce_dash_loading).visibility = View.VISIBLE
                    UnfollowerHandler.getFluceDashUnfollowerInfo(currentAccount.userid, { info ->

                        if(info!=null){

                            appendFluceDashData(info)

                            val account = Fluce.accountHandler.getAccount(currentAccount.userid)
                            if(account!=null){

                                // The fresh info goes onto the account object returned by
                                // getAccount, and updateAccount below then persists it, so the
                                // next visit can use it as the cache.
                                account.fluceDashUnfollowerInfo = info

                                Fluce.accountHandler.fluceOauthAccounts.removeAll { it.userid == account.userid }
                                Fluce.accountHandler.fluceOauthAccounts.add(account)

                                Fluce.accountHandler.updateAccount(account)

                            }

                        }

                    }, true)

                }

            }else{

                // With no cached info there is nothing to draw yet, so only the spinner shows
                // until the callback delivers data.
                findViewById<ProgressBar>(R.id.fluce_dash_loading).visibility = View.VISIBLE
                UnfollowerHandler.getFluceDashUnfollowerInfo(currentAccount.userid, { info ->

                    if(info!=null){

                        appendFluceDashData(info)

                        val account = Fluce.accountHandler.getAccount(currentAccount.userid)
                        if(account!=null){

                            account.fluceDashUnfollowerInfo = info

                            Fluce.accountHandler.fluceOauthAccounts.removeAll { it.userid == account.userid }
                            Fluce.accountHandler.fluceOauthAccounts.add(account)

                            Fluce.accountHandler.updateAccount(account)

                        }

                    }

                }, true)

            }

            // The menu rows are added whether or not the unfollower data has arrived. They live in
            // fluce_dash_items, separate from the cards container.
            findViewById<LinearLayout>(R.id.fluce_dash_items).addView(Utils.createLabelItem(this,getString(R.string.dashboard_fluce_dash_title)))

            findViewById<LinearLayout>(R.id.fluce_dash_items).addView(Utils.createTextFrameItem(this, getString(R.string.fluce_dash_followers), null, {

                val intent = Intent(this, FluceDashUserListActivity::class.java)
                intent.putExtra("action","followers")
                startActivity(intent)
                appendEnterTransition()

            }, false, R.drawable.account_plus))

            findViewById<LinearLayout>(R.id.fluce_dash_items).addView(Utils.createTextFrameItem(this, getString(R.string.fluce_dash_unfollowers), null, {

                val intent = Intent(this, FluceDashUserListActivity::class.java)
                intent.putExtra("action","unfollowers")
                startActivity(intent)
                appendEnterTransition()

            }, false, R.drawable.account_minus))

            findViewById<LinearLayout>(R.id.fluce_dash_items).addView(Utils.createTextFrameItem(this, getString(R.string.fluce_dash_settings_title), getString(R.string.fluce_dash_settings_description),  {

                startActivity(Intent(this, SettingsFluceDashActivity::class.java))
                appendEnterTransition()
                // This activity is finished after settings opens, so it is not left on the back
                // stack beneath the settings screen.
                this.finish()

            }, false, R.drawable.setting_fluce_dash))

            // This runs after all three rows are added, so the design styling covers every item in
            // the group.
            Fluce.designHandler.updateViewGroup(findViewById(R.id.fluce_dash_items))

        }

    }

    private fun appendFluceDashData(fluceDashUnfollowerInfo: UnfollowerHandler.FluceDashUnfollowerInfo){

        // The fetch callback can arrive after the user has left the screen, and this check skips
        // touching the views of a destroyed activity.
        if(!this.isDestroyed){

            // The view work is posted to the UI thread, so appendFluceDashData may be called from
            // any thread, including the fetch callback.
            runOnUiThread {

                findViewById<ProgressBar>(R.id.fluce_dash_loading).visibility = View.GONE

                findViewById<LinearLayout>(R.id.fluce_dash_cards).visibility = View.VISIBLE
                // The cards are cleared first because this method can run twice, once with cached
                // data and once with fresh data, and skipping the clear would duplicate the cards.
                findViewById<LinearLayout>(R.id.fluce_dash_cards).removeAllViews()

                // The follower card is given 0 and the unfollower card is given 1. Each card is
                // added only when its user is present.
                if(fluceDashUnfollowerInfo.recentFollower != null) findViewById<LinearLayout>(R.id.fluce_dash_cards).addView(UnfollowerHandler.getUserCard(fluceDashUnfollowerInfo.recentFollower!!, 0, this, {
                    Utils.openUserProfile(this@FluceDashActivity, fluceDashUnfollowerInfo.recentFollower!!.userid.toLong())
                }))

                if(fluceDashUnfollowerInfo.recentUnfollower != null) findViewById<LinearLayout>(R.id.fluce_dash_cards).addView(UnfollowerHandler.getUserCard(fluceDashUnfollowerInfo.recentUnfollower!!, 1, this, {
                    Utils.openUserProfile(this@FluceDashActivity, fluceDashUnfollowerInfo.recentUnfollower!!.userid.toLong())
                }))

            }

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {

                // Routing the home button through onBackPressed makes it play the same leave
                // transition as the system back button.
                this.onBackPressed()

                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {

        super.onBackPressed()
        appendLeaveTransition()

    }

}
