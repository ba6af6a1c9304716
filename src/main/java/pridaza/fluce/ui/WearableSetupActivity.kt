/*
 * Runs a four-page setup wizard where the user picks which signed-in accounts and which designs go
 * to a paired wearable, and can push that choice over the Wearable Data Layer. The activity owns
 * the two selection lists. The inner pager adapter builds each page, and its row click handlers
 * add or remove entries in those lists and show or hide the continue button. Back presses move the
 * pager one page back until the first page. Sending first resolves each chosen account's user
 * profile one id at a time, then packs accounts, designs and a timestamp into one data item.
 */
package pridaza.fluce.ui

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import com.github.clans.fab.FloatingActionButton
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.CircleTransform
import pridaza.fluce.utilities.SetupViewPager
import pridaza.fluce.utilities.Utils
import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject
import braroza.ViewPagerAdapter
import android.support.v7.app.AppCompatActivity
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class WearableSetupActivity : AppCompatActivity()
{
    /**
     * Index of the page on screen; onBackPressed decrements it and moves the pager to the new
     * value.
     */
    private var currentPage: Int = 0
    /**
     * Set false when a selection page's list becomes empty, and true again when the list gains an
     * entry or the user goes back a page.
     */
    internal var canClick:Boolean = true
    private var canReturn: Boolean = true

    /**
     * Accounts chosen on page 1, in click order; contains and remove rely on FluceOauthAccount
     * equality, so equal accounts count as one selection.
     */
    internal val accounts: ArrayList<FluceOauthAccount> = ArrayList()
    internal val designs = ArrayList<FluceDesignHandler.Design>()

    /**
     * Lets lambdas whose receiver is not the activity, such as the doAsync block, still pass the
     * activity as a Context.
     */
    var instance: WearableSetupActivity = this

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wearable_setup)

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.ws_toolbar), false)

        // The up arrow goes to onOptionsItemSelected, which finishes the activity at once instead
        // of paging back.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val stepPager = StepViewPager()
        val viewPager = findViewById<SetupViewPager>(R.id.ws_view_pager)
        viewPager.adapter = stepPager

        // Continue moves one page on while the current page allows it; leaving the design page
        // sends the choices, and on the last page it closes the setup.
        findViewById<FloatingActionButton>(R.id.ws_continue).setOnClickListener {
            if (canClick && currentPage < 3)
            {
                currentPage += 1
                viewPager.setCurrentItem(currentPage, true)
                if (currentPage == 3) sendData()
                // A selection page with nothing chosen yet keeps the wizard there until a pick.
                if ((currentPage == 1 && accounts.isEmpty()) || (currentPage == 2 && designs.isEmpty()))
                {
                    findViewById<FloatingActionButton>(R.id.ws_continue).hide(true)
                    canClick = false
                }
            }
            else if (currentPage == 3)
            {
                finish()
                appendLeaveTransition(this)
            }
        }
    }

    override fun onBackPressed()
    {
        // Only steps back inside the pager while past the first page; on page 0 the normal back
        // handling closes the activity with a leave transition.
        if (currentPage > 0 && canReturn)
        {
            currentPage -= 1
            canClick = true
            canReturn = true
            findViewById<SetupViewPager>(R.id.ws_view_pager)!!.setCurrentItem(currentPage, true)
            // The continue button is shown again even if the page being left had hidden it for an
            // empty selection.
            findViewById<FloatingActionButton>(R.id.ws_continue)!!.show(true)
        }
        else
        {
            super.onBackPressed()
            appendLeaveTransition(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Resolves users for the ids in remainLongs one after another, each lookup starting from the
     * previous one's callback. It consumes the caller's list and calls callback exactly once, with
     * output. An empty list calls back at once with output unchanged.
     */
    internal fun loadAccountData(remainLongs: ArrayList<Long>, output: HashMap<Long, FluceUser>, callback: (HashMap<Long, FluceUser>) -> Unit)
    {
        if (remainLongs.isEmpty())
        {
            callback.invoke(output)
        }
        else
        {
            // Every id is looked up through the current account, whichever account it belongs to;
            // a null user is dropped, so that id is missing from output.
            Fluce.cache.getUser(Fluce.accountHandler.currentAccount!!, remainLongs.first(), true, false) { user ->
                if (user != null)
                {
                    output.put(user.id, user)
                }
                // Removing the head before recursing is what ends the chain: with ids [5, 9] it
                // fetches 5, then 9, then sees an empty list and calls back.
                remainLongs.removeAt(0)
                loadAccountData(remainLongs, output, callback)
            }
        }
    }

    /**
     * Collects the user ids of the selected accounts and resolves them off the main thread. It
     * then serialises each selected account and design as a JSON string and writes them as string
     * lists under one data path.
     */
    private fun sendData()
    {
        val list = ArrayList<Long>()
        accounts.forEach { list.add(it.userid.toLong()) }
        val selectedAccounts = ArrayList(accounts)
        val selectedDesigns = ArrayList(designs)

        doAsync {
            loadAccountData(list, HashMap()) { users ->
                val request = PutDataMapRequest.create("/fluce-data")
                // These local lists shadow the activity's fields; the selections below come from
                // copies taken on the main thread before the background work started.
                val accounts = ArrayList<String>()
                val designs = ArrayList<String>()

                selectedAccounts.forEach { account ->
                    val json = account.toJSONObject()

                    // An account whose user lookup failed is still sent, but without the embedded
                    // fluceUser entry.
                    if (account.userid.toLong() in users)
                    {
                        json.put("fluceUser", Fluce.gson.toJson(users[account.userid.toLong()]))
                    }

                    accounts.add(json.toJSONString())
                }

                selectedDesigns.forEach {
                    val json = JSONObject()
                    json.put("name", it.name)
                    json.put("creator", it.creator)
                    json.put("properties", it.toJSONObject())

                    designs.add(json.toJSONString())
                }

                // The current time makes each request differ from the last, so a resend with the
                // same selection still changes the data item.
                request.dataMap.putLong("timestamp", Date().time)
                request.dataMap.putStringArrayList("accounts", accounts)
                request.dataMap.putStringArrayList("designs", designs)

                // setUrgent asks the Data Layer to sync right away instead of waiting for its
                // batched delivery.
                Wearable.getDataClient(instance).putDataItem(request.asPutDataRequest().setUrgent())
            }
        }
    }

    /**
     * Pager adapter that shows the four setup steps in sequence.
     */
    inner class StepViewPager : ViewPagerAdapter()
    {
        /**
         * Positions 0 and 3 are plain themed pages, 1 lists accounts and 2 lists designs.
         */
        override fun getCount(): Int
        {
            return 4
        }

        override fun getView(position: Int, pager: ViewPager?): View
        {
            when (position)
            {
                0 ->
                {
                    val group = layoutInflater.inflate(R.layout.view_ws_1, null) as ViewGroup
                    // Applies the active design's styling to the freshly inflated page.
                    Fluce.designHandler.updateViewGroup(group)

                    return group
                }
                1 ->
                {
                    val group = layoutInflater.inflate(R.layout.view_ws_2, null) as ViewGroup

                    Fluce.accountHandler.fluceOauthAccounts.forEach {
                        val fluceOauthAccount = it
                        val item = layoutInflater.inflate(R.layout.view_ws_account, null) as ViewGroup

                        val name = item.findViewById<CustomizableTextView>(R.id.wsa_name)
                        name.setText(it.screenName)

                        val screenName = item.findViewById<CustomizableTextView>(R.id.wsa_screen_name)
                        screenName.setText("@" + it.screenName)

                        // The signature depends on the circular-picture setting, so the circle and
                        // square renderings are cached as separate entries.
                        Glide.with(baseContext)
                                .load("https://twitter.com/" + it.screenName + "/profile_image?size=bigger")
                                .placeholder(R.drawable.profile_placeholder)
                                .signature(StringSignature(
                                        if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean)
                                            "circle"
                                        else
                                            "square"
                                ))
                                .transform(CircleTransform.Glide(applicationContext))
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(item.findViewById<ImageView>(R.id.wsa_image))

                        // Replaces the placeholder text and the small image once the full user
                        // arrives. The isDestroyed check skips updates after the activity is gone,
                        // and runOnUiThread moves the view changes onto the main thread.
                        it.getUser()
                        {
                            if (it != null && !instance.isDestroyed)
                            {
                                runOnUiThread {
                                    val image = item.findViewById<ImageView>(R.id.wsa_image)
                                    // Swaps the size suffix in the picture URL for a larger
                                    // variant.
                                    image.placeProfilePicture(instance, it.profilePicture.url.replace("_normal", "_400x400"))

                                    val name = item.findViewById<CustomizableTextView>(R.id.wsa_name)
                                    name.setText(it.name)

                                    val screenName = item.findViewById<CustomizableTextView>(R.id.wsa_screen_name)
                                    screenName.setText("@" + it.screenName)
                                }
                            }
                        }

                        // The checkbox cannot be tapped on its own, so the row click below is the
                        // only way to toggle a selection, and the box always mirrors the list.
                        item.findViewById<CheckBox>(R.id.wsa_checkbox).isClickable = false

                        // Restores the ticked state when the pager rebuilds this page after the
                        // user returns to it.
                        if (accounts.contains(it))
                        {
                            item.findViewById<CheckBox>(R.id.wsa_checkbox).isChecked = true
                        }

                        item.setOnClickListener{
                            if (fluceOauthAccount in accounts)
                            {
                                accounts.remove(fluceOauthAccount)
                                item.findViewById<CheckBox>(R.id.wsa_checkbox).isChecked = false
                            }
                            else
                            {
                                accounts.add(fluceOauthAccount)
                                item.findViewById<CheckBox>(R.id.wsa_checkbox).isChecked = true
                            }

                            // An empty selection hides the continue button, so the wizard cannot
                            // move on with no accounts chosen.
                            if (accounts.isEmpty())
                            {
                                findViewById<FloatingActionButton>(R.id.ws_continue)!!.hide(true)
                                canClick = false
                            }
                            else
                            {
                                findViewById<FloatingActionButton>(R.id.ws_continue)!!.show(true)
                                canClick = true
                            }
                        }

                        group.findViewById<LinearLayout>(R.id.ws_2_account_list).addView(item)
                    }

                    // Runs after the rows are added, so the rows are already inside the group when
                    // the design is applied.
                    Fluce.designHandler.updateViewGroup(group)

                    return group
                }
                2 ->
                {
                    val group = layoutInflater.inflate(R.layout.view_ws_3, null) as ViewGroup

                    // Same toggle pattern as the account page, but it fills the activity's designs
                    // list from every available design.
                    Fluce.designHandler.designs.forEach { design ->

                        val item = layoutInflater.inflate(R.layout.view_ws_design, null) as ViewGroup

                        val name = item.findViewById<CustomizableTextView>(R.id.wsd_name)
                        name.setText(design.name)

                        val creator = item.findViewById<CustomizableTextView>(R.id.wsd_creator)
                        creator.setText("@" + design.creator)

                        item.findViewById<CheckBox>(R.id.wsd_checkbox).isClickable = false

                        if (designs.contains(design))
                        {
                            item.findViewById<CheckBox>(R.id.wsd_checkbox).isChecked = true
                        }

                        item.setOnClickListener {

                            if (designs.contains(design))
                            {
                                designs.remove(design)
                                item.findViewById<CheckBox>(R.id.wsd_checkbox).isChecked = false
                            }
                            else
                            {
                                designs.add(design)
                                item.findViewById<CheckBox>(R.id.wsd_checkbox).isChecked = true
                            }

                            // With no design chosen the continue button is hidden, matching the
                            // rule on the account page.
                            if (designs.isEmpty())
                            {
                                findViewById<FloatingActionButton>(R.id.ws_continue)!!.hide(true)
                                canClick = false
                            }
                            else
                            {
                                findViewById<FloatingActionButton>(R.id.ws_continue)!!.show(true)
                                canClick = true
                            }
                        }

                        group.findViewById<LinearLayout>(R.id.ws_3_design_list).addView(item)
                    }

                    Fluce.designHandler.updateViewGroup(group)

                    return group
                }
                3 ->
                {
                    val group = layoutInflater.inflate(R.layout.view_ws_4, null) as ViewGroup
                    Fluce.designHandler.updateViewGroup(group)

                    return group
                }
                else ->
                {
                    // Any position outside 0 to 3 gets an empty layout instead of throwing.
                    return RelativeLayout(applicationContext)
                }
            }
        }
    }
}
