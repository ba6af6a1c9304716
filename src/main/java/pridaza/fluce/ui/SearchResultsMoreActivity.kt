/*
 * Shows a full list of search results, using SearchResultsActivity's adapter over the shared
 * Utils.searchResultCache, with the toolbar title and subtitle taken from the "title" and
 * "subtitle" intent extras. The cache is read when the screen is created and emptied when it
 * finishes, so whatever fills it has to do so before each launch.
 */
package pridaza.fluce.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.utilities.Utils

class SearchResultsMoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results_more)
        Utils.prepareView(this, findViewById(R.id.search_results_more_toolbar), false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setTitle(intent.getStringExtra("title"))
        supportActionBar!!.setSubtitle(intent.getStringExtra("subtitle"))

        val searchResultAdapter = SearchResultsActivity.SearchResultAdapter(this, Utils.searchResultCache)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.search_results_more_recycler_view).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.search_results_more_recycler_view).adapter = searchResultAdapter
        // Refreshes the list once, since the cache is filled before the adapter is attached.
        searchResultAdapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home-> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clearing before super keeps old results from appearing on the next visit; onDestroy also
        // runs when the activity is recreated, for example on rotation, so the cache is only
        // emptied when the activity is finishing.
        if (isFinishing) {
            Utils.searchResultCache.clear()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition()
    }
}
