// Part of the stand-in for the microblogging service and the other web services: one stand-in per JVM for the start and the tests.
package standin

private var sharedInstance: StandIn? = null

/** Starts the stand-in once (per Robolectric sandbox) and points the URL redirect at it. */
@Synchronized
fun StandIn.Companion.shared(): StandIn = (sharedInstance ?: start().also { sharedInstance = it }).also { Redirect.install(it.port) }
