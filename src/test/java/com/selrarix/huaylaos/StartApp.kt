/*
 * Launches the app under Robolectric, prints the class and texts of the screen it reaches, and
 * saves a PNG of that screen's decor view.
 */
package com.selrarix.huaylaos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): launches the app under Robolectric as a device would, prints the
 * screen it opens and its texts, and writes its screenshot to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Device.next on the launched activity gives the screen it went on to open.
        val screen = Device.next(Device.launch())
        // Real time passes first for background work, then one second of looper time runs the UI
        // work it queued.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val decor = screen.window.decorView
        println("Showing: " + screen.javaClass.name)
        Device.texts(decor).forEach { println("  " + it) }
        // The bitmap matches the decor view's size. NATIVE graphics mode lets draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The screenshot.dir system property overrides the default folder, and the file is named
        // after the activity class.
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), screen.javaClass.simpleName + ".png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
