/*
 * A no-argument click action that opens a search for the stored hashtag through Utils.openSearch,
 * using the stored activity.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.text.SpannableString

internal class UtilsStyleTextHashtagClick(private val hashtag: String,
                                          private val spannableString: SpannableString,
                                          private val activity: Activity) : () -> Unit {
	override fun invoke() {
		Utils.openSearch(activity, hashtag)
	}
}
