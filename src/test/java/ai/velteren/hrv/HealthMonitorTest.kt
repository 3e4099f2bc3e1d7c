/*
 * Robolectric tests for the health monitor SDK's internals. They cover the bit flags of enabled
 * vital signs, parcelling of camera parameters, the measurements log, copying models from assets,
 * the licence check, the one-session rule, and cleanup on terminate. The manager helper builds a
 * HealthMonitorManager whose listener only records session states. Tests that build sessions
 * register a camera through AppStart first; the slot tests then build and terminate a face session
 * to prove the slot is free again.
 */
package ai.velteren.hrv

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns
import ai.velteren.hrv.api.HealthMonitorException
import ai.velteren.hrv.api.HealthMonitorFingerSessionListener
import ai.velteren.hrv.api.HealthMonitorReport
import ai.velteren.hrv.api.HealthMonitorSession
import ai.velteren.hrv.api.v4.alerts.ErrorData
import ai.velteren.hrv.api.v4.vitals.VitalSignTypes
import ai.velteren.hrv.camera.cameradata.CameraParameters
import ai.velteren.hrv.camera.cameradata.LensData
import ai.velteren.hrv.dispatcher.MessageDispatcherFactory
import ai.velteren.hrv.dispatcher.logger.MeasurementsLoggerDecorator
import ai.velteren.hrv.dispatcher.logger.MeasurementsLoggerPpg
import ai.velteren.hrv.driver.vitalsigns.VitalSignsSdkDriver
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Parcel
import android.util.Pair
import net.braretro.mobile.hlx.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The rules the health monitor's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class HealthMonitorTest {
    /**
     * The Robolectric application serves as the context for every SDK call and as the home of the
     * files the tests write.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Ready and error callbacks are ignored; only session state changes are appended to states, in
     * the order they arrive.
     */
    private fun manager(states: MutableList<HealthMonitorSession.SessionState>) =
        HealthMonitorManager(context, null, object : HealthMonitorManager.HealthMonitorManagerListener {
            override fun onHealthManagerReady() {}
            override fun onHealthManagerError(error: Int, reason: Int) {}
            override fun onSessionStateChange(session: HealthMonitorSession, state: HealthMonitorSession.SessionState) {
                states.add(state)
            }
        })

    @Test
    fun enabledVitalSignsKeepEachFlagInItsOwnBit() {
        // In the seven-flag constructor blood pressure is the last flag, and only that flag may
        // read as enabled.
        val bloodPressureOnly = HealthMonitorEnabledVitalSigns(false, false, false, false, false, false, true)
        assertTrue(bloodPressureOnly.isBloodPressureEnabled)
        assertFalse(bloodPressureOnly.isStressIndexEnabled)
        // In the twenty-flag constructor the tenth flag is mean RRI.
        val meanRriOnly = HealthMonitorEnabledVitalSigns(false, false, false, false, false, false, false, false,
            false, true, false, false, false, false, false, false, false, false, false, false)
        // The packed value must equal that one type exactly, converted to Long to match
        // enabledVitalsSigns.
        assertEquals(VitalSignTypes.MEAN_RRI.toLong(), meanRriOnly.enabledVitalsSigns)
        assertTrue(meanRriOnly.isMeanRRIEnabled)
        assertFalse(meanRriOnly.isRMSSDEnabled)
    }

    @Test
    fun cameraParametersGoThroughAParcel() {
        val parameters = CameraParameters()
        // The lens data includes an android.util.Pair focus range, which is compared after the
        // round trip.
        parameters.setParameter(CameraParameters.LENS, LensData(1.8f, 4f, 0.5f, Pair(0.1f, 10f)))
        val parcel = Parcel.obtain()
        parcel.writeParcelable(parameters, 0)
        // Reading has to start from position 0, where writeParcelable began.
        parcel.setDataPosition(0)
        // The class's own loader is passed so the parcel can create a CameraParameters.
        val read = parcel.readParcelable<CameraParameters>(CameraParameters::class.java.classLoader)!!
        assertEquals(Pair(0.1f, 10f), read.get(CameraParameters.LENS)!!.focusRange)
    }

    @Test
    fun eachMeasurementsLogStartsWithoutTheLastReport() {
        // A finger dispatcher built with no listeners serves as both handlers the logger takes.
        val handler = MessageDispatcherFactory.createFingerDispatcher(null, null, null, null, false)
        val log = MeasurementsLoggerDecorator(context, MeasurementsLoggerPpg(), handler, handler)
        val second = File(context.filesDir, "second")
        log.onMeasuringStart(File(context.filesDir, "first").path)
        // A report with values goes to the first log; none of it may carry over into the second.
        log.onReport(HealthMonitorReport(70.0, null, null, null, 0, null, null, null, null, null, null, 40, 2.5, null, 0, null, 0, null, 0, null))
        log.onMeasuringStart(second.path)
        // The second log only receives an error, so any value other than NaN in its row could only
        // have come from the first report.
        log.onProcessorError(ErrorData(3000, 3003))
        log.close()
        // The single file in the second directory, read at its second line (index 1).
        val startRow = second.listFiles()!!.single().readLines()[1].split(",")
        // subList's end is exclusive, so this checks columns 13 and 14.
        assertEquals(listOf("NaN", "NaN"), startRow.subList(13, 15))
    }

    @Test
    fun aFailedModelsCopyIsReported() {
        // An empty file already at the destination name makes the copy fail, with error code 7001.
        File(context.filesDir, "velteren").writeText("")
        val e = assertThrows(HealthMonitorException::class.java) { Utils.copyFromAssetManager(context, "models", "velteren") }
        assertEquals(7001, e.errorCode)
    }

    @Test
    fun noMeasurementStartsBehindTheRefusedLicence() {
        // A manager is created before the driver; its states are not checked.
        manager(mutableListOf())
        val driver = VitalSignsSdkDriver.Builder(context, Utils.copyFromAssetManager(context, "models", "velteren"), 1).build()
        try {
            // start must throw a HealthMonitorException with code 7001; reaching the next line
            // fails the test.
            driver.start()
            fail("measuring started")
        } catch (e: HealthMonitorException) {
            assertEquals(7001, e.errorCode)
        }
    }

    @Test
    fun oneSessionAtATimeAndResetTerminatesIt() {
        AppStart.keepTargetSdkBehaviour()
        AppStart.addCamera(context, true)
        val states = mutableListOf<HealthMonitorSession.SessionState>()
        val manager = manager(states)
        val session = manager.createFaceSessionBuilder(context, 60).build()
        // Idling delivers the first session's posted state changes to the listener.
        ShadowLooper.idleMainLooper()
        // A second builder is refused while the first session lives, and the test expects
        // ExceptionInInitializerError from the builder call itself.
        assertThrows(ExceptionInInitializerError::class.java) { manager.createFingerSessionBuilder(context, 60) }
        // reset must end the live session: both its own state and the last reported state read
        // TERMINATED.
        manager.reset()
        assertEquals(HealthMonitorSession.SessionState.TERMINATED, session.state)
        assertEquals(HealthMonitorSession.SessionState.TERMINATED, states.last())
        // Building another session proves the slot is free, and terminating it gives the slot
        // back.
        manager.createFaceSessionBuilder(context, 60).build().terminate()
    }

    @Test
    fun aBuilderRefusingItsListenersGivesBackItsSlot() {
        AppStart.keepTargetSdkBehaviour()
        AppStart.addCamera(context, true)
        val manager = manager(mutableListOf())
        val builder = manager.createFingerSessionBuilder(context, 60).withListener(object : HealthMonitorFingerSessionListener {
            override fun onNewImage(img: Bitmap?, validFinger: Boolean) {}
            override fun onHealthMonitorMessage(type: Int, status: Any?) {}
            override fun onHealthMonitorError(errorType: Int) {}
        })
        // The second listener is refused with a HealthMonitorException, and the face session built
        // next shows the builder gave back its slot.
        assertThrows(HealthMonitorException::class.java) { builder.withImageListener {} }
        manager.createFaceSessionBuilder(context, 60).build().terminate()
    }

    @Test
    fun terminateEndsTheSessionsThreadAndSensorListener() {
        AppStart.keepTargetSdkBehaviour()
        AppStart.addCamera(context, false)
        // Threads alive before the session are recorded, so only threads the session started are
        // checked.
        val before = Thread.getAllStackTraces().keys
        manager(mutableListOf()).createFingerEvaluationSessionBuilder(context).build().terminate()
        val started = Thread.getAllStackTraces().keys.filter { it !in before && it.name == "MessageHandlingThread" }
        // Each new message thread gets up to two seconds to end before it is checked.
        started.forEach { it.join(2000) }
        assertTrue(started.none { it.isAlive })
        // No sensor listener may remain registered after terminate.
        assertTrue(shadowOf(context.getSystemService(SensorManager::class.java)).listeners.isEmpty())
    }
}
