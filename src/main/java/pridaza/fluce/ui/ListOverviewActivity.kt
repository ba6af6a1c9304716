/*
 * Shows tabbed pages of trends and lists, either for the signed-in account or, when a user is
 * passed in the intent, for that user without the trends tab. The pager adapter maps each tab
 * position to a fixed page index, builds each page view once and keeps it in the activity's
 * fields. The floating button opens list editing with request code 10. The result for that code
 * drops the cached list views and installs a fresh adapter, so the list pages are rebuilt.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import com.github.clans.fab.FloatingActionButton
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableTabLayout
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.utilities.Utils
import pridaza.fluce.views.ListsView
import pridaza.fluce.views.TrendsView
import braroza.ViewPagerAdapter

class ListOverviewActivity : AppCompatActivity() {

    var trendsView: TrendsView? = null
    var listViewOwnerships: ListsView? = null
    var listViewSubscriptions: ListsView? = null
    var listViewMemberships: ListsView? = null
    /**
     * Kept so that the inner adapter and the click lambdas can refer to the activity without
     * relying on this.
     */
    val activity = this
    var user: FluceUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_overview)
        Utils.prepareView(this, findViewById<View>(R.id.list_overview_toolbar) as CustomizableToolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A user extra switches the screen to that user's lists; without it, user stays null and
        // the list pages are created with a null id.
        if (intent.hasExtra("user")) {
            user = intent.getSerializableExtra("user") as FluceUser
        }

        if (this.user != null) {
            title = getString(R.string.list)
            supportActionBar!!.subtitle = "@" + user!!.screenName
        }

        (findViewById<View>(R.id.list_overview_new) as FloatingActionButton).setOnClickListener {
            val intent = Intent(activity, EditListActivity::class.java)
            activity.startActivityForResult(intent, 10)
            appendEnterTransition(activity)
        }
        (findViewById<View>(R.id.list_overview_view_pager) as ViewPager).adapter = ListViewPager()
        (findViewById<View>(R.id.list_overview_tab_layout) as CustomizableTabLayout).setupWithViewPager(findViewById<View>(R.id.list_overview_view_pager) as ViewPager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10) {
            val viewPager = findViewById<View>(R.id.list_overview_view_pager) as ViewPager
            val index = viewPager.currentItem
            // The trends view is kept and only the three list views are cleared, so the new
            // adapter inflates and creates them again, whatever resultCode was returned.
            listViewOwnerships=null
            listViewSubscriptions=null
            listViewMemberships=null
            viewPager.adapter = ListViewPager()
            // The tab index is read before the adapter swap and restored after it, because a new
            // adapter starts on the first page.
            viewPager.currentItem = index
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    inner class ListViewPager : ViewPagerAdapter() {

        // The trends tab is left out when the lists of a given user are shown
        override fun getCount(): Int = if (user == null) 4 else 3

        override fun getPageTitle(position: Int): CharSequence? {
            // With a user, the position is shifted by one so that the trends index 0 is skipped;
            // for example, position 0 maps to 1, the ownership tab.
            when (if (user != null) position + 1 else position) {
                0 -> return getString(R.string.list_tab_trends)
                1 -> return getString(R.string.list_tab_ownership)
                2 -> return getString(R.string.list_tab_subscriptions)
                3 -> return getString(R.string.list_tab_memberships)
            }
            return ""
        }

        override fun getView(position: Int, pager: ViewPager?): View {
            when (if (user != null) position + 1 else position) {
                0 -> {
                    // Each page view is inflated and created once, and the same layout is returned
                    // on later calls.
                    if (trendsView == null) {
                        trendsView = TrendsView(layoutInflater.inflate(R.layout.view_trends, null) as RelativeLayout)
                        trendsView!!.create(activity)
                    }
                    return trendsView!!.relativeLayout
                }
                1 -> {
                    if (listViewOwnerships == null) {
                        listViewOwnerships = ListsView(layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout)
                        // The user's id selects whose lists are loaded; null is passed when no
                        // user was given.
                        listViewOwnerships!!.create(activity, "ownership", if (user != null) user!!.id else null)
                    }
                    return listViewOwnerships!!.relativeLayout
                }
                2 -> {
                    if (listViewSubscriptions == null) {
                        listViewSubscriptions = ListsView(layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout)
                        listViewSubscriptions!!.create(activity, "subscriptions", if (user != null) user!!.id else null)
                    }
                    return listViewSubscriptions!!.relativeLayout
                }
                3 -> {
                    if (listViewMemberships == null) {
                        listViewMemberships = ListsView(layoutInflater.inflate(R.layout.view_lists, null) as RelativeLayout)
                        listViewMemberships!!.create(activity, "membership", if (user != null) user!!.id else null)
                    }
                    return listViewMemberships!!.relativeLayout
                }
            }
            // Only reached for an index outside 0 to 3, which getCount does not produce; an empty
            // layout is returned.
            return RelativeLayout(activity)
        }
    }
}
