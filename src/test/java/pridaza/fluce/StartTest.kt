/*
 * Checks a cold start with no saved account: launching through Phone must load the core and open
 * SetupActivity as the first screen.
 */
package pridaza.fluce

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridaza.fluce.ui.SetupActivity
import standin.StandIn
import standin.shared

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `without an account the app starts through the core to the setup screen`() {
        StandIn.shared()
        val screen = Phone().launch()
        assertTrue(Fluce.coreLoaded)
        assertEquals(SetupActivity::class.java, screen.javaClass)
    }
}
