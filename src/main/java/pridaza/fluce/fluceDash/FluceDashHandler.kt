/*
 * Declares an empty singleton object with no members or state.
 */
package pridaza.fluce.fluceDash

object FluceDashHandler
