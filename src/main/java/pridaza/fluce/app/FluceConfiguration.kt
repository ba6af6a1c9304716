package pridaza.fluce.app

/**
 * What kind of build this is; printed at start and shown on the about screen.
 */
object FluceConfiguration {
    enum class BuildType { DEBUG, BETA, RELEASE }

    val buildType = BuildType.RELEASE
}
