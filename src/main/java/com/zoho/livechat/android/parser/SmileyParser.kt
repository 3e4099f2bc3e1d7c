/*
 * One shared instance replaces each smiley in a fixed table with its emoji, as plain text.
 */
package com.zoho.livechat.android.parser

/** Turns text smileys such as ":)" into emoji. */
class SmileyParser private constructor() {
    private val smileys = mapOf(":)" to "\uD83D\uDE42", ":(" to "\uD83D\uDE41", ":D" to "\uD83D\uDE03", ";)" to "\uD83D\uDE09", "<3" to "\u2764\uFE0F")

    fun addSmileySpans(text: CharSequence?): CharSequence {
        // Null text gives an empty string.
        var result = text?.toString() ?: return ""
        // Every occurrence is replaced, including inside longer text, and the result carries no
        // spans.
        smileys.forEach { (smiley, emoji) -> result = result.replace(smiley, emoji) }
        return result
    }

    companion object {
        private val instance = SmileyParser()
        @JvmStatic fun getInstance() = instance
    }
}
