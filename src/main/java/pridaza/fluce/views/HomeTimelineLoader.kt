/*
 * Loads home timeline entries up to the given maxId, passing fixed arguments and ignoring
 * completion.
 */
package pridaza.fluce.views

import pridaza.fluce.app.FluceHomeTimelineHandler

class HomeTimelineLoader(val homeTimeline: FluceHomeTimelineHandler.HomeTimeline) : (Long)->Unit{
    override fun invoke(maxId: Long) {
        homeTimeline.loadHomeTimeline(1, 200, 1, maxId) {
        }
    }
}
