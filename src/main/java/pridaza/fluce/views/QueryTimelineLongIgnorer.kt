package pridaza.fluce.views

/**
 * Ignorer of long
 */
internal object QueryTimelineLongIgnorer : (Long) -> Unit {
    /**
     * Used where a page callback is required but nothing should happen.
     */
    override fun invoke(p1: Long) {

    }
}
