/*
 * Starts the app in its host, Robolectric (README: "Start"): the notes backend stand-in on
 * loopback, the app's base-URL setting pointed at it, and the manifest's launcher activity
 * created and set going. It prints what the screen shows.
 */
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import notesbackend.NotesBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Run as a JUnit test so that the Robolectric runner supplies the Android framework; start is the
 * whole program.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = NotesBackend()
        System.setProperty("cleo.api.base.url", backend.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless the manifest declares exactly one launcher activity.
        val component = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        val activity = Robolectric.buildActivity(Class.forName(component.name).asSubclass(android.app.Activity::class.java)).setup().get()
        // Runs work posted to the main looper during setup, so the printed screen reflects it.
        shadowOf(Looper.getMainLooper()).idle()

        println("Started ${component.name} against the backend stand-in at ${backend.baseUrl}; the screen shows:")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        // Walks the view tree depth first, skipping hidden views along with their children. It
        // prints the non-empty text of every TextView, buttons included.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  [${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
