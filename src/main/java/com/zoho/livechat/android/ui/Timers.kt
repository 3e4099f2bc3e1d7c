package com.zoho.livechat.android.ui

import android.os.CountDownTimer
import com.zoho.livechat.android.ui.listener.ChatWaitingTimerListener
import com.zoho.livechat.android.ui.listener.EndChatTimerListener
import com.zoho.livechat.android.ui.listener.QueueTimerListener

/** Counts down the seconds until an idle chat ends; ticks give the seconds left. */
class EndChatTimer(millisInFuture: Long, interval: Int) : CountDownTimer(millisInFuture, interval.toLong()) {
    private val listeners = mutableListOf<EndChatTimerListener>()
    fun addListener(listener: EndChatTimerListener) { listeners += listener }
    override fun onTick(millisUntilFinished: Long) = listeners.forEach { it.onTick((millisUntilFinished / 1000).toInt()) }
    override fun onFinish() = listeners.forEach { it.onFinish() }
}

/** Counts down the expected wait in the queue; ticks give the milliseconds left. */
class QueueTimer(millisInFuture: Long, interval: Int) : CountDownTimer(millisInFuture, interval.toLong()) {
    private val listeners = mutableListOf<QueueTimerListener>()
    fun addListener(listener: QueueTimerListener) { listeners += listener }
    override fun onTick(millisUntilFinished: Long) = listeners.forEach { it.onQueueTick(millisUntilFinished) }
    override fun onFinish() = listeners.forEach { it.onQueueFinish() }
}

/** Counts down how long the visitor of [chatId] waits for an operator. */
class ChatWaitingTimer(val chatId: String?, millisInFuture: Long, interval: Int) : CountDownTimer(millisInFuture, interval.toLong()) {
    private val listeners = mutableListOf<ChatWaitingTimerListener>()
    fun addListener(listener: ChatWaitingTimerListener) { listeners += listener }
    override fun onTick(millisUntilFinished: Long) = listeners.forEach { it.onWaitingTimerTick(millisUntilFinished) }
    override fun onFinish() = listeners.forEach { it.onWaitingTimerFinish() }
}
