/*
 * Restarts the app around stored settings. A design chosen and then saved with saveSettings must
 * still be current after a restart. A settings row with an empty value must load as an empty
 * string without stopping the rows read after it.
 */
package pridaza.fluce.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.Fluce
import pridaza.fluce.Phone
import pridaza.fluce.restart
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class FluceSettingsTest {
    /**
     * Touches the shared StandIn instance before launching a fresh Phone.
     */
    private fun start() = Phone().also { StandIn.shared(); it.launch() }

    @Test
    fun `a settings save keeps the chosen design`() {
        start()
        Fluce.designHandler.switchCurrentDesign(Fluce.designHandler.blackDesign)
        Fluce.settings.saveSettings()
        restart()
        assertEquals("black", Fluce.designHandler.currentDesign!!.identifier)
    }

    @Test
    fun `an empty stored value loads as text and the rows after it still load`() {
        start()
        Fluce.storageHandler.database.execSQL("DELETE FROM settings")
        Fluce.storageHandler.database.execSQL("INSERT INTO settings (skey,svalue) VALUES ('note',''), ('boldName','false')")
        restart()
        assertEquals("", Fluce.settings.settings["note"]!!.value)
        // boldName is stored after the empty row. It loads as the Boolean false rather than text,
        // so reading went on past the empty value.
        assertEquals(false, Fluce.settings.settings["boldName"]!!.value)
    }
}
