/*
 * Wraps a value or a throwable. isSuccess looks only at error, so a result with null data and no
 * error still counts as success.
 */
package com.zoho.livechat.android.modules.common.result

/** The outcome of a repository call: its data, or the error that stopped it. */
data class SalesIQResult<T>(val data: T? = null, val error: Throwable? = null) {
    val isSuccess: Boolean get() = error == null
}

/**
 * Maps a Kotlin Result: a success becomes data, and a failure becomes error with null data.
 */
fun <T> Result<T>.toSalesIQResult(): SalesIQResult<T> = fold({ SalesIQResult(it) }, { SalesIQResult(error = it) })
