package pridaza.fluce.views

import pridaza.fluce.items.FluceUser

/**
 * Callback that ignore an user
 */
internal object QueryTimelineUserIgnorer : ((FluceUser) -> Unit) {

    /**
     * Used where a per-user callback is required but nothing should happen.
     */
    override fun invoke(p1: FluceUser) {

    }

}
