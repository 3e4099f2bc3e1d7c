/*
 * Contract for a fitness backend: configure sets the user and server credentials, authorize and
 * access obtain and use permission, and clear drops them.
 */
package net.braretro.mobile.hlx.googlefit

/**
 * Access to the user's fitness data and its upload to the app's server.
 */
interface FitnessService {
    fun configure(userId: String?, apiBase: String?, apiKey: String?, apiHash: String?)

    fun authorize()

    fun access()

    fun clear()
}
