/*
 * Lists saved tweet drafts so the user can tap one to resume it or long-press one to delete it.
 * onCreate reads every row of the tweet_drafts table on a background thread. It decodes each row's
 * JSON into a FluceDraft, attaches the row's UUID, and then hands the list to a DraftAdapter on
 * the UI thread. A tap returns the draft to the caller as a Serializable "draft" extra with
 * RESULT_OK, closes the screen and then removes the row from the database. A confirmed delete
 * drops the draft from the list, its media files from disk and its row from the table.
 */
package pridaza.fluce.ui

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceDraft
import pridaza.fluce.utilities.Utils

import java.io.File
import java.io.Serializable
import java.net.URLDecoder
import java.util.ArrayList
import java.util.UUID

import kotlinx.android.synthetic.main.activity_tweet_drafts.*
import org.jetbrains.anko.doAsync

class TweetDraftsActivity : AppCompatActivity() {

    /**
     * The background loader fills this list, and the same instance is passed to the adapter, so
     * removals made by the adapter change this list too.
     */
    private var drafts = ArrayList<FluceDraft>()

    private var draftAdapter: DraftAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet_drafts)
        Utils.prepareView(this, tweet_drafts_toolbar, false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        doAsync {
            try {
                // Column 0 must hold the UUID text and column 1 the URL-encoded JSON of the draft.
                // A row that fails either parse is dropped by the inner catch.
                val query = Fluce.storageHandler.database.rawQuery("SELECT * FROM tweet_drafts", null)
                if (query.moveToFirst()) {
                    while (!query.isAfterLast) {
                        try {
                            val identifier = UUID.fromString(query.getString(0))
                            val draft = Fluce.gson.fromJson(
                                    URLDecoder.decode(query.getString(1), "utf-8"),
                                    FluceDraft::class.java)
                            // The identifier comes from the row rather than from the JSON, so the
                            // later DELETE statements match the key actually stored in the table.
                            draft.identifier = identifier
                            drafts.add(draft)
                        } catch (nothing: Exception) {}
                        // Advance even when a row could not be parsed, so it is skipped.
                        query.moveToNext()
                    }
                }
                query.close()

                // The adapter is created only after every row has been read, and it is posted to
                // the UI thread because views may only be changed there.
                runOnUiThread {
                    tweet_drafts_recycler_view.layoutManager = LinearLayoutManager(this@TweetDraftsActivity)
                    draftAdapter = DraftAdapter(drafts)
                    tweet_drafts_recycler_view.adapter = draftAdapter
                    draftAdapter!!.notifyDataSetChanged()
                }
            } catch (exception: Exception) {
                // This is reached when something outside the per-row catch throws, such as the
                // query itself. The activity then closes with a toast and without setting a
                // result.
                runOnUiThread {
                    Toast.makeText(this@TweetDraftsActivity,
                            R.string.new_status_draft_load_failure,
                            Toast.LENGTH_SHORT).show()
                    finish()
                    appendLeaveTransition(this@TweetDraftsActivity)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow goes through onBackPressed so that it plays the same leave
        // transition as the back key.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this@TweetDraftsActivity)
    }

    /**
     * DraftAdapter is an inner class so its listeners can call setResult, finish and the
     * activity's context directly.
     */
    inner class DraftAdapter(private var drafts: ArrayList<FluceDraft>)
        : RecyclerView.Adapter<DraftAdapter.DraftViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
            return DraftViewHolder(LayoutInflater.from(applicationContext)
                    .inflate(R.layout.view_draft_item, parent, false))
        }

        override fun onBindViewHolder(holder: DraftViewHolder, position: Int) {
            val draft = drafts[position]
            // Only the first media item is shown as a thumbnail. Drafts without media hide the
            // image so that a recycled holder does not keep a previous draft's picture.
            if (draft.mediaItems.isEmpty()) {
                holder.image.visibility = View.GONE
            } else {
                holder.image.visibility = View.VISIBLE
                Glide.with(applicationContext)
                        .load(File(draft.mediaItems.first().filePath))
                        .asBitmap()
                        .placeholder(R.color.image_placeholder)
                        .fitCenter()
                        .into(holder.image)
            }

            holder.text.text = draft.text

            Fluce.designHandler.updateViewGroup(holder.view as ViewGroup)
            // The result is set before finish so the caller receives it. The row is deleted only
            // after the draft has been copied into the intent, and its media files are kept
            // because the resumed draft still points at them.
            holder.view.setOnClickListener {
                val resultIntent = Intent()
                resultIntent.putExtra("draft", draft as Serializable)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
                appendLeaveTransition(this@TweetDraftsActivity)
                doAsync {
                    Fluce.storageHandler.database.execSQL("DELETE FROM tweet_drafts WHERE identifier='${draft.identifier}'")
                }
            }

            holder.view.isLongClickable = true
            holder.view.setOnLongClickListener {
                // Show an AlertDialog to confirm that the user actually wants to delete this draft.
                AlertDialog.Builder(this@TweetDraftsActivity)
                        .setTitle(R.string.new_status_draft_delete_title)
                        .setMessage(R.string.new_status_draft_delete_content)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, { _, _ ->

                            this@TweetDraftsActivity.runOnUiThread {

                                val index = drafts.indexOf(draft)
                                // This uses the draft's current position in the list to tell the
                                // RecyclerView which row to animate away.
                                if (index >= 0) {
                                    drafts.removeAt(index)
                                    notifyItemRemoved(index)
                                }

                                doAsync {
                                    // Delete the media files.
                                    for (mediaItem in draft.mediaItems) {
                                        // File.delete returns false instead of throwing when a
                                        // file is already gone, so missing media does not stop the
                                        // row from being deleted.
                                        File(mediaItem.filePath).delete()
                                    }

                                    Fluce.storageHandler.database.execSQL("DELETE FROM tweet_drafts WHERE identifier='${draft.identifier}'")
                                }

                            }
                        })
                        .show()
                // Returning true marks the long press as consumed, so the click listener does not
                // also fire and resume the draft.
                return@setOnLongClickListener true
            }
        }

        override fun getItemCount(): Int {
            return drafts.size
        }

        inner class DraftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * The !! casts make a layout that lacks any of these ids fail when the holder is
             * created rather than later during binding.
             */
            val view = (itemView.findViewById(R.id.vdi_view) as LinearLayout?)!!
            val text = (itemView.findViewById(R.id.vdi_text) as CustomizableTextView?)!!
            val image = (itemView.findViewById(R.id.vdi_image) as ImageView?)!!

        }

    }

}
