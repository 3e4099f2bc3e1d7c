package com.zoho.livechat.android.ui.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.Department
import com.zoho.livechat.android.models.SalesIQAttachmentDialog
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

/** The rows of the attachment picker; a tap gives its position to the click listener. */
class AttachmentDialogAdapter : RecyclerView.Adapter<AttachmentDialogAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val items = mutableListOf<SalesIQAttachmentDialog>()
    private var listener: ((Int) -> Unit)? = null

    fun add(item: SalesIQAttachmentDialog) { items += item }
    operator fun get(position: Int) = items[position]
    fun setDialogClickListener(listener: (Int) -> Unit) { this.listener = listener }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val padding = DeviceConfig.dpToPx(16f)
        return Holder(TextView(parent.context).apply {
            setPadding(padding, padding, padding, padding)
            compoundDrawablePadding = padding
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.title
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconResID, 0, 0, 0)
        holder.text.setOnClickListener { listener?.invoke(holder.bindingAdapterPosition) }
    }
}

/** The department choice of a chat without a form: one row per department. */
class DepartmentAdapterNoForm(activity: Activity?, departments: List<Department>) :
    ArrayAdapter<Department>(activity!!, android.R.layout.simple_list_item_1, departments)

/** The pages of the image viewer, one zoomable image each. */
internal class ImageAdapter(private val activity: Activity, private var images: List<ImageViewerViewModel.ImageItem>) : PagerAdapter() {
    fun changeList(list: List<ImageViewerViewModel.ImageItem>) { images = list }

    override fun getCount() = images.size
    override fun isViewFromObject(view: View, item: Any) = view === item
    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ZoomableImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            images[position].file?.let { setImageBitmap(android.graphics.BitmapFactory.decodeFile(it.absolutePath)) }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
