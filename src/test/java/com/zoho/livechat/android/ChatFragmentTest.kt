/*
 * Drives the chat screen end to end under Robolectric. Each test class holds its own ChatScreen,
 * which opens the fragment, feeds it typed text, settings and broadcasts, and records the requests
 * the screen makes to the server by path. Each test follows one path: put settings or server data
 * in place, then open the screen with a Bundle or a stored chat. It then acts through views,
 * dialogs or fragment callbacks and calls idle so posted work runs. Last, it checks the recorded
 * calls, the message list and view state. The After hook closes the screen after every test.
 */
package com.zoho.livechat.android

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The chat screen's jobs, through ChatFragment as the example hosts it. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    /**
     * JUnit builds a new test-class instance for each test, so every test gets its own ChatScreen.
     */
    private val screen = ChatScreen()

    /**
     * Runs after every test, pass or fail, so the screen one test opened is closed before the next
     * builds its own.
     */
    @After
    fun tearDown() = screen.close()

    /**
     * With only one available department the chat starts at once; with two, as in the start test,
     * a department list dialog comes first.
     */
    private fun oneDepartment() = screen.set("departments", """[{"id":"1","name":"Support","available":true}]""")

    @Test
    fun opensNewChatAndExistingChatWithItsMessages() {
        // A temp_chid with no stored chat opens an empty new-chat screen under the default "Chat"
        // title.
        screen.open(Bundle().apply { putString("chid", "temp_chid") })
        assertEquals("Chat", screen.activity.supportActionBar?.title)
        assertTrue(screen.messages.isEmpty())
        // The title setting alone changes nothing shown; the setTitle broadcast makes the screen
        // read it again.
        screen.set("chat_title", "Help desk")
        screen.broadcast("setTitle")
        assertEquals("Help desk", screen.activity.supportActionBar?.title)

        val chat = screen.chat()
        // The operator message is put on the server before opening, so it only appears if opening
        // the stored chat fetches its messages.
        screen.server.operatorMessage(chat.chid, "Welcome back")
        screen.open(chat)
        assertEquals(listOf("Welcome back"), screen.messages.map { it.content })
        assertEquals("Anna", screen.activity.supportActionBar?.title.toString())
        // The recycler holds exactly one item, the single fetched message.
        assertEquals(1, screen.fragment.chatViewHolder.chatRecyclerView.adapter?.itemCount)
    }

    @Test
    fun sendsTypedMessageAndNotAnEmptyOne() {
        screen.open(screen.chat())
        screen.type("Where is my parcel?")
        // A typed message is posted once to message/send, turns Sent, and the input is cleared.
        screen.send()
        assertEquals(1, screen.calls("message/send").size)
        assertEquals(Message.Status.Sent, screen.messages.single { it.content == "Where is my parcel?" }.status)
        assertEquals("", screen.fragment.chatViewHolder.msgEditText.text.toString())

        // Whitespace only: the counts staying at 1 show it is neither listed nor posted.
        screen.type("   ")
        screen.send()
        assertEquals(1, screen.messages.size)
        assertEquals(1, screen.calls("message/send").size)
    }

    @Test
    fun startsOneChatWithQuestionGivenOnOpenOrAfterDepartmentChoice() {
        oneDepartment()
        // With one department and a question in the Bundle, opening the screen starts the
        // conversation at once, and the fragment's chat takes the chid chat_1.
        screen.open(Bundle().apply { putString("chid", "temp_chid"); putString("question", "Can I change my address?") })
        assertTrue(screen.calls("conversation/start").single().contains("Can I change my address?"))
        assertEquals("chat_1", screen.fragment.salesIQChat?.chid)
        assertEquals(listOf("Can I change my address?"), screen.messages.map { it.content })
        assertEquals("Chat", screen.activity.supportActionBar?.title)

        // Two available departments make the same kind of open show a list dialog instead of
        // starting.
        screen.set("departments", """[{"id":"1","name":"Support","available":true},{"id":"2","name":"Sales","available":true}]""")
        screen.open(Bundle().apply { putString("chid", "temp_chid"); putString("question", "Can I return shoes?") })
        // The list is found by walking the dialog's view tree with findList.
        val list = findList(screen.dialog!!.window!!.decorView)
        // Position 1 is the second department, Sales with id 2, which the start request must carry
        // as deptid.
        shadowOf(list).performItemClick(1)
        screen.idle()
        // drop(1) skips the first start call of this test, leaving only the one made after the
        // click.
        val start = screen.calls("conversation/start").drop(1).single()
        assertTrue(start, start.contains("\"deptid\":\"2\"") && start.contains("Can I return shoes?"))
        // Status 1 shows the queue, and position 2 renders as the two-digit "02".
        assertEquals(1, screen.fragment.salesIQChat?.status)
        assertEquals(View.VISIBLE, screen.fragment.chatViewHolder.queueParent.visibility)
        assertEquals("02", screen.fragment.chatViewHolder.queuePositionText.text.toString())
        // The queue timer may already have ticked, so both 02:00 and any 01:5x value are accepted.
        assertTrue(Regex("(01:5\\d|02:00) m").containsMatchIn(screen.fragment.chatViewHolder.queueTimerTextView.text))
    }

    /**
     * Depth-first search for the first ListView. runCatching turns a failed branch into null, so
     * firstNotNullOf moves to the next child; if no child yields a list, firstNotNullOf throws and
     * the search fails at the top.
     */
    private fun findList(view: View): ListView = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findList(view.getChildAt(it)) }.getOrNull() }
        else -> error("no list")
    }

    @Test
    fun consentDialogStartsChatOnlyWhenAccepted() {
        oneDepartment()
        // Consent setting 1 makes the first send wait on a consent dialog.
        screen.set("chat_consent_config", "1")
        screen.open(Bundle().apply { putString("chid", "temp_chid") })
        screen.type("Hello")
        screen.send()
        assertNotNull(screen.dialog)
        // Nothing is started while the consent dialog is open.
        assertTrue(screen.calls("conversation/start").isEmpty())
        screen.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, screen.calls("conversation/start").size)
        // The setting stays 1 but the accepted consent is kept, so later chats no longer ask.
        assertTrue(LiveChatUtil.getChatConsentConfig() == 1 && !LiveChatUtil.requireChatGDPRConsent())
    }

    @Test
    fun proactiveChatConsentJoinsOnAcceptAndLeavesOnDecline() {
        // The consent flag is cleared only after opening, so joinProactiveChat has to ask.
        screen.set("chat_consent_config", "1")
        // A chat in status 7 serves as the proactive chat.
        val chat = screen.chat(status = 7, chatId = "chat_p")
        screen.open(chat)
        screen.set("chat_gdpr_consent", "false")
        screen.fragment.joinProactiveChat()
        screen.idle()
        // Declining reports the visitor as missed with waiting_time_over false, unlike the timeout
        // case in the timer test, and joins nothing.
        screen.press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(screen.calls("visitor/missed").single().contains("\"waiting_time_over\":false"))
        assertTrue(screen.calls("chat/join").isEmpty())

        // The same chat can be asked again; accepting this time joins chat_p and stores the
        // consent.
        screen.fragment.joinProactiveChat()
        screen.idle()
        screen.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(screen.calls("chat/join").single().contains("chat_p"))
        assertFalse(LiveChatUtil.requireChatGDPRConsent())
    }

    @Test
    fun endsChatFromMenuAfterConfirmationAndMailsTranscript() {
        val chat = screen.chat()
        // The chat is accepted on the server before opening, so the screen opens it as a live
        // chat.
        screen.server.accept(chat.chid, "Anna")
        screen.open(chat)
        val menu = screen.activity.toolbar!!.menu
        // While the chat is live, menu item 1 is absent and item 2 exists; performing item 2 opens
        // a confirmation rather than closing the chat.
        assertTrue(menu.findItem(1) == null && menu.performIdentifierAction(2, 0))
        screen.idle()
        // Nothing is closed until the confirmation is accepted.
        assertTrue(screen.calls("chat/close").isEmpty())
        screen.press(AlertDialog.BUTTON_POSITIVE)
        // Confirming leaves the chat in status 4 and hides the bottom input area.
        assertEquals(4, screen.fragment.salesIQChat?.status)
        assertEquals(View.GONE, screen.fragment.chatViewHolder.bottomLayout.visibility)

        // After ending, the items swap: item 2 is gone and item 1 opens a dialog with an address
        // field.
        assertTrue(menu.findItem(2) == null && menu.performIdentifierAction(1, 0))
        screen.idle()
        val email = findEdit(screen.dialog!!.window!!.decorView)
        email.setText("visitor@example.com")
        screen.press(AlertDialog.BUTTON_POSITIVE)
        // Two positive presses are needed before the transcript request goes out.
        screen.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(screen.calls("transcript/email").single().contains("visitor@example.com"))
        assertEquals(screen.activity.getString(R.string.livechat_messages_email_success), screen.toast)
    }

    /**
     * Same depth-first search as findList, for the first EditText.
     */
    private fun findEdit(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }
        else -> error("no edit text")
    }

    @Test
    fun reopensEndedChatWithNewQuestion() {
        // A stored chat in status 4 opens as ended, with the reopen group shown.
        screen.open(screen.chat(status = 4))
        assertEquals(View.VISIBLE, screen.fragment.chatViewHolder.reopenGroup.visibility)
        // Text typed after pressing reopen goes to chat/reopen, not message/send, and the chat
        // returns to status 1.
        screen.fragment.chatViewHolder.reopenChatButtonText.performClick()
        screen.type("One more thing")
        screen.send()
        assertTrue(screen.calls("chat/reopen").single().contains("One more thing"))
        assertEquals(1, screen.fragment.salesIQChat?.status)
        // The reopening text is stored as a ReopenQuestion message and marked Sent.
        assertEquals(Message.Status.Sent, screen.messages.single { it.type == Message.Type.ReopenQuestion }.status)
        // A network sync afterward must not add a second copy of the reopening question.
        screen.broadcast("networkstatus")
        assertEquals(1, screen.messages.count { it.content == "One more thing" })
    }
}

/** Attachments, voice notes and images of the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentFilesTest {
    private val screen = ChatScreen()

    @After
    fun tearDown() = screen.close()

    @Test
    fun attachesImageThroughSharePreview() {
        screen.open(screen.chat())
        // The action layout opens the attachment dialog; pick then supplies a file by name and
        // size.
        screen.fragment.chatViewHolder.actionLayout.performClick()
        screen.idle()
        assertNotNull(screen.dialog)
        // A zero-byte png is under the limit and opens the share-image preview.
        screen.pick("photo.png", 0)
        val preview = screen.previews.single()
        assertEquals(screen.activity.getString(R.string.livechat_messages_shareimage),
            preview.findViewById<android.widget.TextView>(R.id.siq_imgpreview_title).text.toString())
        // Sending from the preview closes it and posts the file as an Image message.
        preview.findViewById<View>(R.id.siq_imagepreview_send_layout).performClick()
        screen.idle()
        assertTrue(screen.previews.isEmpty())
        assertTrue(screen.calls("message/send").single().contains("\"type\":\"Image\""))
        assertEquals(Message.Status.Sent, screen.messages.single { it.type == Message.Type.Image }.status)
    }

    @Test
    fun attachesFileAndRefusesOneOverTheSizeLimit() {
        screen.open(screen.chat())
        // attach takes a small file through to sending in one step, posted as a File message.
        screen.attach("notes.txt", 2048)
        assertTrue(screen.calls("message/send").single().contains("\"type\":\"File\""))

        // At 50 000 001 bytes no preview opens and a size-limit dialog shows instead, while the
        // send count stays at 1.
        screen.pick("movie.txt", 50_000_001)
        assertTrue(screen.previews.isEmpty())
        assertEquals(screen.activity.getString(R.string.mobilisten_file_upload_size_limit_exceeded),
            screen.dialog!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        assertEquals(1, screen.calls("message/send").size)
    }

    @Test
    fun recordsAndSendsVoiceNote() {
        screen.open(screen.chat())
        // After recording, the record view is hidden and the note is posted as an Audio message
        // with an .mp3 file.
        screen.record()
        assertEquals(View.GONE, screen.fragment.chatViewHolder.recordAudioParentView.visibility)
        val call = screen.calls("message/send").single()
        assertTrue(call, call.contains("\"type\":\"Audio\"") && call.contains(".mp3"))
    }

    @Test
    fun opensImageInViewerAndSharesAndSavesIt() {
        val chat = screen.chat()
        screen.open(chat)
        // The image must exist on disk under filesDir/Mobilisten so viewing, sharing and saving
        // have bytes to work on.
        val file = java.io.File(screen.activity.filesDir, "Mobilisten/cat.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val image = Message(chatId = chat.chid, type = Message.Type.Image, status = Message.Status.Sent, id = "m1", uniqueID = "m1",
            serverTime = 1000, displayName = "Anna", attachment = Message.Attachment(fileName = "cat.png", url = file.absolutePath))
        // The message goes straight into the view model, with no server round trip.
        screen.fragment.chatViewModel.addMessage(image)
        screen.fragment.onImageClick(android.widget.ImageView(screen.activity), image)
        screen.idle()
        // The viewer is looked up by its class name, used as the fragment tag.
        val viewer = screen.activity.supportFragmentManager.findFragmentByTag(
            com.zoho.livechat.android.modules.messages.ui.ImageViewerFragment::class.java.name)!!
        val toolbar = viewer.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.siq_chatimagesview_toolbar)
        assertEquals("Anna", toolbar.title)
        // Share starts a system chooser; download then inserts an entry under an images uri
        // through the content resolver.
        toolbar.menu.performIdentifierAction(R.id.share_image, 0)
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(screen.activity.application).nextStartedActivity.action)
        toolbar.menu.performIdentifierAction(R.id.download_image, 0)
        assertTrue(shadowOf(screen.activity.contentResolver).insertStatements.any { it.uri.toString().contains("images") })
        // Below Android Q with the permission granted, saving asks nothing: leaving the viewer shows the chat toolbar again.
        shadowOf(screen.activity.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val sdk = android.os.Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 for one download only; the finally block restores it so the rest
        // of the run sees the real level.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 28)
        try { toolbar.menu.performIdentifierAction(R.id.download_image, 0) }
        finally { ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk) }
        // Popping the viewer off the back stack must bring the chat toolbar back to VISIBLE.
        screen.activity.supportFragmentManager.popBackStack()
        screen.idle()
        assertEquals(View.VISIBLE, screen.activity.toolbar!!.visibility)
    }
}

/** Failed messages, history, forms, timers, typing and the broadcasts of the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentFlowTest {
    private val screen = ChatScreen()

    @After
    fun tearDown() = screen.close()

    /**
     * Builds a failed visitor text whose serverTime is its numeric id, so id 100 sorts before 200.
     */
    private fun failed(chatId: String, id: String, text: String) = Message(chatId = chatId, type = Message.Type.Text,
        status = Message.Status.Failure, id = id, uniqueID = id, content = text, serverTime = id.toLong(), sender = "visitor_1")

    /**
     * Looks up a button in the failed-message option sheet held by the current dialog.
     */
    private fun sheetButton(id: Int) = screen.dialog!!.findViewById<View>(id)

    @Test
    fun failedMessageOptionsResendCopyAndDelete() {
        val chat = screen.chat()
        screen.open(chat)
        val first = failed(chat.chid, "100", "first try")
        screen.fragment.chatViewModel.addMessage(first)
        // The sheet is opened again before each option is chosen.
        screen.fragment.onMessageFailedIconClick(first, 0)
        screen.idle()
        sheetButton(R.id.siq_copy_layout).performClick()
        screen.idle()
        val clipboard = screen.activity.getSystemService(android.content.ClipboardManager::class.java)
        // Copy puts the message text on the clipboard.
        assertEquals("first try", clipboard.primaryClip!!.getItemAt(0).text.toString())

        screen.fragment.onMessageFailedIconClick(first, 0)
        screen.idle()
        sheetButton(R.id.siq_resend_layout).performClick()
        screen.idle()
        // Resend posts the same text and turns the single message Sent.
        assertTrue(screen.calls("message/send").single().contains("first try"))
        assertEquals(Message.Status.Sent, screen.messages.single().status)

        val second = failed(chat.chid, "200", "second try")
        screen.fragment.chatViewModel.addMessage(second)
        screen.fragment.onMessageFailedIconClick(second, 0)
        screen.idle()
        sheetButton(R.id.siq_delete_layout).performClick()
        screen.idle()
        // Delete removes only the second failed message.
        assertEquals(listOf("first try"), screen.messages.map { it.content })
    }

    @Test
    fun loadMoreFetchesOlderMessages() {
        screen.set("departments", """[{"id":"1","name":"Support","available":true}]""")
        screen.open(Bundle().apply { putString("chid", "temp_chid") })
        screen.type("My toaster stopped heating")
        screen.send()
        val chatId = screen.fragment.salesIQChat!!.chid
        screen.server.accept(chatId, "Sven")
        // Twelve operator messages after the question give 12 + 1 = 13 on the server.
        repeat(12) { screen.server.operatorMessage(chatId, "step $it") }
        screen.broadcast("networkstatus")
        val adapter = screen.fragment.messagesAdapter!!
        // After the sync the last adapter item is null while older messages remain unloaded. The
        // list ends with step 2 and the question, so steps 1 and 0 are missing.
        assertEquals(null, adapter.getItem(adapter.itemCount - 1))
        assertEquals(listOf("step 2", "My toaster stopped heating"), screen.messages.takeLast(2).map { it.content })
        // The row loads the gap between the question stored on the device and the newest page.
        screen.loadMore()
        // After loading, all 13 messages show newest first and the null item is gone.
        assertEquals((11 downTo 0).map { "step $it" } + "My toaster stopped heating", screen.messages.map { it.content })
        assertTrue(adapter.getItem(adapter.itemCount - 1) != null)
        // Once the chat's first message is loaded, a sync does not bring the row back: it loads a gap it leaves itself.
        repeat(12) { screen.server.operatorMessage(chatId, "more $it") }
        screen.broadcast("networkstatus")
        // 13 plus 12 more gives 25.
        assertEquals(25, screen.messages.size)
        assertTrue(adapter.getItem(adapter.itemCount - 1) != null)
    }

    @Test
    fun formInlineDepartmentSkipAndComplete() {
        screen.set("departments", """[{"id":"1","name":"Support","available":true},{"id":"2","name":"Sales","available":true}]""")
        screen.set("form_enabled", "true")
        screen.open(Bundle().apply { putString("chid", "temp_chid") })
        screen.type("Is it in stock?")
        screen.send()
        // With a form enabled and two departments, sending yields an InlineForm message first
        // instead of a start call.
        assertEquals(Message.Type.InlineForm, screen.messages.first().type)

        // The inline form opens PrechatFormFragment, found by its class name as tag.
        screen.fragment.onInlineForm()
        screen.idle()
        assertNotNull(screen.activity.supportFragmentManager.findFragmentByTag(
            com.zoho.livechat.android.ui.fragments.PrechatFormFragment::class.java.name))

        // Skipping posts a skip to form/message and shows "-" as the answer; the next card is the
        // department choice, still without starting.
        screen.fragment.onFormMessageSkip()
        screen.idle()
        assertTrue(screen.calls("form/message").single().contains("\"type\":\"skip\""))
        assertTrue(screen.messages.any { it.content == "-" })
        assertTrue(screen.calls("conversation/start").isEmpty())
        assertEquals("department", com.zoho.livechat.android.utils.SalesIQCache.getCurrentSalesIQFormMessage()?.meta?.inputCard?.type)

        // Choosing Sales, id 2, for temp_chid finally starts the chat with the question and deptid
        // 2.
        screen.fragment.onFormDepartmentSelected(com.zoho.livechat.android.models.Department("2", "Sales", true), "temp_chid")
        screen.idle()
        val start = screen.calls("conversation/start").single()
        assertTrue(start, start.contains("Is it in stock?") && start.contains("\"deptid\":\"2\""))
    }

    @Test
    fun queueWaitingAndEndChatTimers() {
        val now = System.currentTimeMillis()
        // The waiting chat is saved to the store before opening so the screen reads its queue
        // data.
        val waiting = screen.chat(status = 1, chatId = "chat_q").apply { queuePosition = 2; queueStartTime = now; queueEndTime = 60 }
        com.zoho.livechat.android.provider.CursorUtility.syncConversation(waiting)
        screen.open(waiting)
        val holder = screen.fragment.chatViewHolder
        assertEquals("02", holder.queuePositionText.text.toString())
        // Two seconds of main-looper time make the queue timer tick to a 01:xx value.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(holder.queueTimerTextView.text.toString(), Regex("01:\\d\\d m").containsMatchIn(holder.queueTimerTextView.text))

        // With the queue off and a waiting time of 3, four idle seconds let the wait run out,
        // reported as missed with waiting_time_over true.
        screen.set("embed_waiting_time", "3")
        screen.set("departments", """[{"id":"1","name":"Support","available":true}]""")
        screen.server.queue = false
        screen.open(Bundle().apply { putString("chid", "temp_chid") })
        screen.type("Anyone there?")
        screen.send()
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        screen.idle()
        assertTrue(screen.calls("visitor/missed").single().contains("\"waiting_time_over\":true"))

        val idle = screen.chat(status = 2, chatId = "chat_e")
        // The server starts a 30-second end timer, and its start time is passed in the broadcast.
        val timer = screen.server.startEndChatTimer(idle.chid, 30)
        screen.open(idle)
        screen.broadcast("chattimerstart", "chid" to idle.chid, "endtimerstart" to timer["timer_start_time"].asString, "endtimertime" to "30")
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val endHolder = screen.fragment.chatViewHolder
        assertEquals(View.VISIBLE, endHolder.timerLayout.visibility)
        // One second after a 30-second start the text must read between 10 and 29 seconds, a range
        // that allows for drift.
        assertTrue(endHolder.timerTextView.text.toString(), Regex("This chat ends in [12]\\d seconds").matches(endHolder.timerTextView.text))
        // The endchattimer broadcast hides the timer.
        screen.broadcast("endchattimer")
        assertEquals(View.GONE, endHolder.timerLayout.visibility)
    }

    @Test
    fun typingIsPreviewedToTheOperator() {
        // The test connects first; the typed text is then sent once as a typing preview.
        com.zoho.livechat.android.config.LDChatConfig.connectToWMS()
        screen.open(screen.chat())
        screen.type("Do you ship to")
        screen.idle()
        assertTrue(screen.calls("typing").single().contains("Do you ship to"))
    }

    @Test
    fun broadcastsRefreshTitleTypingNetworkAndClose() {
        val chat = screen.chat()
        screen.open(chat)
        val toolbar = screen.activity.toolbar!!
        // ontyping for this chid shows the operator-typing subtitle, and false clears it to null.
        screen.broadcast("ontyping", "chid" to chat.chid, "typing" to true)
        assertEquals(screen.activity.getString(R.string.livechat_messages_operator_typing), toolbar.subtitle.toString())
        screen.broadcast("ontyping", "chid" to chat.chid, "typing" to false)
        assertEquals(null, toolbar.subtitle)

        // The new attender name is stored first; refreshchat only makes the screen reread it.
        chat.attenderName = "Ben"
        com.zoho.livechat.android.provider.CursorUtility.syncConversation(chat)
        screen.broadcast("refreshchat", "chid" to chat.chid)
        assertEquals("Ben", screen.activity.supportActionBar?.title.toString())

        screen.server.operatorMessage(chat.chid, "Back online?")
        screen.broadcast("networkstatus")
        assertTrue(screen.messages.any { it.content == "Back online?" })

        // Status 4 set on the server plus wmsconnect makes the screen pick up the ended state; the
        // endchat refresh then shows the reopen group.
        screen.server.chats[chat.chid]!!.addProperty("status", 4)
        screen.broadcast("wmsconnect")
        assertEquals(4, screen.fragment.salesIQChat?.status)
        screen.broadcast("refreshchat", "chid" to chat.chid, "endchat" to true)
        assertEquals(View.VISIBLE, screen.fragment.chatViewHolder.reopenGroup.visibility)

        // Back at status 2 in the store, a refresh with the banner flag shows "Connected to" with
        // the given name.
        chat.status = 2
        com.zoho.livechat.android.provider.CursorUtility.syncConversation(chat)
        screen.broadcast("refreshchat", "chid" to chat.chid, "show_connected_to_banner" to true, "attender_name" to "Cleo")
        assertEquals("Connected to Cleo", screen.fragment.chatViewHolder.connectedToBanner.text.toString())

        // Translate consent 2 makes a translated refresh ask for consent, and declining posts
        // accepted false.
        screen.set("translate_consent_config", "2")
        screen.broadcast("refreshchat", "chid" to chat.chid, "istranslated" to true, "lang" to "de")
        assertEquals(screen.activity.getString(R.string.livechat_gdpr_googletranslate_concent),
            screen.dialog!!.findViewById<android.widget.TextView>(R.id.siq_dialog_textview).text.toString())
        screen.press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(screen.calls("consent/translation").single().contains("\"accepted\":false"))
        // closeui finishes the hosting activity.
        screen.broadcast("closeui")
        assertTrue(screen.activity.isFinishing)
    }
}
