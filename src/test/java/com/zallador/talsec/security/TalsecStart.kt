/*
 * Runs the security library from start to finish, the way an app would start it, and prints what
 * it did. ExampleAppInfo is handed to the library as both the app's identity source and its
 * CheckState. It records each check's status and each report built, naming them by the calling
 * class found on the stack. The start gives the package a signature, listens for local threat
 * broadcasts and clears the flags. It then builds ThreatScanner, waits for the background checks,
 * runs one periodic scan directly, tries two touches, stops the scanner and prints the broadcasts,
 * flag bytes and reports.
 */
package com.zallador.talsec.security

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.view.MotionEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zallador.talsec_security.security.api.TalsecConfig
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit

/** What the library's caller hands in: the app's identity for the reports, and a state keeper that shows each check. */
class ExampleAppInfo(private val context: Context, private val config: ConfigProvider) : AppInfoProvider, CheckState {
    /**
     * Synchronized lists, because checks log from their own threads while the test thread reads
     * and clears them.
     */
    val states = java.util.Collections.synchronizedList(ArrayList<String>())
    val reports = java.util.Collections.synchronizedList(ArrayList<String>())

    // The checks' names are hidden strings: the check (and report) is told by the class that calls.
    private fun caller(type: Class<*>) = Thread.currentThread().stackTrace.map { it.className }
        .firstOrNull { n -> runCatching { Class.forName(n).let { type.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) } }
            .getOrDefault(false) }?.substringAfterLast('.')

    /**
     * Each entry reads as class: status, for example SignatureCheck: DETECTED. The name argument
     * is not used, and the string template gives null when no concrete Check class is on the
     * stack.
     */
    override fun log(name: String, status: CheckRecord.Status, duration: Long?) {
        states.add("${caller(Check::class.java)}: $status")
    }

    override fun toJson(): JSONObject {
        // The report name is the calling ExtendedReport class, or report when there is none. The
        // JSON returned only counts the states so far, so after eight logs it holds checks 8.
        reports.add(caller(ExtendedReport::class.java) ?: "report")
        return JSONObject(mapOf("checks" to states.size))
    }

    override fun getPackageName(): String = context.packageName
    override fun getSuffix(): String? = null
    /**
     * getInfo and getKeyStoreDetails both answer with the object from DeviceIdProvider.getOrCreate
     * for this context.
     */
    override fun getInfo(): TalsecInfoSource = DeviceIdProvider.getOrCreate(context)
    override fun getResult() = SecurityCheckResult("example", config.signingProvider, context.packageCodePath, null)
    override fun getInstallDetails() = JSONObject()
    override fun getDetails(): String? = null
    /**
     * The library receives this same object as its CheckState, so its check logs arrive in log
     * above.
     */
    override fun getAppDetails(): CheckState = this
    override fun getKeyStoreDetails(): TalsecInfoSource = DeviceIdProvider.getOrCreate(context)
}

/**
 * The library's start, as its caller would do it: run with `mvn -q test -Dtest=TalsecStart`.
 * Builds ThreatScanner with the library's own ConfigProvider and prints the checks' results, the threats broadcast
 * locally, the flags and the reports that the engine builds.
 */
@RunWith(RobolectricTestRunner::class)
class TalsecStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // an installed app is signed: give the app a signature, as the device would
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature("3082000a0201"))
        // Collects the tag extra of every local threat broadcast, in the order they are delivered.
        val broadcasts = ArrayList<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                broadcasts.add(intent.getStringExtra(LocalBroadcastReporter.TAG_EXTRA))
            }
        }, IntentFilter(LocalBroadcastReporter.TAG_ACTION))
        // getInstance is the library's own entry point, whereas the unit tests construct
        // ConfigProvider directly.
        val config = ConfigProvider.getInstance(TalsecConfig(context.packageName, arrayOf(), arrayOf(), true))
        val app = ExampleAppInfo(context, config)
        val identity = StorageHolder(context).identity
        identity.saveKey(ByteArray(2)) // the flags' and the id's keys are both hidden (""): start the flags clear
        val flags = BitFlags(identity)

        // The constructor runs the start-up checks before it returns, so their states are already
        // in place for the print that follows.
        val scanner = ThreatScanner(context, flags, "example-token", app, config)
        println("start-up checks: ${app.states}")
        waitForChecks(app)
        println("all checks: ${app.states}")
        println("periodic scan in ${ThreatScanner.scheduledTask.getDelay(TimeUnit.SECONDS)} s")
        // Clearing first leaves only the periodic scan's entries for the next print.
        app.states.clear()
        // The scan task is run at once rather than waiting for its scheduled delay.
        scanner.createScanTask(context).run()
        waitForChecks(app)
        println("periodic scan: ${app.states}")
        // A one-pointer ACTION_DOWN at 1,1 whose flags mark the window as obscured.
        val obscured = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        println("obscured touch allowed: ${scanner.isEventAllowed(obscured)}")
        println("plain touch allowed: ${scanner.isEventAllowed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))}")
        scanner.stop()
        // Stopping may post broadcasts, and idling the main looper delivers them before they are
        // counted.
        ShadowLooper.idleMainLooper()
        println("threats broadcast: ${broadcasts.size}")
        // and 0xff turns each signed byte into 0 to 255 before it is printed as binary, padded to
        // eight digits, so the byte -128 prints as 10000000 rather than 32 digits.
        println("flags: ${flags.bits.joinToString(" ") { Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0') }}")
        println("reports built: ${app.reports}")
    }

    // The background checks run on their own threads: wait until no check has reported for a second.
    private fun waitForChecks(app: ExampleAppInfo) {
        // seen starts at -1, so the loop always sleeps at least once, even when no check has
        // logged. It waits for as long as new states keep arriving.
        var seen = -1
        while (seen != app.states.size) {
            seen = app.states.size
            Thread.sleep(1000)
            ShadowLooper.idleMainLooper()
        }
    }
}
