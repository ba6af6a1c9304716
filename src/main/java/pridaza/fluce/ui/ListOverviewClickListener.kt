/*
 * Opens ListOverviewActivity for the shown user, passing the whole user object under "user" and
 * then calling appendEnterTransition.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.view.View

import pridaza.fluce.appendEnterTransition

import java.io.Serializable

/**
 * Handles click on user's list overview
 */
class ListOverviewClickListener(private val setup: SetupUserRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        val listIntent = Intent(setup.activity.activity, ListOverviewActivity::class.java)
        // The cast throws ClassCastException if the user's type does not implement Serializable.
        listIntent.putExtra("user", setup.fluceUser as Serializable)
        setup.activity.startActivity(listIntent)
        setup.activity.appendEnterTransition()
    }
}
