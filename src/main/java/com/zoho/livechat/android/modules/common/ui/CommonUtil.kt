/*
 * Passes debug key-value pairs to a logging use case on the application coroutine scope, so
 * callers return without waiting. The repository and use case are created lazily on the first log
 * and then reused.
 */
package com.zoho.livechat.android.modules.common.ui

import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.modules.common.data.repositories.CommonRepository
import com.zoho.livechat.android.modules.commonpreferences.domain.usecases.LogDebugInfoUseCase
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.launch

internal object CommonUtil {
    private val commonRepository: Lazy<CommonRepository> = lazy {
        // The !! throws if the application is not yet set; since this runs on first use inside the
        // launched coroutine, the exception is raised there and not in the caller.
        CommonRepository.getInstance(MobilistenInitProvider.application()!!)
    }

    private val logDebugInfoUseCase: Lazy<LogDebugInfoUseCase> = lazy {
        LogDebugInfoUseCase(getCommonRepository())
    }

    private val applicationScope get() = MobilistenCoroutine.applicationScope

    private fun getCommonRepository() = commonRepository.value

    private fun getLogDebugInfoUseCase() = logDebugInfoUseCase.value

    @JvmStatic
    fun logDebugInfo(vararg pairs: Pair<String, String>) {
        applicationScope.launch {
            getLogDebugInfoUseCase().invoke(*pairs)
        }
    }

}
