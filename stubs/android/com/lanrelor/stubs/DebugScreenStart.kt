/*
 * The app's start in its host, Robolectric. It does the host's part (the key-store stand-in, an
 * online network, LanreLorApplication created from the manifest, the launcher screen opened) and
 * the user's part (types the account, taps the action, and Trust when the screen asks and
 * lanrelor.trust is true), then prints what the screen shows and saves it as target/debug-screen.png.
 *
 *   mvn -q test -Dtest=DebugScreenStart -Dlanrelor.serverUrl=URL -Dlanrelor.username=USER \
 *       -Dlanrelor.password=PASSWORD [-Dlanrelor.action=LIST_ROOT_FOLDERS] [-Dlanrelor.trust=true]
 */
package com.lanrelor.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrelor.R
import com.lanrelor.ui.debug.DebugAction
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugScreenStart {

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        setDeviceOnline(true)
        val app = RuntimeEnvironment.getApplication()
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val screenClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(screenClass, launch).setup().get()

        screen.requireViewById<TextView>(R.id.server_url).text = System.getProperty("lanrelor.serverUrl", "")
        screen.requireViewById<TextView>(R.id.username).text = System.getProperty("lanrelor.username", "")
        screen.requireViewById<TextView>(R.id.app_password).text = System.getProperty("lanrelor.password", "")
        val button = when (DebugAction.valueOf(System.getProperty("lanrelor.action", "TEST_CONNECTION"))) {
            DebugAction.TEST_CONNECTION -> R.id.test_connection
            DebugAction.LIST_ROOT_FOLDERS -> R.id.list_root_folders
        }
        screen.tapAndWait(button)
        if (screen.requireViewById<View>(R.id.trust_line).isShown && System.getProperty("lanrelor.trust") == "true") {
            screen.tapAndWait(R.id.trust)
        }

        printShown(screen.window.decorView)
        val root = screen.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = File("target/debug-screen.png")
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    /** Prints each text the screen shows, in layout order, as a user would read it. */
    private fun printShown(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val shown = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
            println(if (shown.isEmpty()) "(${view.hint ?: ""})" else shown)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
    }
}

/** The user's tap on the debug screen: taps a button and waits for the action's outcome in the result text. */
fun Activity.tapAndWait(id: Int): String {
    requireViewById<View>(id).performClick()
    return runMainLooperUntil {
        requireViewById<TextView>(R.id.result).text.toString().takeIf { it != getString(R.string.working) }
    }
}
