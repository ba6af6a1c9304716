/*
 * A no-argument callback that does nothing, and it must be instantiated before use.
 */
package pridaza.fluce.views

class NoOpUnitCallback : ()->Unit{
    override fun invoke() {
    }
}
