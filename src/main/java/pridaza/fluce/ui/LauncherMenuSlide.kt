package pridaza.fluce.ui

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout

/**
 * Functional interface for hiding the menu layout when a timeline scrolls down and showing it again when it scrolls up
 */
class LauncherMenuSlide(
        private val pager: LauncherActivity.LauncherViewPager
): (Int) -> Unit {

    override fun invoke(dy: Int) {
        // The translation checks and changes run on the UI thread, because views must only be
        // touched there.
        pager.activity.runOnUiThread {
            // Hides the menu only once, while it is fully shown, on a downward scroll with the
            // hideScroll setting on.
            if (dy > 0 && pager.activity.findViewById<CustomizableLinearLayout>(R.id.launcher_menu_layout).translationY == 0f && Fluce.settings.settings["hideScroll"]!!.value as Boolean) {
                // 118 dp converted to pixels, for example 354 px at density 3.
                pager.activity.findViewById<CustomizableLinearLayout>(R.id.launcher_menu_layout).translationY = 118f * pager.activity.resources.displayMetrics.density
            } else if (dy <= 0 && pager.activity.findViewById<CustomizableLinearLayout>(R.id.launcher_menu_layout).translationY > 0f) {
                pager.activity.findViewById<CustomizableLinearLayout>(R.id.launcher_menu_layout).translationY = 0f
            }
        }
    }

}
