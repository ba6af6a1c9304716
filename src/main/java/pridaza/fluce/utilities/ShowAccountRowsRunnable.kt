package pridaza.fluce.utilities

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import pridaza.fluce.Fluce
import pridaza.fluce.R

/**
 * Dumps all views from the array in the scrollview. Sets the scrollview visibility to true (visible).
 */
internal class ShowAccountRowsRunnable(private val outer: LoadLikeAccountsTask, private val views: ArrayList<View>) : Runnable {
    /**
     * Runs after every AccountRowRunnable, because all of them were posted to the UI thread
     * earlier.
     */
    override fun run() {
        for (view in views) {
            (outer.likeFromAccountsDialog.findViewById(R.id.dlfa_list) as LinearLayout).addView(view)
        }
        (outer.likeFromAccountsDialog.findViewById(R.id.dlfa_scroll_view) as ScrollView).setVisibility(View.VISIBLE)
        // Applies the theme after the rows are added, so the new rows are styled too.
        Fluce.designHandler.updateViewGroup(outer.likeFromAccountsDialog)
    }
}
