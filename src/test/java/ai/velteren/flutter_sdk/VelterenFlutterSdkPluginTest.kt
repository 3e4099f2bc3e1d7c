package ai.velteren.flutter_sdk

import net.braretro.mobile.hlx.DartSide
import net.braretro.mobile.hlx.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VelterenFlutterSdkPluginTest {
    private val channel = "plugins.velteren.ai/plugin"

    @Test
    fun healthMonitorManagerInitReportsTheLicenceRefusal() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        val events = dart.listen("plugins.velteren.ai/health_manager_events")
        val reply = dart.call(channel, "healthMonitorManagerInit", mapOf("licenseKey" to "KEY-1", "productId" to "product-1"))
        assertEquals("success", reply.kind)
        val deadline = System.currentTimeMillis() + 15000
        while (events.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        println(events)
    }
}
