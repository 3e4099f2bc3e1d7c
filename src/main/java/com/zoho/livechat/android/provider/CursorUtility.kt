/*
 * Opens the library's SQLite file lazily through a single SQLiteOpenHelper held in the object, and
 * maps conversation rows to SalesIQChat and back. database() creates the helper on first use, and
 * close() drops it, so the next call reopens the file. Conversation rows are written by
 * update-then-insert on CONVID and read with the newest-inserted row first. They are deleted with
 * or without the chat's message rows, and endChatTimerAsync clears the timer columns on a
 * background coroutine.
 */
package com.zoho.livechat.android.provider

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.zoho.livechat.android.coroutines.MobilistenCoroutine
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.ZohoLDContract.ChatConversation
import com.zoho.livechat.android.provider.ZohoLDContract.ChatMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The chat library's local SQLite store: one row per conversation, one per message. */
object CursorUtility {
    /**
     * Version 1 with an empty onUpgrade, so the tables are created only when the file is first
     * made.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "siq_livechat.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE ${ChatConversation.TABLE} (PKID INTEGER PRIMARY KEY AUTOINCREMENT, CONVID TEXT UNIQUE, " +
                    "CHATID TEXT, VISITORID TEXT, TIME INTEGER, STATUS INTEGER, QUESTION TEXT, DRAFT TEXT, DEPTID TEXT, " +
                    "DEPTNAME TEXT, ATTENDER TEXT, ATTENDER_EMAIL TEXT, ATTENDER_ID TEXT, ATTENDER_IMGKEY TEXT, RCHATID TEXT, " +
                    "VISITID TEXT, LASTMSGTIME INTEGER, QUEUEPOSITION INTEGER, QUEUESTARTTIME INTEGER, QUEUEENDTIME INTEGER, " +
                    "TIMERSTARTTIME INTEGER, TIMERENDTIME INTEGER, WAITINGTIMERSTARTTIME INTEGER, ISBOTATTENDER INTEGER, UNREAD INTEGER)"
            )
            // Messages are keyed by chat id and message id together, so the same message id may
            // appear in two chats.
            db.execSQL(
                "CREATE TABLE ${ChatMessages.TABLE} (CHATID TEXT, MSGID TEXT, TIME INTEGER, DATA TEXT, PRIMARY KEY (CHATID, MSGID))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var helper: Helper? = null

    @JvmStatic @Synchronized
    fun database(): SQLiteDatabase {
        // error throws IllegalStateException when the provider has no application.
        val app = MobilistenInitProvider.application() ?: error("MobilistenInitProvider has no application")
        // Synchronized, so two threads can't each create a helper; writableDatabase creates the
        // file and runs onCreate on first open.
        return (helper ?: Helper(app).also { helper = it }).writableDatabase
    }

    /** Closes the store, e.g. when the application that it belongs to goes away. */
    @JvmStatic @Synchronized
    fun close() {
        helper?.close()
        // Cleared so the next database() call builds a new helper.
        helper = null
    }

    /** Inserts or updates the chat's row, keyed by its conversation id. */
    @JvmStatic
    fun syncConversation(chat: SalesIQChat?) {
        chat ?: return
        val values = ContentValues().apply {
            put("CONVID", chat.convID); put("CHATID", chat.chid); put("VISITORID", chat.visitorid)
            put("TIME", chat.time); put("STATUS", chat.status); put("QUESTION", chat.question); put("DRAFT", chat.draft)
            put("DEPTID", chat.deptid); put("DEPTNAME", chat.departmentName); put("ATTENDER", chat.attenderName)
            put("ATTENDER_EMAIL", chat.attenderEmail); put("ATTENDER_ID", chat.attenderid)
            put("ATTENDER_IMGKEY", chat.attenderImgkey); put("RCHATID", chat.rchatid); put("VISITID", chat.visitid)
            put("LASTMSGTIME", chat.lastmsgtime); put("QUEUEPOSITION", chat.queuePosition)
            put("QUEUESTARTTIME", chat.queueStartTime); put("QUEUEENDTIME", chat.queueEndTime)
            put("TIMERSTARTTIME", chat.timerStartTime); put("TIMERENDTIME", chat.timerEndTime)
            put("WAITINGTIMERSTARTTIME", chat.waitingTimerStartTime); put("ISBOTATTENDER", if (chat.isBotAttender) 1 else 0)
            put("UNREAD", chat.unreadCount)
        }
        val db = database()
        // An update that touches no row means the conversation is new. It is then inserted, and
        // pkid takes the new row id as text, which is "-1" if the insert fails.
        if (db.update(ChatConversation.TABLE, values, "CONVID=?", arrayOf(chat.convID)) == 0) {
            chat.pkid = db.insert(ChatConversation.TABLE, null, values).toString()
        }
    }

    /** The first chat that matches [where] (one "?" for [arg]), or null. */
    @JvmStatic
    fun getChat(where: String, arg: String): SalesIQChat? =
        database().query(ChatConversation.TABLE, null, where, arrayOf(arg), null, null, "PKID DESC", "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.toChat() else null
        }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing; queueEndTime
     * and timerEndTime are read as ints, matching how they are written.
     */
    private fun Cursor.toChat(): SalesIQChat {
        fun s(name: String) = getString(getColumnIndexOrThrow(name))
        fun l(name: String) = getLong(getColumnIndexOrThrow(name))
        fun i(name: String) = getInt(getColumnIndexOrThrow(name))
        return SalesIQChat(s("CONVID"), s("CHATID"), s("VISITORID"), l("TIME"), i("STATUS")).apply {
            pkid = s("PKID"); question = s("QUESTION"); draft = s("DRAFT"); deptid = s("DEPTID")
            departmentName = s("DEPTNAME"); attenderName = s("ATTENDER"); attenderEmail = s("ATTENDER_EMAIL")
            attenderid = s("ATTENDER_ID"); attenderImgkey = s("ATTENDER_IMGKEY"); rchatid = s("RCHATID"); visitid = s("VISITID")
            lastmsgtime = l("LASTMSGTIME"); queuePosition = i("QUEUEPOSITION"); queueStartTime = l("QUEUESTARTTIME")
            queueEndTime = i("QUEUEENDTIME"); timerStartTime = l("TIMERSTARTTIME"); timerEndTime = i("TIMERENDTIME")
            waitingTimerStartTime = l("WAITINGTIMERSTARTTIME"); isBotAttender = i("ISBOTATTENDER") == 1
            unreadCount = i("UNREAD")
        }
    }

    /** Deletes rows of the table that [uri] names. */
    @JvmStatic
    fun delete(resolver: ContentResolver?, uri: Uri, where: String?, args: Array<String?>?): Int =
        database().delete(uri.lastPathSegment, where, args)

    /** Deletes the chat and its messages; [deleteMessages] false keeps the messages. */
    @JvmStatic
    fun deleteConversation(resolver: ContentResolver?, visitorId: String?, chatId: String?, deleteMessages: Boolean, notify: Boolean) {
        chatId ?: return
        // Deletes every conversation row with this chat id; the message rows go only when
        // deleteMessages is true.
        database().delete(ChatConversation.TABLE, "CHATID=?", arrayOf(chatId))
        if (deleteMessages) database().delete(ChatMessages.TABLE, "CHATID=?", arrayOf(chatId))
    }

    /**
     * Sets deleteMessages to true, so the chat's messages are deleted too.
     */
    @JvmStatic
    fun deleteConversation(resolver: ContentResolver?, visitorId: String?, chatId: String?) =
        deleteConversation(resolver, visitorId, chatId, true, true)

    /** Clears the end-chat timer of the chat, off the main thread. */
    @JvmStatic
    fun endChatTimerAsync(chatId: String?) {
        chatId ?: return
        // A null chatId does nothing; the update runs on MobilistenCoroutine.applicationScope with
        // the IO dispatcher, not on a screen's scope.
        MobilistenCoroutine.applicationScope.launch(Dispatchers.IO) {
            // Both timers are written as zero, not as null.
            val values = ContentValues().apply { put("TIMERSTARTTIME", 0L); put("TIMERENDTIME", 0) }
            database().update(ChatConversation.TABLE, values, "CHATID=?", arrayOf(chatId))
        }
    }
}
