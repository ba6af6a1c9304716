/*
 * Runs a one-to-one direct message screen. It reads the partner from the launching intent and
 * shows the stored conversation newest-first in a reversed list. The user can send text with at
 * most one attached image, video or GIF. Incoming messages arrive through a callback on the
 * account's direct message center and are merged into the same list the adapter reads. Sent
 * messages are inserted locally as pending entries, and the id returned by the send call is
 * recorded so the callback does not add them a second time. Every attachment source (recent-images
 * strip, system picker, GIF selector, crop step) ends in addMediaItem, which holds the single
 * pending attachment until sendDirectMessage takes it.
 */
package pridaza.fluce.ui

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.yalantis.ucrop.UCrop

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDirectMessageHandler
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.giphy.GiphyHandler
import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.FluceUser
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.modules.Quote
import pridaza.fluce.modules.Swarm
import pridaza.fluce.modules.WebsiteMeta
import pridaza.fluce.utilities.Utils
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.placeProfilePicture

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.activity_direct_message_chat.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import twitter4j.TwitterException

class DirectMessageChatActivity : AppCompatActivity(), CustomizableReceiver {

    /**
     * Holds this activity so lambdas, doAsync blocks and inner classes can pass it as a context
     * without qualifying this.
     */
    var instance: DirectMessageChatActivity = this
    /**
     * Set by the media edit button just before the crop screen starts; onActivityResult invokes it
     * with the cropped file when the crop result comes back.
     */
    internal var currentModification: ((file: File) -> Unit)? = null
    /**
     * Created lazily by the first successful getLastImages call; once it is non-null the
     * recent-images strip counts as filled and later calls skip the media query.
     */
    internal var mediaItemAdapter: MediaItemAdapter? = null
    /**
     * The one pending attachment. addMediaItem sets it, the remove button clears it, and
     * sendDirectMessage moves it into the outgoing message and resets it to null.
     */
    internal var mediaItem: NewTweetActivity.MediaItem? = null
    internal var partner: FluceUser? = null
    var uuid: UUID? = null
    /**
     * Formatted "last seen" text for the partner. It stays null until getLastSeen has found a
     * partner message, and it is forwarded to the user screen only when non-empty.
     */
    internal var lastSeen: String? = null
    /**
     * Set to true by the relationship check, which runs on a background thread. The send button,
     * the text watcher and sendDirectMessage all read it to refuse sending.
     */
    internal var blocked: Boolean = false
    private var directMessageCenter: FluceDirectMessageHandler.DirectMessageCenter? = null
    /**
     * Current account's user id as a string; getItemViewType compares it with
     * senderUserId.toString() to choose the own-message layout.
     */
    var self: String = ""
    /**
     * Flipped at the start of toggleAttachmentMenu, before the animation runs, so any code reading
     * it during the animation already sees the target state.
     */
    private var attachmentMenuOpened: Boolean = false
    internal var directMessageChatAdapter: DirectMessageChatAdapter? = null
    /**
     * Bitmaps keyed by media URL. Background Glide loads in the chat adapter fill it, and later
     * binds of the same URL show the image without loading again.
     */
    var bitmapCache: HashMap<String, Bitmap> = HashMap()
    /**
     * Ids returned by successful sends from this screen. The chat callback ignores these ids
     * because the local pending entry already represents that message.
     */
    private var skipDM: ArrayList<Long> = ArrayList()

    /**
     * The message callback that onCreate adds to the direct message center.
     */
    private var chatUserCallback: ((FluceDirectMessage) -> Unit)? = null

    /**
     * Unregisters the receiver that onCreate registered with startReceiver, and the message
     * callback, before the activity is torn down.
     */
    override fun onDestroy() {
        stopReceiver(this)
        chatUserCallback?.let { directMessageCenter?.removeChatUserCallback(it) }
        super.onDestroy()
    }

    /**
     * Called when the global design changes; re-applies styling to the toolbar, just as onCreate
     * does on first layout.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this, chat_toolbar, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_direct_message_chat)

        Utils.prepareView(this, chat_toolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Registers this activity for global design updates; this pairs with stopReceiver in
        // onDestroy.
        startReceiver(this as AppCompatActivity)

        // Everything below needs a partner; without the extra the activity finishes at once with
        // the leave transition.
        if (intent.hasExtra("partner")) {
            partner = (intent.getSerializableExtra("partner") as FluceUser)
            // Opening the conversation clears any pending notification for messages between the
            // current account and this partner.
            Fluce.notificationHandler.clearDirectMessageNotification(Fluce.accountHandler.currentAccount!!.userid.toLong(), partner!!.id)

            // Requests a larger variant of the profile picture by swapping the size suffix in the
            // picture URL.
            chat_toolbar_image.placeProfilePicture(instance, partner!!.profilePicture.url.replace("_normal", "_400x400"))
            chat_toolbar_name.text = partner!!.name
            // Tapping the toolbar opens the partner's detail screen and passes lastSeen only when
            // getLastSeen has already produced a non-empty value.
            chat_toolbar_field.setOnClickListener {
                val intent = Intent(instance, DirectMessageChatUserActivity::class.java)
                intent.putExtra("user", partner)
                if (!lastSeen.isNullOrEmpty()) {
                    intent.putExtra("lastSeen", lastSeen)
                }
                startActivity(intent)
                appendEnterTransition()
            }

            self = Fluce.accountHandler.currentAccount!!.userid

            // May be invoked from the doAsync block below, so view changes go through
            // runOnUiThread. The flag itself is set immediately, which blocks sends even before
            // the UI updates.
            val blockMessages = {
                blocked = true
                runOnUiThread {
                    Utils.prepareEditText(this@DirectMessageChatActivity, chat_text, true)
                    chat_text.setText(R.string.general_message_blocked)
                    chat_send.visibility = View.INVISIBLE
                }
            }

            // The relationship lookup is a network call, so it runs off the main thread. Sending
            // is blocked when the user blocks the partner or cannot DM them, and also when the
            // lookup throws a TwitterException.
            doAsync {
                try {
                    val relationship = Fluce.accountHandler.currentAccount!!.twitter.showFriendship(Fluce.accountHandler.currentAccount!!.userid.toLong(), partner!!.id)
                    if (relationship.isSourceBlockingTarget || !relationship.canSourceDm()) {
                        blockMessages.invoke()
                    }
                } catch (te: TwitterException) {
                    blockMessages.invoke()
                }
            }

            directMessageCenter = Fluce.directMessageHandler.getDirectMessageCenter(Fluce.accountHandler.currentAccount!!)
            // The returned list is handed to the adapter as is. Inserts at index 0 here and in the
            // callback mutate that same list, so index 0 is always the newest message.
            val messages = directMessageCenter!!.getChatMessages(partner!!.id)
            getLastSeen(messages)

            directMessageChatAdapter = DirectMessageChatAdapter(messages)
            val layoutManager = LinearLayoutManager(this@DirectMessageChatActivity)
            // A reversed layout puts position 0 at the bottom, next to the input field, so
            // scrollToPosition(0) reveals the newest message.
            layoutManager.reverseLayout = true
            chat_recycler_view.layoutManager = layoutManager
            chat_recycler_view.adapter = directMessageChatAdapter
            // No item animator, so the frequent notifyDataSetChanged calls redraw rows without
            // change animations.
            chat_recycler_view.itemAnimator = null
            directMessageChatAdapter!!.notifyDataSetChanged()

            uuid = UUID.randomUUID()

            // The callback receives messages for every conversation of the account on the stream's
            // thread and handles them on the UI thread. The check
            // below keeps only those where the partner is sender or receiver. It then drops ids
            // this screen sent itself and ids already in the list. A new message from the partner
            // also resets the toolbar to "right now".
            chatUserCallback = { directMessage -> runOnUiThread {
                // Only messages of this conversation are shown
                if (directMessage.senderUserId == partner!!.id || directMessage.receiverUserId == partner!!.id) {
                    if (!skipDM.contains(directMessage.id) && canAddMessage(directMessage)) {
                        directMessageChatAdapter!!.items.add(0, directMessage)
                        directMessageChatAdapter!!.notifyDataSetChanged()
                        chat_recycler_view.scrollToPosition(0)
                        if (directMessage.senderUserId == partner!!.id) {
                            chat_toolbar_last_seen.text = getString(R.string.last_seen_right_now)
                        }
                    }
                }
            } }
            directMessageCenter!!.addChatUserCallback(chatUserCallback!!)

            // Posted so it runs after layout, when the menu's height is known. Moving the menu
            // down by its own height (for example 300 px gives translationY 300) and hiding it
            // makes the first toggle slide it up from below.
            chat_attachment_menu.post {
                chat_attachment_menu.translationY = chat_attachment_menu.height.toFloat()
                chat_attachment_menu.alpha = 0F
                chat_attachment_menu.visibility = View.GONE
                attachmentMenuOpened = false
            }

            // Sending needs either text or a pending attachment, and the chat must not be blocked.
            chat_send.setOnClickListener {
                if ((chat_text.text.isNotEmpty() || mediaItem != null) && !blocked) {
                    sendDirectMessage()
                }
            }
            // When the menu opens on API 23 and above without both storage permissions, the code
            // asks for them under requestPermissionFiles. onRequestPermissionsResult then fills
            // the image strip if the menu is still open; otherwise the strip is filled right away.
            chat_file.setOnClickListener {
                toggleAttachmentMenu { opened ->
                    if (opened) {
                        if (Build.VERSION.SDK_INT >= 23
                                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                        || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestPermissionFiles)
                        } else {
                            getLastImages()
                        }
                    }
                }
            }
            // Picks any image through the system picker; the result comes back under
            // requestCodeImage and goes through parseMediaFile.
            chat_attachment_image.setOnClickListener {
                accessRequest {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, requestCodeImage)
                }
            }
            chat_attachment_video.setOnClickListener {
                accessRequest {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, requestCodeVideo)
                }
            }

            // Focusing the input scrolls to the newest message so the latest reply stays visible
            // above the keyboard.
            chat_text.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    chat_recycler_view.scrollToPosition(0)
                }
            }
            // The GIF selector returns a serialized Gif under requestCodeGif, which
            // onActivityResult downloads before attaching.
            chat_attachment_gif.setOnClickListener {
                startActivityForResult(Intent(this, GifSelectorActivity::class.java), requestCodeGif)
                appendEnterTransition()
            }
            chat_text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Shows the send button only while the field has text and the chat is not blocked.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s!!.isNotEmpty() && !blocked) {
                        chat_send.visibility = View.VISIBLE
                    } else {
                        chat_send.visibility = View.INVISIBLE
                    }
                }
            })
        } else {
            finish()
            appendLeaveTransition()
        }
    }

    /**
     * Flips the open state and animates both the menu and the paperclip button. The menu is made
     * VISIBLE before an opening animation so it can be seen sliding in. It is set to GONE only
     * after a closing animation ends. The finished callback receives the state as it is when the
     * animation ends.
     */
    internal fun toggleAttachmentMenu(finished: ((opened: Boolean) -> Unit)) {
        attachmentMenuOpened = !attachmentMenuOpened

        if (attachmentMenuOpened) {
            chat_attachment_menu.visibility = View.VISIBLE
        }

        // Opening animates to translationY 0, the menu's resting place; closing animates it back
        // down by its full height.
        val translateValue = if (attachmentMenuOpened) {
            0F
        } else {
            chat_attachment_menu.height.toFloat()
        }

        val alphaValue = if (attachmentMenuOpened) {
            1F
        } else {
            0F
        }

        val rotationValue = if (attachmentMenuOpened) {
            180F
        } else {
            0F
        }

        // The file button flips 180 degrees around its X axis while the menu is open and returns
        // to 0 when it closes, over the same 200 ms as the menu.
        chat_file.animate().rotationX(rotationValue).setDuration(200).start()
        chat_attachment_menu.animate().translationY(translateValue.toFloat()).alpha(alphaValue).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // If the menu is toggled again before this animation ends, the newer animate call
            // replaces this listener, so only the latest toggle reports and hides.
            override fun onAnimationEnd(animation: Animator?) {
                finished.invoke(attachmentMenuOpened)
                if (!attachmentMenuOpened) {
                    chat_attachment_menu.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        }).start()
    }

    /**
     * Request codes that onActivityResult matches to decide how to read the returned intent; the
     * crop step uses UCrop.REQUEST_CROP instead.
     */
    internal val requestCodeVideo = 10
    internal val requestCodeGif = 11
    internal val requestCodeImage = 12
    internal val requestCodeCamera = 13
    internal val requestCodeFile = 14

    /**
     * requestPermissionFiles is the code sent by the file button's permission request and the only
     * one onRequestPermissionsResult acts on.
     */
    private val requestPermissionFiles = 15
    private val requestPermissionCamera = 16

    /**
     * Fills the horizontal recent-images strip once per activity. It returns silently when storage
     * permission is missing. It queries the newest images by DATE_TAKEN descending and keeps the
     * DATA column (file paths) of at most 20. It then appends the "more" sentinel, so the strip
     * holds at most 21 entries.
     */
    @Suppress("DEPRECATION")
    internal fun getLastImages() {
        if (Build.VERSION.SDK_INT >= 23
                && (
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                )
        ) {
            return
        }
        if (mediaItemAdapter == null) {
            val imageList = findViewById<View>(R.id.chat_image_list) as RecyclerView
            imageList.layoutManager = LinearLayoutManager(instance, LinearLayoutManager.HORIZONTAL, false)
            mediaItemAdapter = MediaItemAdapter(ArrayList())
            imageList.adapter = mediaItemAdapter

            // Paths are collected on the background thread and added to the adapter's list on the
            // UI thread, where the adapter is notified after the sentinel has been appended.
            doAsync {
                val projection = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE)
                val cursor = this@DirectMessageChatActivity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")

                var count = 0
                val paths = ArrayList<String>()

                // The count check caps the strip at 20 photos even when the device has thousands.
                while (cursor!!.moveToNext() && count < 20) {
                    count += 1
                    val data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    paths.add(data)
                }
                cursor.close()
                uiThread {
                    mediaItemAdapter!!.items.addAll(paths)
                    mediaItemAdapter!!.items.add("more")
                    mediaItemAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Duplicate guard for the chat callback: a message is added only if no entry in the list has
     * the same id.
     */
    private fun canAddMessage(directMessage: FluceDirectMessage): Boolean {
        return directMessageChatAdapter!!.items.none { it.id == directMessage.id }
    }

    /**
     * Runs the callback at once below API 23, or when both storage permissions are granted.
     * Otherwise it only asks for them, and the user has to tap again after granting.
     */
    internal fun accessRequest(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestPermissionFiles)
            }
        } else {
            callback.invoke()
        }
    }

    /**
     * Only requestPermissionFiles is acted on; results for other request codes are only passed to
     * super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestPermissionFiles) {
            // The strip is loaded only if the menu is still open, since the user may have closed
            // it while the dialog was showing.
            if (attachmentMenuOpened) {
                getLastImages()
            }
        }
    }

    /**
     * Canceled results and results without data are ignored. Picked files arrive through the
     * "path" extra. Picker images and videos are resolved by parseMediaFile. Crop output goes to
     * the pending currentModification. GIFs are downloaded first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestCodeFile) {
                addMediaItem(NewTweetActivity.MediaItem("image/jpeg", File(data.getStringExtra("path"))))
            } else if (requestCode == requestCodeImage) {
                parseMediaFile(data.data)
            } else if (requestCode == requestCodeVideo) {
                parseMediaFile(data.data)
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // UCrop returns the cropped file's URI; it is turned into a file path before being
                // handed to the callback that the edit button stored.
                val imageUri = UCrop.getOutput(data)
                if (imageUri != null) {
                    val path = Utils.getPath(this, imageUri)
                    if (path != null) {
                        if (currentModification != null) {
                            currentModification!!.invoke(File(path))
                        }
                    }
                }
            } else if (requestCode == requestCodeGif) {
                val gif = data.getSerializableExtra("gif") as GiphyHandler.Gif
                // downloadGif calls back on its background thread, so attaching is moved to the UI
                // thread; a failed download (null file) attaches nothing.
                downloadGif(gif.original!!.url) { file ->
                    runOnUiThread {
                        if (file != null) {
                            addMediaItem(NewTweetActivity.MediaItem("image/gif", file))
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a picker URI into a file path and derives the MIME type from its extension. For
     * example "/storage/x/clip.mp4" gives ".mp4", then "mp4", then "video/mp4". Files whose
     * extension has no known MIME type are not attached.
     */
    private fun parseMediaFile(uri: Uri) {
        val path = Utils.getPath(this, uri)
        if (path != null && path.lastIndexOf(".") >= 0) {
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.substring(path.lastIndexOf("."))))

            if (!type.isNullOrEmpty()) {
                val file = File(path)
                addMediaItem(NewTweetActivity.MediaItem(type, file))
            }
        }
    }

    /**
     * Downloads the GIF on a background thread into filesDir under a random UUID name, so
     * downloads never overwrite each other. The callback runs on that background thread with the
     * file, or with null if any exception occurs.
     */
    private fun downloadGif(gifUrl: String, callback: (file: File?) -> Unit) {
        doAsync {
            try {
                val path = filesDir.path + "/" + UUID.randomUUID() + ".gif"
                val u = URL(gifUrl)
                val connection = u.openConnection()
                val bb = try {
                    val len = connection.contentLength
                    DataInputStream(connection.getInputStream()).use { bis ->
                        // The buffer is sized from the reported content length, and readFully fills it
                        // completely before the bytes are written out in one call.
                        val buffer = ByteArray(len)
                        bis.readFully(buffer)
                        buffer
                    }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
                val outputStream = DataOutputStream(FileOutputStream(path))
                outputStream.write(bb)
                outputStream.flush()
                outputStream.close()

                callback.invoke(File(path))
            } catch (e: Exception) {
                callback.invoke(null)
            }
        }
    }

    /**
     * Replaces any earlier attachment with this one and shows its preview. It also rebinds the
     * remove and edit buttons to this item, so every call, including the one after cropping,
     * refreshes them. Editing is offered only for images.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun addMediaItem(mediaItem: NewTweetActivity.MediaItem) {
        this.mediaItem = mediaItem
        mediaItem.intoImageView(chat_media_preview, this)
        // Removing the attachment hides the preview, and hides the send button as well when there
        // is no text left to send.
        chat_media_remove.setOnClickListener {
            this.mediaItem = null
            chat_media.visibility = View.GONE
            if (chat_text.text.isEmpty()) {
                chat_send.visibility = View.GONE
            }
        }
        chat_media_edit.setOnClickListener {
            // The crop result re-enters addMediaItem as a JPEG and replaces this item. The cropped
            // copy is written to the cache directory under a random name so the source file is
            // untouched.
            currentModification = { file -> addMediaItem(NewTweetActivity.MediaItem("image/jpeg", file)) }
            UCrop.of(Uri.fromFile(mediaItem.file), Uri.fromFile(File(cacheDir, UUID.randomUUID().toString() + ".jpg"))).start(this)
        }

        if (mediaItem.mediaType != NewTweetActivity.MediaType.IMAGE) {
            chat_media_edit.visibility = View.GONE
        } else {
            chat_media_edit.visibility = View.VISIBLE
        }

        chat_media.visibility = View.VISIBLE
        chat_send.visibility = View.VISIBLE
    }

    /**
     * Shows any already computed lastSeen at once, then recomputes it off the main thread. The
     * list is newest-first, so the first message sent by the partner is their latest one. Example:
     * a partner message from 90 minutes ago gives 5400 seconds, shown as "1 hour". When the
     * partner never wrote, the label is left as it is.
     */
    private fun getLastSeen(messages: ArrayList<FluceDirectMessage>) {
        if (lastSeen != null) {
            if (lastSeen!!.isEmpty()) {
                chat_toolbar_last_seen.visibility = View.GONE
            } else {
                chat_toolbar_last_seen.text = lastSeen
            }
        }

        doAsync {
            val lastMessage = messages.firstOrNull { it.senderUserId == partner!!.id }
            if (lastMessage != null) {
                val seen = formatString((System.currentTimeMillis() - lastMessage.created.time) / 1000.0)
                uiThread {
                    lastSeen = seen
                    chat_toolbar_last_seen.visibility = View.VISIBLE
                    chat_toolbar_last_seen.text = seen
                }
            }
        }
    }

    /**
     * Maps elapsed seconds to a localized phrase using year 31536000 (365 days), month 2678400 (31
     * days), week 604800 and day 86400. From twice a unit upward the count is rounded up. For
     * example 262800 s (3 days 1 hour) gives ceil(3.04) = 4 days, while 864000 s (10 days) falls
     * into the single-week phrase.
     */
    internal fun formatString(difference: Double): String {
        return if (difference >= 63072000) {
            getString(R.string.last_seen_years, Math.ceil(difference / 31536000).toInt())
        } else if (difference >= 31536000) {
            getString(R.string.last_seen_years_1)
        } else if (difference >= 5356800) {
            getString(R.string.last_seen_months, Math.ceil(difference / 2678400).toInt())
        } else if (difference >= 2678400) {
            getString(R.string.last_seen_months_1)
        } else if (difference >= 1209600) {
            getString(R.string.last_seen_weeks, Math.ceil(difference / 604800).toInt())
        } else if (difference >= 604800) {
            getString(R.string.last_seen_weeks_1)
        } else if (difference >= 172800) {
            getString(R.string.last_seen_days, Math.ceil(difference / 86400).toInt())
        } else if (difference >= 86400) {
            getString(R.string.last_seen_day_1)
        } else if (difference >= 7200) {
            getString(R.string.last_seen_hours, Math.ceil(difference / 3600).toInt())
        } else if (difference >= 3600) {
            getString(R.string.last_seen_hours_1)
        } else if (difference >= 120) {
            getString(R.string.last_seen_minutes, Math.ceil(difference / 60).toInt())
        } else if (difference >= 60) {
            getString(R.string.last_seen_minutes_1)
        } else {
            getString(R.string.last_seen_right_now)
        }
    }

    /**
     * Shows the message immediately as a pending entry, clears the input and attachment, then
     * sends in the background. Media is uploaded first, and its id goes with the text. On success
     * the returned id is added to skipDM and the entry leaves the pending state. On a
     * TwitterException it stays pending and is flagged with an error.
     */
    private fun sendDirectMessage() {
        if (blocked) {
            return
        }
        // The text and attachment are captured before the input and mediaItem are cleared below,
        // because the background task needs them afterwards.
        val text = chat_text.text.toString()
        val directMessage = FluceDirectMessage()
        directMessage.text = chat_text.text.toString()
        directMessage.mediaItem = mediaItem
        // sending = true makes getItemViewType choose the pending layout; the unique
        // sendingIdentifier marks this local entry.
        directMessage.sending = true
        directMessage.sendingIdentifier = UUID.randomUUID()
        directMessage.senderUserId = Fluce.accountHandler.currentAccount!!.userid.toLong()
        // Inserting at 0 keeps the newest-first order the reversed list relies on, and scrolling
        // to 0 shows the new entry at the bottom.
        directMessageChatAdapter!!.items.add(0, directMessage)
        directMessageChatAdapter!!.notifyItemInserted(0)
        chat_recycler_view.scrollToPosition(0)
        chat_text.text.clear()
        val media = mediaItem
        mediaItem = null
        chat_media.visibility = View.GONE

        doAsync {
            try {
                val twitter = Fluce.accountHandler.currentAccount!!.twitter
                val sentMessage = if (media != null) {
                    val uploadedMedia = twitter.uploadMedia(media.file)
                    twitter.sendDirectMessage(partner!!.id, text, uploadedMedia.mediaId)
                } else {
                    twitter.sendDirectMessage(partner!!.id, text)
                }
                uiThread {
                    // The message is already shown here, so the chat callback must not add it again
                    skipDM.add(sentMessage.id)
                    directMessageChatAdapter!!.items.removeAll { it !== directMessage && it.id == sentMessage.id }
                    // With sending cleared, the next bind uses the own-message layout, because the
                    // entry's sender id equals self.
                    directMessage.sending = false
                    directMessageChatAdapter!!.notifyDataSetChanged()
                }
            } catch (e: TwitterException) {
                uiThread {
                    directMessage.error = true
                    directMessageChatAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button, so both paths play the leave
            // transition.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition()
    }

    /**
     * Binds the shared newest-first message list to three layouts: 0 for own messages, 1 for the
     * partner's and 2 for pending sends. It resolves media, link cards and design styling per row.
     */
    inner class DirectMessageChatAdapter(val items: ArrayList<FluceDirectMessage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val activity = this@DirectMessageChatActivity

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // The pending check comes first, so an own message still being sent uses the pending
            // layout and not the own one.
            return if (items[position].sending) {
                2
            } else if (items[position].senderUserId.toString() == self) {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val inflater = LayoutInflater.from(context)

            return when (viewType) {
                0 -> {
                    val contactView = inflater.inflate(R.layout.view_chat_message_own, parent, false)
                    DirectMessageChatViewHolderOwn(contactView)
                }
                1 -> {
                    val contactView = inflater.inflate(R.layout.view_chat_message_other, parent, false)
                    DirectMessageChatViewHolderOther(contactView)
                }
                else -> {
                    val contactView = inflater.inflate(R.layout.view_chat_message_own_sending, parent, false)
                    DirectMessageChatViewHolderOwnSending(contactView)
                }
            }
        }

        /**
         * Picks the text color for a view type from the current design's chat color properties;
         * the current design and its three chat keys must be present.
         */
        fun getTextColor(type: Int): Int {
            return when (type) {
                0 -> {
                    Fluce.designHandler.currentDesign!!.designProperties["chat_text_own"]!!.color
                }
                1 -> {
                    Fluce.designHandler.currentDesign!!.designProperties["chat_text_other"]!!.color
                }
                else -> {
                    Fluce.designHandler.currentDesign!!.designProperties["chat_text_pending"]!!.color
                }
            }
        }

        /**
         * Falls back to the raw text when styling yields nothing, and hides the text view when
         * either the raw or styled text is empty. Each branch resets visibility before setting it,
         * because holders are recycled between messages. Only the first media entity of a message
         * is shown.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = items[position]
            val textColor = getTextColor(holder.itemViewType)
            var spannedString: CharSequence = message.text
            val styledString = Utils.styleDirectMessageText(instance, message, textColor)
            if (!styledString.isNullOrEmpty()) {
                spannedString = styledString
            }
            when (holder.itemViewType) {
                0 -> {
                    val orientationHolder = holder as DirectMessageChatViewHolderOwn
                    orientationHolder.text.visibility = View.VISIBLE
                    orientationHolder.text.text = spannedString
                    orientationHolder.text.movementMethod = LinkMovementMethod.getInstance()
                    if (message.text.isEmpty() || styledString.isNullOrEmpty()) {
                        orientationHolder.text.visibility = View.GONE
                    }

                    // Time of day in 24-hour "HH:mm" form, without a date.
                    val sdf = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    orientationHolder.date.text = (sdf.format(message.created))
                    orientationHolder.media.visibility = View.GONE
                    if (message.mediaEntities.isNotEmpty()) {
                        orientationHolder.play.visibility = View.GONE
                        val mediaUrl = message.mediaEntities[0].mediaUrl
                        orientationHolder.media.visibility = View.VISIBLE
                        // The placeholder is set first so a recycled holder never shows the
                        // previous message's image while this one is loading.
                        orientationHolder.image.setImageDrawable(ContextCompat.getDrawable(instance, R.drawable.chat_image_placeholder))
                        if (bitmapCache.containsKey(mediaUrl)) {
                            orientationHolder.image.setImageBitmap(bitmapCache[mediaUrl])
                            if (message.mediaEntities[0].type == PridaZaEntity.MediaType.PHOTO) {
                                orientationHolder.media.setOnClickListener {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)))
                                }
                            } else {
                                orientationHolder.play.visibility = View.VISIBLE
                                orientationHolder.media.setOnClickListener {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)))
                                }
                            }
                            // Messages that are only media carry an empty or single-space text;
                            // the text bubble is hidden for them.
                            if (spannedString.isEmpty() || (spannedString.length == 1 && spannedString.contains(" "))) {
                                orientationHolder.text.visibility = View.GONE
                            }
                        } else {
                            // Cache miss: the full-size bitmap is downloaded on a background
                            // thread through the account's signed request (DM media is private)
                            // and cached. The row is then refreshed by looking up the message's
                            // current index, because inserts at 0 may have shifted it. For
                            // example, two new messages move position 5 to 7. Failed loads leave
                            // the placeholder.
                            doAsync {
                                try {
                                    val bitmap = Fluce.accountHandler.currentAccount!!.twitter.getDMImageAsStream(mediaUrl).use { BitmapFactory.decodeStream(it) }
                                    uiThread {
                                        bitmapCache[mediaUrl] = bitmap
                                        val index = items.indexOf(message)
                                        if (index >= 0) {
                                            notifyItemChanged(index)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // The placeholder stays when the media can't be loaded
                                }
                            }
                        }
                    }

                    // Link previews are rebuilt for every bind, and the design loop then
                    // re-applies theme colors to the whole row.
                    appendCards(instance, message, orientationHolder.card)
                    if (Fluce.designHandler.currentDesign != null) {
                        Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, orientationHolder.view)
                    }
                }
                1 -> {
                    val orientationHolder = holder as DirectMessageChatViewHolderOther
                    orientationHolder.text.visibility = View.VISIBLE
                    orientationHolder.text.text = spannedString
                    orientationHolder.text.movementMethod = LinkMovementMethod.getInstance()
                    if (message.text.isEmpty() || styledString.isNullOrEmpty()) {
                        orientationHolder.text.visibility = View.GONE
                    }

                    val sdf = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    orientationHolder.date.text = (sdf.format(message.created))
                    orientationHolder.media.visibility = View.GONE
                    if (message.mediaEntities.isNotEmpty()) {
                        orientationHolder.play.visibility = View.GONE
                        val mediaUrl = message.mediaEntities[0].mediaUrl
                        orientationHolder.media.visibility = View.VISIBLE
                        orientationHolder.image.setImageDrawable(ContextCompat.getDrawable(instance, R.drawable.chat_image_placeholder))
                        if (bitmapCache.containsKey(mediaUrl)) {
                            orientationHolder.image.setImageBitmap(bitmapCache[mediaUrl])
                            if (message.mediaEntities[0].type == PridaZaEntity.MediaType.PHOTO) {
                                orientationHolder.media.setOnClickListener {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)))
                                }
                            } else {
                                orientationHolder.play.visibility = View.VISIBLE
                                orientationHolder.media.setOnClickListener {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)))
                                }
                            }
                            if (spannedString.isEmpty() || (spannedString.length == 1 && spannedString.contains(" "))) {
                                orientationHolder.text.visibility = View.GONE
                            }
                        } else {
                            doAsync {
                                try {
                                    val bitmap = Fluce.accountHandler.currentAccount!!.twitter.getDMImageAsStream(mediaUrl).use { BitmapFactory.decodeStream(it) }
                                    uiThread {
                                        bitmapCache[mediaUrl] = bitmap
                                        val index = items.indexOf(message)
                                        if (index >= 0) {
                                            notifyItemChanged(index)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // The placeholder stays when the media can't be loaded
                                }
                            }
                        }
                    }

                    appendCards(instance, message, orientationHolder.card)
                    if (Fluce.designHandler.currentDesign != null) {
                        Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, orientationHolder.view)
                    }
                }
                else -> {
                    val orientationHolder = holder as DirectMessageChatViewHolderOwnSending
                    orientationHolder.text.visibility = View.VISIBLE
                    orientationHolder.text.text = spannedString
                    orientationHolder.text.movementMethod = LinkMovementMethod.getInstance()
                    if (message.text.isEmpty() || styledString.isNullOrEmpty()) {
                        orientationHolder.text.visibility = View.GONE
                    }

                    val sdf = SimpleDateFormat("HH:mm", Locale.GERMANY)
                    orientationHolder.date.text = (sdf.format(message.created))
                    orientationHolder.media.visibility = View.GONE
                    // The error icon is reset before being set from message.error, because pending
                    // holders are reused for other messages.
                    orientationHolder.error.visibility = View.GONE
                    if (message.error) {
                        orientationHolder.error.visibility = View.VISIBLE
                    }

                    // A pending message shows its local attachment preview. Binding already runs
                    // on the main thread, so runOnUiThread executes the block right away.
                    if (message.mediaItem != null) {
                        runOnUiThread {
                            orientationHolder.media.visibility = View.VISIBLE
                            message.mediaItem!!.intoImageView(orientationHolder.image, instance)
                            if (spannedString.isEmpty() || (spannedString.length == 1 && spannedString.contains(" "))) {
                                orientationHolder.text.visibility = View.GONE
                            }
                        }
                    }

                    if (Fluce.designHandler.currentDesign != null) {
                        Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, orientationHolder.view)
                    }
                }
            }
        }

        /**
         * Looks up the own-message views once per holder; the non-null assertions throw if the
         * layout lacks any of these ids.
         */
        inner class DirectMessageChatViewHolderOwn(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var view: LinearLayout = itemView.findViewById<LinearLayout>(R.id.message_own)!!
            var text: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_own_text)!!
            var date: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_own_date)!!
            var image: ImageView = itemView.findViewById<ImageView>(R.id.message_own_image)!!
            var media: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.message_own_media)!!
            var play: LinearLayout = itemView.findViewById<LinearLayout>(R.id.message_own_play)!!
            var card: CustomizableLinearLayout = itemView.findViewById<CustomizableLinearLayout>(R.id.message_own_card)!!
        }

        inner class DirectMessageChatViewHolderOther(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var view: LinearLayout = itemView.findViewById<LinearLayout>(R.id.message_other)!!
            var text: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_other_text)!!
            var date: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_other_date)!!
            var image: ImageView = itemView.findViewById<ImageView>(R.id.message_other_image)!!
            var media: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.message_other_media)!!
            var play: LinearLayout = itemView.findViewById<LinearLayout>(R.id.message_other_play)!!
            var card: CustomizableLinearLayout = itemView.findViewById<CustomizableLinearLayout>(R.id.message_other_card)!!
        }

        /**
         * The pending layout has an error icon but no date-free media play overlay or card,
         * matching what the pending branch of onBindViewHolder sets.
         */
        inner class DirectMessageChatViewHolderOwnSending(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var view: LinearLayout = itemView.findViewById<LinearLayout>(R.id.message_os)!!
            var text: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_os_text)!!
            var date: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.message_os_date)!!
            var error: ImageView = itemView.findViewById<ImageView>(R.id.message_os_error)!!
            var image: ImageView = itemView.findViewById<ImageView>(R.id.message_os_image)!!
            var media: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.message_os_media)!!
        }

        /**
         * Clears and hides the card first because the container is reused across messages. At most
         * one card is shown, chosen by getTweetItemType, and only when its setting is on. Swarm
         * and website cards show a preview first and swap in the full view when the asynchronous
         * parse returns a result.
         */
        private fun appendCards(activity: Activity, directMessage: FluceDirectMessage, cardView: ViewGroup) {
            cardView.removeAllViews()
            cardView.visibility = View.GONE
            cardView.setTag(R.id.message_own_card, directMessage)
            val itemType = getTweetItemType(directMessage)
            when (itemType.first) {
                Utils.TweetItemType.QUOTE -> {
                    if (Fluce.settings.settings["tweetShowQuotes"]!!.value as Boolean) {
                        cardView.visibility = View.VISIBLE
                        cardView.addView(Quote.createView(itemType.second!!.toString(), activity))
                    }
                }
                Utils.TweetItemType.SWARM -> {
                    if (Fluce.settings.settings["tweetShowSwarm"]!!.value as Boolean) {
                        cardView.visibility = View.VISIBLE
                        cardView.addView(Swarm.createPreview(itemType.second!!.toString(), activity))
                        Swarm.parseFromURL(itemType.second!!.toString()) { venue ->
                            activity.runOnUiThread {
                            if (venue != null && cardView.getTag(R.id.message_own_card) === directMessage) {
                                cardView.removeAllViews()
                                cardView.addView(Swarm.createView(venue, activity))
                                if (Fluce.designHandler.currentDesign != null) {
                                    Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, cardView)
                                }
                            }
                            }
                        }
                    }
                }
                Utils.TweetItemType.WEBSITE -> {
                    if (Fluce.settings.settings["tweetWebsiteMeta"]!!.value as Boolean) {
                        cardView.visibility = View.VISIBLE
                        cardView.addView(WebsiteMeta.createPreview(itemType.second!!.toString(), activity))
                        WebsiteMeta.parseFromURL(itemType.second!!.toString()) { website ->
                            if (website != null && cardView.getTag(R.id.message_own_card) === directMessage) {
                                cardView.removeAllViews()
                                cardView.addView(WebsiteMeta.createView(website, activity))
                                if (Fluce.designHandler.currentDesign != null) {
                                    Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, cardView)
                                }
                            }
                        }
                    }
                }
                else -> Unit
            }
        }

        /**
         * Cards are considered only for messages with links and no media. The first link that is a
         * quote or a Swarm URL wins. Otherwise the last link becomes a website card; for example,
         * two plain links yield a website card for the second.
         */
        private fun getTweetItemType(directMessage: FluceDirectMessage): Pair<Utils.TweetItemType, Any?> {
            if (directMessage.urlEntities.isNotEmpty() && directMessage.mediaEntities.isEmpty()) {
                for (urlEntity in directMessage.urlEntities) {
                    if (Quote.validateUrl(urlEntity.expandedUrl)) {
                        return Pair(Utils.TweetItemType.QUOTE, urlEntity.expandedUrl)
                    } else if (Swarm.validateUrl(urlEntity.expandedUrl)) {
                        return Pair(Utils.TweetItemType.SWARM, urlEntity.expandedUrl)
                    }
                }
                return Pair(Utils.TweetItemType.WEBSITE, directMessage.urlEntities.last().expandedUrl)
            }
            return Pair(Utils.TweetItemType.NONE, null)
        }
    }

    /**
     * Backs the recent-images strip: file paths from getLastImages, plus the "more" sentinel that
     * getLastImages appends last.
     */
    inner class MediaItemAdapter(val items: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val activity = this@DirectMessageChatActivity

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // The literal "more" marks the trailing tile that opens the full picker; every other
            // entry is an image path.
            return if (items[position] != "more") {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = layoutInflater.inflate(R.layout.view_new_tweet_media_item, null)
                MediaItemViewHolder(view)
            } else {
                val view = layoutInflater.inflate(R.layout.view_new_tweet_media_more, null)
                MediaMoreViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (items[position] != "more") {
                // Thumbnails are decoded at 200 by 200 and center-cropped, and the resized result
                // is kept in Glide's disk cache.
                Glide.with(instance).load(items[position])
                        .placeholder(R.color.image_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .override(200, 200)
                        .centerCrop()
                        .into((holder as MediaItemViewHolder).image)

                // Tapping a thumbnail attaches it as image/jpeg and closes the attachment menu
                // with a no-op callback.
                holder.itemView.setOnClickListener {
                    addMediaItem(NewTweetActivity.MediaItem("image/jpeg", File(items[position])))
                    toggleAttachmentMenu { }
                }
            } else {
                // The "more" tile is themed here and opens the same image picker as the menu's
                // image button, returning under requestCodeImage.
                Fluce.designHandler.updateViewGroup(holder.itemView as ViewGroup)
                holder.itemView.setOnClickListener {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(intent, requestCodeImage)
                }
            }
        }

        inner class MediaMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        inner class MediaItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var image: ImageView = itemView.findViewById<ImageView>(R.id.vntmi_image)!!
        }
    }

}
