/*
 * Shows a three-column grid of the device's images and hands the tapped image's file path back to
 * the caller. onCreate checks storage permissions on Android M and later, then calls loadImages.
 * loadImages builds the adapter with an empty list and fills it from a background media-store
 * query, posting each path to the UI thread. The nested adapter loads a Glide thumbnail for each
 * path, and a tap returns RESULT_OK with a "path" extra and closes the activity.
 */
package pridaza.fluce.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.utilities.Utils

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_image_selector.*
import org.jetbrains.anko.doAsync

class ImageSelectorActivity : AppCompatActivity() {

    private var mediaViewAdapter: MediaViewAdapter? = null

    /**
     * Points at the activity itself, so lambdas and the inner adapter can pass it as a Context
     * without a qualified this.
     */
    val instance: ImageSelectorActivity = this


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_selector)
        Utils.prepareView(this, image_selector_toolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Runtime permission checks exist only from API 23. If either storage permission is
        // missing, the activity finishes before any query, and the caller gets the default
        // canceled result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                finish()
                return
            }
        }
        loadImages()
    }

    private fun loadImages() {
        // The adapter and the query are created only once per activity instance; later calls only
        // reattach the existing adapter to the grid.
        if(mediaViewAdapter == null) {
            mediaViewAdapter = MediaViewAdapter(items = ArrayList())
            // Reads up to 300 of the newest images from the media store in the background
            doAsync {
                // Only the row id, used for the newest-first ordering, and the DATA column holding
                // the file path are requested.
                val projection = arrayOf(
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA)
                val cursor = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Images.Media._ID + " DESC")
                // moveToFirst returns false when there are no images, so the list stays empty and
                // the cursor is still closed below.
                if(cursor.moveToFirst()) {
                    var count = 0

                    do {
                        val url = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                        // Each path is appended and announced as a single insertion at the end,
                        // and both steps run on the UI thread, so items never changes while the
                        // RecyclerView reads it.
                        runOnUiThread {
                            mediaViewAdapter!!.items.add(url)
                            mediaViewAdapter!!.notifyItemInserted(mediaViewAdapter!!.items.size - 1)
                        }
                        // The limit is checked after the increment, so the loop ends once 300
                        // paths have been posted, even if more rows remain.
                        count ++
                    } while (cursor.moveToNext() && count < 300)
                }
                cursor.close()
            }
        }
        val layoutManager = GridLayoutManager(instance, 3)
        image_selector_item_view.layoutManager = layoutManager
        image_selector_item_view.adapter = mediaViewAdapter!!
        // Without an item animator, the stream of single insertions shows up without per-item
        // animations.
        image_selector_item_view.itemAnimator = null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(instance)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in onCreate, goes through onBackPressed, so both exits
        // apply the leave transition.
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    inner class MediaViewAdapter(val items: ArrayList<String>): RecyclerView.Adapter<MediaViewAdapter.MediaItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
            // The layout is inflated with a null parent, so layout parameters set on the root of
            // view_image are not applied.
            val view = LayoutInflater.from(instance).inflate(R.layout.view_image, null)
            return MediaItemViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
            // Each image is decoded at 300x300 and center-cropped. The RESULT disk strategy caches
            // that transformed thumbnail rather than the full-size file.
            Glide.with(instance)
                    .load(items[position])
                    .placeholder(R.color.image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .override(300, 300)
                    .centerCrop()
                    .into(holder.image)
            holder.itemView.setOnClickListener({
                val intent = Intent()
                intent.putExtra("path", items[position])
                setResult(RESULT_OK, intent)
                finish()
                appendLeaveTransition(instance)
            })
        }

        inner class MediaItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * The !! makes creating a holder throw if view_image has no vi_image view.
             */
            val image: ImageView = itemView.findViewById<ImageView>(R.id.vi_image)!!
        }
    }


}
