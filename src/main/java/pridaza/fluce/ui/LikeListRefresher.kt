/*
 * Attaches the rows collected in the views list to the dialog list, then shows the scroll view.
 * Rows added to the list after this runs are not shown.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import pridaza.fluce.Fluce
import pridaza.fluce.R

class LikeListRefresher(val setup: TweetActivityLikeStateLoader, val views: ArrayList<View>) : Runnable {

    override fun run() {
        for (view in views) {
            (setup.likeFromAccountsDialog.findViewById(R.id.dlfa_list)
                    as LinearLayout)
                    .addView(view)
        }

        val scrollView = setup.likeFromAccountsDialog.findViewById(R.id.dlfa_scroll_view)
                as ScrollView

        scrollView.visibility = View.VISIBLE

        // Styling runs last so that the newly added rows are included.
        Fluce.designHandler.updateViewGroup(setup.likeFromAccountsDialog)
    }
}
