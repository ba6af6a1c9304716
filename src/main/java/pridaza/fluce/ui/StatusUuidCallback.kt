/*
 * Serves as a no-op wherever a (Status?, UUID) callback is required.
 */
package pridaza.fluce.ui

import java.util.UUID
import twitter4j.Status

/**
 * Callback receiving a Status and its uuid; does nothing
 */

internal object StatusUuidCallback : (Status?, UUID) -> Unit {
    override fun invoke(status: Status?, uuid: UUID) {
    }

}
