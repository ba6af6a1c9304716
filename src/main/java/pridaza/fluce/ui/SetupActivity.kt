/*
 * Runs a five-page first-launch setup in a pager: a start page, Twitter sign-in, an optional link
 * through FluceDashLoginActivity, a choice among three designs, and an offer to follow an account.
 * StepViewPager builds each page's view and stores the most recently inflated pages 2 to 5 in
 * fields, so onActivityResult can update them when the sign-in and link screens return. Navigation
 * is driven by the page field rather than the pager's own position. The start button sets page to
 * 1, onClickNext and onClickPrev move page and the pager together, and the last Next opens
 * LauncherActivity. The link step and the finish step both read user, so the Twitter sign-in must
 * have succeeded before either runs.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.clans.fab.FloatingActionButton

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.utilities.SetupViewPager

import org.jetbrains.anko.doAsync

import braroza.ViewPagerAdapter

/**
 * The activity owns all setup state; the inner adapter reads and writes these fields directly.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Set in onCreate and used as the Context for Intents and picture loading inside click
     * listeners and callbacks, where this would not be the activity.
     */
    lateinit var instance: SetupActivity

    /**
     * Filled only after a successful Twitter sign-in result; its id is passed on to the link
     * screen and to LauncherActivity.
     */
    var user: FluceUser? = null

    /**
     * Decides whether the page-3 button starts the link screen or unlinks; it becomes true only on
     * an OK result from that screen.
     */
    var fluceDashLinked = false

    /**
     * Reassigned each time the adapter inflates the page, so these always point at the newest view
     * for that page.
     */
    var setupLayout2: ViewGroup? = null
    var setupLayout3: ViewGroup? = null
    var setupLayout4: ViewGroup? = null
    var setupLayout5: ViewGroup? = null

    /**
     * Request codes that let onActivityResult tell the two launched screens apart.
     */
    val resultTwitterLogin = 1001
    val resultFluceDashLogin = 1002

    var fluceOauthAccount: FluceOauthAccount? = null

    /**
     * Mirrors the pager position for the navigation buttons; it goes from 0 to 4, and 0 is left
     * only through the start button.
     */
    var page = 0

    /**
     * Builds a fresh view for each of the five positions and wires that page's buttons as it does
     * so.
     */
    inner class StepViewPager : ViewPagerAdapter() {
        override fun getView(position: Int, pager: ViewPager?): View {
            when (position) {
                0 -> {
                    val setupLayout1 = layoutInflater.inflate(R.layout.view_setup_1, null) as ViewGroup
                    setupLayout1.findViewById<FloatingActionButton>(R.id.setup_start).setOnClickListener {
                        // Sets page before scrolling so that the Next and Prev handlers see page 1
                        // from this point on.
                        page = 1
                        findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(1, true)
                    }
                    return setupLayout1
                }
                1 -> {
                    setupLayout2 = layoutInflater.inflate(R.layout.view_setup_2, null) as ViewGroup
                    setupLayout2!!.findViewById<Button>(R.id.setup_2_login_button).setOnClickListener {
                        // The result comes back to onActivityResult under resultTwitterLogin.
                        val intent = Intent(instance, LoginActivity::class.java)
                        startActivityForResult(intent, resultTwitterLogin)
                        appendEnterTransition(this@SetupActivity)
                    }
                    return setupLayout2!!
                }
                2 -> {
                    setupLayout3 = layoutInflater.inflate(R.layout.view_setup_3, null) as ViewGroup
                    // The label reflects the link state at inflation time, so a page rebuilt after
                    // linking shows the unlink text.
                    if (!fluceDashLinked) setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).text = getString(R.string.setup_fluce_login)
                    else setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).text = getString(R.string.setup_fluce_unlink)
                    setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).setOnClickListener {
                        if (!fluceDashLinked) {
                            val intent = Intent(instance, FluceDashLoginActivity::class.java)
                            // The user id is sent as a string, and user!! requires the Twitter
                            // sign-in to have completed first.
                            intent.putExtra("userid", user!!.id.toString())
                            startActivityForResult(intent, resultFluceDashLogin)
                            // The label stays on the login text until an OK result from the link
                            // screen switches it to unlink.
                            setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).text = getString(R.string.setup_fluce_login)
                        } else {
                            // Unlinking clears the stored token and persists the account through
                            // updateAccount, then resets the flag so the next tap starts linking
                            // again.
                            Fluce.accountHandler.currentAccount!!.fluceDashToken = null
                            Fluce.accountHandler.updateAccount(Fluce.accountHandler.currentAccount!!)
                            fluceDashLinked = false
                            setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).text = getString(R.string.setup_fluce_login)
                        }
                    }
                    return setupLayout3!!
                }
                3 -> {
                    setupLayout4 = layoutInflater.inflate(R.layout.view_setup_4, null) as ViewGroup
                    // Each row checks its own radio button and clears the other two by hand, so
                    // exactly one stays checked. The chosen design is applied at once through
                    // designHandler.
                    setupLayout4!!.findViewById<LinearLayout>(R.id.setup_4_design_1).setOnClickListener {
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_1_radio_button).isChecked = true
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_2_radio_button).isChecked = false
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_3_radio_button).isChecked = false
                        Fluce.designHandler.switchCurrentDesign(Fluce.designHandler.whiteDesign)
                    }
                    setupLayout4!!.findViewById<LinearLayout>(R.id.setup_4_design_2).setOnClickListener {
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_2_radio_button).isChecked = true
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_1_radio_button).isChecked = false
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_3_radio_button).isChecked = false
                        Fluce.designHandler.switchCurrentDesign(Fluce.designHandler.blackDesign)
                    }
                    setupLayout4!!.findViewById<LinearLayout>(R.id.setup_4_design_3).setOnClickListener {
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_3_radio_button).isChecked = true
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_1_radio_button).isChecked = false
                        setupLayout4!!.findViewById<RadioButton>(R.id.setup_4_design_2_radio_button).isChecked = false
                        Fluce.designHandler.switchCurrentDesign(Fluce.designHandler.twitterDesign)
                    }
                    return setupLayout4!!
                }
                4 -> {
                    setupLayout5 = layoutInflater.inflate(R.layout.view_setup_5, null) as ViewGroup
                    setupLayout5!!.findViewById<Button>(R.id.setup_5_follow_button).setOnClickListener {
                        // The follow request runs off the main thread, and any exception it throws
                        // is discarded.
                        doAsync {
                            try {
                                Fluce.accountHandler.currentAccount!!.twitter.createFriendship("ExampleAccount")
                            } catch (e: Exception) {
                            }
                        }
                        // The button is hidden right away, before the request has finished.
                        it.visibility = View.INVISIBLE
                    }
                    return setupLayout5!!
                }
            }
            // Reached only for positions outside 0 to 4, which getCount never produces.
            return RelativeLayout(applicationContext)
        }

        override fun getCount(): Int {
            return 5
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_setup)

        // Colours the system navigation bar to match the setup screen's bottom area.
        window.navigationBarColor = resources.getColor(R.color.setup_bottom)

        val stepViewPager = StepViewPager()
        findViewById<SetupViewPager>(R.id.setup_pager).adapter = stepViewPager

        // Both buttons act only through the page field, so they do nothing while page is 0.
        findViewById<LinearLayout>(R.id.setup_next).setOnClickListener { onClickNext() }
        findViewById<LinearLayout>(R.id.setup_prev).setOnClickListener { onClickPrev() }
    }

    private fun onClickNext() {
        // Page 0 has no branch here; leaving the start page is handled by the start button.
        when (page) {
            1 -> {
                page++
                findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
                // Moving from page 1 to 2 makes the Prev arrow white, and onClickPrev restores the
                // static colour when it returns to page 1.
                findViewById<ImageView>(R.id.setup_prev_image).setColorFilter(resources.getColor(android.R.color.white))
            }
            2 -> {
                page++
                findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
            }
            3 -> {
                page++
                findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
                // On the last page the Next label reads finish, and the next tap takes the branch
                // for page 4.
                findViewById<TextView>(R.id.setup_next_text).text = getString(R.string.finish)
            }
            4 -> {
                // This finishes setup: it opens the launcher with the signed-in user's id and
                // closes this activity.
                val intent = Intent(this, LauncherActivity::class.java)
                intent.putExtra("userid", user!!.id.toString())
                startActivity(intent)
                appendEnterTransition(this)
                finish()
            }
        }
    }

    /**
     * The checks run from page 2 upward, so one tap moves back only one step. For example,
     * starting at 3, the first check fails, the second lowers page to 2, and the third fails. If
     * the order were reversed, page 4 would fall straight through to 1. Page 1 has no branch, so
     * Prev cannot return to the start page.
     */
    private fun onClickPrev() {
        if (page == 2) {
            page--
            findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
            findViewById<ImageView>(R.id.setup_prev_image).setColorFilter(resources.getColor(R.color.staticColor))
        }
        if (page == 3) {
            page--
            findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
        }
        if (page == 4) {
            page--
            findViewById<SetupViewPager>(R.id.setup_pager).setCurrentItem(page, true)
            findViewById<TextView>(R.id.setup_next_text).text = getString(R.string.next)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK, such as a cancelled sign-in, are ignored here and leave page 2
        // as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == resultTwitterLogin) run {
            // The sign-in screen returns the id of the account it stored, and that account is then
            // looked up in accountHandler.
            val userId = data!!.getStringExtra("userid")

            val account = Fluce.accountHandler.getAccount(userId)

            // The login button is hidden and a loading text is shown while the user profile is
            // fetched.
            setupLayout2!!.findViewById<FrameLayout>(R.id.setup_2_login).visibility = View.GONE
            setupLayout2!!.findViewById<TextView>(R.id.setup_2_way).text = getString(R.string.setup_loading)

            if (account != null) {
                // View updates are posted to the UI thread because they run inside the getUser
                // callback.
                account.getUser { user ->
                    runOnUiThread {
                        if (user != null) {
                            this@SetupActivity.user = user

                            val profileImageView = setupLayout2!!.findViewById<ImageView>(R.id.setup_2_image_original)
                            // Load the larger avatar variant instead of the small thumbnail
                            placeProfilePicture(profileImageView,
                                    instance,
                                    user.profilePicture.url.replace("_normal", "_400x400"), {
                                // A flip effect: the placeholder rotates to 90 degrees and fades
                                // out over 400 ms, then the loaded picture starts after a 400 ms
                                // delay and turns back to 0 degrees.
                                setupLayout2!!.findViewById<ImageView>(R.id.setup_2_image).animate().alpha(0.0f).rotationY(90.0f).setDuration(400).start()
                                setupLayout2!!.findViewById<ImageView>(R.id.setup_2_image_original).animate().alpha(1f).rotationY(0.0f).setStartDelay(400).setDuration(400).start()
                            }, R.mipmap.user)

                            findViewById<TextView>(R.id.setup_2_name).text = user.name
                            findViewById<TextView>(R.id.setup_2_screenname).text = "@${user.screenName}"

                            setupLayout2!!.findViewById<TextView>(R.id.setup_2_way).alpha = 0.0f
                            // The name starts after 150 ms and the screen name after 200 ms, which
                            // staggers their 600 ms fade-ins.
                            setupLayout2!!.findViewById<TextView>(R.id.setup_2_name).animate().alpha(1.0f).translationY(0.0f).setStartDelay(150).setDuration(600).start()
                            setupLayout2!!.findViewById<TextView>(R.id.setup_2_screenname).animate().alpha(1.0f).translationY(0.0f).setDuration(600).setStartDelay(200).start()

                            // The navigation bar at the bottom is brought to full opacity and its
                            // resting position only after a user has loaded.
                            findViewById<LinearLayout>(R.id.setup_bottom_bar).animate().alpha(1.0f).translationY(0.0f).setDuration(300).start()
                        } else {
                            // If the user could not be loaded, the login button and prompt are
                            // restored so the user can try again.
                            setupLayout2!!.findViewById<FrameLayout>(R.id.setup_2_login).visibility = View.VISIBLE
                            setupLayout2!!.findViewById<TextView>(R.id.setup_2_way).text = getString(R.string.welcome_login_with_twitter)
                        }
                    }
                }
            } else {
                // The same restore is used when the returned id matches no stored account.
                runOnUiThread {
                    setupLayout2!!.findViewById<FrameLayout>(R.id.setup_2_login).visibility = View.VISIBLE
                    setupLayout2!!.findViewById<TextView>(R.id.setup_2_way).text = getString(R.string.welcome_login_with_twitter)
                }
            }
        }

        // An OK result from the link screen switches the page-3 button to unlink and marks the
        // account as linked.
        if (resultCode == Activity.RESULT_OK && requestCode == resultFluceDashLogin) run {
            setupLayout3!!.findViewById<Button>(R.id.setup_3_login_button).text = getString(R.string.setup_fluce_unlink)
            fluceDashLinked = true
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed so that it gets the same leave
            // transition.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The leave transition is applied after the default back handling.
        super.onBackPressed()
        appendLeaveTransition(this)
    }

}
