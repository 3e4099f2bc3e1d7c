/*
 * Top-level Kotlin helpers that Java sees as static methods of the class Extensions. They cover
 * null checks whose contracts let the compiler smart-cast, lenient number and JSON parsing that
 * falls back to zero or null, HTML unescaping, time formatting, toolbar subtitles in the regular
 * font, and system bar visibility.
 */
@file:JvmName("Extensions")

package com.zoho.salesiqembed.ktx

import android.app.Activity
import android.text.Html
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.utils.CustomTypefaceSpan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

fun emptyString() = ""

@OptIn(ExperimentalContracts::class)
fun Any?.isNull(): Boolean {
    // The contract lets callers treat the receiver as non-null after a false result, just as a
    // direct null comparison would.
    contract { returns(false) implies (this@isNull != null) }
    return this == null
}

@OptIn(ExperimentalContracts::class)
fun Any?.isNotNull(): Boolean {
    contract { returns(true) implies (this@isNotNull != null) }
    return this != null
}

/**
 * JvmName keeps this from clashing on the JVM with the extension above, since both would otherwise
 * compile to a static isNotNull taking one Object.
 */
@OptIn(ExperimentalContracts::class)
@JvmName("isValueNotNull")
fun isNotNull(value: Any?): Boolean {
    contract { returns(true) implies (value != null) }
    return value != null
}

/**
 * Trims first, so " 42 " gives 42. Null, blank, "4.2" and values beyond the Long range all give 0.
 */
fun String?.toLongOrZero(): Long = this?.trim()?.toLongOrNull() ?: 0L

/**
 * The same rules apply for Int: "3000000000" overflows Int and gives 0.
 */
fun String?.toIntOrZero(): Int = this?.trim()?.toIntOrNull() ?: 0

/** Parses [json] into [type]; a malformed value gives null instead of an exception. */
fun <T> fromJsonSafe(gson: Gson, json: JsonElement?, type: Class<T>): T? =
    runCatching { gson.fromJson(json, type) }.getOrNull()

/**
 * Legacy mode parses the text as HTML, so "a &amp; b" becomes "a & b" and tags are dropped.
 */
fun String?.unEscapeHtml(): String? =
    this?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }

/** Time of day of [time] (milliseconds), e.g. "10:42 AM". */
fun formattedTime(time: Long): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(time))

/** The toolbar's subtitle in the chat's regular font. */
fun Toolbar.setSubTitleWithTypeface(text: CharSequence?) {
    subtitle = text?.let {
        android.text.SpannableString(it).apply {
            // The span covers every character from 0 to length. A null text sets a null subtitle.
            setSpan(CustomTypefaceSpan(DeviceConfig.getRegularFont()), 0, length, 0)
        }
    }
}

fun Toolbar.setSubTitleWithTypeface(resId: Int) = setSubTitleWithTypeface(context.getString(resId))

/** Shows or hides the status and navigation bars of [activity]. */
fun changeStatusAndNavBarVisibility(activity: Activity?, show: Boolean) {
    // Returns early when there is no activity or window. Window.insetsController exists only from
    // API 30.
    val controller: WindowInsetsController = activity?.window?.insetsController ?: return
    // Both bar types are joined into one mask, so a single show or hide call covers them together.
    val types = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    if (show) controller.show(types) else controller.hide(types)
}
