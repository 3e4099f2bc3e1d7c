/*
 * Serves visitor preferences from two stores. Visitor info, location and operator email live in an
 * in-memory source, while boolean preferences go to a local source built from the application.
 * Both sources are created lazily on first use. In-memory calls are wrapped in runCatching and
 * converted to a SalesIQ result, so a thrown exception comes back as a failure value. Boolean
 * calls return whatever the local source returns. One repository is shared through getInstance.
 */
package com.zoho.livechat.android.modules.commonpreferences.data

import android.app.Application
import com.zoho.livechat.android.SIQVisitorLocation
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.commonpreferences.domain.repositories.BaseCommonPreferencesRepository

internal class CommonPreferencesRepository private constructor(application: Application) :
    BaseCommonPreferencesRepository {

    private val inMemoryDataSource by lazy {
        CommonPreferencesInMemoryDataSource.getInstance()
    }

    private val localDataSource by lazy {
        CommonPreferencesLocalDataSource.getInstance(application)
    }

    /**
     * Writes straight into the map returned by getVisitorInfo, so anyone already holding that map
     * sees the change. Returning Unit drops the previous value that put gives back.
     */
    override fun addVisitorInfo(key: String, value: String) = runCatching {
        inMemoryDataSource.getVisitorInfo().put(key, value)
        Unit
    }.toSalesIQResult()

    override fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean) =
        localDataSource.getBoolean(preferenceKey, defaultValue)

    override fun getLocation() =
        runCatching {
            inMemoryDataSource.siqVisitorLocation
        }.toSalesIQResult()

    override fun getVisitorInfo() =
        runCatching {
            inMemoryDataSource.getVisitorInfo()
        }.toSalesIQResult()

    override fun removeVisitorInfo(key: String) = runCatching {
        inMemoryDataSource.getVisitorInfo().remove(key)
        Unit
    }.toSalesIQResult()

    override fun setBoolean(preferenceKey: PreferenceKey, value: Boolean) =
        localDataSource.setBoolean(preferenceKey, value)

    /**
     * A null location is stored as is and replaces any earlier one.
     */
    override fun setLocation(siqVisitorLocation: SIQVisitorLocation?) = runCatching {
        inMemoryDataSource.siqVisitorLocation = siqVisitorLocation
    }.toSalesIQResult()

    override fun setOperatorEmail(email: String?) = runCatching {
        inMemoryDataSource.chatOperatorEmail = email
    }.toSalesIQResult()

    companion object {
        private var sharedInstance: CommonPreferencesRepository? = null
        private var instanceLock = Any()

        // Returns the cached instance when one is set; otherwise it builds one under the lock and
        // caches it. Once an instance is cached, the application argument of later calls is not
        // used.
        internal fun getInstance(application: Application): CommonPreferencesRepository =
            sharedInstance ?: synchronized(instanceLock) {
                val instance = CommonPreferencesRepository(application)
                sharedInstance = instance
                instance
            }
    }
}
