/*
 * Drives the app from a cold start through onboarding and back to the main screen under
 * Robolectric, saving a picture and the visible text of every screen it reaches. start() boots the
 * host and backend, then chains three helpers. launch builds the launcher activity and returns the
 * intent it fires. next waits for the intent an activity starts and tears down an activity that
 * finished. show builds the target activity, lets the main looper settle, then draws and records
 * it. The shown map holds each live controller so that next can drive a finished screen through
 * pause, stop and destroy; lines keeps the records in order and also numbers the files.
 */
package com.dravemex.book2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravemex.book2.screen.starting.StartingActivity
import com.openfreebooks.audiobooks.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user would, with Robolectric as the device (not part of the test run; run it
 * with `mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`): the stand-in
 * backend, then the launcher activity; the first start goes through onboarding (Skip), the second
 * opens the main screen. Each screen it reaches is written as a PNG to <build dir>/screens, with
 * one line per screen (activity and its visible texts) in screens.txt and the test's output.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStart {
    /**
     * The build.dir system property picks the output root; without it, screens go under target,
     * relative to the working directory.
     */
    private val dir = File(System.getProperty("build.dir") ?: "target", "screens")
    private val lines = mutableListOf<String>()
    /**
     * Keyed by the activity instance so that next can find the controller of a screen that
     * finished itself; entries are removed only there.
     */
    private val shown = mutableMapOf<Activity, ActivityController<Activity>>()

    @Test
    fun start() {
        AppHost.start()
        AppHost.backend()
        dir.mkdirs()
        val app = RuntimeEnvironment.getApplication()
        // The non-null assertion fails the run at once if the package has no launch intent.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        // Reads inside out: the launcher's intent opens the splash, and whatever the splash starts
        // is shown. On a first start that is onboarding.
        val onboarding = show(next(show(launch(launcher))))
        // The tap comes only after show has idled the looper, so the view exists and its click
        // listener is set.
        onboarding.findViewById<View>(R.id.text_view_skip).performClick()
        show(next(onboarding))
        // The same chain runs a second time, now after onboarding was skipped. Its screens are
        // numbered 4 and 5, after the three of the first start.
        show(next(show(launch(launcher))))
        // Written only at the end, so a failure partway leaves PNGs but no screens.txt; the
        // postfix ends the file with a newline.
        File(dir, "screens.txt").writeText(lines.joinToString("\n", postfix = "\n"))
    }

    /** What [from] opens next; a screen that finished itself then is destroyed, as Android does. */
    private fun next(from: Activity): Intent = AppHost.await { shadowOf(from).nextStartedActivity }
        .also { if (from.isFinishing) shown.remove(from)?.pause()?.stop()?.destroy() }

    /** The launcher activity shows nothing: it starts the splash and finishes. */
    private fun launch(intent: Intent): Intent = next(Robolectric.buildActivity(StartingActivity::class.java, intent).setup().get())

    /**
     * Turns an explicit intent into a built, settled and drawn activity, named by its position in
     * lines. The cast to Class<Activity> is unchecked, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    private fun show(intent: Intent): Activity {
        // Class.forName loads the component by name, so the intent must be explicit; one without a
        // component fails on the non-null assertion.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives create, start and resume. The controller is stored before the screen
        // settles so that next can tear it down later.
        val activity = Robolectric.buildActivity(type, intent).setup().also { shown[it.get()] = it }.get()
        // what the screen loads in the background (the backend, images) posts back to the main
        // thread; the clock moves on so that animations (list items fading in) finish
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        // The decor view was laid out by setup, so its size gives the bitmap size; a zero width or
        // height would make createBitmap throw.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // drawn twice: the first drawing starts the images' cross-fades, a second later they are done
        root.draw(Canvas(bitmap))
        // One simulated second on the looper between the two draws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(bitmap))
        // Example: with three records already in lines, a MainActivity screen becomes
        // 4-MainActivity.png.
        val name = "%d-%s.png".format(lines.size + 1, type.simpleName)
        File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The record pairs the file name with the screen's visible texts in view-tree order,
        // joined by bars.
        lines += "$name: ${texts(root).joinToString(" | ")}"
        println(lines.last())
        return activity
    }

    /**
     * Collects text depth first. It drops any view that is not shown; for a text view it also
     * drops blank text and a view with no visible area. Children of a hidden group are never
     * visited.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && view.getGlobalVisibleRect(Rect()) })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
