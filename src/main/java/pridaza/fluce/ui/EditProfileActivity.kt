/*
 * Lets the user edit a profile's pictures and text details, then saves them. onCreate loads the
 * account's user, fills the form, and wires listeners that record edits into the nullable fields;
 * null means untouched. Picked images arrive through onActivityResult as File fields. The save
 * button sends each changed group in order on a background thread, then refreshes the cached user
 * and finishes with the user id. onBackPressed reads the same fields to decide whether to warn
 * about unsaved changes.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.CircleTransform
import pridaza.fluce.utilities.RealPathUtil
import pridaza.fluce.utilities.Utils

import java.io.File

import org.jetbrains.anko.doAsync

import twitter4j.TwitterException

class EditProfileActivity : AppCompatActivity() {
    /**
     * Starts as the current account and is replaced in onCreate when the launching intent carries
     * a "userid" extra. Every API call and the final refresh use whichever account is set here.
     */
    private var fluceAccount: FluceOauthAccount = Fluce.accountHandler.currentAccount!!

    /**
     * Each edit field stays null until its text changes. A cleared field becomes "" rather than
     * null, so it still counts as a change and is sent as empty.
     */
    var name: String? = null
    private var biography: String? = null
    private var location: String? = null
    private var website: String? = null
    /**
     * Set only from onActivityResult after a successful pick; a non-null value means the profile
     * picture is uploaded on save.
     */
    var image: File? = null
    private var banner: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.edit_profile_toolbar), false)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (intent.hasExtra("userid")) {
            fluceAccount = Fluce.accountHandler.getAccount(intent.getStringExtra("userid"))!!
        }

        // The whole form, including the save button, is wired only inside this callback, so
        // nothing can be saved before the user has loaded.
        fluceAccount.getUser { user ->
            val fluceUser = user!!

            runOnUiThread {
                // Request the larger variant of the profile picture
                placeProfilePicture(findViewById<ImageView>(R.id.edit_profile_image), this@EditProfileActivity, fluceUser.profilePicture.url.replace("_normal", "_400x400"))

                Glide.with(this@EditProfileActivity)
                        .load(fluceUser.profileBanner.retinaUrl)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .placeholder(R.color.image_placeholder)
                        .into(findViewById<ImageView>(R.id.edit_profile_header))

                findViewById<CustomizableEditText>(R.id.edit_profile_name).setText(fluceUser.name)

                if (fluceUser.description != null) {
                    findViewById<CustomizableEditText>(R.id.edit_profile_biography).setText(fluceUser.description)
                }

                if (fluceUser.location != null) {
                    findViewById<CustomizableEditText>(R.id.edit_profile_location).setText(fluceUser.location!!)
                }

                if (fluceUser.urlEntity != null) {
                    findViewById<CustomizableEditText>(R.id.edit_profile_website).setText(fluceUser.urlEntity!!.displayUrl)
                }

                // 1337 picks the profile picture, 1338 the header banner
                findViewById<ImageView>(R.id.edit_profile_image).setOnClickListener {
                    if (accessRequest()) {
                        openImagePicker(1337)
                    }
                }

                findViewById<ImageView>(R.id.edit_profile_header).setOnClickListener {
                    if (accessRequest()) {
                        openImagePicker(1338)
                    }
                }

                // Watchers are attached only after the fields are filled above, so the prefilled
                // text does not set the edit fields and does not count as an unsaved change.
                findViewById<CustomizableEditText>(R.id.edit_profile_name).addTextChangedListener(EditWatcher({
                    name = it
                }))

                findViewById<CustomizableEditText>(R.id.edit_profile_biography).addTextChangedListener(EditWatcher({
                    biography = it
                }))

                findViewById<CustomizableEditText>(R.id.edit_profile_location).addTextChangedListener(EditWatcher({
                    location = it
                }))

                findViewById<CustomizableEditText>(R.id.edit_profile_website).addTextChangedListener(EditWatcher({
                    website = it
                }))

                findViewById<LinearLayout>(R.id.edit_profile_save).setOnClickListener { _ ->
                    val dialog = ProgressDialog(this@EditProfileActivity)

                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    dialog.setTitle(R.string.edit_profile_saving_changes)
                    dialog.setCancelable(false)
                    dialog.show()

                    // The three uploads run one after another. A TwitterException in one shows a
                    // toast and lets the rest continue, so a failed picture still leaves the text
                    // details to be saved.
                    doAsync {
                        if (image != null) {
                            val twitterApi = fluceAccount.twitter

                            try {
                                twitterApi.updateProfileImage(image)
                            } catch (exception: TwitterException) {
                                runOnUiThread {
                                    Toast.makeText(this@EditProfileActivity, this@EditProfileActivity.resources.getText(R.string.edit_profile_failure_profile_picture), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        if (banner != null) {
                            val twitterApi = fluceAccount.twitter

                            try {
                                twitterApi.updateProfileBanner(banner)
                            } catch (exception: TwitterException) {
                                runOnUiThread {
                                    Toast.makeText(this@EditProfileActivity, this@EditProfileActivity.resources.getText(R.string.edit_profile_failure_header), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        // Runs when any text field was touched. Untouched values fall back to the
                        // loaded user; for example, with only the name edited, website becomes the
                        // user's url, or "" if there is none.
                        if (name != null || website != null || location != null || biography != null) {
                            val twitterApi = fluceAccount.twitter

                            try {
                                twitterApi.updateProfile(name
                                        ?: fluceUser.name, website ?: fluceUser.url ?: "", location
                                        ?: fluceUser.location ?: "", biography ?: fluceUser.description)
                            } catch (exception: TwitterException) {
                                runOnUiThread {
                                    Toast.makeText(this@EditProfileActivity, this@EditProfileActivity.resources.getText(R.string.edit_profile_failure_details), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }

                        // After the uploads, the user is fetched again so the stored account holds
                        // the new data. If the fetch gives null, the stored account is left as it
                        // was.
                        Fluce.cache.getUser(fluceAccount, fluceUser.id, true, true) { newUser ->
                            if (newUser != null) {
                                fluceAccount.fluceUser = newUser
                                Fluce.accountHandler.updateAccount(fluceAccount)
                            }

                            // The dialog is dismissed and RESULT_OK with the user id is returned
                            // even when some uploads showed a failure toast.
                            dialog.dismiss()

                            val intent = Intent()
                            intent.putExtra("userid", fluceUser.id)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a system chooser for any image type; the request code comes back in onActivityResult
     * to tell picture from banner.
     */
    private fun openImagePicker(requestCode: Int) {
        val intent = Intent()

        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.select_image)), requestCode)
    }

    /**
     * Before API 23 this always returns true. From API 23 it returns true only when both storage
     * permissions are granted. Otherwise it asks for both with request code 1 and returns false,
     * so that tap does not open the picker; a later tap does once access is granted.
     */
    private fun accessRequest(): Boolean {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), 1)

                return false
            }
        } else {
            return true
        }
    }

    /**
     * Cancelled picks, or those with no data, change nothing, so an earlier selection is kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1337) {
                // If the path cannot be resolved, the method returns early and neither the field
                // nor the preview changes.
                val filePath = uriToFilename(data.data) ?: return

                image = File(filePath)

                // The signature is "circle" or "square" to match the setting, so a cached result
                // for one shape is not reused for the other. The transform receives -1f when the
                // circular setting is on and 12f otherwise.
                Glide.with(this@EditProfileActivity)
                        .load(filePath)
                        .placeholder(R.drawable.profile_placeholder)
                        .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .transform(CircleTransform.Glide(this@EditProfileActivity, if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) -1f else 12f))
                        .into(findViewById<ImageView>(R.id.edit_profile_image))
            } else if (requestCode == 1338) {
                val filePath = uriToFilename(data.data) ?: return

                banner = File(filePath)

                Glide.with(this@EditProfileActivity)
                        .load(filePath)
                        .placeholder(R.color.image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(findViewById<ImageView>(R.id.edit_profile_header))
            }
        }
    }

    /**
     * Returns null for a null URI; otherwise the resolved path from RealPathUtil, which callers
     * also treat as possibly null.
     */
    private fun uriToFilename(uri: Uri?): String? {
        if (uri == null) {
            return null
        }

        return RealPathUtil.getRealPathFromURI_API19(this, uri)
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same unsaved-changes
     * check.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Leaves at once only when no text field was touched and no image was picked. Otherwise it
        // asks first, and only "yes" leaves.
        if (name == null && biography == null && website == null && location == null && image == null && banner == null) {
            super.onBackPressed()

            appendLeaveTransition(this)
        } else {
            AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.edit_profile_unsaved_changes_title))
                    .setMessage(resources.getString(R.string.edit_profile_unsaved_changes))
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        super@EditProfileActivity.onBackPressed()
                    }
                    .setNegativeButton(android.R.string.no) { _, _ ->

                    }.show()
        }
    }

    /**
     * Forwards the whole current text to the callback on every change. The other two TextWatcher
     * hooks do nothing.
     */
    class EditWatcher(val callback: (String) -> Unit) : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {

        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // text is the field's full current text, not just the changed part.
            callback(text!!.toString())
        }
    }
}
