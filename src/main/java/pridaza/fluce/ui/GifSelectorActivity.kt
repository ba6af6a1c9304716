/*
 * Lets the user search GIFs through GiphyHandler and hand the chosen one back to the calling
 * activity. A search, started from the keyboard's search action or the button, cancels the running
 * task and detaches the grid. It then shows the preview panel with a spinner and starts a new
 * GiphyHandler task. That task's callback builds a GifListAdapter on the UI thread and swaps the
 * grid back in. Tapping a cell returns that Gif as the "gif" extra with RESULT_OK and finishes.
 * The shared state is currentTask and gifAdapter, and each new search resets both before starting.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.giphy.GiphyHandler
import pridaza.fluce.utilities.Utils

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

import java.util.concurrent.Future

class GifSelectorActivity : AppCompatActivity() {
    /**
     * Holds the adapter from the last successful search; onCreate reattaches it only when it is
     * already set.
     */
    var gifAdapter: GifListAdapter? = null
    var instance = this

    /**
     * The pending search, kept so a newer search or onCreate can cancel it with interruption.
     */
    private var currentTask: Future<Unit>? = null

    override fun onCreate(
        savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gif_selector)

        Utils.prepareView(this, this.findViewById<CustomizableToolbar>(R.id.gif_selector_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Picks the logo variant from the current design's "app_background" colour; the !! calls
        // throw if there is no current design or that property is missing.
        if(Utils.shouldUseLightMode(Fluce.designHandler.currentDesign!!.designProperties["app_background"]!!.color)){
            this.findViewById<ImageView>(R.id.gif_selector_logo).setBackgroundResource(R.mipmap.giphy_light)
        }
        else {
            this.findViewById<ImageView>(R.id.gif_selector_logo).setBackgroundResource(R.mipmap.giphy_dark)
        }

        this.findViewById<CustomizableEditText>(R.id.gif_selector_input).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                // Returning true consumes every editor action, but only IME_ACTION_SEARCH starts a
                // search.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    runOnUiThread {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performSearch()
                        }
                    }

                    return true
                }
            })

        this.findViewById<CustomizableImageView>(R.id.gif_selector_input_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                performSearch()
            }
        })

        if(gifAdapter != null) {
            var lmManager = GridLayoutManager(this, 3)
            lmManager.reverseLayout = true
            this.findViewById<RecyclerView>(R.id.gif_selector_item_view).layoutManager = lmManager
            this.findViewById<RecyclerView>(R.id.gif_selector_item_view).adapter = gifAdapter!!
            this.findViewById<RecyclerView>(R.id.gif_selector_item_view).itemAnimator = null

            gifAdapter!!.notifyDataSetChanged()

            this.findViewById<LinearLayout>(R.id.gif_selector_preview).visibility = View.GONE
            this.findViewById<RecyclerView>(R.id.gif_selector_item_view).visibility = View.VISIBLE
        }

        // Cancelling with true interrupts the task if it is still running.
        currentTask?.cancel(true)
    }

    fun performSearch(){
        var editText = this.findViewById<CustomizableEditText>(R.id.gif_selector_input)
        var searchValue = editText.text.toString()
        // An empty query returns at once and leaves whatever grid or panel is already showing.
        if(searchValue.count() == 0){
            return
        }

        // The old adapter and task are dropped first, so the grid is empty while the new query is
        // loading.
        gifAdapter = null
        currentTask?.cancel(true)
        this.findViewById<RecyclerView>(R.id.gif_selector_item_view).adapter = null

        this.findViewById<LinearLayout>(R.id.gif_selector_preview).visibility = View.VISIBLE
        this.findViewById<RecyclerView>(R.id.gif_selector_item_view).visibility = View.GONE
        this.findViewById<ProgressBar>(R.id.gif_selector_loader).visibility = View.VISIBLE
        // A null list means the search produced nothing usable; a non-null list replaces the grid.
        currentTask = GiphyHandler.searchGifs(searchValue, {e->
            if (e != null) {
                // The callback's view changes are posted with runOnUiThread, because views may
                // only be touched on the UI thread.
                runOnUiThread {
                    var adapter = GifListAdapter(e);
                    gifAdapter = adapter;

                    var lmManager = GridLayoutManager(this, 3)
                    this.findViewById<RecyclerView>(R.id.gif_selector_item_view).layoutManager =
                        lmManager
                    this.findViewById<RecyclerView>(R.id.gif_selector_item_view).adapter =
                        adapter
                    this.findViewById<RecyclerView>(R.id.gif_selector_item_view).itemAnimator =
                        null
                    this.findViewById<LinearLayout>(R.id.gif_selector_preview).visibility =
                        View.GONE
                    this.findViewById<RecyclerView>(R.id.gif_selector_item_view).visibility =
                        View.VISIBLE
                }
            } else {
                // On failure only the spinner is hidden; the preview panel stays visible and the
                // grid stays gone until the next search succeeds.
                runOnUiThread {
                    this.findViewById<ProgressBar>(R.id.gif_selector_loader).visibility =
                        View.INVISIBLE
                }
            }
        }, 45);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // This return leaves the function directly, so the home button is always reported
                // as handled.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The leave transition is applied after the back press has finished the activity.
        appendLeaveTransition(this)
    }

    inner class GifListAdapter(val items: ArrayList<GiphyHandler.Gif>) : RecyclerView.Adapter<GifListAdapter.GifViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
            // Inflated without a parent, so the RecyclerView does not supply layout params to the
            // root of view_gif.
            val layout = LayoutInflater.from(instance).inflate(R.layout.view_gif, null)

            return GifViewHolder(layout)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
            var gif = items[position]
            // Loads the Gif's preview URL with a colour placeholder; the !! throws for a Gif
            // without a preview.
            Glide.with(instance).load(gif.preview!!.url).placeholder(R.color.image_placeholder).into(holder.image)
            holder.image.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    var i = Intent()
                    // The caller reads the chosen Gif from the "gif" extra of the RESULT_OK
                    // intent.
                    i.putExtra("gif", gif)
                    setResult(Activity.RESULT_OK, i)
                    finish()
                    appendLeaveTransition(this@GifSelectorActivity)
                }
            })
        }

        inner class GifViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The !! fails at holder creation if view_gif has no vg_image view.
             */
            val image : ImageView = itemView.findViewById<ImageView>(R.id.vg_image)!!
        }
    }
}
