/*
 * Tests the design screens reached from the dashboard: creating a design, editing its toolbar
 * gradient, applying it, and copying and deleting designs. The helpers tap rows by their text and
 * answer the latest dialog, so dialogs are read right after the tap that opens them. The first
 * test builds a two-stop toolbar gradient with hex entry and checks the launcher toolbar's
 * GradientDrawable once the design is applied. The second copies a built-in design and, after
 * deleting the copy, checks both the list and the designs table in the database.
 */
package pridaza.fluce.ui.designs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.R
import pridaza.fluce.signIn
import pridaza.fluce.ui.CustomizeDashboardActivity
import pridaza.fluce.ui.LauncherActivity
import pridaza.fluce.ui.answer
import pridaza.fluce.ui.back
import pridaza.fluce.ui.dialog
import pridaza.fluce.ui.openFromDashboard
import pridaza.fluce.ui.tap

@RunWith(RobolectricTestRunner::class)
class DesignsTest {
    /**
     * Opens the designs row of the dashboard and waits for the customize screen, returning the
     * same phone so the call can be chained after sign-in.
     */
    private fun Phone.designs(): Phone {
        openFromDashboard(R.string.settings_designs_title)
        until { current is CustomizeDashboardActivity }
        return this
    }

    private fun Phone.view(id: Int) = current!!.findViewById<View>(id)

    @Test
    fun `a new design edited with hex entry and gradient stops colours the launcher's toolbar once applied`() {
        val phone = Phone().also { signIn(it, "NightDesigner") }.designs()
        phone.view(R.id.customize_dashboard_fb_new_design).performClick()
        phone.until { phone.current is NewDesignActivity }
        // The three-letter name must be rejected with the length error toast, and the screen stays
        // open; the five-letter "Night" is then accepted.
        phone.current!!.findViewById<EditText>(R.id.customize_new_design_name).setText("Nig")
        phone.view(R.id.customize_new_design_continue).performClick()
        phone.settle(300)
        assertEquals(phone.app.getString(R.string.customize_new_design_name_length_error), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.current is NewDesignActivity)
        phone.current!!.findViewById<EditText>(R.id.customize_new_design_name).setText("Night")
        phone.view(R.id.customize_new_design_continue).performClick()
        phone.until { phone.current is DesignConfigurationActivity }

        // The toolbar background: first stop by hex, then the second stop selected and set by hex.
        phone.tap(phone.app.getString(R.string.customize_description_toolbar_background))
        // The picker's view is kept now because answer() works on the latest dialog, which becomes
        // the hex-entry dialog once it opens.
        val picker = phone.dialog().window!!.decorView
        picker.findViewById<View>(R.id.dcp_hex).performClick()
        phone.answer("#112233")
        // Child 1 of the colour list is the second gradient stop, so the second hex value goes
        // into it.
        picker.findViewById<LinearLayout>(R.id.dcp_color_list).getChildAt(1).performClick()
        picker.findViewById<View>(R.id.dcp_hex).performClick()
        phone.answer("#445566")
        picker.findViewById<View>(R.id.dcp_apply).performClick()
        phone.view(R.id.design_configuration_save).performClick()
        phone.back()
        phone.until { phone.current is CustomizeDashboardActivity && "Night" in phone.texts() }
        // The default design must still be listed next to the new one.
        assertTrue("Default White" in phone.texts())

        phone.tap("Night")
        phone.dialog().window!!.decorView.findViewById<View>(R.id.ddp_apply).performClick()
        phone.back()
        phone.until { phone.current is LauncherActivity }
        val toolbar = phone.view(R.id.launcher_toolbar).background as GradientDrawable
        // The toolbar's gradient colours must be exactly the two entered stops, in order.
        assertEquals(listOf(Color.parseColor("#112233"), Color.parseColor("#445566")), toolbar.colors!!.toList())
    }

    @Test
    fun `a copied design is listed and can be deleted`() {
        val phone = Phone().also { signIn(it, "DesignCopier") }.designs()
        phone.tap("Material Black")
        phone.dialog().window!!.decorView.findViewById<View>(R.id.ddp_copy).performClick()
        phone.until { phone.current is DesignConfigurationActivity }
        phone.back()
        phone.until { phone.current is CustomizeDashboardActivity && "Copy of Material Black" in phone.texts() }
        // The copy's identifier is kept here so the database can be checked after the copy has
        // been deleted.
        val copy = Fluce.designHandler.designs.single { it.name == "Copy of Material Black" }

        phone.tap("Copy of Material Black")
        phone.dialog().window!!.decorView.findViewById<View>(R.id.ddp_delete).performClick()
        // Delete first opens a confirmation AlertDialog; only its positive button removes the
        // design.
        phone.settle(300)
        (phone.dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        phone.settle(300)
        assertFalse("Copy of Material Black" in phone.texts())
        assertTrue("Material Black" in phone.texts())
        // The row must also be gone from the designs table, not just from the list on screen.
        val rows = Fluce.storageHandler.database.rawQuery("SELECT * FROM designs WHERE identifier=?", arrayOf(copy.identifier))
        assertEquals(0, rows.count)
        rows.close()
    }
}
