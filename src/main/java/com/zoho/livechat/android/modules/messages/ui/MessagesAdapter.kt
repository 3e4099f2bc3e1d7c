/*
 * Binds a list of messages to rows built in code, with a null entry for each loading row. Each row
 * is an image view and a text view in a horizontal LinearLayout. The list is replaced as a whole,
 * either silently by updateData or with change animations by updateDataWithDiffUtil. Each bind
 * clears the row's click handlers and sets new ones that route taps by message state. A loading
 * row's tap asks the listener to load more from the oldest message before the first sequence gap.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.ui.listener.MessagesItemClickListener
import com.zoho.livechat.android.ui.listener.MessagesWidgetListener
import com.zoho.livechat.android.utils.LiveChatUtil
import java.io.File

/**
 * The rows of the chat: one per message, newest first; a null item is a loading row. Taps go to
 * the [itemClickListener]: images open, a failed message offers its options, a loading row loads more.
 */
internal class MessagesAdapter(
    private var messages: List<Message?>,
    var salesIQChat: SalesIQChat?,
    private val reverseLayout: Boolean,
    private val itemClickListener: MessagesItemClickListener,
) : RecyclerView.Adapter<MessagesAdapter.Holder>() {
    class Holder(val row: LinearLayout, val text: TextView, val image: ImageView) : RecyclerView.ViewHolder(row)

    private var widgetListener: MessagesWidgetListener? = null

    fun setWidgetListener(listener: MessagesWidgetListener) { widgetListener = listener }

    /**
     * The var's own JVM setter is already named setSalesIQChat, so this function takes the JVM
     * name updateSalesIQChat to avoid a clashing signature.
     */
    @JvmName("updateSalesIQChat")
    fun setSalesIQChat(chat: SalesIQChat?) { salesIQChat = chat }

    /**
     * Swaps the list without notifying the RecyclerView, so the caller must notify it.
     */
    fun updateData(data: List<Message?>) { messages = data }

    fun updateDataWithDiffUtil(data: List<Message?>) {
        val old = messages
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = data.size
            // Items match by id; two loading rows also match, because both ids are null.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition]?.id == data[newPosition]?.id
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == data[newPosition]
        })
        // Set before dispatch, so the rebinds that dispatchUpdatesTo triggers read the new list.
        messages = data
        diff.dispatchUpdatesTo(this)
    }

    fun getItem(position: Int) = messages[position]

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val padding = DeviceConfig.dpToPx(8f)
        val text = TextView(parent.context).apply { setPadding(padding, padding, padding, padding) }
        val image = ImageView(parent.context)
        val row = LinearLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(image)
            addView(text)
        }
        return Holder(row, text, image)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        // Holders are recycled, so an earlier row's handlers are removed before any new ones are
        // set.
        holder.row.setOnClickListener(null)
        holder.row.setOnLongClickListener(null)
        if (message == null) {
            holder.text.text = "…"
            holder.image.setImageDrawable(null)
            // More is loaded before the oldest message of the unbroken run of sequences from the newest: a message stored on the
            // device (the question) may lie before a gap that a sync left.
            val loaded = messages.filterNotNull()
            // Example, newest first, with sequences 50, 49, 48, 10, 1: the pair (48, 10) breaks
            // the run, so loading starts from 48. With 50, 49, 48 there is no break, and loading
            // starts from the last row, 48. A newer message with sequence 1, or with none, never
            // counts as a break.
            val oldest = loaded.zipWithNext().firstOrNull { (newer, older) -> newer.sequenceId?.let { it > 1L && older.sequenceId != it - 1 } == true }?.first
            (oldest ?: loaded.lastOrNull())?.let { from -> holder.row.setOnClickListener { itemClickListener.onLoadMoreClick(from) } }
            return
        }
        // A null sender is never counted as the visitor's.
        val mine = message.sender != null && message.sender == LiveChatUtil.getAnnonID()
        holder.row.gravity = if (mine) android.view.Gravity.END else android.view.Gravity.START
        holder.text.text = message.attachment?.fileName ?: message.content
        val file = message.attachment?.url?.let(::File)
        // The file is decoded in full on the binding thread at every bind; a file that fails to
        // decode shows no image.
        holder.image.setImageBitmap(if (message.type == Message.Type.Image && file != null) BitmapFactory.decodeFile(file.absolutePath) else null)
        holder.row.setOnClickListener {
            // A failed message takes the tap even when it is an image or a file.
            when {
                message.status == Message.Status.Failure -> itemClickListener.onMessageFailedIconClick(message, holder.bindingAdapterPosition)
                message.type == Message.Type.Image -> itemClickListener.onImageClick(holder.image, message)
                file != null -> itemClickListener.onFileClick(file)
            }
        }
        // Returns true, so the long click is consumed and no tap follows it.
        holder.row.setOnLongClickListener { itemClickListener.onMessageLongClick(message); true }
    }
}
