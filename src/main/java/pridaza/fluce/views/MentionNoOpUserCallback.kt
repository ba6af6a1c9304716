/*
 * Accepts a user and ignores it, doing nothing when invoked.
 */
package pridaza.fluce.views

import pridaza.fluce.items.FluceUser

object MentionNoOpUserCallback : (FluceUser)->Unit {
    override fun invoke(p1: FluceUser) {
    }
}
