/*
 * Holds process-wide connection state: the server address lookup, an offset that maps the local
 * clock onto the server's, and at most one pending proactive join.
 */
package com.zoho.livechat.android.config

import com.zoho.livechat.android.api.JoinProActiveChat
import com.zoho.livechat.android.comm.LiveChatAdapter

/** The chat server connection: its address, its clock and the join waiting for the connection. */
object LDChatConfig {
    private var serverTimeOffset = 0L
    private var joinProActive: JoinProActiveChat? = null

    /** The chat server's base address: the "siq.server" system property, else the "server_url" setting. */
    @JvmStatic fun getServerUrl(): String? =
        System.getProperty("siq.server") ?: DeviceConfig.getPreferences()?.getString("server_url", null)

    /** Now on the server's clock, in milliseconds. */
    @JvmStatic fun getServerTime(): Long = System.currentTimeMillis() + serverTimeOffset

    /**
     * Only the difference is kept, so server time keeps advancing with the local clock. For
     * example, a server value of 10,000 at local 9,000 stores 1,000, and a later local reading of
     * 9,500 reports 10,500.
     */
    @JvmStatic fun setServerTime(serverTime: Long) { serverTimeOffset = serverTime - System.currentTimeMillis() }

    /** Opens the connection and runs the join that waited for it. */
    @JvmStatic fun connectToWMS() {
        // The pending join runs when the connect callback fires and is then cleared. A join set
        // after that waits for the next connect.
        LiveChatAdapter.connect {
            joinProActive?.start()
            joinProActive = null
        }
    }

    @JvmStatic fun getJoinProActive() = joinProActive
    @JvmStatic fun setJoinProActive(join: JoinProActiveChat?) { joinProActive = join }
}
