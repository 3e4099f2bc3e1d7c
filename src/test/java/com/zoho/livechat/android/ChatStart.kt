/*
 * Reads a steps file line by line and turns each line into an action on a ChatScreen. Each line is
 * printed before it runs, and "show" lines print what the screen is showing, so the output is a
 * transcript of the session. The first word picks the branch and the remainder is passed as rest;
 * key=value arguments are parsed by pairs(). Most branches call one ChatScreen method that ends in
 * idle(); the others (menu, failed, form) call ChatScreen.idle() themselves or work on the
 * server's chat data. A finally block always closes the screen, so its server is stopped even when
 * a line throws.
 */
package com.zoho.livechat.android

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.ImageViewerFragment
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.SalesIQCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The chat screen's start: hosts ChatFragment in a ChatActivity under Robolectric with the chat
 * server stand-in behind it, and plays the file given as -Dsteps=FILE. Each line is one of
 *   set KEY VALUE               a setting of the chat library (e.g. form_enabled true)
 *   queue on|off                whether the server gives a started chat a queue place (off: it waits with none)
 *   open [KEY=VALUE ...]        open the screen with these arguments (chid, convID, unreadCount,
 *                               question, bot_id, join_proactive_chat)
 *   type TEXT / send            type into the input / press send
 *   press positive|negative     press a button of the dialog in front
 *   menu ID                     pick an item of the options menu, when it shows it (2 end chat, 1 email transcript)
 *   broadcast MESSAGE [K=V ...] a "receivelivechat" broadcast, as the library's service sends
 *   operator accept NAME        the operator takes the chat; operator say TEXT: writes in it;
 *                               operator end: ends it on the server (the visitor's next message fails);
 *                               operator timer SECONDS: starts the end-chat timer (the push service syncs and signals it)
 *   attach NAME SIZE            pick a file of SIZE bytes (a .png is an image) and send it from its preview
 *   record                      record and send a voice note
 *   failed resend|copy|delete   an option of the newest failed message
 *   loadmore                    load the messages before the oldest one shown, from the load-more row
 *   form inline|skip|department ID   open the inline form, skip the form's step, or answer its department step
 *   image [share|download]      open the newest image in the image viewer, or share or save it there
 *   show                        print the screen: title, menu, banners, form, messages, dialog, toast
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class ChatStart {
    /**
     * Keeps only the space-separated words that contain "=" and splits each at its first "=":
     * "chid=chat_9 x unreadCount=2" gives chid to chat_9 and unreadCount to 2, and "a=b=c" gives a
     * to "b=c". A null text gives no pairs.
     */
    private fun pairs(text: String?) = text.orEmpty().split(" ").filter { "=" in it }.map { it.substringBefore("=") to it.substringAfter("=") }

    @Test
    fun start() {
        // Without -Dsteps, a relative path is used, so the run depends on the working directory.
        val file = File(System.getProperty("steps") ?: "examples/chat.steps")
        val screen = ChatScreen()
        // The screen is built outside try, so a failure while constructing it leaves nothing to
        // close.
        try {
            for (raw in file.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                // limit = 2 splits only at the first space, so "type hello there" gives "type" and
                // "hello there"; a bare "send" leaves rest null.
                val parts = line.split(" ", limit = 2)
                val rest = parts.getOrNull(1)
                when (parts[0]) {
                    "set" -> screen.set(rest!!.substringBefore(" "), rest.substringAfter(" "))
                    "queue" -> screen.server.queue = rest == "on"
                    "open" -> screen.open(Bundle().apply {
                        // Values cannot contain spaces in pairs(), so for "question" underscores
                        // are turned into spaces, for example question=Is_it_open gives "Is it
                        // open"; other strings are kept as written, and unreadCount and
                        // join_proactive_chat are given their types.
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
                    "menu" -> { if (!screen.activity.toolbar!!.menu.performIdentifierAction(rest!!.toInt(), 0)) println("  not in the menu"); screen.idle() }
                    "broadcast" -> screen.broadcast(rest!!.substringBefore(" "), *pairs(rest).map { (k, v) -> k to (v.toBooleanStrictOrNull() ?: v) }.toTypedArray())
                    "operator" -> {
                        // Operator lines act on the chat the fragment has open, and they fail when
                        // none is open.
                        val chatId = screen.fragment.salesIQChat?.chid!!
                        // "accept NAME" passes everything after the first space as the name; "end"
                        // only changes the server's copy to status 4, and the screen learns of it
                        // at the next call.
                        if (rest!!.startsWith("accept")) screen.server.accept(chatId, rest.substringAfter(" "))
                        else if (rest == "end") screen.server.chats[chatId]!!.addProperty("status", 4)
                        else if (rest.startsWith("timer")) {
                            // The server fills in timer_start_time and timer_end_time, and those
                            // values are then broadcast to the screen.
                            val chat = screen.server.startEndChatTimer(chatId, rest.substringAfter(" ").toInt())
                            // Follows the push service's order: first a network-status signal,
                            // then chattimerstart with the chat id and the timer's two times as
                            // text.
                            screen.broadcast("networkstatus")
                            screen.broadcast("chattimerstart", "chid" to chatId, "endtimerstart" to chat["timer_start_time"].asString, "endtimertime" to chat["timer_end_time"].asString)
                        }
                        else screen.server.operatorMessage(chatId, rest.substringAfter(" "))
                    }
                    "attach" -> screen.attach(rest!!.substringBefore(" "), rest.substringAfter(" ").toLong())
                    "record" -> screen.record()
                    "failed" -> {
                        // show() prints the list reversed to go oldest first, so the first Failure
                        // here is the newest failed message; it throws when no message has failed.
                        screen.fragment.onMessageFailedIconClick(screen.messages.first { it.status == Message.Status.Failure }, 0)
                        screen.idle()
                        // Maps the option word to the row in the failed-message dialog; getValue
                        // throws for any word other than the three.
                        val option = mapOf("resend" to R.id.siq_resend_layout, "copy" to R.id.siq_copy_layout, "delete" to R.id.siq_delete_layout)
                        screen.dialog!!.findViewById<View>(option.getValue(rest!!)).performClick()
                        screen.idle()
                    }
                    "loadmore" -> { if (loadMoreRow(screen)) screen.loadMore() else println("  no load-more row") }
                    "form" -> {
                        // The input-card type of the current form message, or null when no form
                        // message is held.
                        val step = SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type
                        // The order of the checks matters: without a started form nothing else is
                        // tried, "inline" and "skip" need no department step, and only the last
                        // branch needs one.
                        when {
                            !LiveChatUtil.isFormContextStarted() -> println("  no form on screen")
                            rest == "inline" -> if (screen.messages.any { it.type == Message.Type.InlineForm }) screen.fragment.onInlineForm() else println("  no inline form on screen")
                            rest == "skip" -> screen.fragment.onFormMessageSkip()
                            step != "department" -> println("  the form's step asks no department")
                            else -> screen.fragment.onFormDepartmentSelected(DepartmentsUtil.getDepartmentEntity(rest!!.substringAfter(" ")), screen.fragment.salesIQChat!!.chid)
                        }
                        // Idles for every branch, including the ones that only print.
                        screen.idle()
                    }
                    "image" -> image(screen, rest)
                    "show" -> show(screen)
                    else -> println("  unknown line")
                }
            }
        } finally {
            // Runs even when a line throws, so the server's resources are always released.
            screen.close()
        }
        // Printed only when every line has run without an exception.
        println("done")
    }

    /**
     * The viewer is found by its class name, which is used as its fragment tag.
     */
    private fun image(screen: ChatScreen, action: String?) {
        val viewer = screen.activity.supportFragmentManager.findFragmentByTag(ImageViewerFragment::class.java.name)
        // With no action, or with no viewer open yet, the first Image message in the list is
        // opened instead, so "image share" before any "image" line opens the viewer and shares
        // nothing.
        if (action == null || viewer == null) {
            screen.fragment.onImageClick(ImageView(screen.activity), screen.messages.first { it.type == Message.Type.Image })
            screen.idle()
            return
        }
        // Works on the viewer's own toolbar menu, not on the chat screen's menu.
        val toolbar = viewer.requireView().findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
        // Any action other than "share" triggers the download item.
        toolbar.menu.performIdentifierAction(if (action == "share") R.id.share_image else R.id.download_image, 0)
        // For a share, prints the action of the next started activity; for a save, prints the URI
        // of the last insert into the content resolver, or null when nothing was inserted.
        if (action == "share") println("  shared: ${shadowOf(screen.activity.application).nextStartedActivity?.action}")
        else println("  saved: ${shadowOf(screen.activity.contentResolver).insertStatements.lastOrNull()?.uri}")
    }

    /**
     * A null item at the last position marks the load-more row; an empty adapter has none.
     */
    private fun loadMoreRow(screen: ChatScreen) = screen.fragment.messagesAdapter!!.run { itemCount > 0 && getItem(itemCount - 1) == null }

    /**
     * Prints everything on one screen, but the queue, timer, reopen, form and load-more lines
     * appear only when they are visible or active.
     */
    private fun show(screen: ChatScreen) {
        val holder = screen.fragment.chatViewHolder
        val chat = screen.fragment.salesIQChat
        val menu = screen.activity.toolbar!!.menu
        println("  title: ${screen.activity.supportActionBar?.title}")
        println("  menu: ${(0 until menu.size()).joinToString { menu.getItem(it).title.toString() }}")
        println("  chat: ${chat?.chid} status ${chat?.status} attender ${chat?.attenderName}")
        if (holder.queueParent.visibility == View.VISIBLE) println("  queue: ${holder.queuePositionText.text} ${holder.queueTimerTextView.text}")
        if (holder.timerLayout.visibility == View.VISIBLE) println("  end-chat timer: ${holder.timerTextView.text}")
        if (holder.reopenGroup.visibility == View.VISIBLE) println("  reopen offered")
        // Shows the current form message and its input type; without such a message the form is an
        // inline one, and its title is printed.
        if (LiveChatUtil.isFormContextStarted()) println("  form: " + (SalesIQCache.getCurrentSalesIQFormMessage()?.let { "${it.msg} (${it.meta?.inputCard?.type})" } ?: "inline, ${SalesIQCache.getSalesIQForm()?.title}"))
        if (loadMoreRow(screen)) println("  load-more row")
        println("  input: ${if (holder.bottomLayout.visibility == View.VISIBLE) "shown" else "hidden"} \"${holder.msgEditText.text}\"")
        // Reversed, so messages print oldest first; a message with no text shows its attachment's
        // file name instead.
        screen.messages.reversed().forEach { println("  message ${it.type} ${it.status}: ${it.content ?: it.attachment?.fileName}") }
        (screen.dialog as? AlertDialog)?.let { println("  dialog: ${it.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text ?: ""} ${it.findViewById<android.widget.TextView>(android.R.id.message)?.text ?: it.findViewById<android.widget.TextView>(R.id.siq_dialog_textview)?.text ?: ""}") }
        // Shown only when some toast has appeared in the session.
        screen.toast?.let { println("  toast: $it") }
    }
}
