/*
 * Tests ThreatScanner as a whole, and each of its checks on its own, under Robolectric. setUp
 * gives the app a signature, collects the tags of local threat broadcasts and makes a new
 * ConfigProvider, ExampleAppInfo and BitFlags for every test. A test either builds a
 * ThreatScanner, which tearDown lets finish its background checks and then stops, or takes one
 * check from SecurityComponents and runs it through run(). Results are read from the logged
 * states, from single flag bits through bit(), from the broadcast list and from the reports that
 * ExampleAppInfo records.
 */
package com.zallador.talsec.security

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.provider.Settings
import android.view.MotionEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zallador.talsec_security.security.api.TalsecConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ThreatScannerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the tag extra of each broadcast the receiver registered in setUp gets, one list per
     * test.
     */
    private val broadcasts = ArrayList<String?>()
    private lateinit var config: ConfigProvider
    private lateinit var app: ExampleAppInfo
    private lateinit var flags: BitFlags
    /**
     * Set only by the tests that start a scanner, which lets tearDown know whether there is one to
     * wait for and stop.
     */
    private var scanner: ThreatScanner? = null

    @Before
    fun setUp() {
        // This signature is not the one the config expects, which is why the signature check
        // reports DETECTED below.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("3082000a0201"))
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                broadcasts.add(intent.getStringExtra(LocalBroadcastReporter.TAG_EXTRA))
            }
        }, IntentFilter(LocalBroadcastReporter.TAG_ACTION))
        config = ConfigProvider(TalsecConfig(context.packageName, arrayOf(), arrayOf(), true))
        app = ExampleAppInfo(context, config)
        val identity = DeviceIdentity(context)
        identity.saveKey(ByteArray(2))
        flags = BitFlags(identity)
    }

    @After
    fun tearDown() {
        scanner?.let {
            // tearDown waits up to 20 s for the AccessibilityCheck report before stopping, so the
            // background checks of one test do not run into the next.
            waitFor { app.reports.contains("AccessibilityCheck") }
            it.stop()
        }
    }

    /**
     * Each call builds a new SecurityEngine and new components, so checks taken from separate
     * calls share nothing but flags and app.
     */
    private fun components(appConfig: AppConfig = config) = SecurityComponents(
        context, flags, SecurityEngine(app, DeviceSecurityChecks(context), "token", appConfig), app, appConfig)

    private fun run(check: Check?): List<String> {
        app.states.clear()
        // The !! fails the test if the component is null.
        check!!.runCheck(context)
        // Running the main looper delivers anything the check posted, such as broadcasts, before
        // the states are copied.
        ShadowLooper.idleMainLooper()
        return app.states.toList()
    }

    /**
     * Shifts the flag's byte right by bitIndex and keeps the lowest bit; for bytes 0 and 1, a flag
     * with byteIndex 1 and bitIndex 0 gives 1 shr 0 and 1, which equals 1, so true.
     */
    private fun bit(flag: ThreatFlags.Flag) = (flags.bits[flag.byteIndex].toInt() shr flag.bitIndex) and 1 == 1

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        // Polls every 100 ms and returns after 20 s even if the condition never held, leaving the
        // following assertion to fail.
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(100)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startUpChecksRunBeforeTheConstructorReturns() {
        val startUp = object : ConfigProvider(TalsecConfig(context.packageName, arrayOf(), arrayOf(), true)) {
            // Delegates every other member to the default threshold provider and changes only
            // getThresholdA, to 3.
            override fun getThresholdProvider() = object : AppConfig.StateSource by thresholdProvider {
                override fun getThresholdA() = 3
            }
        }
        scanner = ThreatScanner(context, flags, "token", app, startUp)
        // With that threshold, the start-up signature check has already logged DETECTED by the
        // time the constructor returns.
        assertTrue(app.states.contains("SignatureCheck: DETECTED"))
    }

    @Test
    fun backgroundChecksRunEveryOtherModuleThenTheAccessibilityReport() {
        scanner = ThreatScanner(context, flags, "token", app, config)
        waitFor { app.reports.contains("AccessibilityCheck") }
        assertTrue(app.reports.contains("AccessibilityCheck"))
        // After the accessibility report, the background run has logged states for 8 distinct
        // checks.
        assertEquals(8, app.states.map { it.substringBefore(':') }.toSet().size)
    }

    @Test
    fun periodicScanIsScheduledAndRunsEveryModule() {
        scanner = ThreatScanner(context, flags, "token", app, config)
        // The scheduled task is static on ThreatScanner, and its first run is between 170 and 180
        // s away.
        assertTrue(ThreatScanner.scheduledTask.getDelay(TimeUnit.SECONDS) in 170..180)
        val modules = scanner!!.checkRegistry.getModules().filterNotNull()
        // 11 modules are registered, yet a scan logs 8 distinct check names.
        assertEquals(11, modules.size)
        waitFor { app.reports.contains("AccessibilityCheck") }
        app.states.clear()
        // Waiting for the background run first keeps its states out of the scan's count.
        scanner!!.createScanTask(context).run()
        assertEquals(8, app.states.map { it.substringBefore(':') }.toSet().size)
    }

    @Test
    fun obscuredTouchesAreNotAllowed() {
        scanner = ThreatScanner(context, flags, "token", app, config)
        val obscured = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        // The obscured-window flag alone makes a touch disallowed; the same touch without it is
        // allowed.
        assertFalse(scanner!!.isEventAllowed(obscured))
        assertTrue(scanner!!.isEventAllowed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
    }

    @Test
    fun accessibilityAndScanReportsAreBuiltAndSent() {
        val engine = SecurityEngine(app, DeviceSecurityChecks(context), "token", config)
        engine.runChecks(context)
        engine.runChecksAsync("scan", listOf(KeyValueProperty("event", "value")), listOf())
        // runChecks builds the accessibility report and runChecksAsync with one property builds a
        // scan report, and both are in the list in that order when the assertion runs.
        assertEquals(listOf("AccessibilityCheck", "ScanReportJson"), app.reports)
    }

    @Test
    fun signatureCheckFlagsAnUnknownSignatureAndBroadcastsIt() {
        // The signature set in setUp is reported as DETECTED. The finding sets SWITCH_CHECK, sends
        // one broadcast and builds a scan report.
        assertEquals(listOf("SignatureCheck: DETECTED"), run(components().signatureCheck))
        assertTrue(bit(ThreatFlags.Flag.SWITCH_CHECK))
        assertEquals(1, broadcasts.size)
        assertTrue(app.reports.contains("ScanReportJson"))
    }

    @Test
    fun rootCheckRunsItsGroups() {
        // Under Robolectric the root checker reports DETECTED, setting SETTINGS_CHECK and sending
        // one broadcast.
        assertEquals(listOf("RootChecker: DETECTED"), run(components().rootChecker))
        assertTrue(bit(ThreatFlags.Flag.SETTINGS_CHECK))
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun debugCheckFlagsADebuggableApp() {
        val debug = components().debugCheck
        assertEquals(listOf("DebugCheck: OK"), run(debug))
        assertFalse(bit(ThreatFlags.Flag.BASE_THREAT_CHECK))
        // The same check object is run again after FLAG_DEBUGGABLE is set, so it reads the
        // application flags on every run; the result turns DETECTED and BASE_THREAT_CHECK is set.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(listOf("DebugCheck: DETECTED"), run(debug))
        assertTrue(bit(ThreatFlags.Flag.BASE_THREAT_CHECK))
    }

    @Test
    fun deviceThreatCheckerRunsTheEmulatorChecks() {
        assertEquals(listOf("DeviceThreatChecker: DETECTED"), run(components().deviceThreatChecker))
        assertTrue(bit(ThreatFlags.Flag.TOGGLE_CHECK))
        // A checker asked twice finds the same signatures.
        EmulatorChecker().run { assertEquals(findMatches().size, findMatches().size) }
    }

    @Test
    fun rootPackageCheckFlagsAnInstallerOutsideTheAllowedStores() {
        assertEquals(listOf("RootPackageCheck: OK"), run(components().rootPackageCheck))
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")
        // With no installer and with com.android.vending the result is OK, and those runs send
        // nothing, so the single broadcast comes from the other.store run alone.
        assertEquals(listOf("RootPackageCheck: OK"), run(components().rootPackageCheck))
        context.packageManager.setInstallerPackageName(context.packageName, "other.store")
        assertEquals(listOf("RootPackageCheck: DETECTED"), run(components().rootPackageCheck))
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun keyStoreIntegrityCheckFlagsAChangedStoredState() {
        val keyStoreCheck = components().keyStoreIntegrityCheck
        assertEquals(listOf("KeyStoreIntegrityCheck: OK"), run(keyStoreCheck))
        PublicKeyStorage(context).saveString("another device")
        // Saving a different string into PublicKeyStorage after a first OK run makes the same
        // check report DETECTED and broadcast once.
        assertEquals(listOf("KeyStoreIntegrityCheck: DETECTED"), run(keyStoreCheck))
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun rootThreatDetectorFindsNothingOnACleanDevice() {
        assertEquals(listOf("RootThreatDetector: OK"), run(components().rootDetector))
        assertFalse(bit(ThreatFlags.Flag.PASSIVE_CHECK))
    }

    @Test
    fun reflectiveConfigCheckFindsNoConfigHook() {
        assertEquals(listOf("ReflectiveConfigCheck: OK"), run(components().reflectiveConfigCheck))
    }

    @Test
    fun keyValidationCheckBroadcastsADeviceWithoutPasscode() {
        val keyCheck = components().keyValidationCheck
        run(keyCheck)
        assertFalse(bit(ThreatFlags.Flag.FLAG_TWO))
        // Without a secure lock screen, FLAG_TWO stays clear and one broadcast is sent.
        assertEquals(1, broadcasts.size)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        run(keyCheck)
        assertTrue(bit(ThreatFlags.Flag.FLAG_TWO))
        // Once the device is secure, FLAG_TWO is set and the broadcast count stays at 1, so
        // nothing further is sent.
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun modeCheckBroadcastsDeveloperMode() {
        val modeCheck = components().modeCheck
        run(modeCheck)
        assertFalse(bit(ThreatFlags.Flag.BOOLEAN_CHECK))
        assertEquals(0, broadcasts.size)
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        run(modeCheck)
        assertTrue(bit(ThreatFlags.Flag.BOOLEAN_CHECK))
        // With developer settings off there is no bit and no broadcast; switching them on sets
        // BOOLEAN_CHECK and sends exactly one broadcast.
        assertEquals(1, broadcasts.size)
    }
}
