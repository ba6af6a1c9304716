/*
 * Builds one account row for the follow-from-accounts dialog on the UI thread. It inflates the
 * row, loads the profile picture with Glide, fills in the name fields, shows the friendship state
 * through the loader, and attaches a click listener that toggles the friendship. The finished row
 * is appended to the shared views list, which the loader adds to the dialog in a later UI-thread
 * task. The type reference and the loader are read again by FollowClickListener at click time, so
 * the row's friendship state lives in these shared objects as well as in the view.
 */
package pridaza.fluce.utilities

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref

internal class AccountViewRunnable(
        val item: FluceOauthAccount,
        val type: Ref.ObjectRef<String>,
        val account: FluceOauthAccount,
        val loader: FollowFromAccountsLoader,
        val views: ArrayList<ViewGroup>
) : Runnable {
    /**
     * Must run on the UI thread because it inflates and changes views. The
     * tweetCircularProfilePicture setting must exist, or the !! lookup throws. Its value also keys
     * the cached Glide result, so a change to the setting does not reuse the old image.
     */
    override fun run() {
        // Create view
        val view = loader.activity.layoutInflater.inflate(R.layout.view_auth_user_state, null) as ViewGroup

        // Set profile picture
        Glide.with(loader.activity).load("https://twitter.com/${item.screenName}/profile_image?size=bigger").placeholder(R.drawable.profile_placeholder).signature(
                StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) {
                    "circle"
                } else {
                    "square"
                })
        ).transform(CircleTransform.Glide(loader.activity))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(view.findViewById(R.id.vaufs_profile_picture) as ImageView)

        // Update name
        val nameView = view.findViewById(R.id.vaufs_name) as CustomizableTextView
        nameView.text = item.screenName
        val screenNameView = view.findViewById(R.id.vaufs_screen_name) as CustomizableTextView
        screenNameView.text = "@${item.screenName}"

        // Update friendship
        loader.updateFollowState(type.element, view.findViewById(R.id.vaufs_friendship) as TextView)

        // Attach view-update-data
        item.getUser(AccountItemCallback(this@AccountViewRunnable, view))

        // Update on click listener
        val currentAction = Ref.ObjectRef<Future<*>?>()
        // Starts empty, so the first click has nothing to cancel. The same holder is shared by
        // every click on this row, which is how a later click can find and cancel the earlier
        // request.
        currentAction.element = null
        (view.findViewById(R.id.vaufs_friendship_holder) as LinearLayout).setOnClickListener(FollowClickListener(
                this@AccountViewRunnable, currentAction, view
        ))

        // Save view
        views.add(view)
    }
}
