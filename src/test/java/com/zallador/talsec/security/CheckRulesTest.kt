/*
 * Checks single rules of the security library, one class at a time, rather than through a full
 * scan. The fields build a ConfigProvider, an ExampleAppInfo and a SecurityEngine on the
 * Robolectric application, and JUnit creates them again for every test. Each test then builds the
 * one class it needs: the local broadcast reporter, the persisted flag bits, the dedup of
 * findings, the package filter, key probing, CheckResult, the developer-mode levels or the scan
 * report. Results are read back through app.reports, the broadcast receiver and the returned
 * values.
 */
package com.zallador.talsec.security

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zallador.talsec_security.security.api.TalsecConfig
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.security.Key

@RunWith(RobolectricTestRunner::class)
class CheckRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val config = ConfigProvider(TalsecConfig(context.packageName, arrayOf(), arrayOf(), true))
    private val app = ExampleAppInfo(context, config)
    private val engine = SecurityEngine(app, DeviceSecurityChecks(context), "token", config)

    @Test
    fun threatsAreBroadcastInModesNullAndOneOnly() {
        var received = 0
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // received is never reset, so each entry in counts is a running total.
                received++
            }
        }, IntentFilter(LocalBroadcastReporter.TAG_ACTION))
        val reporter = LocalBroadcastReporter(context, config.thresholdProvider)
        val counts = listOf(null, 0, 1, 2).map { mode ->
            reporter.report(mode, "threat")
            // LocalBroadcastManager delivers on the main looper, so the receiver runs only once
            // the looper is idled.
            ShadowLooper.idleMainLooper()
            received
        }
        // The running totals 1, 1, 2, 2 show that modes null and 1 each caused a broadcast, while
        // modes 0 and 2 did not.
        assertEquals(listOf(1, 1, 2, 2), counts)
    }

    @Test
    fun flagBitsArePersistedAndCleared() {
        val identity = DeviceIdentity(context)
        identity.saveKey(ByteArray(2))
        val flags = BitFlags(identity)
        flags.setFlag(ThreatFlags.Flag.FLAG_TWO, true)
        flags.setFlag(ThreatFlags.Flag.SWITCH_CHECK, true)
        flags.setFlag(ThreatFlags.Flag.SWITCH_CHECK, false)
        // A new BitFlags on the same identity reads the persisted bits back. The bytes 0 and 1
        // show that clearing SWITCH_CHECK stuck, and that FLAG_TWO alone sets the lowest bit of
        // the second byte.
        assertEquals(listOf<Byte>(0, 1), BitFlags(identity).bits.toList())
    }

    @Test
    fun theSameFindingsAreReportedOnce() {
        val check = ReflectiveConfigCheck(engine, LocalBroadcastReporter(context, config.thresholdProvider))
        repeat(2) {
            check.addEvent("hook", "found")
            // The second pass repeats an identical finding, so no new report is built.
            check.flushIfChanged("tag", null)
        }
        assertEquals(1, app.reports.size)
        check.addEvent("hook", "found again")
        check.flushIfChanged("tag", null)
        // Changing only the detail text counts as a new finding and builds a second report.
        assertEquals(2, app.reports.size)
    }

    @Test
    fun onlyPackagesGrantedThePermissionAreListed() {
        fun pkg(name: String, flags: Int) = PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(InstalledPackageScanner.REQUESTED_PERMISSION)
            // 2 is PackageInfo.REQUESTED_PERMISSION_GRANTED, while 1 marks a permission that was
            // only requested.
            requestedPermissionsFlags = intArrayOf(flags)
        }
        val scanner = InstalledPackageScanner(engine, context)
        // The bare PackageInfo has no requested permissions, and it is dropped without an error.
        val found = scanner.filterPackagesWithPermission(listOf(pkg("granted", 2), pkg("asked", 1), PackageInfo()))
        assertEquals(listOf("granted"), found)
    }

    private class Keys(private val error: Int?) : KeyOperations {
        override fun create() {}
        /**
         * A non-null error code makes getKey throw KeyOperationException with that code. A null
         * code makes it return a 16-byte AES key spec.
         */
        override fun getKey(): Key = error?.let { throw KeyOperationException(it, "key") } ?: javax.crypto.spec.SecretKeySpec(ByteArray(16), "AES")
        override fun exists() = true
        override fun isHardwareBacked() = false
        override fun delete() {}
    }

    @Test
    fun onlyAnInvalidatedKeyCountsAsInvalid() {
        // The !! fails the test if KeyguardSecurityHelper.create returns null for this context.
        val check = KeyValidationCheck(KeyguardSecurityHelper.create(context)!!, BitFlags(DeviceIdentity(context).apply { saveKey(ByteArray(2)) }),
            LocalBroadcastReporter(context, config.thresholdProvider))
        // The code -7779 makes probeKey answer true, and a key that loads without error makes it
        // answer false.
        assertTrue(check.probeKey(Keys(-7779)))
        assertFalse(check.probeKey(Keys(null)))
        try {
            check.probeKey(Keys(-7772))
            fail()
        } catch (e: KeyOperationException) {
            // Any other code is not swallowed, and the exception reaches the caller with its code
            // intact.
            assertEquals(-7772, e.errorCode)
        }
    }

    @Test
    fun anIncompleteResultIsAnIssueButNoThreat() {
        val incomplete = CheckResult(true, true, false)
        assertTrue(incomplete.hasIssue())
        // The arguments true, true, false give a result that has an issue but is not flagged,
        // while true, false, true gives a flagged one.
        assertFalse(incomplete.isFlagged())
        assertTrue(CheckResult(true, false, true).isFlagged())
    }

    @Test
    fun developerModeIsPartialWithoutUsbDebugging() {
        val info = DeviceInfoProvider(context)
        assertEquals(DeviceInfoProvider.Mode.DISABLED, info.mode)
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // mode is evaluated again on every read, so the same provider follows the settings.
        // Developer settings alone give PARTIALLY_ENABLED, and adding ADB gives ENABLED.
        assertEquals(DeviceInfoProvider.Mode.PARTIALLY_ENABLED, info.mode)
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertEquals(DeviceInfoProvider.Mode.ENABLED, info.mode)
    }

    @Test
    fun aScanReportNeedsFindings() {
        val report = ScanReportJson(app, DeviceSecurityChecks(context), "scan", listOf(), null, app, null, true)
        try {
            // With an empty findings list, toJson throws JSONException instead of building a
            // report.
            report.toJson()
            fail()
        } catch (expected: JSONException) {
        }
    }
}
