/*
 * Shows one video from an intent URL in a looping, auto-playing EasyVideoPlayer, with toolbar menu
 * items for switching quality and saving. onCreate reads the url, isDM and optional videoVariants
 * extras into fields that the menu handlers reuse later, and closes the activity at once when no
 * url extra is given. Ordinary videos stream straight from the URL. Direct-message videos are
 * first fetched through the current account's connection by downloadFile into a local file kept in
 * dmCache, which both playback and saving then use. Saving passes through accessRequest first,
 * then either copies that cache or hands a URL to the system DownloadManager via downloadVideo.
 */
package pridaza.fluce.ui

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.afollestad.easyvideoplayer.EasyVideoCallback
import com.afollestad.easyvideoplayer.EasyVideoPlayer

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.utilities.Utils
import pridaza.fluce.utilities.VideoVariants

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.util.UUID

import org.apache.commons.io.FileUtils
import org.jetbrains.anko.doAsync

class MediaVideoView : AppCompatActivity() {

    /**
     * Optional bitrate-to-URL pairs from the intent; when null the quality item does nothing and
     * saving falls back to the single url extra.
     */
    private var videoVariants: VideoVariants? = null
    /**
     * True when the video comes from a direct message, which switches both playback and saving to
     * the authenticated download path.
     */
    private var isDM = false
    /**
     * Records whether enterFullscreen has hidden the system bars and toolbar, so a tap on the
     * player knows which way to toggle.
     */
    var fullscreen = false
    val context = this
    /**
     * Current playback source: empty until onCreate fills it from the intent, and replaced when a
     * row in the quality dialog is picked.
     */
    var url: String = ""
    /**
     * Local copy of a direct-message video written by downloadFile; once set, playback and saving
     * reuse it instead of fetching the video again.
     */
    var dmCache: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_video_view)

        val toolbar = findViewById<Toolbar>(R.id.media_video_view_toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        window.addFlags(0)

        if (intent.hasExtra("url")) {
            isDM = intent.getBooleanExtra("isDM", false)
            if (url.isEmpty())
                url = intent.getStringExtra("url")
            if (intent.hasExtra("videoVariants"))
                videoVariants = intent.getSerializableExtra("videoVariants") as VideoVariants
            val src = Uri.parse(url)

            // Both side actions of the player controls are turned off, leaving only the player's
            // built-in controls.
            findViewById<EasyVideoPlayer>(R.id.media_video_view).setLeftAction(EasyVideoPlayer.LEFT_ACTION_NONE)
            findViewById<EasyVideoPlayer>(R.id.media_video_view).setRightAction(EasyVideoPlayer.RIGHT_ACTION_NONE)

            findViewById<EasyVideoPlayer>(R.id.media_video_view).setLoop(true)

            findViewById<EasyVideoPlayer>(R.id.media_video_view).setOnClickListener {
                if (findViewById<EasyVideoPlayer>(R.id.media_video_view).isControlsShown)
                    toolbar!!.animate().alpha(1f).setDuration(50).start()
                else
                    toolbar!!.animate().alpha(0f).setDuration(50).start()
            }

            // Only onError acts: it prints the message, shows a failure toast and closes the
            // activity with the leave transition. Every other callback is left empty.
            findViewById<EasyVideoPlayer>(R.id.media_video_view).setCallback(object : EasyVideoCallback, EasyVideoPlayer(context) {
                override fun onPrepared(player: EasyVideoPlayer?) {}
                override fun onBuffering(percent: Int) {}
                override fun onError(player: EasyVideoPlayer?, e: Exception?) {
                    println("-------------> ${e!!.message}")
                    runOnUiThread {
                        Toast.makeText(context, getString(R.string.media_load_failed), Toast.LENGTH_SHORT).show()
                    }
                    finish()
                    appendLeaveTransition(this@MediaVideoView)
                }

                override fun onCompletion(player: EasyVideoPlayer?) {}
                override fun onRetry(player: EasyVideoPlayer?, source: Uri?) {}
                override fun onSubmit(player: EasyVideoPlayer?, source: Uri?) {}
                override fun onStarted(player: EasyVideoPlayer?) {}
                override fun onPaused(player: EasyVideoPlayer?) {}
                override fun onPreparing(player: EasyVideoPlayer?) {}
            })

            if (!isDM)
                findViewById<EasyVideoPlayer>(R.id.media_video_view).setSource(src)
            else {
                // Direct message media needs the account's authenticated connection, so it is cached locally first
                if (dmCache != null)
                    findViewById<EasyVideoPlayer>(R.id.media_video_view).setSource(Uri.fromFile(dmCache!!))
                else doAsync {
                    // On a background thread the current account's client opens a connection for
                    // url, and downloadFile streams it to disk. The callback then stores the file
                    // in dmCache and plays it. The !! means a logged-in account is required.
                    val user = Fluce.accountHandler.currentAccount!!
                    val url = user.twitter.getConnection(url)
                    downloadFile(url) {
                        if (it != null) {
                            println(it.absoluteFile)
                            dmCache = it
                            runOnUiThread { findViewById<EasyVideoPlayer>(R.id.media_video_view).setSource(Uri.fromFile(dmCache!!)) }
                        } else {
                            this@MediaVideoView.runOnUiThread {
                                Toast.makeText(context, getString(R.string.media_load_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            findViewById<EasyVideoPlayer>(R.id.media_video_view).setAutoPlay(true)

            findViewById<EasyVideoPlayer>(R.id.media_video_view).setOnClickListener {
                if (fullscreen)
                    leaveFullscreen()
                else
                    enterFullscreen()
            }
        } else {
            finish()
            appendLeaveTransition(this)
        }
    }

    /**
     * Pausing the player together with the activity stops the looping video from continuing while
     * the screen is not in front.
     */
    override fun onPause() {
        super.onPause()
        findViewById<EasyVideoPlayer>(R.id.media_video_view).pause()
    }

    /**
     * Copies the whole response body of an already opened connection into a new, randomly named
     * .mp4 in the app's cache directory. It passes the file to the callback, or null when the file is
     * missing afterwards or any exception is thrown. The callback runs on the caller's thread.
     */
    internal fun downloadFile(urlConnection: URLConnection, callback: (file: File?) -> Unit) {
        try {
            val path: String = cacheDir.absolutePath + "/" + UUID.randomUUID() + ".mp4"
            val file = File(path)
            // use closes both streams even when the copy throws, and the flush pushes any buffered
            // bytes to the file before the existence check.
            DataInputStream(urlConnection.getInputStream()).use { `in` ->
                DataOutputStream(FileOutputStream(file)).use { fos ->
                    `in`.copyTo(fos)
                    fos.flush()
                }
            }
            callback(if (!file.exists()) null else file)
        } catch (e: Exception) {
            callback(null)
        }
    }

    // Checks whether external storage access is granted and requests it if not
    private fun accessRequest(): Boolean {
        // Runtime permissions exist only from API 23, so older devices get true straight away. On
        // 23 and later, read and write access must both be granted. Otherwise a request with code
        // 1 is made and false is returned, which ends the current save attempt.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                return false
            }
        } else {
            return true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.media_video_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Builds a dialog with one row per variant, showing the bitrate and the URL; picking a
            // row stores that URL in url and restarts playback from it. Example: an 80-character
            // URL is shown as its first 50 characters plus "...", 53 characters in all.
            R.id.action_quality -> {
                if (videoVariants == null) return true
                val dialog = AlertDialog.Builder(this).create()
                val quality = layoutInflater.inflate(R.layout.dialog_quality, null)
                for ((bitrate, url) in videoVariants!!.bitrates) {
                    val view = layoutInflater.inflate(R.layout.view_quality_item, null)

                    val b = view.findViewById<TextView>(R.id.bitrate)
                    b.text = "$bitrate kbps"

                    val urlTV = view.findViewById<TextView>(R.id.url)
                    urlTV.text = if (url.length > 50) {
                        "${url.substring(0, 50)}..."
                    } else url

                    view.setOnClickListener { _ ->
                        this.url = url
                        findViewById<EasyVideoPlayer>(R.id.media_video_view).setSource(Uri.parse(this.url))
                        findViewById<EasyVideoPlayer>(R.id.media_video_view).setAutoPlay(true)
                        dialog.dismiss()
                    }

                    quality.findViewById<LinearLayout>(R.id.quality_list).addView(view)
                }
                dialog.setView(quality)
                dialog.show()
            }
            R.id.action_save -> {
                // Nothing is saved until storage permission is granted.
                if (accessRequest()) {
                    // Without variants, the video behind the url extra is saved. For a direct
                    // message, the cached file is copied into Pictures/Fluce under a random name.
                    // When there is no cache yet, the video is first downloaded through the
                    // account connection, and that download also fills dmCache.
                    if (videoVariants == null) {
                        Toast.makeText(context, context.getString(R.string.media_save_toast), Toast.LENGTH_SHORT).show()
                        if (isDM) {
                            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/Fluce/"
                            val dir = File(path)
                            if (!dir.exists()) dir.mkdir()
                            val date = dir.path + File.separator + UUID.randomUUID() + ".mp4"
                            val file = File(date)
                            if (dmCache != null) FileUtils.copyFile(dmCache!!, file)
                            else {
                                doAsync {
                                    val user = Fluce.accountHandler.currentAccount!!
                                    val url = user.twitter.getConnection(url)
                                    downloadFile(url) {
                                        if (it != null) {
                                            dmCache = it
                                            FileUtils.copyFile(dmCache!!, file)
                                        }
                                    }
                                }
                            }
                        } else {
                            val url = intent.getStringExtra("url")
                            downloadVideo(url)
                        }
                    } else {
                        // With variants, the same row list as the quality dialog is shown, but
                        // tapping a row downloads that variant instead of playing it.
                        val dialog = AlertDialog.Builder(this).create()
                        val quality = layoutInflater.inflate(R.layout.dialog_quality, null)
                        for ((bitrate, url) in videoVariants!!.bitrates) {
                            val view = layoutInflater.inflate(R.layout.view_quality_item, null)

                            val b = view.findViewById<TextView>(R.id.bitrate)
                            b.text = "$bitrate kbps"

                            val urlTV = view.findViewById<TextView>(R.id.url)
                            urlTV.text = if (url.length > 50) {
                                "${url.substring(0, 50)}..."
                            } else url

                            view.setOnClickListener { _ ->
                                downloadVideo(url)
                                dialog.dismiss()
                            }

                            quality.findViewById<LinearLayout>(R.id.quality_list).addView(view)
                        }
                        dialog.setView(quality)
                        dialog.show()
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Hands the download to the system DownloadManager, which may use Wi-Fi or mobile data,
     * roaming included, and saves into Pictures/Fluce under the name Utils.getNameFromURL gives.
     * enqueue returns at once, so the toast only announces that the download has started.
     */
    internal fun downloadVideo(url: String) {
        Toast.makeText(context, context.getString(R.string.media_save_toast), Toast.LENGTH_SHORT).show()
        doAsync {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/Fluce/"
            val dir = File(path)
            if (!dir.exists()) dir.mkdir()

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadURL = Uri.parse(url)

            val request = DownloadManager.Request(downloadURL)
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(true).setTitle(Utils.getNameFromURL(url)).setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "Fluce" + File.separator + Utils.getNameFromURL(url))
            manager.enqueue(request)
        }
    }

    /**
     * Hides the status and navigation bars in immersive mode. The LAYOUT flags keep content laid
     * out as if the bars were already gone, so the video does not jump when they hide. The toolbar
     * is removed as well.
     */
    private fun enterFullscreen() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        decorView.setSystemUiVisibility(uiOptions)

        val toolbar = findViewById<Toolbar>(R.id.media_video_view_toolbar)
        toolbar.visibility = View.GONE
        fullscreen = true
    }

    /**
     * Keeps the three layout flags but drops the hide and immersive flags, so the bars come back
     * while the layout stays where it was.
     */
    private fun leaveFullscreen() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.setSystemUiVisibility(uiOptions)

        val toolbar = findViewById<Toolbar>(R.id.media_video_view_toolbar)
        toolbar.visibility = View.VISIBLE
        fullscreen = false
    }

    /**
     * The leave transition is applied after the default back handling has finished the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

}
