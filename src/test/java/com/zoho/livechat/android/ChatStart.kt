package com.zoho.livechat.android

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * The chat screen's start: hosts ChatFragment in a ChatActivity under Robolectric with the chat
 * server stand-in behind it, and plays the file given as -Dsteps=FILE. Each line is one of
 *   set KEY VALUE               a setting of the chat library (e.g. form_enabled true)
 *   open [KEY=VALUE ...]        open the screen with these arguments (chid, convID, unreadCount,
 *                               question, bot_id, join_proactive_chat)
 *   type TEXT / send            type into the input / press send
 *   press positive|negative     press a button of the dialog in front
 *   menu ID                     pick an options menu item (2 end chat, 1 email transcript)
 *   broadcast MESSAGE [K=V ...] a "receivelivechat" broadcast, as the library's service sends
 *   operator accept NAME        the operator takes the chat; operator say TEXT: writes in it
 *   show                        print the screen: title, banners, messages, dialog, toast
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class ChatStart {
    private fun pairs(text: String?) = text.orEmpty().split(" ").filter { "=" in it }.map { it.substringBefore("=") to it.substringAfter("=") }

    @Test
    fun start() {
        val file = File(System.getProperty("steps") ?: "examples/chat.steps")
        val screen = ChatScreen()
        try {
            for (raw in file.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                val parts = line.split(" ", limit = 2)
                val rest = parts.getOrNull(1)
                when (parts[0]) {
                    "set" -> screen.set(rest!!.substringBefore(" "), rest.substringAfter(" "))
                    "open" -> screen.open(Bundle().apply {
                        pairs(rest).forEach { (k, v) ->
                            when (k) {
                                "unreadCount" -> putInt(k, v.toInt())
                                "join_proactive_chat" -> putBoolean(k, v.toBoolean())
                                else -> putString(k, v.replace('_', ' ').takeIf { k == "question" } ?: v)
                            }
                        }
                    })
                    "type" -> screen.type(rest.orEmpty())
                    "send" -> screen.send()
                    "press" -> screen.press(if (rest == "positive") AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
                    "menu" -> { screen.fragment.onOptionsItemSelected(RoboMenuItem(rest!!.toInt())); screen.idle() }
                    "broadcast" -> screen.broadcast(rest!!.substringBefore(" "), *pairs(rest).map { (k, v) -> k to (v.toBooleanStrictOrNull() ?: v) }.toTypedArray())
                    "operator" -> {
                        val chatId = screen.fragment.salesIQChat?.chid!!
                        if (rest!!.startsWith("accept")) screen.server.accept(chatId, rest.substringAfter(" "))
                        else screen.server.operatorMessage(chatId, rest.substringAfter(" "))
                    }
                    "show" -> show(screen)
                    else -> println("  unknown line")
                }
            }
        } finally {
            screen.close()
        }
        println("done")
    }

    private fun show(screen: ChatScreen) {
        val holder = screen.fragment.chatViewHolder
        val chat = screen.fragment.salesIQChat
        println("  title: ${screen.activity.supportActionBar?.title}")
        println("  chat: ${chat?.chid} status ${chat?.status} attender ${chat?.attenderName}")
        if (holder.queueParent.visibility == View.VISIBLE) println("  queue: ${holder.queuePositionText.text} ${holder.queueTimerTextView.text}")
        if (holder.timerLayout.visibility == View.VISIBLE) println("  end-chat timer: ${holder.timerTextView.text}")
        if (holder.reopenGroup.visibility == View.VISIBLE) println("  reopen offered")
        println("  input: ${if (holder.bottomLayout.visibility == View.VISIBLE) "shown" else "hidden"} \"${holder.msgEditText.text}\"")
        screen.messages.reversed().forEach { println("  message ${it.type} ${it.status}: ${it.content ?: it.attachment?.fileName}") }
        (screen.dialog as? AlertDialog)?.let { println("  dialog: ${shadowOf(it).title ?: ""} ${it.findViewById<android.widget.TextView>(android.R.id.message)?.text ?: it.findViewById<android.widget.TextView>(R.id.siq_dialog_textview)?.text ?: ""}") }
        screen.toast?.let { println("  toast: $it") }
    }
}
