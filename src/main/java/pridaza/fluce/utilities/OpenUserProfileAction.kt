/*
 * Opens the user profile screen and passes the entry's Long value as the "user" extra. The enter
 * transition is applied after the activity has been started.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.ui.UserProfileActivity

internal class OpenUserProfileAction(
        val entry: Map.Entry<*, Long>,
        val spannableString: SpannableString,
        val activity: Activity
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(activity, UserProfileActivity::class.java)
        intent.putExtra("user", entry.value)
        activity.startActivity(intent)
        appendEnterTransition(activity)
    }
}
