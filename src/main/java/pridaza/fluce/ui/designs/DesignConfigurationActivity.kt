/*
 * Lets the user edit a working copy of one stored design and write it back. onCreate finds the
 * design by the "design" extra, clones it, and builds one ViewPager page per DesignCategories
 * value, each filled by FillCategoryTask and tinted with the copy. The colour dialog is built from
 * small listener classes that share mutable Ref holders for the colours, the gradient orientation
 * and the selected stop. The saved flag changes only through setSaved, and onBackPressed asks to
 * save or discard while it is false.
 */
package pridaza.fluce.ui.designs

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import braroza.ViewPagerAdapter
import com.github.clans.fab.FloatingActionButton
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.customizableUserinterface.CustomizableTabLayout
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.utilities.Utils
import java.util.Date
import kotlin.jvm.internal.Ref

// Edits the values of one design (extra "design" = its identifier) by category, with a colour picker, and saves it
class DesignConfigurationActivity : AppCompatActivity() {

    val instance = this
    lateinit var design: FluceDesignHandler.Design
    /**
     * Starts true, so a design left untouched closes without a prompt.
     */
    private var saved = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_design_configuration)

        // Work on a copy, so leaving without saving keeps the stored design
        val original = Fluce.designHandler.designs.firstOrNull { it.identifier == intent.getStringExtra("design") }
        // The return matters: design is lateinit, and touching it after an unknown or missing
        // identifier would throw.
        if (original == null) {
            finish()
            return
        }
        // The creation time is taken from the original explicitly; only lastModified changes, and
        // only on save.
        design = original.clone().apply { created = original.created }

        Utils.prepareView(this, findViewById<CustomizableToolbar>(R.id.design_configuration_toolbar), false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = design.name
        supportActionBar!!.subtitle = getString(R.string.customize_edit_design)

        val viewPager = findViewById<ViewPager>(R.id.design_configuration_view_pager)
        viewPager.adapter = DesignCategoryPagerAdapter(this)
        findViewById<CustomizableTabLayout>(R.id.design_configuration_tab_layout).setupWithViewPager(viewPager)

        findViewById<FloatingActionButton>(R.id.design_configuration_save).setOnClickListener { save() }

        (viewPager.adapter as DesignCategoryPagerAdapter).updateViewDesigns()
    }

    fun setSaved(saved: Boolean) {
        this.saved = saved
    }

    private fun save() {
        // lastModified is stamped before addToCache so the stored copy carries it; an open
        // dashboard is refreshed afterwards.
        design.lastModified = Date()
        Fluce.designHandler.addToCache(design)
        Fluce.designHandler.currentDashboard?.updateDesigns()
        // Editing the design in use re-applies it everywhere
        if (Fluce.designHandler.currentDesign?.identifier == design.identifier) Fluce.designHandler.switchCurrentDesign(design)
        // Set only after the write, so the unsaved-changes prompt no longer appears.
        setSaved(true)
    }

    fun createColorPicker(gradientAllowed: Boolean, value: FluceDesignHandler.DesignValue, callback: (FluceDesignHandler.DesignValue, Boolean) -> Unit) {
        val colorPickerLayout = layoutInflater.inflate(R.layout.dialog_color_picker, null)
        val dialog = AlertDialog.Builder(this).setView(colorPickerLayout).show()

        // All the dialog's listeners share these Ref holders, so a change made by one (a new stop,
        // a material colour) is seen by the others and by the apply button.
        val updatedColors = Ref.ObjectRef<IntArray>()
        // A gradient starts from a copy of its stops, so edits leave value untouched until apply;
        // any other type becomes a one-element array, e.g. a plain colour gives
        // intArrayOf(value.color).
        updatedColors.element = if (value.designValueType == FluceDesignHandler.DesignValue.DesignValueType.BACKGROUND_GRADIENT)
            value.gradientColors.copyOf() else intArrayOf(value.color)
        val updatedOrientation = Ref.ObjectRef<GradientDrawable.Orientation>()
        updatedOrientation.element = value.gradientOrientation
        // Index of the stop being edited; an IntRef starts at 0, the first stop.
        val gradientPosition = Ref.IntRef()

        val circularDrawable = ColorDrawableFactory(this)
        val layoutUpdater = ColorPickerLayoutUpdater(colorPickerLayout, gradientPosition, circularDrawable)
        val updateColors = ColorPickerUpdateColors(colorPickerLayout, layoutUpdater)
        val colorItemFactory = ColorItemFactory(this, circularDrawable, colorPickerLayout, gradientPosition,
                updateColors, updatedColors, updatedOrientation)

        // The listeners are built and invoked at once, wiring the dialog's controls to a
        // ColorUpdateCallback that shares the same holders.
        ColorPickerListeners(this, colorPickerLayout, updatedColors, gradientPosition, updateColors, updatedOrientation)
                .invoke(ColorUpdateCallback(this, Ref.IntRef(), Ref.IntRef(), Ref.IntRef(), updatedColors,
                        gradientPosition, updateColors, updatedOrientation))

        // A gradient lists its stops, the first one selected
        if (updatedColors.element.size > 1) {
            colorPickerLayout.findViewById<ScrollView>(R.id.dcp_color_scroll).visibility = View.VISIBLE
            updatedColors.element.forEachIndexed { i, color ->
                colorPickerLayout.findViewById<LinearLayout>(R.id.dcp_color_list)
                        .addView(colorItemFactory(color, String.format("#%06X", 0xFFFFFF and color), i == 0))
            }
        }
        // The first stop fills the sliders and preview; a single colour shows the same way, only
        // without the stop list.
        val first = updatedColors.element.first()
        updateColors(Color.red(first), Color.green(first), Color.blue(first), first, updatedColors.element, updatedOrientation.element)

        val addGradient = colorPickerLayout.findViewById<TextView>(R.id.dcp_add_gradient)
        // When gradients are not allowed, the add button is hidden, so no stop can be added from
        // here.
        if (gradientAllowed) {
            addGradient.setOnClickListener(AddGradientColorClick(AddGradientColor(updatedColors, colorPickerLayout,
                    ColorItemUnselectedFactory(colorItemFactory), colorItemFactory, gradientPosition, layoutUpdater, updatedOrientation)))
        } else {
            addGradient.visibility = View.GONE
        }
        colorPickerLayout.findViewById<TextView>(R.id.dcp_material).setOnClickListener(
                MaterialPickerClickListener(this, updatedColors, gradientPosition, updateColors, updatedOrientation))
        // Apply gets the original value, the edited colours and orientation holder's array, the
        // caller's callback and the dialog to close.
        colorPickerLayout.findViewById<TextView>(R.id.dcp_apply).setOnClickListener(
                ApplyColorsClickListener(value, updatedColors, callback, gradientAllowed, dialog))
    }

    fun createMaterialColorPicker(callback: (Int) -> Unit) {
        val recyclerView = RecyclerView(this)
        // Five swatches per row.
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.customize_material_colors)
                .setView(recyclerView)
                .show()
        recyclerView.adapter = ColorPickerAdapter(resources.getStringArray(R.array.material_colors).toList(),
                MaterialColorPickerSelection(callback, dialog))
    }

    /**
     * Up goes through onBackPressed, so it meets the same unsaved-changes prompt as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (saved) {
            super.onBackPressed()
            appendLeaveTransition(this)
            return
        }
        // Both buttons end by calling onBackPressed again; by then saved is true, so the second
        // call takes the first branch and leaves.
        AlertDialog.Builder(this)
                .setTitle(R.string.customize_unsaved_changes)
                .setPositiveButton(R.string.customize_save) { _, _ ->
                    save()
                    onBackPressed()
                }
                .setNegativeButton(R.string.customize_discard) { _, _ ->
                    setSaved(true)
                    onBackPressed()
                }
                .show()
    }

    // One page per design category, each listing that category's properties
    inner class DesignCategoryPagerAdapter(val activity: DesignConfigurationActivity) : ViewPagerAdapter() {

        /**
         * The page count follows the enum, so a new category adds a page here and a title in
         * getPageTitle.
         */
        override fun getCount() = FluceDesignHandler.DesignCategories.values().size

        override fun getPageTitle(position: Int) = FluceDesignHandler.DesignCategories.values()[position].title

        override fun getView(position: Int, pager: ViewPager?): View {
            val scrollView = ScrollView(activity)
            val linearLayout = LinearLayout(activity)
            linearLayout.orientation = LinearLayout.VERTICAL
            scrollView.addView(linearLayout)
            // Each page is built when the pager asks for it, from the working copy, and then
            // tinted with that copy.
            FillCategoryTask(this, FluceDesignHandler.DesignCategories.values()[position], design, linearLayout).run()
            Fluce.designHandler.updateViewGroup(scrollView, design)
            return scrollView
        }

        // Previews the edited design on the whole screen
        fun updateViewDesigns() {
            // Tints the whole content view with the working copy, not the stored or the current
            // design.
            Fluce.designHandler.updateViewGroup(activity.findViewById<ViewGroup>(android.R.id.content), design)
        }
    }

    class ColorPickerAdapter(val colors: List<String>, val callback: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = colors.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 48 dp squares, e.g. 144 px at density 3.0.
            val size = (48 * parent.resources.displayMetrics.density).toInt()
            val swatch = ImageView(parent.context)
            swatch.layoutParams = RecyclerView.LayoutParams(size, size)
            return object : RecyclerView.ViewHolder(swatch) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every material_colors entry goes through Color.parseColor, which throws
            // IllegalArgumentException on a string it cannot parse.
            val color = Color.parseColor(colors[position])
            holder.itemView.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            // The listener is given the adapter and the position, not the parsed colour.
            holder.itemView.setOnClickListener(ColorSwatchClickListener(this, position))
        }
    }
}
