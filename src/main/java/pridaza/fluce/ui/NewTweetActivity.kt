/*
 * Runs the screen for composing a status. It fills the editor from intent extras (prefilled text,
 * or a replied-to or quoted FluceTweet) and collects attachments into mediaItems as activity
 * results come in. The send button hands the text, media, reply target and selected mentions to
 * Fluce.tweetHandler.postStatus and then finishes the activity. The bottom attachment menu slides
 * in and out through toggleAttachmentMenu. Its open state, kept in attachmentMenuOpened, also
 * decides whether onResume rebuilds the camera preview and whether a file-permission result loads
 * the recent-images strip. Text length and the media mix feed updateTweetButton, and backing out
 * with content raises a draft dialog.
 */
package pridaza.fluce.ui

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature
import com.yalantis.ucrop.UCrop

import pridaza.fluce.R
import pridaza.fluce.Fluce
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableCheckBox
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.giphy.GiphyHandler
import pridaza.fluce.items.FluceDraft
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.modules.Quote
import pridaza.fluce.utilities.CameraPreview
import pridaza.fluce.utilities.CircleTransform
import pridaza.fluce.utilities.Utils

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.Future

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements CustomizableReceiver so receiveGlobalUpdate can restyle the toolbar. startReceiver in
 * onCreate is paired with stopReceiver in onDestroy.
 */
class NewTweetActivity : AppCompatActivity(), CustomizableReceiver {
    /**
     * Written by updateTweetButton together with the send label, so it always matches the label's
     * single or multiple wording.
     */
    private var multipleTweets: Boolean = false
    /**
     * Character count of the editor content. It is compared in updateTweetButton against 280
     * (multiple statuses, danger colour) and 250 (warning colour).
     */
    internal var textLength: Int = 0
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The two permission
     * codes are passed to requestPermissions, and only requestPermissionFiles is acted on in
     * onRequestPermissionsResult.
     */
    internal val requestCodeVideo = 10
    private val requestCodeGif = 11
    internal val requestCodeImage = 12
    private val requestCodeCamera = 13
    internal val requestCodeFile = 14
    private val requestPermissionFiles = 15
    private val requestPermissionCamera = 16
    /**
     * Alias for the activity, used where a lambda or inner class needs the outer Context, such as
     * the dialog builder and Glide inside the adapter.
     */
    internal val instance = this
    /**
     * Attachments in the order they were added. It is passed unchanged to postStatus and counted
     * by oneVideoOrMoreImages. The draft branch of onActivityResult clears it together with its
     * preview rows.
     */
    internal val mediaItems = arrayListOf<MediaItem>()
    /**
     * Account the status is posted from. It is read from the current account at construction, so
     * the !! throws if no account is active when the activity is created.
     */
    internal var toTweet: FluceOauthAccount = Fluce.accountHandler.currentAccount!!
    private var inReply: FluceTweet? = null
    private var inQuote: FluceTweet? = null
    /**
     * When inQuote is set, this value from the "url" extra is appended after a space to the posted
     * text.
     */
    private var quoteURL: String = ""
    private var tweetDate: Date? = null
    /**
     * True while the attachment menu is shown or animating open. The post block in onCreate starts
     * it at false, and toggleAttachmentMenu flips it.
     */
    private var attachmentMenuOpened: Boolean = false
    private lateinit var metrics: DisplayMetrics
    /**
     * Normal colour of the character counter. It is taken from the design's "primary_text_color"
     * when present, otherwise black.
     */
    private var primaryColor: Int = 0
    private var staticIconColor: Int = 0
    private var customDesign: Boolean = false
    /**
     * Read only by the camera result branch. While it is null, a camera result adds nothing.
     */
    private var currentCameraPath: File? = null

    /**
     * Created once by getLastImages. Once it is non-null, later getLastImages calls skip setup and
     * the media store is not reloaded.
     */
    internal var mediaItemAdapter: MediaItemAdapter? = null

    /**
     * Receives the cropped file from the UCrop branch of onActivityResult. If it is null, the crop
     * result is dropped.
     */
    internal var currentModification: ((File) -> Unit)? = null

    //Reply mentions
    private var allUserMentions: ArrayList<MentionEntity> = arrayListOf()
    /**
     * Subset of allUserMentions that is actually sent with the reply. It starts as all of them,
     * updateMentionList summarises it, and postStatus receives it.
     */
    internal var selectedUserMentions: ArrayList<MentionEntity> = arrayListOf()

    /**
     * Repeats the toolbar preparation from onCreate so a design change reaches a screen that is
     * already open.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.new_tweet_toolbar), false)
    }

    /**
     * Empties the camera frame so no preview view stays attached when the activity is destroyed.
     */
    override fun onDestroy() {
        stopReceiver(this)
        findViewById<FrameLayout>(R.id.new_tweet_camera_frame).removeAllViews()
        super.onDestroy()
    }

    /**
     * Creates the new tweet activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Sets the activity_new_tweet layout and prepares its toolbar
        setContentView(R.layout.activity_new_tweet)
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.new_tweet_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        startReceiver(this)

        // Prefills the editor from the "text" extra. The count and counter are set directly here,
        // and updateTweetButton runs so the label and counter colour match the prefilled length.
        if (intent.hasExtra("text")) {
            findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).setText(intent.getStringExtra("text"))
            textLength = intent.getStringExtra("text").length
            findViewById<CustomizableTextView>(R.id.new_tweet_text_characters_count).text = textLength.toString()
            updateTweetButton()
        }

        var repliedToUserName = ""

        // A reply collects its mentions: the replied-to user first, then every mentioned user
        // whose id differs from theirs, all preselected. Example: replying to a tweet by @a that
        // mentions @a and @b gives allUserMentions [a, b] and selects both.
        if (intent.hasExtra("reply")) {
            val replyTo = intent.getSerializableExtra("reply") as FluceTweet
            repliedToUserName = "${getString(R.string.replying_to)} @${replyTo.originalUser.screenName}" +
                    if (replyTo.userMentionEntities.size > 0)
                        ",..." else ""

            //Add the mentions
            allUserMentions.add(MentionEntity(replyTo.originalUser.id, replyTo.originalUser.name, replyTo.originalUser.screenName))
            replyTo.userMentionEntities.filter { it.id != replyTo.originalUser.id }
                    .forEach { allUserMentions.add(MentionEntity(it.id, it.name, it.screenName)) }
            selectedUserMentions.addAll(allUserMentions)

            updateMentionList()

            // The replied-to tweet is previewed in the same quote field that a quote uses.
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_quote_field).visibility = View.VISIBLE
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_quote_field).addView(Quote.createView(replyTo, this, true, true, false))
            inReply = replyTo

            // Tapping the "replying to" summary opens the dialog for choosing which mentions to
            // keep.
            findViewById<CustomizableTextView>(R.id.new_tweet_reply_to).setOnClickListener {
                openMentionSelection()
            }
        }
        // A quote stores the tweet for display and keeps its URL, which the send handler appends
        // to the text.
        if (intent.hasExtra("quote")) {
            val quotedTweet = intent.getSerializableExtra("quote") as FluceTweet
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_quote_field).visibility = View.VISIBLE
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_quote_field).addView(Quote.createView(quotedTweet, this, true, true, false))
            inQuote = quotedTweet
            quoteURL = intent.getStringExtra("url")
        }

        val design = Fluce.designHandler.currentDesign
        // Custom colour applies only when a design exists and defines "primary_text_color".
        // Otherwise the counter falls back to black.
        customDesign = design != null && design.designProperties.containsKey("primary_text_color")
        primaryColor = if (customDesign)
            design!!.designProperties["primary_text_color"]!!.color
        else
            ContextCompat.getColor(this, android.R.color.black)

        // Same pattern for "action_icon_color", falling back to R.color.staticColor.
        staticIconColor = if (Fluce.designHandler.currentDesign != null && Fluce.designHandler.currentDesign!!.designProperties.containsKey("action_icon_color"))
            Fluce.designHandler.currentDesign!!.designProperties["action_icon_color"]!!.color
        else
            ContextCompat.getColor(this, R.color.staticColor)

        metrics = resources.displayMetrics

        supportActionBar!!.subtitle = resources.getString(R.string.new_status_via, "@${toTweet.screenName}")

        //Load the current profile picture
        Glide.with(this).load("https://twitter.com/" + Fluce.accountHandler.currentAccount!!.screenName + "/profile_image?size=bigger")
                .placeholder(R.drawable.profile_placeholder)
                .signature(StringSignature(if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
                .transform(CircleTransform.Glide(this))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(findViewById<ImageView>(R.id.new_tweet_user_image))

        // A default profile image URL built from the screen name is loaded first. Its Glide
        // signature differs between the circular and square settings so their cached results stay
        // apart. When getUser returns a user, the picture URL with "_normal" replaced by
        // "_400x400" is placed over it for a larger image.
        Fluce.accountHandler.currentAccount!!.getUser {
            if (it != null)
                placeProfilePicture(findViewById<ImageView>(R.id.new_tweet_user_image), this, it.profilePicture.url.replace("_normal", "_400x400"))
        }

        //Listeners
        findViewById<ImageView>(R.id.new_tweet_user_image).setOnClickListener(AccountChooserListener(this))
        findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).addTextChangedListener(TextChangeWatcher(this))
        // Builds the text as the editor content plus " " and quoteURL when quoting. finish() runs
        // right after postStatus returns, so the outcome arrives through sendStatusCallback after
        // the screen has closed. With no text and no attachment there is nothing to send.
        findViewById<LinearLayout>(R.id.new_tweet_button_send_status).setOnClickListener {
            if (findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).text.isEmpty() && mediaItems.isEmpty()) return@setOnClickListener
            Fluce.tweetHandler.postStatus(toTweet, "${findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).text}${if (inQuote != null) " $quoteURL" else ""}", StatusUuidCallback, null, mediaItems, inReply, selectedUserMentions)
            finish()
        }

        //The attachment menu at the bottom
        findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).post {
            // This runs in post() so the menu has been measured. It is pushed down by its own
            // height, made transparent and set to GONE, which is the closed state
            // toggleAttachmentMenu animates from.
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).translationY =
                    findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).height.toFloat()
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).alpha = 0.0f
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).visibility = View.GONE
            attachmentMenuOpened = false
        }

        findViewById<CustomizableImageView>(R.id.new_tweet_button_file).setOnClickListener(AttachmentButtonListener(this))

        //Image from gallery
        findViewById<LinearLayout>(R.id.new_tweet_attachment_image).setOnClickListener(ImageChooserListener(this))

        //Video from gallery
        findViewById<LinearLayout>(R.id.new_tweet_attachment_video).setOnClickListener(VideoChooserListener(this))

        //Drafts
        findViewById<LinearLayout>(R.id.new_tweet_drafts).setOnClickListener(DraftsListener(this))

        //Gif selector
        findViewById<LinearLayout>(R.id.new_tweet_attachment_gif).setOnClickListener {
            // The chosen GIF comes back under requestCodeGif and is downloaded in
            // onActivityResult.
            startActivityForResult(Intent(this, GifSelectorActivity::class.java), requestCodeGif)
            appendEnterTransition(this)
        }
    }

    internal fun updateMentionList() {
        //Update mentions
        var mentionText =
                if (selectedUserMentions.size == 1)
                    resources.getString(R.string.replying_to_single, "@${selectedUserMentions.first().screenName}")
                else if (selectedUserMentions.size > 1)
                    resources.getString(R.string.replying_to_multiple, "@${selectedUserMentions.first().screenName}", selectedUserMentions.size - 1)
                else
                    ""

        findViewById<CustomizableTextView>(R.id.new_tweet_reply_to).visibility =
                if (selectedUserMentions.isEmpty()) View.GONE else View.VISIBLE
        findViewById<CustomizableTextView>(R.id.new_tweet_reply_to).text = mentionText
    }

    /**
     * Builds a fresh dialog on each call with one row per candidate mention. A row's checkbox
     * starts checked when that user is in selectedUserMentions. The design is applied to the
     * layout and to the dialog returned by show().
     */
    private fun openMentionSelection() {
        val builder = AlertDialog.Builder(instance)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_reply_to, null) as ViewGroup
        builder.setView(dialogLayout)

        // Membership is tested by userid because MentionEntity defines no equals, so a contains
        // call would compare object identity.
        allUserMentions.forEach { mention ->
            var contained = false
            selectedUserMentions.forEach {
                if (it.userid == mention.userid) {
                    contained = true
                }
            }

            val mentionView = layoutInflater.inflate(R.layout.view_reply_to_item, null)
            // Each row loads the original-size profile image, built from that user's screen name.
            placeProfilePicture(mentionView.findViewById(R.id.vrti_profile_image), this, "https://twitter.com/${mention.screenName}/profile_image?size=original")
            mentionView.findViewById<CustomizableTextView>(R.id.vrti_name).text = mention.name
            mentionView.findViewById<CustomizableTextView>(R.id.vrti_screen_name).text = mention.screenName
            mentionView.findViewById<CustomizableCheckBox>(R.id.vrti_checkbox).isChecked = contained

            mentionView.setOnClickListener(CheckboxToggleListener(mentionView))
            mentionView.findViewById<CustomizableCheckBox>(R.id.vrti_checkbox).setOnCheckedChangeListener(MentionCheckedChangeListener(mention, mention, this, dialogLayout))
            dialogLayout.findViewById<LinearLayout>(R.id.drt_list).addView(mentionView)
        }

        val dialog = builder.show()
        dialogLayout.findViewById<CustomizableTextView>(R.id.drt_apply).setOnClickListener(DismissListener(dialog))

        Fluce.designHandler.updateViewGroup(dialogLayout)
        Fluce.designHandler.updateDialog(dialog)
    }

    /**
     * Flips the state first so the animation targets and the finished callback both see the new
     * state. Opening makes the menu VISIBLE before it animates so the slide can be seen. Closing
     * keeps it visible until onAnimationEnd sets GONE. Example: with a 300px menu, opening
     * animates translationY from 300 to 0 and alpha from 0 to 1, and closing reverses both.
     */
    internal fun toggleAttachmentMenu(finished: (opened: Boolean) -> Unit) {
        attachmentMenuOpened = !attachmentMenuOpened

        if (attachmentMenuOpened)
            findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).visibility = View.VISIBLE

        val translate = if (attachmentMenuOpened) 0.0f else findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).height.toFloat()
        val alpha = if (attachmentMenuOpened) 1.0f else 0.0f
        val rotation = if (attachmentMenuOpened) 180f else 0f

        // The file button turns 180 degrees about X while the menu is open and back to 0 when it
        // closes.
        findViewById<CustomizableImageView>(R.id.new_tweet_button_file).animate()
                .rotationX(rotation)
                .setDuration(200)
                .start()

        findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).animate()
                .translationY(translate)
                .alpha(alpha)
                .setDuration(200)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        finished.invoke(attachmentMenuOpened)
                        if (!attachmentMenuOpened) {
                            findViewById<CustomizableLinearLayout>(R.id.new_tweet_attachment_menu).visibility = View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
                .start()
    }

    /**
     * On API 23 and above it returns silently without camera permission. Otherwise it opens the
     * camera and adds a CameraPreview into the frame.
     */
    private fun fillCamera() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }

        // Create an instance of Camera
        val mCamera = getCameraInstance() ?: return
        val mPreview = CameraPreview(this, mCamera)
        findViewById<FrameLayout>(R.id.new_tweet_camera_frame).addView(mPreview)
    }

    /**
     * The preview is removed on every pause, and onResume re-adds it only while the menu is open.
     */
    override fun onPause() {
        super.onPause()
        findViewById<FrameLayout>(R.id.new_tweet_camera_frame).removeAllViews()
    }

    override fun onResume() {
        super.onResume()
        if (attachmentMenuOpened)
            fillCamera()
    }

    /**
     * Camera.open takes the first back-facing camera. Any exception, such as the camera being in
     * use or absent, yields null.
     */
    private fun getCameraInstance(): Camera? {
        var c: Camera? = null
        try {
            c = Camera.open() // attempt to get a Camera instance
        } catch (e: Exception) {
            // Camera is not available (in use or does not exist)
        }

        return c // returns null if camera is unavailable
    }

    /**
     * On API 23 and above it returns silently unless both storage permissions are granted.
     * onRequestPermissionsResult calls it again once a file-permission request finishes. The first
     * successful call sets up a horizontal list. LastImagesLoader then reads media store pictures
     * off the UI thread and fills the adapter on the UI thread: the picture paths, followed by the
     * "more" marker.
     */
    internal fun getLastImages() {
        if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
            return

        if (mediaItemAdapter == null) {
            val mediaListView = findViewById<RecyclerView>(R.id.new_tweet_image_list)
            mediaListView.layoutManager = LinearLayoutManager(instance, LinearLayoutManager.HORIZONTAL, false)
            mediaItemAdapter = MediaItemAdapter(arrayListOf())
            mediaListView.adapter = mediaItemAdapter

            doAsync(task = LastImagesLoader(this))
        }
    }

    fun getLastWord(text: String, _position: Int): String {
        val applyString = text.substring(0, if (text.length < _position) 0 else _position)
        val reversedString = StringBuilder(applyString).reverse().toString()

        var word = ""
        for ((currentChar, i) in (0 until applyString.length).withIndex()) {
            if (reversedString[i] == ' ')
                break
            word += reversedString[i]
        }

        return word.reversed()
    }

    /**
     * The most recent user search. It is cancelled before each new search so that older queries do
     * not add rows.
     */
    internal var currentThread: Future<Unit>? = null

    fun loadUsersByScreenName(screen_name: String) {
        currentThread?.cancel(true)
        findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).removeAllViews()
        currentThread = doAsync {
            val users = Fluce.accountHandler.currentAccount!!.searchUsers(screen_name)
            uiThread uiThread@ {
                with(findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content)) {
                    if (text.toString().contains(screen_name) && length() + 1 <= selectionStart + screen_name.length) {
                        val view = layoutInflater.inflate(R.layout.view_user_list_section_title, null)
                        view.findViewById<CustomizableTextView>(R.id.uls_title).setText(R.string.user_section_suggestions)

                        this@NewTweetActivity.findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).addView(view)

                        users.slice(if (users.size > 3) 0 until 3 else 0 until users.size).forEach {
                            val listItem = layoutInflater.inflate(R.layout.view_user_list_item, null)
                            placeProfilePicture(listItem.findViewById<ImageView>(R.id.uli_profile_image), this@NewTweetActivity, it.profilePicture.url)
                            listItem.findViewById<CustomizableTextView>(R.id.uli_name).text = it.name
                            listItem.findViewById<CustomizableTextView>(R.id.uli_screen_name).text = "@${it.screenName}"
                            listItem.setOnClickListener {
                                replaceWithScreenName(it.findViewById<CustomizableTextView>(R.id.uli_screen_name).text.toString())
                            }
                            this@NewTweetActivity.findViewById<LinearLayout>(R.id.new_tweet_user_suggestions).addView(listItem)
                        }
                    }
                }
            }
        }
    }

    internal fun replaceWithScreenName(screenName: String) {
        val editText = findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content)
        val currentText = editText.text.toString()
        val position = editText.selectionStart
        val wordStart = position - getLastWord(currentText, position).length
        editText.setText(currentText.substring(0, wordStart) + screenName + " " + currentText.substring(position))
        editText.setSelection(wordStart + screenName.length + 1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it raises the same draft
            // prompt as the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs the callback at once below API 23 or when both storage permissions are held. Otherwise
     * it only requests them and does not run the callback. The answer comes back through
     * onRequestPermissionsResult under requestPermissionFiles.
     */
    internal fun accessRequest(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= 23) {
            when (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true -> callback.invoke()
                false -> ActivityCompat.requestPermissions(this@NewTweetActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestPermissionFiles)
            }
        } else {
            callback.invoke()
        }
    }

    /**
     * Same pattern for the camera permission, using requestPermissionCamera.
     */
    private fun accessCameraRequest(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= 23) {
            when (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                true -> callback.invoke()
                false -> ActivityCompat.requestPermissions(this@NewTweetActivity, arrayOf(Manifest.permission.CAMERA), requestPermissionCamera)
            }
        } else {
            callback.invoke()
        }
    }

    /**
     * Does not read grantResults. getLastImages checks permissions itself and returns if they are
     * still missing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            requestPermissionFiles -> {
                if (attachmentMenuOpened)
                    getLastImages()
            }
        }
    }

    /**
     * Runs in the background and writes to filesDir under a random UUID name ending in ".gif". It
     * reads exactly as many bytes as the connection's reported content length. Any exception,
     * including a missing length of -1 that makes the ByteArray constructor throw, produces
     * callback(null). The callback always runs on the background thread, not the UI thread.
     */
    private fun downloadGif(gifUrl: String, callback: (File?) -> Unit) {
        doAsync {
            try {
                val outputFilename = filesDir.path + "/" + UUID.randomUUID().toString() + ".gif"
                val url = URL(gifUrl)
                val connection = url.openConnection()
                val contentLength = connection.contentLength

                val imageData = ByteArray(contentLength)
                DataInputStream(connection.getInputStream()).use { dataInput ->
                    dataInput.readFully(imageData)
                }

                DataOutputStream(FileOutputStream(outputFilename)).use { dataOutputStream ->
                    dataOutputStream.write(imageData)
                    dataOutputStream.flush()
                }

                callback.invoke(File(outputFilename))
            } catch (e: Exception) {
                callback.invoke(null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled pickers and results without data change nothing, so even the camera branch
        // needs a non-null data Intent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                requestCodeImage -> {
                    parseMediaFile(data.data)
                }
                requestCodeVideo -> {
                    parseMediaFile(data.data)
                }
                requestCodeCamera -> {
                    if (currentCameraPath != null) {
                        // The camera capture is always typed as "image/png", which makes it an
                        // IMAGE item.
                        addMediaItem(MediaItem("image/png", currentCameraPath!!))
                        updateTweetButton()
                    }
                }
                requestCodeGif -> {
                    val gif = data.getSerializableExtra("gif") as GiphyHandler.Gif
                    // Downloads the original rendition, and GifDownloadCallback receives the
                    // resulting file or null.
                    downloadGif(gif.original!!.url, ResultFileHandler(this))
                }
                requestCodeFile -> {
                    // A file result is always typed "image/jpeg", taking the path from the "path"
                    // extra.
                    addMediaItem(MediaItem("image/jpeg", File(data.getStringExtra("path"))))
                    updateTweetButton()
                }
                // A draft replaces the whole composition. The text is overwritten, and both
                // mediaItems and the preview rows are cleared before the draft's items are
                // re-added, so nothing is duplicated.
                1337 -> {
                    val draft = data.getSerializableExtra("draft") as FluceDraft
                    findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).setText(draft.text)
                    mediaItems.clear()
                    findViewById<LinearLayout>(R.id.new_tweet_media_list).removeAllViews()
                    draft.mediaItems.forEach { draftItem ->
                        addMediaItem(MediaItem(draftItem.mimeType, File(draftItem.filePath)))
                    }
                    updateTweetButton()
                }
                UCrop.REQUEST_CROP -> {
                    // The crop output Uri is resolved to a file path and handed to
                    // currentModification. If the path cannot be resolved, nothing is passed on.
                    val crop = UCrop.getOutput(data)
                    if (crop != null) {
                        val cropPath = Utils.getPath(this@NewTweetActivity, crop)
                        if (cropPath != null && currentModification != null)
                            currentModification!!.invoke(File(cropPath))
                    }
                }
            }
        }
    }

    /**
     * Parses a mediafile from Uri to literal File
     */
    fun parseMediaFile(uri: Uri) {
        // Resolves the Uri to a path and looks up the MIME type from the extension after the last
        // dot. Example: "/sdcard/a.mp4" gives ".mp4", then "mp4", then "video/mp4", which becomes
        // VIDEO. A file whose path cannot be resolved or whose type is unknown is dropped without
        // notice.
        val path = Utils.getPath(this, uri)

        if (path != null) {
            // Get MimeType
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.substring(path.lastIndexOf(".").coerceAtLeast(0))))

            if (!mimeType.isNullOrEmpty()) {
                val attachmentFile = File(path)
                addMediaItem(MediaItem(mimeType!!, attachmentFile))
                updateTweetButton()
            }
        }
    }

    /**
     * Appends the item and one preview row. Callers run updateTweetButton themselves afterwards.
     * The row's remove button takes out both the item and its row.
     */
    internal fun addMediaItem(mediaItem: MediaItem) {
        mediaItems.add(mediaItem)
        val mediaViewItem = layoutInflater.inflate(R.layout.view_new_tweet_media_element, null)

        mediaItem.intoImageView(mediaViewItem.findViewById<ImageView>(R.id.media_element_preview), this)

        mediaViewItem.findViewById<ImageView>(R.id.media_element_remove).setOnClickListener {
            mediaItems.remove(mediaItem)
            findViewById<LinearLayout>(R.id.new_tweet_media_list).removeView(mediaViewItem)
            updateTweetButton()
        }

        mediaViewItem.findViewById<LinearLayout>(R.id.media_element_edit).setOnClickListener(EditMediaItemClickListener(this, mediaItem, mediaViewItem))

        // Editing is offered only for IMAGE items; GIF and VIDEO rows hide it.
        if (mediaItem.mediaType != MediaType.IMAGE) {
            mediaViewItem.findViewById<LinearLayout>(R.id.media_element_edit).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.new_tweet_media_list).addView(mediaViewItem)
    }

    /**
     * True when the attachments cannot go in one status: more than four images, more than one
     * video or GIF, or images mixed with either. Example: 3 images plus 1 GIF gives true, while 4
     * images or 1 video alone gives false.
     */
    private fun oneVideoOrMoreImages(): Boolean {
        val images = mediaItems.count { it.mediaType == MediaType.IMAGE }
        val others = mediaItems.count { it.mediaType != MediaType.IMAGE }
        return images > 4 || others > 1 || (images > 0 && others > 0)
    }

    /**
     * Updates the button state
     */
    fun updateTweetButton() {
        // Example: 260 characters with no media gives the single label and the warning colour. 300
        // characters gives the multiple label and the danger colour.
        if (textLength > 280 || oneVideoOrMoreImages()) {
            findViewById<TextView>(R.id.new_tweet_text_view_send_status).text = resources.getString(R.string.send_multiple_status)
            multipleTweets = true
        } else {
            findViewById<TextView>(R.id.new_tweet_text_view_send_status).text = resources.getString(R.string.send_status)
            multipleTweets = false
        }

        if (textLength > 280)
            findViewById<CustomizableTextView>(R.id.new_tweet_text_characters_count).setTextColor(resources.getColor(R.color.new_tweet_character_counter_danger))
        else if (textLength > 250)
            findViewById<CustomizableTextView>(R.id.new_tweet_text_characters_count).setTextColor(resources.getColor(R.color.new_tweet_character_counter_warning))
        else
            findViewById<CustomizableTextView>(R.id.new_tweet_text_characters_count).setTextColor(primaryColor)
    }

    /**
     * Leaves the screen without asking about a draft.
     */
    fun onBackPressedAccess() {
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // Any text or any attachment raises the draft dialog, whose yes and no listeners decide
        // what follows. The leave transition here runs only on the empty path.
        if ((findViewById<CustomizableEditText>(R.id.new_tweet_edit_text_content).text.toString().length > 0) || (mediaItems.isNotEmpty())) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.new_status_draft_create_title)
                    .setMessage(R.string.new_status_draft_create_content)
                    .setNegativeButton(android.R.string.no, LeaveDialogClickListener(this))
                    .setPositiveButton(android.R.string.yes, BackPressedListener(this))
                    .show()
        } else {
            super.onBackPressed()
            appendLeaveTransition(this)
        }
    }

    /**
     * Each type carries a fixed category string; MediaItem picks the type from its MIME type.
     */
    enum class MediaType(val mediaCategory: String) {
        VIDEO("tweet_video"), IMAGE("tweet_image"), GIF("tweet_gif")
    }

    /**
     * Items are picture paths plus the literal string "more", which marks the extra tile.
     * getItemViewType maps pictures to 0 and the marker to 1, and onCreateViewHolder inflates the
     * matching layout.
     */
    inner class MediaItemAdapter(val items: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val activity = this@NewTweetActivity
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val itemView = layoutInflater.inflate(R.layout.view_new_tweet_media_item, null)
                return MediaItemViewHolder(itemView)
            } else {
                val moreView = layoutInflater.inflate(R.layout.view_new_tweet_media_more, null)
                return MediaMoreViewHolder(moreView)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (items[position] != "more") 0 else 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (items[position] != "more") {
                // Thumbnails are decoded at 200 by 200 and centre-cropped. The click listener is
                // given the position as it was at bind time.
                Glide.with(instance).load(items[position]).placeholder(R.color.image_placeholder).diskCacheStrategy(DiskCacheStrategy.RESULT).override(200, 200).centerCrop().into((holder as MediaItemViewHolder).image)
                holder.itemView.setOnClickListener(MediaItemPositionClickListener(this, position))
            } else {
                // The "more" tile is restyled by the design handler each time it is bound.
                Fluce.designHandler.updateViewGroup(holder.itemView as ViewGroup)
                holder.itemView.setOnClickListener(PickImageClickListener(this))
            }
        }

        inner class MediaItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ImageView = itemView.findViewById<ImageView>(R.id.vntmi_image)!!
        }

        inner class MediaMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * mediaType is fixed at construction. Exactly "image/gif" gives GIF, anything containing
     * "video/" gives VIDEO, and everything else, including "image/png" and "image/jpeg", gives
     * IMAGE. identifier is a fresh random UUID for each instance.
     */
    class MediaItem(val mimeType: String, var file: File) {
        val identifier: UUID = UUID.randomUUID()!!

        var mediaType: MediaType =
                if (mimeType == "image/gif") MediaType.GIF
                else if (mimeType.contains("video/")) MediaType.VIDEO
                else MediaType.IMAGE

        /**
         * Videos are loaded with asBitmap so a still image is shown, while images and GIFs load
         * normally. All three are fitted to the view's centre.
         */
        fun intoImageView(imageView: ImageView, instance: Context) {
            if (mediaType == MediaType.VIDEO)
                Glide.with(instance).load(file).asBitmap().placeholder(R.color.image_placeholder).fitCenter().into(imageView)
            if ((mediaType == MediaType.IMAGE || mediaType == MediaType.GIF))
                Glide.with(instance).load(file).placeholder(R.color.image_placeholder).fitCenter().into(imageView)
        }
    }

    /**
     * Defines no equals, so two instances for the same user are not equal. Matching is done by
     * userid.
     */
    inner class MentionEntity(val userid: Long, val name: String, val screenName: String)
}

/**
 * Leaves the new-tweet screen without the draft dialog, with the leave transition.
 */
internal fun onBackPressedCompat(activity: NewTweetActivity) {
    activity.onBackPressedAccess()
    appendLeaveTransition(activity)
}
