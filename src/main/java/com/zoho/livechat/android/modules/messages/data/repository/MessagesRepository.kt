/*
 * Stores each message as its full Gson JSON, plus chat id, message id and server time columns used
 * for filtering and sorting. Every read goes through query, which orders by server time and then
 * message id, both descending, and parses each row back. That sort alone decides list order and
 * which message counts as newest.
 */
package com.zoho.livechat.android.modules.messages.data.repository

import android.app.Application
import android.content.ContentValues
import com.google.gson.Gson
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract.ChatMessages

/** The messages of all chats, kept in the local store as JSON rows keyed by chat and message id. */
internal class MessagesRepository private constructor(application: Application) {
    private val gson = Gson()

    fun save(message: Message) {
        val values = ContentValues().apply {
            put("CHATID", message.chatId); put("MSGID", message.id); put("TIME", message.serverTime); put("DATA", gson.toJson(message))
        }
        // A row that conflicts with an existing one replaces it instead of failing the insert.
        CursorUtility.database().insertWithOnConflict(ChatMessages.TABLE, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The chat's messages, newest first. */
    fun getMessages(chatId: String): List<Message> = query("CHATID=?", arrayOf(chatId))

    fun getMessage(chatId: String, messageId: String): Message? =
        query("CHATID=? AND MSGID=?", arrayOf(chatId, messageId)).firstOrNull()

    /**
     * Returns the number of rows removed, which is 0 when nothing matched.
     */
    fun delete(chatId: String, messageId: String) =
        CursorUtility.database().delete(ChatMessages.TABLE, "CHATID=? AND MSGID=?", arrayOf(chatId, messageId))

    /** The newest message of every chat. */
    fun getLastMessages(): SalesIQResult<List<Message>> = runCatching {
        // groupBy keeps the newest-first order inside each group, so first() is each chat's newest
        // message. Chat A rows at times 5 and 9 yield the one at 9.
        query(null, null).groupBy { it.chatId }.map { it.value.first() }
    }.toSalesIQResult()

    private fun query(where: String?, args: Array<String>?): List<Message> =
        CursorUtility.database().query(ChatMessages.TABLE, arrayOf("DATA"), where, args, null, null, "TIME DESC, MSGID DESC").use { cursor ->
            buildList { while (cursor.moveToNext()) add(gson.fromJson(cursor.getString(0), Message::class.java)) }
        }

    companion object {
        private var instance: MessagesRepository? = null

        @Synchronized
        fun getInstance(application: Application) = instance ?: MessagesRepository(application).also { instance = it }
    }
}
