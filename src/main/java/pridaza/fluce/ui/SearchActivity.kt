/*
 * A search screen that takes a query from a text field and either opens the results screen with it
 * or switches to the advanced search screen. The keyboard's done action and the search image both
 * go through performSearch, which passes the query under the "parameter" extra, plays the enter
 * transition and finishes this screen so it does not stay on the back stack. The toolbar up arrow
 * and the back key both end in onBackPressed, which adds the leave transition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.support.v7.app.AppCompatActivity
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.utilities.Utils

class SearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        Utils.prepareView(this, findViewById(R.id.search_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<CustomizableEditText>(R.id.search_input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Returns true for every editor action, so each action is consumed, but only
            // IME_ACTION_DONE starts a search.
            override fun onEditorAction(p0: TextView?, actionId: Int, p2: KeyEvent?): Boolean {
                runOnUiThread {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        performSearch()
                    }
                }
                return true
            }
        })
        findViewById<CustomizableImageView>(R.id.search_perform).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                performSearch()
            }
        })

        findViewById<CustomizableTextView>(R.id.search_advanced).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent = Intent(this@SearchActivity, AdvancedSearchActivity::class.java)
                startActivity(intent)
                appendEnterTransition()
                // Finishing here replaces the search screen with the advanced one instead of
                // stacking them.
                finish()
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Routing the up arrow through onBackPressed gives it the same leave transition as the
            // back key.
            android.R.id.home-> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Empty input does nothing and the screen stays open; only the length is checked, so "  "
     * (length 2) is sent as a query.
     */
    fun performSearch() {
        val searchInput: String? = findViewById<CustomizableEditText>(R.id.search_input).text.toString()
        if(searchInput!!.length > 0) {
            val intent = Intent(this@SearchActivity, SearchResultsActivity::class.java).putExtra("parameter", searchInput!!)
            startActivity(intent)
            appendEnterTransition()
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The leave transition is applied after super.onBackPressed has finished the activity.
        appendLeaveTransition()
    }
}
