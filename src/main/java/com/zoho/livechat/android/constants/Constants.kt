/*
 * Numeric error codes, each enum entry carrying its integer code.
 */
package com.zoho.livechat.android.constants

object SalesIQConstants {
    object Error {
        enum class Codes(val code: Int) { INVALID_CONVERSATION_ID(1051), CONVERSATION_ALREADY_ENDED(1052) }
    }
}

