/*
 * Reacts to launcher ViewPager movement. While scrolling, it resets the menu's vertical offset and
 * shows the bottom notification bar only while the pager sits near page 1, with that view work
 * posted through runOnUiThread. On selection it updates the bottom menu, records the position on
 * the activity and persists it.
 */
package pridaza.fluce.ui

import android.view.View
import android.widget.LinearLayout
import android.support.v4.view.ViewPager

import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

class LauncherPageChangeListener(private val activity: LauncherActivity) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Fractional position: page 0 with offset 0.8 gives 0.8, inside the 0.7 to 1.3 window,
            // so the bar is shown.
            val absolutePosition = position + positionOffset
            activity.runOnUiThread {
                val menu = activity.findViewById<CustomizableLinearLayout>(R.id.launcher_menu_layout)
                menu.translationY = 0f
                // Visibility is checked so it is set only when it flips; exactly 0.7 or 1.3
                // matches neither branch, leaving the bar unchanged.
                if (absolutePosition < 1.3f && absolutePosition > 0.7f && activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_notification_bar).visibility
                        == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_notification_bar)
                            .visibility = View.VISIBLE
                } else if ((absolutePosition > 1.3f || absolutePosition < 0.7f) && activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_notification_bar)
                                .visibility == View.VISIBLE) {
                    activity.findViewById<LinearLayout>(R.id.launcher_bottom_menu_notification_bar)
                            .visibility = View.GONE
                }
            }
    }

    override fun onPageSelected(position: Int) {
        activity.updateBottomMenu(position)
        activity.currentPosition = position
        // remember the selected page
        val editor = activity.preferences.edit()
        // Saved under the "page" key; apply writes in the background.
        editor.putInt("page", activity.currentPosition)
        editor.apply()
    }
}
