/*
 * Builds and shows the account switch dialog when a view is clicked. It inflates the dialog
 * layout, shows it, and then adds one row for each stored OAuth account to the dialog's list. Each
 * row loads its profile image through Glide and gets click, long-click and user-lookup callbacks
 * that all receive the same shown dialog. A footer entry opens the login screen to add an account.
 * The design handler is applied to the whole group last.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.utilities.CircleTransform

internal class SwitchAccountClickListener(private val activity: LauncherActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val builder = AlertDialog.Builder(activity.instance)
        val group = activity.layoutInflater.inflate(R.layout.dialog_switch_account, null) as ViewGroup
        activity.runOnUiThread(SwitchAccountDialogRefresher(group))
        builder.setView(group)
        // The dialog is shown before any row exists so that each row's listeners and callback can
        // be given this instance.
        val dialog = builder.show()
        Fluce.designHandler.updateDialog(dialog)


        for (account in Fluce.accountHandler.fluceOauthAccounts) {
            println(account.screenName)
            val profileViewGroup = activity.layoutInflater.inflate(R.layout.view_auth_user, null) as ViewGroup
            // The signature keys Glide's cached result by the circular-picture setting, so with
            // the RESULT disk strategy, changing that setting does not reuse an image cached under
            // the other value.
            Glide.with(activity.instance)
                    .load("https://twitter.com/" + account.screenName + "/profile_image?size=bigger")
                    .placeholder(R.drawable.profile_placeholder)
                    .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
                    .transform(CircleTransform.Glide(activity.instance))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(profileViewGroup.findViewById<View>(R.id.vau_profile_picture) as ImageView)

            (profileViewGroup.findViewById<View>(R.id.vau_name) as CustomizableTextView).text = account.screenName
            (profileViewGroup.findViewById<View>(R.id.vau_screen_name) as CustomizableTextView).text = "@" + account.screenName
            profileViewGroup.setOnClickListener(AccountRowClickListener(activity, account, dialog))
            profileViewGroup.setOnLongClickListener(OpenProfileLongClickListener(activity, account, dialog))

            account.getUser(SwitchAccountProfileLoader(activity, dialog, profileViewGroup))

            group.findViewById<LinearLayout>(R.id.dsa_list).addView(profileViewGroup)
            println(account.screenName + " -> 2")
        }

        group.findViewById<CustomizableTextView>(R.id.dsa_new_account).setOnClickListener {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra("anim", false)
            activity.startActivityForResult(intent, 1337)
            appendEnterTransition(activity)
        }

        // Runs after every row has been added, so the rows are already inside the group handed to
        // the design handler.
        activity.runOnUiThread { Fluce.designHandler.updateViewGroup(group) }
    }
}
