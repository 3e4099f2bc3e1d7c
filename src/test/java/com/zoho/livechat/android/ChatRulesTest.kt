/*
 * Checks the rules the chat screen relies on, one per test. These cover the local store keyed by
 * conversation, card-number masking, consent and department settings and the remaining-time count.
 * They also cover how sends and transcript mails fail when the server refuses or is stopped. Most
 * tests call LiveChatUtil, CursorUtility and DepartmentsUtil directly. Those that need an open
 * screen use ChatScreen and change its recorded server state.
 */
package com.zoho.livechat.android

import com.zoho.livechat.android.comm.LiveChatAdapter
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.ChatViewModel
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.utils.DepartmentsUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the chat screen's jobs rest on: the local store, settings, masking, server failures. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val screen = ChatScreen()

    @After
    fun tearDown() = screen.close()

    @Test
    fun storeUpdatesChatByConversationAndDeletesItWithItsMessages() {
        val chat = SalesIQChat("conv_1", "temp_chid", null, 10, 1).apply { question = "Hi" }
        CursorUtility.syncConversation(chat)
        // The second sync keeps conv_1 but changes the chid, so the stored row is updated in
        // place. temp_chid no longer resolves, and the draft, question and status 2 read back
        // under conv_1.
        chat.chid = "chat_1"; chat.status = 2; chat.draft = "half typed"
        CursorUtility.syncConversation(chat)
        assertNull(LiveChatUtil.getChat("temp_chid"))
        val stored = LiveChatUtil.getChatFromConvID("conv_1")!!
        assertEquals(listOf("chat_1", "half typed", "Hi"), listOf(stored.chid, stored.draft, stored.question))
        assertEquals(2, stored.status)

        screen.open(stored)
        screen.fragment.chatViewModel.addMessage(Message.newInstance("conv_1", null, "chat_1", Message.Type.Text,
            Message.Status.Sent, 20, "20", "kept?", 20, 20, "visitor_1", "Visitor"))
        // Deleting by chid removes the chat, and a refresh of its messages then finds none, so the
        // message went with it.
        CursorUtility.deleteConversation(null, null, "chat_1", true, false)
        assertNull(LiveChatUtil.getChat("chat_1"))
        screen.fragment.chatViewModel.setAndRefreshCurrentConversationData("conv_1", "chat_1")
        screen.idle()
        assertTrue(screen.messages.isEmpty())
    }

    @Test
    fun cardNumbersAreFoundAndMaskedButForTheLastFourDigits() {
        // Sixteen digits in groups of four count as a card number and all but the last group turn
        // to X; a five-digit order number does not match.
        assertTrue(LiveChatUtil.hasCreditCardNumberOccurence("pay with 4111 1111 1111 1234 please"))
        assertFalse(LiveChatUtil.hasCreditCardNumberOccurence("order 12345 shipped"))
        assertEquals("pay with XXXX XXXX XXXX 1234 please", LiveChatUtil.getMaskedMessage("pay with 4111 1111 1111 1234 please"))
    }

    @Test
    fun consentAndDepartmentsFollowTheSettings() {
        screen.set("chat_consent_config", "1")
        assertTrue(LiveChatUtil.requireChatGDPRConsent())
        screen.set("chat_gdpr_consent", "true")
        assertFalse(LiveChatUtil.requireChatGDPRConsent())

        screen.set("departments", """[{"id":"1","name":"Support","available":false},{"id":"2","name":"Sales","available":true}]""")
        // Only available departments pass when the first argument is true; with false both return,
        // and the unavailable one keeps its flag.
        assertEquals(listOf("Sales"), DepartmentsUtil.getValidDepartments(true, null).map { it.name })
        assertEquals(2, DepartmentsUtil.getValidDepartments(false, null).size)
        assertFalse(DepartmentsUtil.getDepartmentEntity("1").isAvailable)
    }

    @Test
    fun timeRemainingCountsDownFromTheStart() {
        val now = com.zoho.livechat.android.config.LDChatConfig.getServerTime()
        // At the start the full 60 remain; with a start 90 000 before now the result is below
        // zero.
        assertEquals(60L, LiveChatUtil.getTimeRemaining(now, 60))
        assertTrue(LiveChatUtil.getTimeRemaining(now - 90_000, 60) < 0)
    }

    @Test
    fun messagesThatTheServerRefusesOrCannotGetAreFailed() {
        val ended = screen.chat(status = 4)
        screen.open(ended)
        // The ended chat refuses sends, so the message ends as Failure.
        screen.fragment.chatViewModel.sendMessage(ended.convID, ended.chid, ended.visitorid!!, "late", Message.Type.Text, "300", null, null)
        screen.idle()
        assertEquals(Message.Status.Failure, screen.messages.single().status)

        // With the server stopped a post returns null, and a send ends as Failure too.
        screen.server.stop()
        assertNull(LiveChatAdapter.post("connect", emptyMap()))
        screen.fragment.chatViewModel.sendMessage(ended.convID, ended.chid, ended.visitorid!!, "offline", Message.Type.Text, "400", null, null)
        screen.idle()
        assertEquals(Message.Status.Failure, screen.messages.first { it.content == "offline" }.status)
    }

    @Test
    fun transcriptThatTheServerRefusesFailsAndOneForAChatItNoLongerHasDeletesIt() {
        val chat = screen.chat(status = 4)
        screen.open(chat)
        // Like findEdit, but returns null instead of throwing when no EditText is found.
        fun edit(view: android.view.View): android.widget.EditText? = view as? android.widget.EditText
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { edit(group.getChildAt(it)) } }
        fun mail(address: String) {
            // Opens the transcript dialog, fills the address and presses positive twice to send.
            screen.fragment.onEmailTranscriptClick()
            screen.idle()
            edit(screen.dialog!!.window!!.decorView)!!.setText(address)
            screen.press(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            screen.press(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
        }
        // An address with a display name is refused, shown as the failure toast.
        mail("Bruno <bruno@example.org>")
        assertEquals(screen.activity.getString(R.string.livechat_messages_email_failure), screen.toast)

        // When the server no longer has the chat, mailing the transcript deletes it from the
        // store.
        screen.server.chats.remove(chat.chid)
        mail("a@b.co")
        assertNull(LiveChatUtil.getChat(chat.chid))
    }
}
