package com.alsalio.invitation

import android.app.Activity
import com.alsalio.invitation.ui.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, not a test: runs the app on the stand-in server's sample seed and prints the screen
 * that shows. Run with `mvn -B test -Dtest=StartApp`.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        startServer(File(System.getProperty("standin.seed")).readText())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var screen: Activity = main
        shadowOf(main).nextStartedActivity?.let { screen = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}
