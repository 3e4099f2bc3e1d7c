/*
 * Passes boolean preference reads through to the repository. @JvmOverloads lets Java callers leave
 * out the default, which is false.
 */
package com.zoho.livechat.android.modules.commonpreferences.domain.usecases

import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.commonpreferences.domain.repositories.BaseCommonPreferencesRepository

internal class GetDataFromSharedPreferencesUseCase(private val commonPreferencesRepository: BaseCommonPreferencesRepository) {
    /**
     * A key with no stored value yields false unless the caller passes another default.
     */
    @JvmOverloads
    fun getBoolean(preferenceKey: PreferenceKey, defaultValue: Boolean = false) =
        commonPreferencesRepository.getBoolean(preferenceKey, defaultValue)
}
