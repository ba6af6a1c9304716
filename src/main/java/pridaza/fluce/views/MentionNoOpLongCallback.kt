/*
 * Accepts a Long and ignores it, doing nothing when invoked.
 */
package pridaza.fluce.views

object MentionNoOpLongCallback : (Long)->Unit {
    override fun invoke(p1: Long) {
    }
}
