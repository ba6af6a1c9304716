package pridaza.fluce

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandIn
import standin.shared
import java.io.File

/**
 * The start (see README): launches the app under Robolectric from its launcher activity, with the
 * service stand-in answering its calls, prints the screen it reaches and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StandIn.shared()
        val phone = Phone()
        val activity = phone.launch()
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        phone.screenshot(png)
        println("Screen: " + activity.javaClass.name)
        phone.texts(onScreen = true).forEach { println("  | $it") }
        println("Picture: $png")
    }
}
