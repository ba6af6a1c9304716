/*
 * Checks that design loading survives a bad database row. A custom design is cached and a row with
 * "not a date" in created is inserted. After a restart, the built-in default, black and twitter
 * designs and the kept one must load in that order, with the broken one skipped.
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
class FluceDesignHandlerTest {
    @Test
    fun `an unreadable stored design is skipped and the others still load`() {
        StandIn.shared()
        Phone().launch()
        // The clone gets its own identifier, so it is stored alongside the default instead of
        // replacing it.
        Fluce.designHandler.addToCache(Fluce.designHandler.createDefaultDesign().clone().apply { identifier = "kept"; name = "Kept" })
        Fluce.storageHandler.database.execSQL("INSERT INTO designs (identifier, name, creator, created, lastModified, json) VALUES ('broken', 'A', 'x', 'not a date', '0', '{}')")
        restart()
        assertEquals(listOf("default", "black", "twitter", "kept"), Fluce.designHandler.designs.map { it.identifier })
    }
}
