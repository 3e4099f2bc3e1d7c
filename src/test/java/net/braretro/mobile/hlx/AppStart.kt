package net.braretro.mobile.hlx

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: builds MainActivity under Robolectric (Application first, as Android does) and plays
 * the Dart side from the file given as -Dcalls=FILE. Each line of the file is one of
 *   call CHANNEL METHOD [JSON]   a Dart call to the app; its reply is printed
 *   listen CHANNEL              listen to an event channel; its events are printed
 *   answer CHANNEL METHOD JSON  the Dart side answers the app's calls of METHOD with JSON
 *   view VIEWTYPE [JSON]        create a platform view with its creation parameters
 *   result CODE                 answer the activity last started for a result with CODE (-1: OK)
 *   resume                      pause and resume the activity
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val file = File(System.getProperty("calls") ?: "examples/app.calls")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = DartSide(activity.flutterEngine!!)
        println("started ${activity.javaClass.name}")
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), limit = 4)
            println("> $line")
            when (parts[0]) {
                "call" -> {
                    val reply = dart.call(parts[1], parts[2], DartSide.json(parts.getOrElse(3) { "" }))
                    ShadowLooper.idleMainLooper()
                    println("  reply: $reply")
                }
                "listen" -> dart.listen(parts[1]) { println("  event ${parts[1]}: $it") }
                "answer" -> dart.answer(parts[1], parts[2], DartSide.json(parts.getOrElse(3) { "" }))
                "view" -> {
                    val view = dart.view(activity, parts[1], DartSide.json(line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }))
                    println("  view: ${view.view.javaClass.name}")
                }
                "result" -> shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, parts[1].toInt(), null) }
                "resume" -> controller.pause().resume()
                else -> println("  unknown line")
            }
            ShadowLooper.idleMainLooper()
        }
        println("done")
    }
}
