/*
 * Runs the chat library's chat screen inside a Robolectric test: it builds a ChatActivity, adds a
 * ChatFragment to it, and puts a server object behind it that records every call it receives. The
 * init block must run first. It creates the content providers the app would create on start,
 * clears the library's static conversation and form caches, and stores a visitor identity. A
 * caller then usually creates server-side chats with chat(), shows one with open(), and drives the
 * screen with type, send, broadcast, attach, record and press. Every action ends in idle(), so the
 * looper, coroutines and server calls have settled before the next step reads messages, dialog,
 * toast or calls. close() stops the server and closes the local store.
 */
package com.zoho.livechat.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import chatserver.ChatServerStandIn
import com.google.gson.JsonObject
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.ui.ChatFragment
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.SalesIQCache
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * Hosts ChatFragment in a ChatActivity as the chat library's caller does, with the chat server
 * stand-in behind it, and drives it: the example (ChatStart) and the tests go through this.
 */
class ChatScreen {
    /**
     * Started as soon as the object is built, so init and every later step can reach it;
     * server.calls holds one "path body" string per request.
     */
    val server: ChatServerStandIn = ChatServerStandIn.start()
    /**
     * Set only by open(); reading activity or fragment before open() throws because they are still
     * uninitialised.
     */
    lateinit var controller: ActivityController<ChatActivity>
    lateinit var fragment: ChatFragment
    val activity: ChatActivity get() = controller.get()

    init {
        // Android creates the manifest's providers with the app; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java, "net.braretro.mobile.hlx.mobilisteninitprovider")
        // GET_META_DATA loads the provider's manifest meta-data, which FileProvider reads to learn
        // its shareable paths; without it, create() would have no paths and getUriForFile in
        // pick() would fail.
        val files = MobilistenInitProvider.application()!!.packageManager.resolveContentProvider("net.braretro.mobile.hlx.siqfileprovider", PackageManager.GET_META_DATA)!!
        Robolectric.buildContentProvider(FileProvider::class.java).create(files)
        // These caches are static, so they would carry a joined conversation or a half-filled form
        // over from an earlier screen in the same process.
        ConversationsUtil.clearJoinedConversationIdsCache()
        SalesIQCache.setSalesIQForm(null)
        SalesIQCache.setCurrentSalesIQFormMessage(null)
        set("annonid", "visitor_1")
        set("avuid", "avuid_1")
        set("visitor_name", "Visitor")
    }

    /** A setting of the chat library ("siq_session" preferences); the value's form picks its type. */
    fun set(key: String, value: String) {
        // Works on the "siq_session" preferences; the !! means the library must already be set up,
        // which the provider created in init ensures.
        val editor = DeviceConfig.getPreferences()!!.edit()
        // The first matching branch wins: "true"/"false" become a Boolean for any key, so
        // set("form_enabled", "true") stores true; "embed_waiting_time" is always a Long; a number
        // becomes an Int only when the key ends in "config", so set("x_config", "3") stores 3 but
        // set("count", "3") stores the text "3".
        when {
            value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
            key == "embed_waiting_time" -> editor.putLong(key, value.toLong())
            value.toIntOrNull() != null && key.endsWith("config") -> editor.putInt(key, value.toInt())
            else -> editor.putString(key, value)
        }
        // commit() writes synchronously, so a screen opened on the next line already reads the
        // value.
        editor.commit()
    }

    /** A chat that the server and the local store both hold, in [status] (2: with an operator). */
    fun chat(status: Int = 2, chatId: String = "chat_9"): SalesIQChat {
        // With the default chatId "chat_9", the conversation id is "conv_chat_9" and the visitor
        // id is "visitor_chat_9"; the last argument is the chat status given by the caller.
        val chat = SalesIQChat("conv_$chatId", chatId, "visitor_$chatId", System.currentTimeMillis(), status).apply {
            rchatid = chatId
            deptid = "1"
            attenderName = "Anna"
        }
        // Writes the chat into the library's local store, so the screen finds it by chid when it
        // opens.
        CursorUtility.syncConversation(chat)
        // The server's copy holds only chid, visitorid and status; later steps change it in place,
        // for example by setting status to 4.
        server.chats[chatId] = JsonObject().apply {
            addProperty("chid", chatId); addProperty("visitorid", chat.visitorid); addProperty("status", status)
        }
        return chat
    }

    /** Opens the screen of [chat]. */
    fun open(chat: SalesIQChat) = open(Bundle().apply { putString("chid", chat.chid); putString("convID", chat.convID) })

    /** Opens the chat screen with the fragment's arguments. */
    fun open(arguments: Bundle?): ChatScreen {
        // setup() takes the activity through create, start and resume before the fragment is
        // added, just as a running app would.
        controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
        // A null bundle is allowed and leaves the fragment without arguments, which opens the
        // screen without a given chat.
        fragment = ChatFragment().apply { this.arguments = arguments }
        // commitNow adds the fragment synchronously, so its views exist when idle() starts
        // draining the work it posted.
        activity.supportFragmentManager.beginTransaction().add(R.id.siq_chat_container, fragment).commitNow()
        idle()
        return this
    }

    /** Lets the main looper, the coroutines and the server calls finish: no new call for 300 ms. */
    fun idle() {
        // -1 cannot match any list size, so the first round always counts as a change and records
        // the current number of calls.
        var calls = -1
        var quiet = 0
        // Each round drains the main looper and then sleeps 25 ms, so 200 rounds cap the wait at
        // about 5 s.
        for (round in 0 until 200) {
            ShadowLooper.idleMainLooper()
            // A round with no new server call adds to quiet; any new call resets it. Twelve quiet
            // rounds of 25 ms give the 300 ms of silence.
            if (server.calls.size == calls) quiet++ else { quiet = 0; calls = server.calls.size }
            if (quiet >= 12) break
            Thread.sleep(25)
        }
        // Drains the looper once more, because the final sleep may have let background work post
        // results.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Setting the text fires the edit box's text listeners, as typing would; idle() lets anything
     * they start finish.
     */
    fun type(text: String) { fragment.chatViewHolder.msgEditText.setText(text); idle() }

    /**
     * Sends through the send button's click listener, so the path is the one a tap takes.
     */
    fun send() { fragment.chatViewHolder.sendLayout.performClick(); idle() }

    /**
     * The "receivelivechat" action and a "message" extra are what the library's receiver reacts
     * to; the extras are added on top.
     */
    fun broadcast(message: String, vararg extras: Pair<String, Any>) {
        val intent = Intent("receivelivechat").putExtra("message", message)
        // Only Boolean extras keep their type; every other value is added as text, so a number 5
        // arrives as the string "5".
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        // A local broadcast reaches only receivers registered in this process with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).sendBroadcast(intent)
        idle()
    }

    /** Presses the load-more row (the list's last row) as the adapter binds it. */
    fun loadMore() {
        // Builds and binds a fresh holder for the last position instead of looking for a laid-out
        // row, so the click does not depend on that row being on screen; it fails when the adapter
        // is null.
        val adapter = fragment.messagesAdapter!!
        // Uses the view type of the last position, so the holder's type matches the row it is
        // bound to; an empty adapter would ask for position -1.
        val row = adapter.createViewHolder(fragment.chatViewHolder.chatRecyclerView, adapter.getItemViewType(adapter.itemCount - 1))
        adapter.bindViewHolder(row, adapter.itemCount - 1)
        row.itemView.performClick()
        idle()
    }

    /**
     * A state flow that has not yet emitted a value reads as an empty list, not null.
     */
    val messages: List<Message> get() = fragment.chatViewModel.messagesStateFlow.value ?: emptyList()

    /**
     * Only the latest dialog is checked, and a dismissed one reads as null, so a step can test
     * "dialog != null" to mean a dialog is on screen.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog in front. */
    fun press(button: Int) { (dialog as AlertDialog).getButton(button).performClick(); idle() }

    /**
     * The text of the most recent toast, even if it was shown by an earlier step.
     */
    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /** Picks the file [name] of [size] bytes (a .png holds a small image) in the screen's file picker. */
    fun pick(name: String, size: Long) {
        // The file goes into the activity's cache directory, which the FileProvider paths must
        // cover for getUriForFile to accept it.
        val file = File(activity.cacheDir, name)
        // setLength makes a zero-filled file of exactly size bytes, for example 30000000 bytes to
        // pass a size limit, without writing its contents.
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        // For a .png, the output stream truncates the file and writes a 4x4 PNG, so the size given
        // is replaced by the small encoded image.
        if (name.endsWith(".png")) file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The fragment must start its picker for a result here; otherwise
        // nextStartedActivityForResult below is null.
        fragment.openFilePicker()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "net.braretro.mobile.hlx.siqfileprovider", file)))
        idle()
    }

    /** The share previews on screen. */
    val previews: List<View> get() = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .filter { it.findViewById<View>(R.id.siq_imagepreview_send_layout) != null }

    /** Picks a file and sends it from its share preview (a file over the size limit gets none, but a dialog). */
    fun attach(name: String, size: Long) {
        // Sends nothing until the preview or the over-limit dialog shows up.
        pick(name, size)
        // Waits up to 400 rounds of 25 ms, about 10 s, because the preview appears only after the
        // picked file has been read in the background.
        for (round in 0 until 400) {
            if (previews.isNotEmpty() || dialog != null) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
        // Clicks only when exactly one preview is showing; with none (a dialog came instead) or
        // several, nothing is sent.
        previews.singleOrNull()?.findViewById<View>(R.id.siq_imagepreview_send_layout)?.performClick()
        idle()
    }

    /** Records a voice note: holds the send button for half a second, the microphone allowed. */
    fun record() {
        // Without the granted RECORD_AUDIO permission, a press on send would not start a
        // recording.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val send = fragment.chatViewHolder.sendLayout
        // Both events use the same point (500, 10), so the finger does not move between press and
        // release; only the time changes, from 0 to 500 ms.
        fragment.onTouch(send, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 10f, 0))
        // Advances the looper clock by 500 ms, so delayed work set off by the press runs as if the
        // button had been held.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // The release at eventTime 500 ends the hold.
        fragment.onTouch(send, MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 500f, 10f, 0))
        idle()
    }

    /** The server calls received for [path], as "path body". */
    fun calls(path: String) = server.calls.filter { it.startsWith("$path ") }

    fun close() {
        // Stops the server before the store is closed, since the store can no longer take writes
        // once it is closed.
        server.stop()
        CursorUtility.close()
    }
}
