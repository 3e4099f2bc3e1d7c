/*
 * Static helpers for device metrics, network state, the shared preferences file and flags about
 * the chat screen. The preferences and the connectivity check both reach the application through
 * MobilistenInitProvider. Before that exists, the preferences getter returns null and the
 * connectivity check returns false. The screen flags are plain fields with no synchronization,
 * read and written only through the accessors below.
 */
package com.zoho.livechat.android.config

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlin.math.roundToInt

/** Device facts and the chat screen's live state; settings live in the "siq_session" preferences. */
object DeviceConfig {
    /** Told when the chat screen opens. */
    fun interface ChatUIListener { fun onChatUIOpened(opened: Boolean) }

    private var chatUIListener: ChatUIListener? = null
    private var chatUILive = false
    private var chatUiOpening = false

    @JvmStatic fun getPreferences(): SharedPreferences? =
        MobilistenInitProvider.application()?.getSharedPreferences("siq_session", Context.MODE_PRIVATE)

    @JvmStatic fun getRegularFont(): Typeface = Typeface.DEFAULT

    /**
     * Scales by the system display density and rounds to the nearest integer, so 16dp at density
     * 2.0 gives 32 pixels and 10.3dp at density 1.5 gives 15.
     */
    @JvmStatic fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic fun getDeviceWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
    @JvmStatic fun getDeviceHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
    /**
     * Returns exactly what getDeviceWidth returns.
     */
    @JvmStatic fun getFullDisplayWidth(): Int = getDeviceWidth()

    @JvmStatic fun isConnectedToInternet(): Boolean {
        val manager = MobilistenInitProvider.application()?.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // Passes when the active network reports the internet capability, or else when the older
        // active network info says it is connected. With no active network, both checks give
        // false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
            manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic fun getChatUIListener(): ChatUIListener? = chatUIListener
    @JvmStatic fun setChatUIListener(listener: ChatUIListener?) { chatUIListener = listener }
    @JvmStatic fun getChatUILive(): Boolean = chatUILive
    @JvmStatic fun setChatUILive(live: Boolean) { chatUILive = live }
    @JvmStatic fun setChatUILive(live: Boolean, chatId: String?) { chatUILive = live }
    @JvmStatic fun setChatUiOpening(opening: Boolean) { chatUiOpening = opening }
}
