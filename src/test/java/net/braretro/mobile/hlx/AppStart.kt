/*
 * Starts the app's MainActivity under Robolectric and plays the Dart side of its Flutter engine
 * from a calls file, printing each line, reply and event. The compatibility override is applied
 * before the activity is built, and the DartSide wraps the engine of the activity that was built.
 * Each line's first word picks an action; call, listen, answer and view go through DartSide, and
 * result, resume, wait and camera act on the activity or its system services. The main looper is
 * drained after every line, so the work a line posts is delivered before the next line runs.
 */
package net.braretro.mobile.hlx

import android.compat.Compatibility
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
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
 *   wait MS                     let background work run for MS milliseconds, delivering what it posts
 *   camera front|back           give the device a camera (30 fps, 640x480, with flash) facing that way
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Without -Dcalls, a relative path is used, so the run depends on the working directory.
        val file = File(System.getProperty("calls") ?: "examples/app.calls")
        // Runs before the activity is built, so the override is already in force when the app
        // first starts.
        keepTargetSdkBehaviour()
        // setup() takes the activity through create, start and resume, which brings up its Flutter
        // engine.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Fails when the activity has no engine yet; every later line uses this one DartSide.
        val dart = DartSide(activity.flutterEngine!!)
        println("started ${activity.javaClass.name}")
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Splits at runs of whitespace into at most four parts, so in "call ch m {"a": 1}" the
            // JSON keeps its inner spaces as part four.
            val parts = line.split(Regex("\\s+"), limit = 4)
            println("> $line")
            when (parts[0]) {
                "call" -> {
                    // A missing part four becomes "", which json() turns into null arguments.
                    val reply = dart.call(parts[1], parts[2], DartSide.json(parts.getOrElse(3) { "" }))
                    // The reply object is filled when the app answers; draining the looper first
                    // lets an answer posted to the main thread arrive before the reply is printed.
                    ShadowLooper.idleMainLooper()
                    println("  reply: $reply")
                }
                "listen" -> dart.listen(parts[1]) { println("  event ${parts[1]}: $it") }
                "answer" -> dart.answer(parts[1], parts[2], DartSide.json(parts.getOrElse(3) { "" }))
                "view" -> {
                    // The line is split again with limit 3, because "view" has no method part:
                    // with limit 4, JSON containing a space would lose its tail to a fourth part.
                    val view = dart.view(activity, parts[1], DartSide.json(line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }))
                    // Prints the class of the native view the factory returned.
                    println("  view: ${view.view.javaClass.name}")
                }
                "result" -> shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, parts[1].toInt(), null) }
                "resume" -> controller.pause().resume()
                "wait" -> repeat(parts[1].toInt() / 50) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
                "camera" -> addCamera(activity, parts[1] == "front")
                else -> println("  unknown line")
            }
            // Delivers whatever the line posted to the main thread before the next line runs.
            ShadowLooper.idleMainLooper()
        }
        println("done")
    }

    /**
     * Both helpers are called without an instance; keepTargetSdkBehaviour must run before the
     * activity is built.
     */
    companion object {
        /** RenderScript's ScriptC stops only at target SDK 36; Robolectric's compat shadow applies it to every target. */
        fun keepTargetSdkBehaviour() =
            Compatibility.setOverrides(Compatibility.ChangeConfig(emptySet(), setOf(297019750L)))

        /** A camera of Robolectric's camera shadows, with the characteristics that apps look up. */
        fun addCamera(context: Context, front: Boolean) {
            // Builds the characteristics before registering them; an app reading them through
            // CameraManager gets exactly the keys set below.
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            // Front: no flash, sensor orientation 270. Back: flash, orientation 90. Both give fps
            // ranges 15–30 and 30–30 and a single 640x480 output size.
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front)
                set(CameraCharacteristics.SENSOR_ORIENTATION, if (front) 270 else 90)
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
            }
            // The shadowed CameraManager of the given context; the camera is added to this
            // context's service.
            val manager = context.getSystemService(CameraManager::class.java)
            // The camera ids are "1" for front and "0" for back, so adding both gives two distinct
            // cameras, while adding the same facing twice reuses its id.
            shadowOf(manager).addCamera(if (front) "1" else "0", characteristics)
        }
    }
}
