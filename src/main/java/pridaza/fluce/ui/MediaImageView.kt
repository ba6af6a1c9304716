/*
 * Shows one or more images in a swipeable, zoomable pager. The images come from intent extras: a
 * key into Utils.bitmapCache, a single URL, or every media entity of a serialized FluceTweet.
 * onCreate fills the images list once, and the pager adapter builds one GestureImageView per page
 * from that list. The page listener keeps currentPage in step so the save action knows which image
 * to write. Tapping an image toggles fullscreen through the shared fullscreen flag. Saving writes
 * a cached bitmap as JPEG on a background thread, or hands a URL to DownloadManager, both into a
 * Fluce folder under Pictures.
 */
package pridaza.fluce.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast

import com.alexvasilkov.gestures.views.GestureImageView
import com.bumptech.glide.Glide

import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.items.FluceTweet
import pridaza.fluce.utilities.Utils

import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.UUID

import org.jetbrains.anko.doAsync

import braroza.ViewPagerAdapter

class MediaImageView : AppCompatActivity() {

    /**
     * Filled only in onCreate and kept in intent order, so an index here matches both a pager
     * position and currentPage.
     */
    val images: ArrayList<Image> = ArrayList()
    /**
     * key holds a URL when type is URL, and a Utils.bitmapCache key when type is BITMAP.
     */
    class Image(val type: ImageType, val key: String)

    private var imageAdapter: ImagePagerAdapter? = null
    var fullscreen = false
    /**
     * The activity itself, captured by the adapter, the click listener and the background save
     * blocks.
     */
    val context = this
    /**
     * Stays 0 until the user swipes, which matches the pager's first page.
     */
    var currentPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_image_view)

        val toolbar = findViewById<Toolbar>(R.id.media_image_view_toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        window.addFlags(0)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the status bar, which is why the
        // toolbar needs the top margin set below.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Push the toolbar below the status bar, since the layout draws behind it
        val toolbarParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.getActionBarHeight(theme, resources))
        // The toolbar is as tall as the action bar and starts exactly one status bar height down
        // from the top.
        toolbarParams.setMargins(0, Utils.getStatusBarHeight(resources), 0, 0)
        toolbar.layoutParams = toolbarParams

        // The first matching extra wins: a bitmap key (only if it is still cached), then a url,
        // then a tweet. For example, an intent with an uncached bitmap key and a url shows the
        // url.
        when {
            intent.hasExtra("bitmap") && Utils.bitmapCache.containsKey(intent.getStringExtra("bitmap")) -> images.add(Image(ImageType.BITMAP, intent.getStringExtra("bitmap")))
            intent.hasExtra("url") -> images.add(Image(ImageType.URL, intent.getStringExtra("url")))
            intent.hasExtra("tweet") -> {

                val tweet = intent.getSerializableExtra("tweet") as FluceTweet
                // A tweet without media would leave nothing to page through, so the activity
                // closes.
                if (tweet.mediaEntities.isEmpty()) {
                    finish()
                } else {
                    for (entity in tweet.mediaEntities)
                        images.add(Image(ImageType.URL, entity.mediaUrl))
                }

            }
            else -> finish()
        }

        // The pager is only set up when at least one image was added.
        if (images.isNotEmpty()) {

            if (imageAdapter != null)
                findViewById<ViewPager>(R.id.media_image_pager).adapter = imageAdapter
            else {

                findViewById<ViewPager>(R.id.media_image_pager).adapter = ImagePagerAdapter(images)
                findViewById<ViewPager>(R.id.media_image_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) { }
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
                    // Called on every swipe, so saving always targets the page on screen.
                    override fun onPageSelected(position: Int) {
                        currentPage = position
                    }
                })

            }

        }

    }

    /**
     * Declared inner so each page can reach the activity's context, its fullscreen flag and its
     * toggle methods.
     */
    inner class ImagePagerAdapter(val items: ArrayList<Image>) : ViewPagerAdapter() {

        /**
         * Builds a fresh view on each call. URL images load asynchronously through Glide, while
         * bitmaps are taken straight from the shared cache by key.
         */
        override fun getView(position: Int, pager: ViewPager?): View {

            val view = GestureImageView(context)
            val image = items[position]

            if (image.type == ImageType.URL)
                Glide.with(context).load(image.key).into(view)
            else
                view.setImageBitmap(Utils.bitmapCache[image.key])

            // Zoom reaches up to 5x around a centered image, and panning is allowed once zoomed
            // in.
            val settings = view.controller.settings
            settings
                    .setMaxZoom(5.0F)
                    .setDoubleTapZoom(-1.0F)
                    .setGravity(Gravity.CENTER)
                    .setZoomEnabled(true)
                    .isPanEnabled = true

            // Any tap on the image flips the mode, chosen by the current value of fullscreen.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (fullscreen)
                        leaveFullscreen()
                    else
                        enterFullscreen()
                }
            })

            return view

        }

        override fun getCount() = items.size

    }

    /**
     * Hides the status bar, the navigation bar and the toolbar. SYSTEM_UI_FLAG_IMMERSIVE keeps the
     * bars hidden until the user swipes in from an edge.
     */
    internal fun enterFullscreen() {

        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)

        decorView.systemUiVisibility = uiOptions
        findViewById<Toolbar>(R.id.media_image_view_toolbar).visibility = View.GONE
        fullscreen = true

    }

    /**
     * Keeps the LAYOUT_* flags so the content stays laid out behind the bars and does not shift
     * when the bars reappear.
     */
    internal fun leaveFullscreen() {

        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        decorView.systemUiVisibility = uiOptions

        findViewById<Toolbar>(R.id.media_image_view_toolbar).visibility = View.VISIBLE
        fullscreen = false

    }

    /**
     * Drops the bitmap this activity was opened with from the shared cache, so the caller must
     * have cached it before starting the viewer.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations && intent.hasExtra("bitmap") && Utils.bitmapCache.containsKey(intent.getStringExtra("bitmap")))
            Utils.bitmapCache.remove(intent.getStringExtra("bitmap"))
        super.onDestroy()
    }

    /**
     * Returns true only when both storage permissions are already held; before Android M it always
     * returns true. Otherwise it starts the permission request and returns false, so the user has
     * to tap save again after granting.
     */
    private fun accessRequest(): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                false

            } else
                true

        }

        return true

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.media_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            R.id.action_save -> {

                // The toast appears before any write starts, so it does not confirm that the save
                // succeeded.
                if (accessRequest()) {

                    Toast.makeText(context, context.getString(R.string.media_save_toast), Toast.LENGTH_SHORT).show()
                    val image = images[currentPage]

                    // Only a still-cached bitmap is compressed locally. Every other case takes the
                    // download branch, which parses the key as a URL.
                    if (image.type == ImageType.BITMAP && Utils.bitmapCache.containsKey(image.key)) {

                        doAsync {

                            var outStream: FileOutputStream? = null

                            // mkdir creates only the last level of the path, so the Fluce folder
                            // is made inside the existing Pictures directory.
                            val sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            val dir = File("${sdCard.absolutePath}/Fluce/")

                            if (!dir.exists())
                                dir.mkdir()

                            // A random UUID as the file name gives each save a new file. The name
                            // carries no extension.
                            val fileName = UUID.randomUUID()
                            val filePath = "${dir.path}${File.separator}$fileName"

                            try {

                                outStream = FileOutputStream(filePath)
                                val bitmap = Utils.bitmapCache[image.key]
                                // A quality of 100 is the highest JPEG setting.
                                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outStream)

                            } catch (ex: Exception) {

                            } finally {

                                // Closing in finally releases the stream even when compress
                                // throws.
                                try {
                                    outStream?.close()
                                } catch (ex: Exception) {

                                }

                            }

                        }

                    } else
                        doAsync {

                            val sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            val dir = File("${sdCard.absolutePath}/Fluce/")

                            if (!dir.exists())
                                dir.mkdir()

                            // The system DownloadManager performs the fetch itself, and enqueue
                            // returns without waiting for it.
                            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            val request = DownloadManager.Request(Uri.parse(image.key))

                            // The title and the destination name both come from
                            // Utils.getNameFromURL(image.key). Two URLs that give the same name
                            // therefore target the same path under Pictures/Fluce.
                            request.setAllowedNetworkTypes(
                                    DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                                    .setAllowedOverRoaming(true)
                                    .setTitle(Utils.getNameFromURL(image.key))
                                    .setDestinationInExternalPublicDir(
                                            Environment.DIRECTORY_PICTURES, File.separator + "Fluce" + File.separator + Utils.getNameFromURL(image.key))

                            manager.enqueue(request)

                        }

                }
                // Consumes the click whether or not permission was already granted.
                true

            }

            android.R.id.home -> {

                // The toolbar's up arrow reuses the back path, so the leave transition runs here
                // too.
                onBackPressed()
                true

            }

            else -> super.onOptionsItemSelected(item)

        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed has finished the activity, so the leave transition
        // applies to this exit.
        appendLeaveTransition(this)
    }

    /**
     * Decides both how a page loads its image and which save branch is taken.
     */
    enum class ImageType {

        URL, BITMAP

    }

}
