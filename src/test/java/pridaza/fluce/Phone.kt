package pridaza.fluce

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The phone's part under Robolectric, which only records what the app starts: it launches the
 * manifest's launcher activity, creates the services and activities the app asks for, hands
 * results back, and runs the main looper until the screen settles.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val callers = HashMap<Activity, Activity>()
    private var lastStep = System.currentTimeMillis()

    init {
        // A new process: nothing of an earlier run is loaded yet.
        Fluce.coreLoaded = false
        Fluce.waiting.clear()
        Fluce.bootActivity = null
        Fluce.launcherActivity = null
        // The earlier process's stream connections end with it, without calling back into its app
        // (twitter4j's streams share one static dispatcher, which the earlier app's reconnects shut down).
        for (consumer in Thread.getAllStackTraces().keys.filter { it.name.startsWith("Twitter Stream consumer") }) {
            val type = consumer.javaClass.superclass
            val stream = type.getDeclaredField("this$0").apply { isAccessible = true }.get(consumer)
            (stream.javaClass.getDeclaredField("lifeCycleListeners").apply { isAccessible = true }.get(stream) as MutableList<*>).clear()
            type.getDeclaredMethod("close").apply { isAccessible = true }.invoke(consumer)
        }
        // The earlier process's screens go with it, so its late callbacks lay nothing out here.
        for (screen in screens) runCatching { (screen.window.decorView as ViewGroup).removeAllViews() }
        screens.clear()
    }

    val current: Activity?
        get() = controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    fun launch(): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        startActivity(Intent(main).setClassName(app, info.name), null)
        settle()
        return current!!
    }

    @Suppress("UNCHECKED_CAST")
    /** Intents for other apps (share, browser, store…): the phone hands them on; kept here. */
    val external = ArrayList<Intent>()

    private fun startActivity(intent: Intent, caller: Activity?) {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.let { android.content.ComponentName(it.packageName, it.name) }
        if (component == null) {
            external += intent
            return
        }
        val cls = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        if (caller != null) callers[controller.get()] = caller
        controllers += controller
        screens += controller.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /** One round of the phone's work; true when anything happened. */
    private fun step(): Boolean {
        // The main looper's clock follows real time, so delayed posts run when they are due.
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep))
        lastStep = now
        var busy = false
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { busy = true; startService(it) }
        // Each start is recorded twice, with and without its request code; they are taken in step.
        shadowApp.nextStartedActivity?.let { intent ->
            busy = true
            val caller = current
            val forResult = shadowOf(controllers.last().get()).nextStartedActivityForResult // the instrumentation's record (its own getter is package-private)
            startActivity(intent, caller?.takeIf { forResult != null && forResult.requestCode >= 0 })
        }
        for (controller in controllers.toList()) {
            val activity = controller.get()
            if (activity.isFinishing && !activity.isDestroyed) {
                busy = true
                callers.remove(activity)?.let { caller ->
                    val shadow = shadowOf(activity)
                    shadowOf(caller).receiveResult(activity.intent, shadow.resultCode, shadow.resultIntent)
                }
                controller.pause().stop().destroy()
                controllers.remove(controller)
            }
        }
        return busy
    }

    /** Runs the phone until nothing new has happened for a while (background work included). */
    fun settle(quietMillis: Long = 1500, timeoutMillis: Long = 20000) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(20)
        }
    }

    /** Runs the phone until the condition holds; fails after the timeout. */
    fun until(timeoutMillis: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("the phone never reached the expected state on " + current?.javaClass?.simpleName + ": " + texts())
            if (!step()) Thread.sleep(20)
        }
        settle(300)
    }

    /** The texts a person sees on the current screen. */
    fun texts(root: View? = current?.window?.decorView, onScreen: Boolean = false): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown || (onScreen && !view.getGlobalVisibleRect(Rect()))) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        if (root != null) walk(root)
        return texts
    }

    fun screenshot(file: File) {
        val view = current!!.window.decorView
        val bitmap = Bitmap.createBitmap(Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Every screen the phones started, so a new process can clear the earlier one's. */
private val screens = ArrayList<Activity>()
