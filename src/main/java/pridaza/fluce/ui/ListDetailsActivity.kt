/*
 * Shows one Twitter list, passed in through the "list" intent extra, as four pager tabs (tweets,
 * members, subscribers and details), and shows owner or non-owner actions depending on who is
 * signed in. onCreate reads the list, installs a ListViewPager and wires the buttons. Edits and
 * added members come back through onActivityResult under request codes 10 and 11. Those results
 * change the shared list field and the subtitle, then rebuild the pager. The three nullable page
 * fields cache built pages across adapter rebuilds, and network calls run in doAsync blocks while
 * the UI changes at once without waiting for them.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableCheckBox
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.ListMemberView
import pridaza.fluce.views.ListTweetsView
import pridaza.fluce.views.ListsView

import kotlinx.android.synthetic.main.activity_list_details.*

import org.jetbrains.anko.doAsync

import braroza.ViewPagerAdapter

class ListDetailsActivity : AppCompatActivity() {

    /**
     * Assigned only when the intent carries "list"; otherwise the activity finishes, so code
     * reached only after that check may rely on it.
     */
    lateinit var list: ListsView.ListItem
    /**
     * Lets lambdas and the inner adapter refer to the activity, where a bare this would mean the
     * listener or the adapter.
     */
    val activity = this
    /**
     * Cached page objects; null means the next getView call inflates and loads that page again.
     */
    var listMembers: ListMemberView? = null
    var listSubscribers: ListMemberView? = null
    var listTweets: ListTweetsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_details)
        Utils.prepareView(this, list_details_toolbar as CustomizableToolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (intent.hasExtra("list")) {
            list = intent.getSerializableExtra("list") as ListsView.ListItem
            title = list.name
            // The same subtitle is built in three places (here, after adding a member, and in the
            // member-removal callback), so a format change must be made in all three.
            supportActionBar!!.subtitle = getString(R.string.list_by, list.fluceUser.name) +
                    " \u22C5 " +
                    getString(R.string.list_members, list.memberCount)

            // The adapter is set before setupWithViewPager so the tabs take their titles from
            // getPageTitle.
            list_details_view_pager.adapter = ListViewPager()
            list_details_tab_layout.setupWithViewPager(list_details_view_pager)
            // The owner of the list may edit, delete and add members; others may only subscribe
            if (list.fluceUser.id == Fluce.accountHandler.currentAccount!!.userid.toLong()) {
                list_details_subscribe.visibility = View.GONE
                list_details_edit.setOnClickListener {
                    val intent = Intent(this, EditListActivity::class.java)
                    intent.putExtra("list", list)
                    // Request code 10 is matched in onActivityResult to handle the "update" or
                    // "delete" reply.
                    startActivityForResult(intent, 10)
                    appendEnterTransition(activity)
                }
                list_details_delete.setOnClickListener {
                    AlertDialog.Builder(this)
                            .setTitle(resources.getString(R.string.list_action_delete_title))
                            .setPositiveButton(android.R.string.yes) { _, _ ->
                                deleteList()
                            }
                            .setNegativeButton(android.R.string.no) { _, _ ->
                            }
                            .show()
                }
                list_details_add_member.setOnClickListener {
                    val intent = Intent(this, UserSelectionActivity::class.java)
                    // Request code 11 is matched in onActivityResult, which expects a FluceUser
                    // under "user".
                    startActivityForResult(intent, 11)
                    appendEnterTransition(this)
                }
            } else {
                list_details_edit.visibility = View.GONE
                list_details_delete.visibility = View.GONE
                list_details_add_member.visibility = View.GONE
                // The button label starts from the list's current following flag.
                list_details_subscribe.labelText = getString(if (list.following) R.string.list_action_unsubscribe else R.string.list_action_subscribe)
                list_details_subscribe.setOnClickListener {
                    // The label and flag flip immediately, while the subscribe or unsubscribe
                    // request runs in the background without being awaited.
                    if (list.following) {
                        doAsync {
                            Fluce.accountHandler.currentAccount!!.twitter.destroyUserListSubscription(list.id)
                        }
                        list_details_subscribe.labelText = getString(R.string.list_action_subscribe)
                        list.following = false
                    } else {
                        doAsync {
                            Fluce.accountHandler.currentAccount!!.twitter.createUserListSubscription(list.id)
                        }
                        list_details_subscribe.labelText = getString(R.string.list_action_unsubscribe)
                        list.following = true
                    }
                    // The rebuild keeps the cached tweet, member and subscriber pages but
                    // recreates the details tab, so its subscribed checkbox shows the new flag.
                    updateViewPager()
                }
            }
        }else {
            // Without a list extra there is nothing to show, so the activity closes.
            finish()
        }
    }

    /**
     * Called from the confirm dialog and from an EditListActivity "delete" reply. It starts the
     * delete in the background, returns RESULT_OK with an empty intent, and finishes without
     * waiting for the request.
     */
    fun deleteList() {
        doAsync {
            Fluce.accountHandler.currentAccount!!.twitter.destroyUserList(list.id)
        }
        setResult(Activity.RESULT_OK, Intent())
        finish()
        appendLeaveTransition(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of EditListActivity
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            // "update" replaces the list with the edited copy, "delete" removes it, and any other
            // type is ignored.
            when (data.getStringExtra("type")) {
                "update" -> {
                    list = data.getSerializableExtra("list") as ListsView.ListItem
                    updateViewPager()
                    title = list.name
                }
                "delete" -> deleteList()
            }
        }
        // Result of UserSelectionActivity
        if (requestCode == 11 && resultCode == Activity.RESULT_OK && data != null) {
            val user = data.getSerializableExtra("user") as FluceUser
            if (listMembers != null) {
                val adapter = listMembers!!.listAdapter
                // If the first entry is null, the whole list is cleared before the user is added,
                // so the null entry does not stay in front of the new member, and the full data
                // set is refreshed.
                if (adapter.listItems.isNotEmpty() && adapter.listItems.first() == null) {
                    adapter.listItems.clear()
                    adapter.listItems.add(user)
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.listItems.add(user)
                    adapter.notifyItemInserted(adapter.listItems.size - 1)
                }
            }
            // The count and subtitle change locally before the server has added the member.
            list.memberCount++
            supportActionBar!!.subtitle = getString(R.string.list_by, list.fluceUser.name) +
                    " \u22C5 " +
                    getString(R.string.list_members, list.memberCount)
            // After createUserListMember returns, all cached pages are dropped and rebuilt on the
            // UI thread, so tweets, members and subscribers reload with the new member.
            doAsync {
                Fluce.accountHandler.currentAccount!!.twitter.createUserListMember(list.id, user.id)
                // Rebuild all pages once the member has been added
                runOnUiThread {
                    listTweets = null
                    listMembers = null
                    listSubscribers = null
                    updateViewPager()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun updateViewPager() {
        // Keeps the selected tab across the adapter swap; for example, a user on tab 2 stays on
        // tab 2 after the rebuild.
        val position = list_details_view_pager.currentItem
        list_details_view_pager.adapter = ListViewPager()
        list_details_view_pager.currentItem = position
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    /**
     * Reads the activity's list and page-cache fields directly. Tabs 0–2 are built once and then
     * reused from the cache, while tab 3 is inflated again on every call from the current list.
     */
    inner class ListViewPager : ViewPagerAdapter() {
        override fun getPageTitle(position: Int): CharSequence? = when (position) {
            0 -> getString(R.string.list_tab_tweets)
            1 -> getString(R.string.list_tab_member)
            2 -> getString(R.string.list_tab_subscribers)
            3 -> getString(R.string.list_tab_details)
            else -> ""
        }

        /**
         * Fixed at four pages, matching titles 0–3, so the else branches are never reached through
         * this count.
         */
        override fun getCount(): Int = 4

        override fun getView(position: Int, container: ViewPager?): View = when (position) {
            0 -> {
                if (listTweets == null) {
                    val view = activity.layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout
                    listTweets = ListTweetsView(view)
                    listTweets!!.create(activity, list.id)
                }
                listTweets!!.relativeLayout
            }
            1 -> {
                if (listMembers == null) {
                    val view = activity.layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout
                    listMembers = ListMemberView(view)
                    // The fourth argument tells the page whether the current user owns the list.
                    // The lambda is passed as a callback that decrements memberCount and rebuilds
                    // the subtitle.
                    listMembers!!.create(activity, "members", list.id, list.fluceUser.id == Fluce.accountHandler.currentAccount!!.userid.toLong(), {
                        list.memberCount--
                        supportActionBar!!.subtitle = getString(R.string.list_by, list.fluceUser.name) +
                                " \u22C5 " +
                                getString(R.string.list_members, list.memberCount)
                    })
                }
                listMembers!!.relativeLayout
            }
            2 -> {
                if (listSubscribers == null) {
                    val view = activity.layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout
                    listSubscribers = ListMemberView(view)
                    // Subscribers are created without the owner flag or a count callback.
                    listSubscribers!!.create(activity, "subscribers", list.id)
                }
                listSubscribers!!.relativeLayout
            }
            3 -> {
                val view = activity.layoutInflater.inflate(R.layout.view_list_details, null) as LinearLayout
                // Every field is read from the current list at build time, so after an update or
                // rebuild this tab shows fresh values such as memberCount.
                view.findViewById<CustomizableTextView>(R.id.vld_id).text = "${list.id}"
                view.findViewById<CustomizableTextView>(R.id.vld_name).text = list.name
                view.findViewById<CustomizableTextView>(R.id.vld_description).text = list.description
                view.findViewById<CustomizableTextView>(R.id.vld_created_by).text = "${list.fluceUser.name} @${list.fluceUser.screenName}"
                view.findViewById<CustomizableTextView>(R.id.vld_subscribers).text = "${list.subscriberCount}"
                view.findViewById<CustomizableTextView>(R.id.vld_members).text = "${list.memberCount}"
                view.findViewById<CustomizableCheckBox>(R.id.vld_public).isChecked = list.mode == ListsView.ListType.PUBLIC
                view.findViewById<CustomizableCheckBox>(R.id.vld_subscribed).isChecked = list.following
                // The design handler is applied to each newly inflated details layout.
                Fluce.designHandler.updateViewGroup(view)
                view
            }
            else -> RelativeLayout(activity)
        }
    }

}
