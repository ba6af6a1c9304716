/*
 * Builds one row of the like-from-accounts dialog for a single account. The row shows the
 * account's picture and names and starts a user lookup, whose result AccountUserReceiver writes
 * back later. It sets the like label from the shared state reference and gives the row a
 * LikeToggleClickListener with its own pending-action holder. The finished row only goes into the
 * views list; LikeListRefresher attaches that list to the dialog.
 */
package pridaza.fluce.ui

import android.view.View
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
import pridaza.fluce.utilities.CircleTransform
import java.util.ArrayList
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import twitter4j.Status

class LikeAccountSetup(
        val account: FluceOauthAccount,
        val type: Ref.ObjectRef<String>,
        val tweet: Status,
        val viewer: FluceOauthAccount,
        val setup: TweetActivityLikeStateLoader,
        val views: ArrayList<View>)
    : Runnable {

    override fun run() {
        val v = setup.tweetActivity.activity.layoutInflater.inflate(
                R.layout.view_auth_user_state, null) as ViewGroup
        // The signature string comes from the circular-picture setting, which keeps cached results
        // for each setting value apart.
        Glide.with(setup.tweetActivity.activity)
                .load("https://twitter.com/" + account.screenName + "/profile_image?size=bigger")
                .placeholder(R.drawable.profile_placeholder)
                .signature(StringSignature(
                        if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean)
                            "circle"
                        else
                            "square"))
                .transform(CircleTransform.Glide(setup.tweetActivity.activity))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(v.findViewById(R.id.vaufs_profile_picture) as ImageView)

        val name = v.findViewById(R.id.vaufs_name) as CustomizableTextView
        // The screen name stands in here until the user lookup supplies the real name.
        name.text = account.screenName

        val screenName = v.findViewById(R.id.vaufs_screen_name) as CustomizableTextView
        screenName.text = "@" + account.screenName

        account.getUser(AccountUserReceiver(this, v))

        setup.updateLikeState(type.element as String, v.findViewById(R.id.vaufs_friendship) as TextView)

        // Starts empty. The click listener stores each returned Future here so the next click can
        // cancel it.
        val currentAction = Ref.ObjectRef<Future<Unit>?>()
        currentAction.element = null
        (v.findViewById(R.id.vaufs_friendship_holder) as LinearLayout).setOnClickListener(
                LikeToggleClickListener(this, currentAction, v)
        )
        views.add(v)
    }
}
