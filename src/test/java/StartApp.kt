/*
 * Runs the launcher screen under Robolectric with native graphics. Before starting it, Remote
 * Config's word_api_url is pointed at a local definitions server on a free port. Afterwards it
 * prints the visible texts of the screen and of any dialog that is showing, and saves a PNG of the
 * window. The launcher activity is looked up from the manifest's launch intent, not named in code.
 */
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import wordnik.DefinitionServer
import java.io.File

/**
 * The start (README): `mvn test` does not run it. It does the host's part: starts the definitions
 * stand-in server, points Remote Config at it, starts the manifest's launcher activity, prints the
 * texts on the screen and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Port 0 lets the server take any free port, which is read back for the URL.
        val server = DefinitionServer.start(0)
        // Set before the activity starts so that definition lookups use the local server; the
        // {word} placeholder stays in the string.
        Firebase.remoteConfig.setValue("word_api_url", "http://127.0.0.1:${server.port}/v4/word.json/{word}/definitions")
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs the tasks posted to the main looper during setup, such as dialogs and UI updates,
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("== ${activity.javaClass.name}")
        printTexts(root)
        // Only the latest dialog is printed, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
        // setup has laid out the decor view, so its width and height size the bitmap; native
        // graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/screen.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
            // An empty text field prints its hint, prefixed with "(hint) ".
            println("${view.javaClass.simpleName}: ${view.text.ifEmpty { "(hint) " + view.hint }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
