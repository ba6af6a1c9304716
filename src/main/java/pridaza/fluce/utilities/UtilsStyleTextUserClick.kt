/*
 * A no-argument click action that opens the profile for the stored user id through
 * Utils.openUserProfile, using the stored activity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.text.SpannableString

internal class UtilsStyleTextUserClick(private val userid: Long,
                                       private val spannableString: SpannableString,
                                       private val activity: Activity,
                                       private val showHighlights: Boolean) : () -> Unit {
	override fun invoke() {
		Utils.openUserProfile(activity, userid)
	}
}
