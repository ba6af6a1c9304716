/*
 * Builds a home-screen shortcut that reopens UserProfileActivity for the profile's user, using the
 * user's picture cropped by CircleTransform as the icon. On Android O and later it asks
 * ShortcutManager to pin a ShortcutInfo. Earlier versions send the launcher's INSTALL_SHORTCUT
 * broadcast instead. The icon comes from a Glide get() that blocks until the bitmap loads, so the
 * task runs off the UI thread and posts the final request back to it.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import com.bumptech.glide.Glide
import pridaza.fluce.R
import pridaza.fluce.utilities.CircleTransform
import org.jetbrains.anko.AnkoAsyncContext
import java.io.Serializable

class CreateShortcutTask(private val profile: UserProfileActivity) : (AnkoAsyncContext<UserProfileActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<UserProfileActivity>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The shortcut id is the app name, an underscore and the user id, so user 12345 gives
            // "<app_name>_12345" and each user maps to a single id.
            val info = ShortcutInfo.Builder(profile.activity, profile.getString(R.string.app_name) + "_" + profile.fluceUser!!.id).apply {
                setShortLabel(profile.fluceUser!!.name)
                setLongLabel(profile.fluceUser!!.name)
                // Swapping "_normal" for "_400x400" in the picture URL asks for the larger image,
                // which is then loaded at 400 by 400 pixels.
                setIcon(Icon.createWithBitmap(Glide.with(profile.activity).load(profile.fluceUser!!.profilePicture.url.replace("_normal", "_400x400"))
                        .asBitmap()
                        .transform(CircleTransform.Glide(profile.activity))
                        .into(400, 400).get()))
                // Only the id is passed: a shortcut's extras must fit a PersistableBundle, which
                // refuses the serialized user, so the profile screen looks the user up.
                setIntent(Intent(profile.applicationContext, UserProfileActivity::class.java).apply {
                    putExtra("user", profile.fluceUser!!.id)
                    action = Intent.ACTION_CREATE_SHORTCUT
                })
            }.build()

            profile.runOnUiThread {
                profile.getSystemService(ShortcutManager::class.java).requestPinShortcut(info, null)
            }
        } else {
            val s = Intent(profile.applicationContext, UserProfileActivity::class.java).apply {
                putExtra("user", profile.fluceUser!!.id)
                // On this path the serialized user goes along with the id, so ProfileSetupTask can
                // use "userItem" directly instead of looking the user up by id.
                putExtra("userItem", profile.fluceUser!! as Serializable)
            }
            val intent = Intent().apply {
                putExtra(Intent.EXTRA_SHORTCUT_INTENT, s)
                putExtra(Intent.EXTRA_SHORTCUT_NAME, profile.fluceUser!!.name)
                putExtra(Intent.EXTRA_SHORTCUT_ICON, Glide.with(profile.activity).load(profile.fluceUser!!.profilePicture.url.replace("_normal", "_400x400"))
                        .asBitmap()
                        .transform(CircleTransform.Glide(profile.activity))
                        .into(400, 400).get())
                action = "com.android.launcher.action.INSTALL_SHORTCUT"
            }
            profile.runOnUiThread {
                profile.applicationContext.sendBroadcast(intent)
            }
        }
    }
}
