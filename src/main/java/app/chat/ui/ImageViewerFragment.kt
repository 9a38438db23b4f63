/*
 * Shows a chat's images in a full-screen, swipeable pager that opens on the image of one message,
 * with a toolbar for sharing and downloading the current image. onViewCreated finds the views,
 * sets the toolbar's top margin and posts setupToolbarAndPager. That method reads the arguments,
 * asks the activity-scoped ImageViewerViewModel to load the chat's images and collects its items
 * into the adapter. Page selection rewrites the shared fields (messageId, fileName, time,
 * imageFile), which the subtitle and the download path read. Resume hides the host activity's
 * toolbar, goes full screen and registers the toggle receiver; pause and stop restore the window
 * and unregister it.
 */
package app.chat.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R.color as ColorIds
import com.zoho.livechat.android.R.menu as MenuIds
import com.zoho.livechat.android.R.layout as LayoutIds
import com.zoho.livechat.android.R.string as StringRes
import com.zoho.livechat.android.R.attr as ThemeColors
import com.zoho.livechat.android.R.id as ViewIds
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ImageViewerViewModel
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.MobilistenUtil
import app.gallery.ImagePagerAdapter
import app.livechat.state.ChatUtils
import app.timeslots.BaseFragment
import formatting.MessageTextFormatter
import images.ImageLoader
import helpers.FileSizeFormatter
import utils.ToolbarUtil
import utils.WindowUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ImageViewerFragment : BaseFragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so the item list lives with the activity
     * rather than with this fragment's view.
     */
    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var imagePager: ImagePager
    private lateinit var adapter: ImagePagerAdapter
    private var chatId: String = ""
    private var displayName: CharSequence = ""
    private var fileName: String = ""
    /**
     * Starts as the opened message from the arguments and then follows the selected page.
     */
    private var messageId: String = ""
    private var time: Long = 0
    private var mimeType: String = ""
    /**
     * File of the selected page, used for the subtitle's size and by onPermissionResult after a
     * granted permission.
     */
    private var imageFile: File? = null
    /**
     * Set while a share chooser or permission dialog is showing, so that onStop keeps the host
     * toolbar hidden; each onResume clears it.
     */
    private var actionInProgress = false
    /**
     * Created once per fragment instance in onViewCreated and reused, since setupAfterResume and
     * onStop dereference it with !!.
     */
    private var toggleReceiver: BroadcastReceiver? = null
    /**
     * Run at the end of every onPause; the default does nothing.
     */
    private var pauseCallback: () -> Unit = {}

    fun setPauseCallback(callback: () -> Unit) {
        pauseCallback = callback
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }

    /**
     * Mutates the given calendar in place and returns it, giving midnight of that day in the
     * default time zone.
     */
    private fun clearTimeOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    // Toggles the toolbar and the system bars on each broadcast
    private fun createToggleReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var visibility: Int
                // The toolbar's own visibility is the toggled state: a visible toolbar leads to
                // hiding everything, anything else to showing it.
                if (toolbar.visibility == View.VISIBLE) {
                    WindowUtil.setSystemBarsVisible(activity, false)
                    visibility = View.INVISIBLE
                } else {
                    WindowUtil.setSystemBarsVisible(activity, true)
                    visibility = View.VISIBLE
                    // Colors are reapplied whenever the bars come back.
                    applyWindowColors()
                }

                toolbar.visibility = visibility

                // Below Android 11 the first toggle drops the status-bar-height margin set in
                // onViewCreated to zero; later toggles find it already zero and skip this.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if ((toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0 != 0) {
                        // The unchecked cast assumes a ConstraintLayout parent, while the safe
                        // cast above only reads the margin.
                        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
                        params.topMargin = 0
                        toolbar.layoutParams = params
                    }
                }
            }
        }
    }

    /**
     * The year format is applied twice only so that its calendar, which format() sets to the
     * formatted instant, reports the current year and then the timestamp's year.
     */
    private fun formatDate(timestamp: Long): String {
        val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        yearFormat.format(System.currentTimeMillis())
        val currentYear = yearFormat.calendar.get(Calendar.YEAR)

        yearFormat.format(timestamp)
        val timestampYear = yearFormat.calendar.get(Calendar.YEAR)

        // Same year gives the month and day only; another year appends a two-digit year.
        val pattern = if (currentYear == timestampYear) "MMM dd" else "MMM dd, yy"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(timestamp)
    }

    /**
     * Called from setupAfterResume and from the toggle receiver when the bars are shown again.
     */
    private fun applyWindowColors() {
        activity?.window?.statusBarColor = ResourcesCompat.getColor(resources, ColorIds.viewerStatusBar, context?.theme)
        activity?.window?.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Runs from a post in onResume, so it acts after resume has returned.
     */
    private fun setupAfterResume() {
        WindowUtil.setFullScreen(activity, true)
        applyWindowColors()

        val activity = activity as? ChatActivity
        activity?.setToolbarVisibility(View.GONE)

        if (!actionInProgress) {
            // A resume without a stop (a dialog over the viewer) finds the receiver still registered.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toggleReceiver!!)
            // Only local broadcasts whose action matches the filter string reach the receiver.
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(toggleReceiver!!, IntentFilter("201"))
        }
    }

    private fun setupToolbarAndPager() {
        // From Android 9 the content may extend into a short-edge display cutout; onDestroyView
        // resets this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                val params = activity?.window?.attributes
                params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                attributes = params
            }
        }

        if (context != null) {
            toolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(ColorUtils.getAttrColor(requireContext(), ThemeColors.navigationIconTint), PorterDuff.Mode.SRC_ATOP)
        }

        toolbar.setNavigationOnClickListener { view: View -> handleNavigationClick(view) }
        // The menu supplies the share and download item ids that handleMenuItem checks.
        toolbar.inflateMenu(MenuIds.imageViewerToolbar)

        val overflowIcon = toolbar.overflowIcon
        overflowIcon?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        toolbar.setOnMenuItemClickListener { menuItem: MenuItem -> handleMenuItem(menuItem) }

        arguments?.let { args ->
            chatId = args.getString("chat_id") ?: ""
            messageId = args.getString("message_id") ?: ""
            displayName = MessageTextFormatter.getInstance().format(args.getString("display_name"))
            fileName = args.getString("file_name") ?: ""
            time = args.getLong("time")
            // The extension is everything after the first dot: "IMG.png" looks up "png"; a name
            // with no dot gives indexOf -1, so the whole name is looked up; an unknown type
            // becomes "".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.indexOf(".") + 1)) ?: ""
        }

        // Load images from ViewModel
        viewModel.loadImages(chatId)

        // Set up the pager with an empty adapter initially
        adapter = ImagePagerAdapter(requireActivity(), emptyList())
        // Starts empty; the items arrive through the collector below.
        imagePager.adapter = adapter

        // Collect items from ViewModel
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels the previous block when a new list arrives, and the scope ends
            // with the view.
            viewModel.items.collectLatest { items ->
                adapter.setItems(items)
                // The whole pager is refreshed on each new list.
                adapter.notifyDataSetChanged()

                // Jumps, without animation, to the page whose messageId matches the opened message
                // and remembers its file. If no item matches, the pager stays where it is.
                var i = 0
                val size = items.size
                while (i < size) {
                    if (items[i].messageId == messageId) {
                        imageFile = items[i].file
                        // Uses the time from the arguments; a null file gives size 0, and
                        // File.length() returns 0 for a missing file.
                        ToolbarUtil.setSubtitle(toolbar, "${formatTimestamp(time)}, ${FileSizeFormatter.format(imageFile?.length() ?: 0)}")
                        imagePager.setCurrentItem(i, false)
                        break
                    }
                    i++
                }
            }
        }

        // Starts as the formatted display name, and page selection replaces it with the item's
        // title.
        toolbar.title = displayName

        imagePager.addOnPageChangeListener(PageChangeListener())
    }

    private fun handleNavigationClick(view: View) {
        // The view argument is ignored; navigation goes back the same way as onBackPressed.
        onBackPressed()
    }

    private fun handleMenuItem(item: MenuItem): Boolean {
        // Indexes the current list by pager position, so it does nothing if the list is empty or shorter
        // than the pager position.
        if (imagePager.currentItem >= this.viewModel.items.value.size) return false
        // Reads the file from the ViewModel's current list at the pager position, not from the
        // imageFile field.
        val imageFile = this.viewModel.items.value[imagePager.currentItem].file
        var fileExtension = fileName
        if (fileExtension.contains(".")) {
            // The extension keeps its dot and starts at the first one: "a.b.png" gives ".b.png",
            // and a name with no dot is passed whole.
            fileExtension = fileExtension.substring(fileExtension.indexOf("."))
        }
        if (item.itemId == ViewIds.share) {
            ImageLoader.share(
                requireContext(),
                fileExtension,
                null,
                imageFile
            )
            // A share opens a chooser that stops this fragment, so the flag keeps the host toolbar
            // hidden until the next resume.
            actionInProgress = true
        } else if (item.itemId == ViewIds.download) {
            // Android 6 to 9 ask for storage permission at run time; from Android 10 the download
            // proceeds without a check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    actionInProgress = true
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The download then continues in onPermissionResult after the user
                        // answers.
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        return false
                    }
                    // Granted already: no dialog, so no resume comes to clear the flag.
                    actionInProgress = false
                }
            } else {
                // Before Android 6 the permission is granted at install, so a missing grant just
                // ends here.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            ImageLoader.download(
                requireContext(),
                null,
                fileName,
                imageFile
            )
        }
        // Every path returns false, so the click is never reported as consumed.
        return false
    }

    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            // Uses the fileName and imageFile fields, last set by the initial collection or a page
            // selection.
            ImageLoader.download(
                requireContext(),
                null,
                fileName,
                this.imageFile
            )
        } else {
            // A denial only shows a toast and downloads nothing.
            MobilistenUtil.showToast(StringRes.storagePermissionDenied)
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            // Posted to the toolbar so the window changes run after the current frame.
            toolbar.post { setupAfterResume() }
        }
        actionInProgress = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The activity scope lets the loaded items outlive this fragment's view.
        viewModel = ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.apply {
                val params = activity?.window?.attributes
                params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                attributes = params
            }
        }

        // Kept across view recreation, so a new view reuses the same receiver instance.
        if (toggleReceiver == null) {
            toggleReceiver = createToggleReceiver()
        }

        imagePager = view.findViewById(ViewIds.imagePager)
        imagePager.setBackgroundColor(Color.BLACK)

        if (activity != null) {
            val activity = activity as? ChatActivity
            activity?.setToolbarVisibility(View.GONE)
        }

        toolbar = view.findViewById(ViewIds.toolbar)
        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
        // Places the toolbar below the status bar, since the viewer draws full screen behind it.
        params.topMargin = ChatUtils.getStatusBarHeight()
        toolbar.layoutParams = params
        // Posted so the toolbar and pager setup runs once the view is attached.
        toolbar.post { setupToolbarAndPager() }
    }

    override fun onBackPressed(): Boolean {
        // Returns true only if a back-stack entry was popped; it returns false with no activity.
        return activity?.supportFragmentManager?.popBackStackImmediate() ?: false
    }

    fun formatTimestamp(timestamp: Long): String {
        val currentDate = clearTimeOfDay(Calendar.getInstance())
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val yesterdayDate = clearTimeOfDay(yesterday)

        return when {
            // After today's midnight, future times included, gives the today string; exactly
            // midnight counts as yesterday.
            timestamp > currentDate.timeInMillis -> getString(StringRes.today)
            // At or before yesterday's midnight falls through to formatDate, so only the span
            // between the two midnights is yesterday.
            timestamp <= yesterdayDate.timeInMillis -> formatDate(timestamp)
            else -> getString(StringRes.yesterday)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching, as a fragment's view must be.
        return inflater.inflate(LayoutIds.fragmentImageViewer, container, false)
    }

    /**
     * Reverses the short-edges cutout mode applied in onViewCreated and setupToolbarAndPager.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = activity?.window?.attributes
            params?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            activity?.window?.attributes = params
        }
    }

    override fun onPause() {
        super.onPause()
        // Shows the system bars, leaves full screen and restores the theme's status bar color,
        // then a black navigation bar.
        WindowUtil.setSystemBarsVisible(activity, true)
        WindowUtil.setFullScreen(activity, false)
        activity?.window?.statusBarColor = ColorUtils.getAttrColor(requireContext(), ThemeColors.statusBar)
        activity?.window?.navigationBarColor = Color.BLACK
        // The callback runs after the window has been restored.
        pauseCallback.invoke()
    }

    override fun onStop() {
        super.onStop()
        if (activity != null) {
            // Balances the registration made in setupAfterResume.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(toggleReceiver!!)
            // With a share or permission dialog open the host toolbar stays hidden, so it does not
            // appear behind the chooser.
            if (!actionInProgress) {
                val activity = activity as? ChatActivity
                activity?.setToolbarVisibility(View.VISIBLE)
            }
        }
    }

    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageSelected(position: Int) {
            // The list may be shorter than the pager's page count, so out-of-range positions
            // change nothing.
            if (position < viewModel.items.value.size) {
                // A null item leaves all fields as they were.
                val item = viewModel.items.value[position] ?: return
                messageId = item.messageId
                fileName = item.name ?: ""
                toolbar.title = item.title
                time = item.time
                mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName)
                imageFile = item.file
                // Unlike the initial subtitle, this one uses the selected item's own time and
                // file.
                ToolbarUtil.setSubtitle(toolbar, "${formatTimestamp(time)}, ${FileSizeFormatter.format(imageFile?.length() ?: 0)}")
            }
        }
    }
}
