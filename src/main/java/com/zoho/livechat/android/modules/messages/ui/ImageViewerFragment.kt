/*
 * Shows a chat's images in a full-screen swipeable pager, opened at a chosen message, with a
 * toolbar whose menu shares or downloads the image on screen. onViewCreated gets the
 * activity-scoped view model, finds the views and posts setupViews to run later. setupViews reads
 * the arguments, asks the view model to load the chat's messages, feeds each list emission into
 * the adapter and jumps to the page whose id matches messageId. Page changes rewrite the shared
 * fields (messageId, fileName, mimeType, messageTime, currentFile) that the subtitle, the menu and
 * the permission callback read. onResume and onPause form a pair: they make the bars translucent
 * or restore them, hide or show the host ChatActivity toolbar, and register or unregister a local
 * broadcast receiver that toggles this toolbar.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.image.MobilistenImageUtil
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.ui.adapters.ImageAdapter
import com.zoho.livechat.android.ui.fragments.BaseFragment
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ktx.changeStatusAndNavBarVisibility
import com.zoho.salesiqembed.ktx.formattedTime
import com.zoho.salesiqembed.ktx.setSubTitleWithTypeface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class ImageViewerFragment : BaseFragment() {

	/**
	 * Scoped to the activity, so every caller that asks the same activity for ImageViewerViewModel
	 * shares this instance.
	 */
	lateinit var viewModel: ImageViewerViewModel
	lateinit var toolbar: Toolbar
	lateinit var imagePager: ImagePager
	lateinit var adapter: ImageAdapter
	var messageTime: Long = 0
	var currentFile: File? = null

	/**
	 * Built once in onViewCreated and reused, so onResume and onPause register and unregister the
	 * same object; their !! depends on that order.
	 */
	private var toolbarReceiver: BroadcastReceiver? = null
	/**
	 * Set just before the permission dialog opens, so the onPause it causes keeps the full-screen
	 * window; onResume resets it.
	 */
	private var permissionRequested = false

	/**
	 * Mutates the given Calendar in place to local midnight and returns it; 14:35:10.200 becomes
	 * 00:00:00.000 on the same day.
	 */
	private fun clearTime(cal: Calendar): Calendar {
		cal[Calendar.HOUR_OF_DAY] = 0
		cal[Calendar.MINUTE] = 0
		cal[Calendar.SECOND] = 0
		cal[Calendar.MILLISECOND] = 0
		return cal
	}

	/**
	 * Each broadcast flips the toolbar together with the status and navigation bars; INVISIBLE
	 * keeps the toolbar's layout space, so the pager does not shift.
	 */
	private fun createToolbarReceiver() = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			toolbar.apply {
				if (visibility == View.VISIBLE) {
					changeStatusAndNavBarVisibility(activity, false)
					visibility = View.INVISIBLE
				} else {
					changeStatusAndNavBarVisibility(activity, true)
					visibility = View.VISIBLE
				}
			}
		}
	}

	/**
	 * Calling format loads the formatter's calendar with that instant, whose YEAR is then read; a
	 * message from the current year gets "MMM dd", any other year "MMM dd, yy".
	 */
	private fun formatDate(time: Long): String? {
		var defaultFormat = "MMM dd"
		val year = SimpleDateFormat("yyyy", Locale.getDefault()).apply {
			format(System.currentTimeMillis())
		}.calendar.get(Calendar.YEAR)
		val format = SimpleDateFormat("yyyy", Locale.getDefault())
		format.format(time)
		val calendarToBeChecked = format.calendar
		val messageYear = calendarToBeChecked.get(Calendar.YEAR)
		if (year != messageYear) {
			defaultFormat = "MMM dd, yy"
		}
		val simpleDateFormat = SimpleDateFormat(defaultFormat, Locale.getDefault())
		return simpleDateFormat.format(time)
	}

	private var messageId: String = ""
	private var chatId: String = ""
	private var displayName: String? = ""
	var fileName: String = ""
	var mimeType: String = ""
	/**
	 * Registered as a field initializer because activity result launchers must be registered
	 * before the fragment is created; on grant it saves currentFile under fileName.
	 */
	private val permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
		if (isGranted) {
			MobilistenImageUtil.saveImage(requireContext(), null, fileName, currentFile)
		} else {
			MobilistenUtil.showToast(resources.getString(R.string.livechat_permission_storagedenied), Toast.LENGTH_SHORT)
		}
	}

	/**
	 * Runs from toolbar.post in onViewCreated, after the toolbar is attached, so its layout params
	 * and the window's visible frame can be read.
	 */
	private fun setupViews() {
		activity?.window?.let {
			val params = activity?.window?.attributes
			params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			it.attributes = params
		}

		val rect = Rect()
		// With translucent bars, the top of the visible display frame equals the status bar
		// height, which becomes the toolbar's top margin.
		activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
		val statusBarHeight: Int = rect.top
		val toolbarParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
		toolbarParams.topMargin = statusBarHeight
		toolbar.layoutParams = toolbarParams

		if (context != null) {
			toolbar.navigationIcon = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.salesiq_vector_navigation_back, context?.theme)
		}
		toolbar.setNavigationOnClickListener {
			onBackPressed()
		}
		with(toolbar) {
			inflateMenu(R.menu.siq_menu_chat_imagepreview)
			if (overflowIcon != null) {
				overflowIcon?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
			}
		}

		// Takes the file from the list at the pager's current item. extension keeps the last dot,
		// so "a.b.jpg" gives ".jpg"; a name with no dot is passed whole. Returning false reports
		// the click as unhandled.
		toolbar.setOnMenuItemClickListener { it ->
			val imageList = viewModel.messagesFlow.value
			val currentItem = imagePager.getCurrentItem();

			var file = imageList[currentItem].file;
			var extension = fileName;

			if (extension.contains(".")) {
				extension = extension.substring(extension.lastIndexOf("."));
			}
			when {

				(it.itemId == R.id.share_image) -> {
					MobilistenImageUtil.shareImage(requireContext(), extension, null, file)
				}
				(it.itemId == R.id.download_image) -> {
					// Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE, so
					// the save waits for the permission result; from Android 10 it saves at once.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							permissionRequested = true
							permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						} else {
							MobilistenImageUtil.saveImage(requireContext(), null, fileName, file)
						}
					} else {
						MobilistenImageUtil.saveImage(requireContext(), null, fileName, file)
					}
				}
			}

			return@setOnMenuItemClickListener false;

		}
		// Missing strings fall back to empty. The MIME lookup uses the text after the last dot;
		// with no dot lastIndexOf is -1, so the whole name is looked up.
		arguments?.let {
			chatId = it.getString("chat_id") ?: ""
			messageId = it.getString("message_id") ?: ""
			displayName = it.getString("display_name")
			fileName = it.getString("file_name") ?: ""
			messageTime = it.getLong("time")
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension((fileName.substring(fileName.lastIndexOf(".") + 1))) ?: ""
		}

		// Loading starts before the collector is attached and the adapter begins empty; the first
		// emission fills it.
		viewModel.loadMessages(chatId)
		adapter = ImageAdapter(requireActivity(), emptyList()) // initially empty
		imagePager.adapter = adapter

		// collectLatest replaces the adapter list on every emission and jumps without animation to
		// the page matching messageId. Because page selection updates messageId, a later emission
		// keeps the image the user is viewing; if nothing matches, the pager stays where it is.
		lifecycleScope.launch {
			viewModel.messagesFlow.collectLatest { images ->
				adapter.changeList(images)
				adapter.notifyDataSetChanged()

				// Only move to selected image after list updates
				for (i in images.indices) {
					if (images[i].imageId == messageId) {
						currentFile = images[i].file
						imagePager.setCurrentItem(i, false)
						break
					}
				}
			}
		}
		toolbar.title = displayName
		toolbar.setSubTitleWithTypeface(getDateDifference(messageTime) + ", " + formattedTime(messageTime))
		imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
			// Copies the selected page's data into the fragment fields, so the subtitle, the
			// permission callback and the next list emission all follow the image on screen.
			override fun onPageSelected(position: Int) {
				val imageList = viewModel.messagesFlow.value
				if (position <= imageList.size) {
					imageList[position].let { fileInfo ->
						messageId = fileInfo.imageId
						fileName = fileInfo.fileName ?: ""
						messageTime = fileInfo.time
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1)) ?: ""
						currentFile = fileInfo.file
						toolbar.title = fileInfo.name
						toolbar.setSubTitleWithTypeface(getDateDifference(messageTime) + ", " + formattedTime(messageTime))
					}
				}
			}

			override fun onPageScrollStateChanged(state: Int) {}
		})
	}

	/**
	 * Compares against today's and yesterday's midnights: a time after today's midnight gives
	 * "today", one after yesterday's midnight (say 23:00 yesterday) gives "yesterday", and
	 * anything older goes to formatDate. A time exactly at a midnight is not greater, so it drops
	 * to the next case.
	 */
	fun getDateDifference(time: Long): String? {
		val calendar = Calendar.getInstance()
		val todayDate = clearTime(calendar)
		val yesterday = Calendar.getInstance()
		yesterday.add(Calendar.DAY_OF_YEAR, -1)
		val yesterdayDate = clearTime(yesterday)
			// runCatching is used because reading resources throws when the fragment is not
			// attached; the fallback reads them from the application that MobilistenInitProvider
			// returns.
			var resources = runCatching { resources }.getOrNull()

			if (time > todayDate.timeInMillis) {
				return if (resources != null) {
					resources.getString(R.string.livechat_day_today)
				} else {
					MobilistenInitProvider.application()?.resources?.getString(R.string.livechat_day_today)
				}
			}

			if (time > yesterdayDate.timeInMillis) {
				return if (resources != null) {
					resources.getString(R.string.livechat_day_yesterday)
				} else {
					MobilistenInitProvider.application()?.resources?.getString(R.string.livechat_day_yesterday)
				}
			}

		return formatDate(time)
	}

	/**
	 * Pops the activity's back stack at once and reports whether anything was popped; with no
	 * activity it returns false.
	 */
	override fun onBackPressed(): Boolean {
		activity?.let {
			return it.getSupportFragmentManager().popBackStackImmediate()
		}
		return false
	}


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_image_viewer, container, false)
	}

	/**
	 * Puts the window's cutout mode back to default after the short-edges mode set in
	 * onViewCreated and setupViews.
	 */
	override fun onDestroy() {
		super.onDestroy()
		activity?.window?.let {
			val params = getActivity()?.window?.attributes
			params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
			it.attributes = params;
		}
	}

	override fun onNetworkChange(isConnected: Boolean) {
		
	}

	/**
	 * Unregisters the toggle receiver. Unless a permission dialog caused the pause, it also clears
	 * the translucent flags, shows the host ChatActivity toolbar and restores the system bars.
	 */
	override fun onPause() {
		super.onPause()
		if (getActivity() != null) {
			val bm = LocalBroadcastManager.getInstance(requireActivity())
			bm.unregisterReceiver(toolbarReceiver!!)
			if (!permissionRequested) {
				getActivity()?.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
				getActivity()?.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
				if (getActivity() is ChatActivity) {
					(getActivity() as ChatActivity).setToolBarVisibility(View.VISIBLE)
				}
				changeStatusAndNavBarVisibility(getActivity(), true)
			}
		}
	}

	/**
	 * Reverses onPause: translucent bars, host toolbar gone, receiver registered for the
	 * IntentFilter action. permissionRequested is reset so the next pause restores the window.
	 */
	override fun onResume() {
		super.onResume()
		permissionRequested = false
		if (getActivity() != null) {
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
			if (getActivity() is ChatActivity) {
				(getActivity() as ChatActivity).setToolBarVisibility(View.GONE)
			}
					val bm = LocalBroadcastManager.getInstance(requireActivity())
			bm.registerReceiver(toolbarReceiver!!, IntentFilter("201"))
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Obtained before setupViews is posted, because setupViews and its listeners read it.
		viewModel = ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]

		activity?.window?.let {
			val params = getActivity()?.window?.attributes
			params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
			it.attributes = params;
		}

		if (toolbarReceiver == null) {
			toolbarReceiver = createToolbarReceiver()
		}

		imagePager = view.findViewById<ImagePager>(R.id.siq_imagepager)
		imagePager.setBackgroundColor(Color.BLACK)

		if (getActivity() != null) {
			if (getActivity() is ChatActivity) {
				(getActivity() as ChatActivity).setToolBarVisibility(View.GONE)
			}
		}

		toolbar = view.findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
		// Posting defers setupViews until the toolbar has been attached and laid out.
		toolbar.post {
			setupViews()
		}


	}
}
