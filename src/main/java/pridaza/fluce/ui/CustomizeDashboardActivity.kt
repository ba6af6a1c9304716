/*
 * Lists the saved designs held by the shared design handler and opens a preview dialog for each
 * one to apply, edit, copy or delete it, and it also starts the new-design screen. onCreate
 * registers this activity as the handler's current dashboard and as a receiver for global updates,
 * and onDestroy unregisters the receiver. The adapter works on its own copy of the handler's
 * design list, and updateDesigns refills that copy after a copy or delete. The hasPlaceholder flag
 * records whether the empty placeholder or the list is showing, so the two toggle methods only
 * touch the views when that state really changes.
 */
package pridaza.fluce.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.github.clans.fab.FloatingActionButton

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.customizableUserinterface.CustomizableReceiver
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.ui.designs.DesignConfigurationActivity
import pridaza.fluce.ui.designs.NewDesignActivity
import pridaza.fluce.utilities.Utils

import java.util.Date
import java.util.UUID

class CustomizeDashboardActivity : AppCompatActivity(), CustomizableReceiver {

    /**
     * True means the placeholder is treated as visible. removePlaceholder acts only while this is
     * true and showPlaceholder only while it is false, so a stale value makes the matching toggle
     * do nothing.
     */
    private var hasPlaceholder = true

    /**
     * The preview dialog builder uses this to refer to the activity. It is the same object as
     * this.
     */
    private val instance: CustomizeDashboardActivity = this
    private var designAdapter: DesignAdapter? = null

    /**
     * Runs the same toolbar preparation as onCreate again each time a global update arrives.
     */
    override fun receiveGlobalUpdate() {
        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.customize_dashboard_toolbar), false)
    }

    /**
     * Undoes the startReceiver call made in onCreate.
     */
    override fun onDestroy() {
        this.stopReceiver(this)
        if (Fluce.designHandler.currentDashboard === this) Fluce.designHandler.currentDashboard = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customize_dashboard)
        // The copy and delete handlers reach this activity through this reference to call
        // updateDesigns.
        Fluce.designHandler.currentDashboard = this

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.customize_dashboard_toolbar), false)

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.startReceiver(this)

        val fb = findViewById<FloatingActionButton>(R.id.customize_dashboard_fb_new_design)
        fb.setOnClickListener {
            val newDesignIntent = Intent(this, NewDesignActivity::class.java)
            startActivity(newDesignIntent)
            appendEnterTransition(this)
        }

        val textNewDesign = findViewById<TextView>(R.id.customize_dashboard_new_design)
        textNewDesign.setOnClickListener {
            val newDesignIntent = Intent(this, NewDesignActivity::class.java)
            startActivity(newDesignIntent)
            appendEnterTransition(this)
        }

        // hasPlaceholder starts true, so when there are designs this call hides the placeholder
        // and shows the list.
        if (Fluce.designHandler.designs.isNotEmpty()) this.removePlaceholder()

        // The adapter gets a copy, so the clear in updateDesigns empties only the adapter's list
        // and never the handler's collection.
        val d = ArrayList<FluceDesignHandler.Design>()
        d.addAll(Fluce.designHandler.designs)

        val designRecyclerView = findViewById<RecyclerView>(R.id.customize_dashboard_recylcer_view)
        designRecyclerView.layoutManager = LinearLayoutManager(this)
        designAdapter = DesignAdapter(d)
        designRecyclerView.adapter = designAdapter
        designAdapter!!.notifyDataSetChanged()

        this.hasPlaceholder = d.isEmpty()
    }

    /**
     * Always shows the list first, then brings the placeholder back if nothing is left. For
     * example, deleting the last design leaves the flag false, so removePlaceholder does nothing,
     * and the empty copy calls showPlaceholder. Adding a first design flips the flag and shows the
     * list.
     */
    fun updateDesigns() {
        this.removePlaceholder()
        val d = ArrayList<FluceDesignHandler.Design>()
        d.addAll(Fluce.designHandler.designs)

        // Requires onCreate to have run, because designAdapter is still null before then.
        designAdapter!!.designs.clear()
        designAdapter!!.designs.addAll(d)
        designAdapter!!.notifyDataSetChanged()

        if (d.isEmpty()) showPlaceholder()
    }

    private fun removePlaceholder() {
        if (this.hasPlaceholder) {
            this.hasPlaceholder = false
            val placeholder = findViewById<LinearLayout>(R.id.customize_dashboard_empty_placeholder)
            placeholder.visibility = View.GONE
            val designRecyclerView = findViewById<RecyclerView>(R.id.customize_dashboard_recylcer_view)
            designRecyclerView.visibility = View.VISIBLE
        }
    }

    private fun showPlaceholder() {
        if (!this.hasPlaceholder) {
            this.hasPlaceholder = true
            val placeholder = findViewById<LinearLayout>(R.id.customize_dashboard_empty_placeholder)
            placeholder.visibility = View.VISIBLE
            val designRecyclerView = findViewById<RecyclerView>(R.id.customize_dashboard_recylcer_view)
            designRecyclerView.visibility = View.GONE
        }
    }

    fun showPreviewDialog(design: FluceDesignHandler.Design) {
        val builder = AlertDialog.Builder(instance)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_design_preview, null) as ViewGroup
        builder.setView(dialogLayout)

        val name: CustomizableTextView = dialogLayout.findViewById(R.id.ddp_name)
        val user: CustomizableTextView = dialogLayout.findViewById(R.id.ddp_creator)

        name.text = design.name;
        user.text = "by @" + design.creator

        // The first call passes no design and covers the whole dialog. The second passes the
        // previewed design for the ddp_view area and runs afterwards, so its styling is the last
        // one applied there.
        Fluce.designHandler.updateViewGroup(dialogLayout)
        Fluce.designHandler.updateViewGroup(dialogLayout.findViewById<LinearLayout>(R.id.ddp_view), design)

        // The dialog is shown before the listeners are attached. Each listener captures it so it
        // can dismiss it.
        val dialog = builder.show()

        val apply = dialogLayout.findViewById<LinearLayout>(R.id.ddp_apply)
        apply.setOnClickListener {
            // Makes this the active design and then refreshes the launcher's timelines. The !!
            // throws if no launcher activity is set.
            Fluce.designHandler.switchCurrentDesign(design)
            Fluce.launcherActivity!!.updateTimelines()
            dialog.dismiss()
        }

        val edit = dialogLayout.findViewById<LinearLayout>(R.id.ddp_edit);
        // Unique designs hide both edit and delete, which leaves only apply and copy.
        if (design.unique) {
            edit.visibility = View.GONE
        } else {
            edit.setOnClickListener {
                val configurationIntent = Intent(this, DesignConfigurationActivity::class.java)
                configurationIntent.putExtra("design", design.identifier)
                startActivity(configurationIntent)
                appendEnterTransition(this)
                dialog.dismiss()
            }
        }

        val copy = dialogLayout.findViewById<LinearLayout>(R.id.ddp_copy)
        copy.setOnClickListener {
            // The clone gets a new random identifier, so it becomes a separate cache entry. It is
            // also marked not unique, so it can be edited and deleted, and its identifier is what
            // the configuration screen receives.
            val clone = design.clone()
            clone.name = "Copy of " + clone.name
            clone.unique = false
            clone.created = Date()
            clone.identifier = UUID.randomUUID().toString()

            Fluce.designHandler.addToCache(clone)
            // The list is refreshed before the editor opens, so the copy is already listed when
            // the user comes back.
            Fluce.designHandler.currentDashboard!!.updateDesigns()

            val configurationIntent = Intent(this, DesignConfigurationActivity::class.java)
            configurationIntent.putExtra("design", clone.identifier)
            startActivity(configurationIntent)
            appendEnterTransition(this)
            dialog.dismiss()
        }

        val delete = dialogLayout.findViewById<LinearLayout>(R.id.ddp_delete);
        if (design.unique) {
            delete.visibility = View.GONE
        } else {
            delete.setOnClickListener {
                // Deletes only after confirmation, looking the design up by identifier. The
                // negative button just closes the confirmation and leaves the preview dialog open.
                AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.customize_delete_design_confirm))
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            val toDelete = design.identifier
                            Fluce.designHandler.deleteFromCache(toDelete)
                            Fluce.designHandler.currentDashboard!!.updateDesigns()
                            dialog.dismiss()
                        }
                        .setNegativeButton(android.R.string.no) { _, _ ->
                        }.show()
            }
        }

        // Applies styling to the dialog after it has been shown.
        Fluce.designHandler.updateDialog(dialog)
    }

    /**
     * Home goes through onBackPressed so the leave transition plays, and the method returns true.
     * Any other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The leave transition is appended after the superclass finishes the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        appendLeaveTransition(this)
    }

    /**
     * designs is the list that updateDesigns changes in place before calling notifyDataSetChanged.
     */
    inner class DesignAdapter(var designs: ArrayList<FluceDesignHandler.Design>) :
            RecyclerView.Adapter<DesignAdapter.DesignViewHolder>() {
        inner class DesignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val view: LinearLayout = itemView.findViewById(R.id.view_design)
            val name: TextView = itemView.findViewById(R.id.view_design_name)
            val creator: TextView = itemView.findViewById(R.id.view_design_creator)
            val color: ImageView = itemView.findViewById(R.id.view_design_color)
        }

        override fun getItemCount() = designs.size

        /**
         * Each row is styled with the current design, not the row's own design. The row's design
         * appears only in its name, creator and colour swatch.
         */
        override fun onBindViewHolder(holder: DesignViewHolder, position: Int) {
            val design: FluceDesignHandler.Design = designs[position]

            if (Fluce.designHandler.currentDesign != null)
                Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, holder.view)

            holder.name.text = design.name
            holder.creator.text = "by @" + design.creator
            holder.view.setOnClickListener { showPreviewDialog(design) }

            // Every design must have an app_background entry, because the !! throws otherwise. A
            // gradient value becomes a GradientDrawable built from its orientation and colours,
            // and any other type becomes a solid ColorDrawable.
            val backgr = design.designProperties["app_background"]!!
            if (backgr.designValueType === FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_GRADIENT)
                holder.color.setImageDrawable(GradientDrawable(backgr.gradientOrientation, backgr.gradientColors))
            else holder.color.setImageDrawable(ColorDrawable(backgr.color))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DesignViewHolder {
            // Inflates with attachToRoot set to false, because RecyclerView attaches the row view
            // itself.
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.view_design, parent, false)
            return DesignViewHolder(layout)
        }
    }
}
