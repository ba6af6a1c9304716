/*
 * Hides the suggestion scroll view in the share-via-direct-message dialog. It is posted to the UI
 * thread when the query becomes empty.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.ScrollView
import pridaza.fluce.R

class SearchSuggestionHider(val outer: TweetSearchWatcher) : Runnable {

    override fun run() {
        val scrollView = outer.shareViaDirectMessageDialog.findViewById<ScrollView>(R.id.dsvdm_search_suggestion_scroll_view)
        scrollView.visibility = View.GONE
    }
}
