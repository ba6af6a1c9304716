/*
 * Collects advanced search options from a form and opens SearchResultsActivity with them folded
 * into one query string. onCreate builds the form as a list of text inputs and toggles, each wired
 * by a callback that writes its value into one of the activity's fields. When the search menu item
 * is picked, createQuery reads those fields into a space-separated string of from:, to:, @ and
 * filter: terms. If that string is not empty, the results screen is started and this one finished.
 * Back and home both leave through onBackPressed, which adds the leave transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.utilities.Utils
import kotlinx.android.synthetic.main.activity_advanced_search.*

/**
 * Activity that displays and handles advanced search
 */
class AdvancedSearchActivity : AppCompatActivity()
{
    // Each field starts at the value its form item first shows and is overwritten by that item's
    // callback. createQuery reads the fields only when a search is performed.
    private var queryLink = false
    private var queryMedia = false
    private var queryPeriscope = false
    private var queryRetweet = false
    private var queryVine = false
    private var queryParameters = ""
    private var queryFrom = ""
    private var queryTo = ""
    private var queryMention = ""
    // This defaults to true, so filter:safe is added only after the user switches sensitive
    // content off.
    private var querySensitive = true

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_search)
        Utils.prepareView(this, advanced_search_toolbar, false)

        // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This free text becomes the start of the query, and every other term is appended after
        // it.
        advanced_search_items.addView(
            Utils.createTextInputItem(this, getString(R.string.search_parameters),
                                      getString(R.string.search_advanced_parameters_description),
                                      getString(R.string.search_parameters), queryParameters,
            { queryParameters = it })
        )

        advanced_search_items.addView(
            Utils.createLabelItem(this, getString(R.string.search_advanced_user))
        )

        advanced_search_items.addView(
            Utils.createTextInputItem(this, getString(R.string.search_advanced_from_title),
                                      getString(R.string.search_advanced_from_description),
                                      getString(R.string.search_advanced_from_title), queryFrom,
            { queryFrom = it })
        )

        advanced_search_items.addView(
            Utils.createTextInputItem(this, getString(R.string.search_advanced_to_title),
                                      getString(R.string.search_advanced_to_description),
                                      getString(R.string.search_advanced_to_title), queryTo,
            { queryTo = it })
        )

        advanced_search_items.addView(
            Utils.createTextInputItem(this, getString(R.string.search_advanced_mention_title),
                                      getString(R.string.search_advanced_mention_description),
                                      getString(R.string.search_advanced_mention_title), queryMention,
            { queryMention = it })
        )

        advanced_search_items.addView(
            Utils.createLabelItem(this, getString(R.string.search_advanced_content))
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_sensitive_title),
                                    getString(R.string.search_advanced_sensitive_description),
                                    querySensitive,
            { querySensitive = it })
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_media_title),
                                    getString(R.string.search_advanced_media_description),
                                    queryMedia,
            { queryMedia = it })
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_retweet_title),
                                    getString(R.string.search_advanced_retweet_description),
                                    queryRetweet,
            { queryRetweet = it })
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_periscope_title),
                                    getString(R.string.search_advanced_periscope_description),
                                    queryPeriscope,
            { queryPeriscope = it })
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_vine_title),
                                    getString(R.string.search_advanced_vine_description),
                                    queryVine,
            { queryVine = it })
        )

        advanced_search_items.addView(
            Utils.createTogglerItem(this, getString(R.string.search_advanced_links_title),
                                    getString(R.string.search_advanced_links_description),
                                    queryLink,
            { queryLink = it })
        )

        // Called after all items are added so that it covers the complete list.
        Fluce.designHandler.updateViewGroup(advanced_search_items)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.advanced_search, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        val id = item.itemId

        if (id == android.R.id.home)
        {
            onBackPressed()
            return true
        }
        else if (id == R.id.action_perform_search)
        {
            val query = createQuery()

            // The query is empty only when every text field is empty, sensitive content is allowed
            // and no filter is toggled. In that case the tap does nothing and the form stays open.
            if (query.isNotEmpty())
            {
                val searchIntent = Intent(this, SearchResultsActivity::class.java)
                searchIntent.putExtra("parameter", query)

                startActivity(searchIntent)

                appendEnterTransition(this)
                // Finishing here means that going back from the results screen skips this form.
                finish()
            }
        }

        // The search item also reaches this line, whether or not a search was started.
        return super.onOptionsItemSelected(item)
    }

    private fun createQuery(): String
    {
        // Terms are added in a fixed order, each with a leading space. For example, parameters
        // "cats", from "user1", sensitive off and media on give "cats from:user1 filter:safe
        // filter:media". With empty parameters the result starts with a space, as in " to:user1".
        var query = queryParameters

        if (queryFrom.isNotEmpty())
        {
            query += " from:$queryFrom"
        }

        if (queryTo.isNotEmpty())
        {
            query += " to:$queryTo"
        }

        if (queryMention.isNotEmpty())
        {
            // Mentions are added as a bare @handle, with no operator.
            query += " @$queryMention"
        }

        if (!querySensitive)
        {
            query += " filter:safe"
        }

        if (queryMedia)
        {
            query += " filter:media"
        }

        if (queryRetweet)
        {
            query += " filter:retweets"
        }

        if (queryPeriscope)
        {
            query += " filter:periscope"
        }

        if (queryVine)
        {
            query += " filter:vine"
        }

        if (queryLink)
        {
            query += " filter:links"
        }

        return query
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        // Runs after super.onBackPressed, which finishes the activity, so the transition applies
        // to leaving it.
        appendLeaveTransition(this)
    }
}
