package pridaza.fluce.utilities

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.signature.StringSignature
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import twitter4j.Status

/**
 * Runs on the UI thread. Builds the row for one account with its profile picture, name and like state,
 * and adds it to [views].
 * Clicking on the like holder toggles the tweet's like state for that account.
 */
internal class AccountRowRunnable(private val account: FluceOauthAccount, val likeState: Ref.ObjectRef<String>, val status: Status, val oauthAccount: FluceOauthAccount, val outer: LoadLikeAccountsTask, private val views: ArrayList<View>) : Runnable {
    /**
     * Posted from LoadLikeAccountsTask's background loop, one instance per account whose status
     * loaded.
     */
    override fun run() {
        // Inflated with no parent; the view is attached to the list later by
        // ShowAccountRowsRunnable.
        val accountView = outer.outer.activity.layoutInflater.inflate(R.layout.view_auth_user_state, null) as ViewGroup

        // Loads the picture by screen name so it shows before getUser returns. The signature keeps
        // circle and square versions apart in Glide's cache.
        Glide.with(outer.outer.activity).load("https://twitter.com/${account.screenName}/profile_image?size=bigger")
                .placeholder(R.drawable.profile_placeholder)
                .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square")) //Cache the image by the type of profile picture shown.
                .transform(CircleTransform.Glide(outer.outer.activity) as BitmapTransformation).diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(accountView.findViewById(R.id.vaufs_profile_picture) as ImageView)
        (accountView.findViewById(R.id.vaufs_name) as CustomizableTextView).text = account.screenName
        (accountView.findViewById(R.id.vaufs_screen_name) as CustomizableTextView).text = "@${account.screenName}"
        // Loads the full user in the background. AccountUserCallback then overwrites the name,
        // picture and screen name if the dialog is still showing.
        account.getUser(AccountUserCallback(this, accountView))
        val friendship = accountView.findViewById(R.id.vaufs_friendship) as TextView

        // Shows the state read from this account's own status.
        outer.updateLikeState.invoke(likeState.element!!, friendship)
        // Each row gets its own holder, so clicks on one row never touch another row's request.
        val currentAction = Ref.ObjectRef<Future<Unit>?>()
        currentAction.element = null
        (accountView.findViewById(R.id.vaufs_friendship_holder) as LinearLayout).setOnClickListener(FriendshipClickListener(this, currentAction, accountView))
        // Only collected here. The list is not attached until ShowAccountRowsRunnable runs.
        views.add(accountView)
    }

}
