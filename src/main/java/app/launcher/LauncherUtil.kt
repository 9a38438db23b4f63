/*
 * Puts a draggable floating chat launcher over each activity in its own application window, with a
 * bottom dismiss area in a second window. show creates or reuses the front activity's launcher and
 * records it in launcherStates and launcherState. LauncherOnTouchHandler turns touches into three
 * outcomes: taps open the chat, drags move every launcher together, and releases snap the launcher
 * to an edge through AnimatorUtils with PositionUpdater and PositionAnimatorListener. A long press
 * or drag slides the dismiss area in through animateDismissViews. A drop on the dismiss area calls
 * hideLauncher, which clears the other launchers and slides the front one away for good.
 */
package app.launcher

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Outline
import android.graphics.PixelFormat
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import app.livechat.state.ChatUtils
import app.livechat.state.LiveChatHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import manager.ApplicationManager
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import drawing.ViewUtils

internal object LauncherUtil {

        /**
         * Passed to AnimatorUtils.updatePosition and updateFinalPosition as the step that writes
         * the launcher's window position; it needs a non-null chatParams, or the !! throws.
         */
        class PositionUpdater(
            private val state: LauncherState,
            private val touchHandler: LauncherOnTouchHandler
        ) : () -> Unit {

            override fun invoke() {
                // x becomes the edge chosen by currentX from the drag's start, while y is written
                // back almost unchanged: with y 500 and maxHeight 1600, currentY is (500 / 1600f *
                // 1600).toInt() = 500, up to float truncation.
                state.chatParams!!.apply {
                    y = touchHandler.currentY
                    x = touchHandler.currentX
                    updateLauncherLayout(state.launcherLayout, state.chatParams)
                }
            }
        }

        /**
         * Makes a view's outline an oval filling its bounds at full opacity; a null view gives a 0
         * by 0 oval.
         */
        private class CircleOutlineProvider : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setOval(0, 0, view?.width ?: 0, view?.height ?: 0)
                outline?.alpha = 1f
            }
        }

        /**
         * Copies one launcher's window x and y onto every other launcher in launcherStates, so all
         * activities show the launcher at the same spot; entries without a layout and the caller's
         * own launcher are skipped.
         */
        fun syncOtherLaunchers(state: LauncherState, params: WindowManager.LayoutParams) {
            launcherStates.forEach { (_, value) ->
                if (value.launcherLayout != null && value.launcherLayout != state.launcherLayout) {
                    val otherParams = value.launcherLayout?.layoutParams as? WindowManager.LayoutParams
                    otherParams?.apply {
                        x = params.x
                        y = params.y
                    }.also {
                        updateLauncherLayout(value.launcherLayout, otherParams)
                    }
                }
            }
        }

        /**
         * Runs after the snap animation of a release: it clamps the front launcher's window into
         * the screen, pushes the layout, and stores the new place in ChatUtils.
         */
        private class PositionAnimatorListener(
            private val verticalMargin: Int,
            private val padding: Int,
            private val view: View
        ) : Animator.AnimatorListener {

            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {

                launcherState?.chatParams?.apply {
                    val oldChatY = ChatUtils.chatY
                    val configuration: Configuration = application.resources.configuration
                    val isLandscape: Boolean = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    // The this@ qualifier is needed because inside apply on
                    // WindowManager.LayoutParams a bare verticalMargin would be that class's own
                    // float field. Example: screenHeight 2000, margin 80 and padding 16 give
                    // maxHeight 1888, less the navigation bar in landscape.
                    val maxHeight: Int = screenHeight - this@PositionAnimatorListener.verticalMargin - padding * 2
                    val maxY: Int = if (isLandscape) maxHeight - ChatUtils.navigationBarHeight else maxHeight
                    val maxX: Int = screenWidth - view.measuredWidth
                    // Only the right side of x is limited, so a launcher parked past the left edge
                    // at a negative x stays there; y is held in 0..maxY. With screenWidth 1080 and
                    // a 200 wide view, x 950 becomes 880.
                    x = min(maxX, x)
                    y = max(min(maxY, y), 0)

                    updateLauncherLayout(view, launcherState?.chatParams)

                    // x is stored no lower than 0, and y is rescaled as oldChatY / maxY * y: with
                    // oldChatY 800, maxY 1600 and y 400 that gives 200. When maxY is 0 or less, y
                    // is clamped to 0 and the stored y comes out 0 too.
                    ChatUtils.updateChatPosition(
                        max(x, 0),
                        max((oldChatY.toFloat() / maxY * y).toInt(), 0)
                    )
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        }

        /**
         * Claims single taps by returning true from onSingleTapUp; whether a touch is a tap is
         * decided by press time in LauncherOnTouchHandler.
         */
        private class TapGestureListener : GestureDetector.SimpleOnGestureListener() {

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                return true
            }
        }

        /**
         * Ends the slide-away started by hideLauncher: removes the current activity's launcher,
         * then re-sends ChatUtils' stored chatX and chatY to updateChatPosition.
         */
        private class ResetListener : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // When hideLauncher ran in the foreground, launcherStates is empty here, so
                // removeChatBubble falls back to launcherState for the current activity.
                removeChatBubble(currentActivity)
                ChatUtils.updateChatPosition(ChatUtils.chatX, ChatUtils.chatY)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        }

        /**
         * Ends the dismiss label's fade-in: pins its alpha at 1 and clears the animating flag.
         */
        private class FadeInListener(
            private val state: LauncherState
        ) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {

                state.dismissLabel?.alpha = 1f
                setAnimating(false)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        }

        /**
         * Ends the dismiss area's fade-out: hides the container and leaves its alpha at the passed
         * value, which animateDismissViews gives as 0, so the next show starts transparent.
         */
        private class FadeOutListener(
            private val state: LauncherState,
            private val alpha: Float
        ) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                state.dismissContainer?.let {
                    ViewUtils.hide(it)
                }
                state.dismissContainer?.alpha = alpha
                setAnimating(false)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        }

        /**
         * Ends the dismiss view's slide-out: hides it and leaves it parked at translationY
         * slideHeight, below its resting place.
         */
        private class SlideOutListener(
            private val state: LauncherState,
            private val translationY: Float
        ) : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                state.dismissView?.let {
                    ViewUtils.hide(it)
                }
                state.dismissView?.translationY = translationY

                setAnimating(false)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        }

        /**
         * Turns raw touches on one launcher into tap, drag and release handling. addLauncher makes
         * one per launcher, but the launcher's state is looked up again on each event from the
         * touched view.
         */
        class LauncherOnTouchHandler {
            /**
             * verticalMargin and maxHeight are recomputed on every onTouch; initialX is the window
             * x at the last ACTION_DOWN and picks the snap edge.
             */
            var verticalMargin: Int = 0

            var maxHeight: Int = 0

            var initialX: Int = 0

            private var state: LauncherState? = null

            /**
             * Before the first onTouch, maxHeight is 0: the factor is then NaN or infinite and the
             * product NaN, which toInt turns into 0.
             */
            val currentY: Int
                get() = (currentFactor * maxHeight).toInt()

            /**
             * The snap edge follows initialX, the position at touch-down, not where the launcher
             * was dropped; padding is measuredWidth % 2. Example with screenWidth 1080, 75.toPx
             * 200 and an even width: midpoint 340, threshold 170; initialX 300 gives 880, initialX
             * 100 gives 0.
             */
            val currentX: Int
                get() {
                    val padding: Int = state?.launcherLayout?.measuredWidth?.rem(2) ?: 0
                    val screenMidpoint: Int = screenWidth / 2 - (75.toPx + padding)
                    return if (initialX > screenMidpoint / 2) screenWidth - 75.toPx else -padding
                }

            private val currentFactor: Float
                get() {
                    val chatY: Int = state?.chatParams?.y ?: 0
                    return chatY.toFloat() / maxHeight
                }

            private var isRepeatedDown: Boolean = false

            /**
             * Time of the last ACTION_DOWN; a release within 500 ms of it counts as a tap.
             */
            private var downTime: Long = 0

            /**
             * Last handled action, -1 until the first event; ACTION_DOWN compares against it to
             * spot a DOWN with no release in between.
             */
            private var previousAction: Int = -1

            fun onTouch(view: View, event: MotionEvent, detector: GestureDetector): Boolean {
                // The view is the launcher layout itself, so its hash code finds its entry; a
                // launcher without layout or params just swallows the event.
                state = getCurrentState(view.hashCode())
                if (state?.launcherLayout == null || state?.chatParams == null) return true

                // dp truncates: dp(40) at density 2.625 is 105, dp(8) is 21.
                this.verticalMargin = view.context.dp(40)
                val padding: Int = view.context.dp(8)
                this.maxHeight = screenHeight - this.verticalMargin - padding * 2
                if (isOrientationLandscape) {
                    this.maxHeight -= navigationBarHeight
                }
                // The detector sees every event, so its long press can slide the dismiss area in
                // even before any MOVE.
                detector.onTouchEvent(event)

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        this.initialX = state?.chatParams?.x ?: 0
                        openKeyboard = false
                        downTime = System.currentTimeMillis()
                        // isRepeatedDown is true when this DOWN directly follows another DOWN
                        // (the last gesture never ended); while it is true, MOVE events are dropped
                        // and a long release does nothing.
                        isRepeatedDown = previousAction == event.action
                        previousAction = event.action
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isRepeatedDown) return true
                        state?.chatParams?.apply {
                            // The window's top-left follows the finger, offset by padding and
                            // margin; AnimatorUtils then drives PositionUpdater, and the same
                            // params are copied at once to the other launchers.
                            x = event.rawX.toInt() - padding
                            y = event.rawY.toInt() - this@LauncherOnTouchHandler.verticalMargin - padding

                            val positionUpdater = PositionUpdater(state!!, this@LauncherOnTouchHandler)
                            AnimatorUtils.updatePosition(x, y,
                                DecelerateInterpolator(),
                                positionUpdater)
                            syncOtherLaunchers(state!!, this)
                            // Keeps a parent from taking over the gesture mid-drag.
                            view.parent.requestDisallowInterceptTouchEvent(true)
                            // Called on every MOVE; animateDismissViews returns early unless the
                            // dismiss view is GONE, so the slide-in starts only once.
                            animateDismissViews(true, show = true)
                        }
                        previousAction = event.action
                    }
                    MotionEvent.ACTION_OUTSIDE,
                    MotionEvent.ACTION_UP -> {
                        val currentTime = System.currentTimeMillis()
                        // A press shorter than 500 ms opens the chat whatever the finger did, even
                        // after a drag.
                        if (currentTime - downTime < 500) {
                            openChat()
                        } else if (isRepeatedDown) {
                            // ignore for the touch outside
                        } else if (state != null && (state?.launcherLayout?.translationY?:0f) > 0 &&
                            event.rawX <= (state?.launcherLayout?.x?:0f) + (state?.launcherLayout?.measuredWidth?:0) &&
                            event.rawX >= (state?.launcherLayout?.x?:0f) &&
                            event.rawY <= (state?.launcherLayout?.y?:0f) + (state?.launcherLayout?.measuredHeight?:0) &&
                            event.rawY >= (state?.launcherLayout?.y?:0f)) {
                            cancelDrag()
                        } else {
                            // Snap: animate from initialX toward the chosen edge while keeping y;
                            // PositionAnimatorListener then clamps and saves the result.
                            val targetX: Int = currentX
                            // With null params the handler ends here and the dismiss area is left
                            // as it is.
                            val params: WindowManager.LayoutParams = state?.chatParams ?: return true
                            val positionAnimationListener: Animator.AnimatorListener = PositionAnimatorListener(verticalMargin, padding, view)
                            val positionUpdater = PositionUpdater(state!!, this@LauncherOnTouchHandler)
                            AnimatorUtils.updateFinalPosition(initialX, params, targetX,
                                currentY,
                                listOf(positionAnimationListener),
                                positionUpdater)
                        }
                        previousAction = event.action
                        // A tap leaves the dismiss area alone; any other release slides it out.
                        if (System.currentTimeMillis() - downTime < 500) return true
                        animateDismissViews(true, show = false)
                        return true
                    }
                }
                return true
            }
        }

        /**
         * Waits delay minus 100 ms, then fades the dismiss label in over 150 ms. With delay 200 it
         * starts halfway through the 200 ms slide and ends at 250 ms; a delay of 100 or less does
         * not wait.
         */
        suspend fun fadeInCoroutine(delay: Int, state: LauncherState) {
            delay(delay.minus(100).toLong())
                val fadeInAlpha = ObjectAnimator.ofFloat(state.dismissLabel, "alpha", 0f,1f)
                fadeInAlpha.duration = 150
                fadeInAlpha.interpolator = DecelerateInterpolator()
                fadeInAlpha.addListener(FadeInListener(state))
                fadeInAlpha.start()

        }

        /**
         * animatedValue runs from initialTranslationY to that plus slideHeight, so translationY
         * goes from bottomPadding to slideHeight + bottomPadding. With y 600, bottomPadding 48 and
         * slideHeight 300, it goes from 48 to 348.
         */
        private fun updateTranslation(state: LauncherState, initialTranslationY: Float, animation: ValueAnimator) {
            state.launcherLayout?.apply {
                translationY = (animation.animatedValue as Float) - initialTranslationY + bottomPadding
            }
        }

        /**
         * Slides the front activity's dismiss view in or out while fading its container, on the
         * main thread through GlobalScope; every call in this object passes force as true.
         * clearInactiveLaunchers also tears down the other launchers and slides the front one
         * away.
         */
        private fun animateDismissViews(force: Boolean, show: Boolean, clearInactiveLaunchers: Boolean = false) = GlobalScope.launch(Dispatchers.Main) {
            if (!force && isLauncherHidden()) return@launch
            val state = launcherState
            val dismissView = state?.dismissView
            if (state == null || dismissView == null) return@launch


            // The slide covers the view's height plus its bottom margin, so it starts or ends
            // fully below the screen edge.
            val slideHeight = (dismissView.measuredHeight+bottomPadding).toFloat()
            val slideFrom = if (show) slideHeight else 0f
            val slideTo = if (show) 0f else slideHeight

            if (show) {
                // Each direction runs only from the opposite resting state, GONE for show and
                // VISIBLE for hide, so repeated calls do not restart it.
                if (dismissView.visibility != View.GONE) return@launch
                // The label starts transparent and fades in later through fadeInCoroutine.
                state.dismissLabel?.alpha = 0f
                state.dismissContainer?.let { ViewUtils.show(it) }
                ViewUtils.show(dismissView)
                dismissView.translationY = slideHeight
            } else {
                if (dismissView.visibility != View.VISIBLE) return@launch
                // The label vanishes at once; only the view slides and the container fades.
                state.dismissLabel?.alpha = 0f
                dismissView.translationY = 0f
            }
            // Cleared by FadeInListener on show, and on hide by whichever of FadeOutListener and
            // SlideOutListener ends first.
            setAnimating(true)


            val alphaFrom = if (show) 0f else 1f
            val alphaTo = if (show) 1f else 0f

            val animatedSlide = ObjectAnimator.ofFloat(dismissView, "translationY", slideFrom, slideTo)
            animatedSlide.duration = 200
            animatedSlide.interpolator = DecelerateInterpolator()

            val fade = ObjectAnimator.ofFloat(state.dismissContainer, "alpha", alphaFrom, alphaTo)
            fade.duration = 200
            fade.interpolator = DecelerateInterpolator()

            if (show) {
                // A child coroutine of this launch, so the label's delay does not hold up the
                // starts of the fade and slide below.
                launch {
                    fadeInCoroutine(200, state)
                }
            } else {
                animatedSlide.addListener(SlideOutListener(state, slideHeight))
                fade.addListener(FadeOutListener(state, alphaTo))

                val inBackground = ApplicationManager.isInBackground
                // Only hideLauncher passes clearInactiveLaunchers.
                if (clearInactiveLaunchers) {
                    // In the foreground, every other launcher's windows and holder entry are
                    // removed, with errors swallowed. The map is then emptied, the front entry
                    // too, while launcherState keeps pointing at the front launcher.
                    if (!inBackground) {
                        try {
                            launcherStates.forEach {
                                // Entries are told apart from the front launcher by hashCode.
                                if (launcherState.hashCode() != it.value.hashCode()) {
                                    LiveChatHolder.removeActivityViewGroupById(it.key)
                                    windowManager?.removeViewImmediate(it.value.launcherLayout)
                                    dismissLauncherViews(it.value)
                                }
                            }
                        } catch (_: Throwable) {
                        }
                        launcherStates.clear()
                    }

                    // The front launcher moves down by slideHeight through translation;
                    // ResetListener then removes its windows.
                    val params = state.chatParams!!
                    val initialTranslationY = params.y / 1f + bottomPadding
                    val finalY = initialTranslationY + slideHeight
                    val animatedUpdate = ValueAnimator.ofFloat(initialTranslationY, finalY).apply {
                        duration = 200
                        interpolator = DecelerateInterpolator()
                        addUpdateListener {
                            updateTranslation(state, initialTranslationY, it)
                        }
                        addListener(ResetListener())
                    }
                    animatedUpdate.start()
                } else {
                    // Without clearing, the dismiss views of the activityHashCodes entries at
                    // positions 1 and 2 are moved down by slideHeight and made transparent. With
                    // five entries both are treated; with two, only position 1.
                    if (!inBackground && ApplicationManager.activityHashCodes.size > 1) {
                        ApplicationManager.activityHashCodes.subList(1, min(3, ApplicationManager.activityHashCodes.size)).forEach {
                            launcherStates[it]?.apply {
                                this.dismissView?.translationY = slideHeight
                                dismissContainer?.alpha = 0f
                            }
                        }
                    }
                }
            }
            // Both 200 ms animations start together.
            fade.start()
            animatedSlide.start()
        }

        /**
         * Puts the attender's photo on the front launcher once a chat has an attender, after
         * dropping the image padding; otherwise nothing changes.
         */
        private fun showAttenderImage(chat: SalesIQChat?) {
            if (chat != null && chat.attenderid != null) {
                launcherState?.launcherImage?.setPadding(0, 0, 0, 0)
                ZohoLiveChat.getApplicationManager()?.setAttenderImage(launcherState?.launcherImage,
                    chat.attenderImgkey,
                    chat.attenderid, chat.isBotAttender)
            }
        }

        /**
         * Each activity's launcher, keyed by the activity's hash code.
         */
        val launcherStates: MutableMap<Int, LauncherState> = mutableMapOf()

        /**
         * The launcher of the activity in front.
         */
        var launcherState: LauncherState? = null

        /**
         * Set false on each ACTION_DOWN.
         */
        var openKeyboard: Boolean = false

        /**
         * Only hideLauncher sets it, so once true it stays true and show returns early.
         */
        private var launcherHidden: Boolean = false

        /**
         * True while the dismiss-area animations run; written only through setAnimating.
         */
        private var animating: Boolean = false

        val application: Application
            get() = MobilistenInitProvider.getApplication()

        val currentActivity: Activity?
            get() = ApplicationManager.currentActivity()

        /**
         * Read on each access from the current activity. It is null when there is none, and then
         * updateLauncherLayout and the removal in animateDismissViews do nothing.
         */
        val windowManager: WindowManager?
            get() = currentActivity?.windowManager

        val screenWidth: Int
            get() = ChatUtils.getScreenWidth()

        val screenHeight: Int
            get() = ChatUtils.getScreenHeight()

        val isOrientationLandscape: Boolean
            get() = application.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        val navigationBarHeight: Int
            get() = ChatUtils.navigationBarHeight

        /**
         * The dismiss area's distance from the bottom of the screen (its layout margin).
         */
        val bottomPadding: Int
            get() = 24.toPx

        /**
         * Converts dp to px through ChatUtils, so 75.toPx and 24.toPx follow the device density.
         */
        val Int.toPx: Int
            get() = ChatUtils.dpToPx(this.toFloat())

        /**
         * Truncates toward zero: 8 at density 2.625 is 21, and 3 at density 1.5 is 4.
         */
        fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

        /**
         * Shows the launcher over the activity; ApplicationManager calls this whenever an activity
         * comes to the front. Every activity gets its own launcher window, put where the others
         * are. The chat screen gets none, and none shows again once the launcher was dropped on
         * the dismiss area. Once a chat is connected, the launcher shows its attender's photo.
         */
        fun show(activity: Activity) {
            // ChatActivity gets no launcher, and nothing shows after hideLauncher.
            if (isLauncherHidden() || activity is ChatActivity) return
            // The addLauncher lambda runs before launcherState is reassigned, so a new launcher
            // copies the previous front launcher's position; an activity seen before reuses its
            // entry.
            launcherState = launcherStates.getOrPut(activity.hashCode()) { addLauncher(activity) }
            // Uses the first connected chat, if any.
            showAttenderImage(LiveChatUtil.getConnectedChatIds().firstOrNull()?.let { LiveChatUtil.getChat(it) })
        }

        private fun addLauncher(activity: Activity): LauncherState {
            val state = LauncherState()
            val inflater = LayoutInflater.from(activity)

            // The dismiss area gets its own full-width bottom window that can neither be focused
            // nor touched, so touches pass through it; isOverDismissView checks a drop by position
            // instead.
            val dismissContainer = inflater.inflate(R.layout.launcher_dismiss, null)
            state.dismissContainer = dismissContainer
            state.dismissView = dismissContainer.findViewById(R.id.launcher_dismiss_view)
            state.dismissLabel = dismissContainer.findViewById(R.id.launcher_dismiss_label)
            activity.windowManager.addView(dismissContainer, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT).apply { gravity = Gravity.BOTTOM })

            val launcherLayout = inflater.inflate(R.layout.launcher_layout, null) as ViewGroup
            state.launcherLayout = launcherLayout
            state.launcherImage = launcherLayout.findViewById(R.id.launcher_image)
            // Touches outside the launcher go to the activity; x may go below 0 at the left edge.
            state.chatParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT).apply {
                gravity = Gravity.TOP or Gravity.START
                // Starts from the previous front launcher's place, or from the position stored in
                // ChatUtils when there is none.
                x = launcherState?.chatParams?.x ?: ChatUtils.chatX
                y = launcherState?.chatParams?.y ?: ChatUtils.chatY
            }
            // One detector and one touch handler per launcher.
            val detector = GestureDetector(activity, LongPressListener())
            val touchHandler = LauncherOnTouchHandler()
            launcherLayout.setOnTouchListener { view, event ->
                // Released over the dismiss area, the launcher goes away instead of snapping.
                if (event.action == MotionEvent.ACTION_UP && isOverDismissView(event)) {
                    hideLauncher()
                    true
                } else {
                    touchHandler.onTouch(view, event, detector)
                }
            }
            // Registered with LiveChatHolder so that removeActivityViewGroup and
            // removeActivityViewGroupById can find it later.
            activity.windowManager.addView(launcherLayout, state.chatParams)
            LiveChatHolder.registerActivityView(activity, launcherLayout)
            return state
        }

        private class LongPressListener : GestureDetector.SimpleOnGestureListener() {

            override fun onLongPress(event: MotionEvent) {
                animateDismissViews(true, show = true)
            }
        }

        /**
         * Hit test in screen coordinates against the front launcher's dismiss view, inclusive on
         * all sides; false while that view is not VISIBLE.
         */
        private fun isOverDismissView(event: MotionEvent): Boolean {
            val dismissView = launcherState?.dismissView ?: return false
            if (dismissView.visibility != View.VISIBLE) return false
            val location = IntArray(2)
            dismissView.getLocationOnScreen(location)
            return event.rawX >= location[0] && event.rawX <= location[0] + dismissView.width &&
                event.rawY >= location[1] && event.rawY <= location[1] + dismissView.height
        }

        /**
         * Hides the dismiss area, drops the other activities' launchers and slides this one away;
         * the launcher stays hidden from then on.
         */
        private fun hideLauncher() {
            // Set before the animation is launched, so show adds no launcher while it runs.
            launcherHidden = true
            animateDismissViews(true, show = false, clearInactiveLaunchers = true)
        }

        fun isLauncherHidden(): Boolean = launcherHidden

        /**
         * Only records the flag.
         */
        fun setAnimating(animating: Boolean) {
            this.animating = animating
        }

        /**
         * Linear search matching the layout's hash code; the first match wins.
         */
        fun getCurrentState(viewHashCode: Int): LauncherState? =
            launcherStates.values.firstOrNull { it.launcherLayout.hashCode() == viewHashCode }

        fun updateLauncherLayout(view: View?, params: WindowManager.LayoutParams?) {
            // A launcher whose window is gone (hidden, or its activity ended) is not laid out.
            if (view == null || params == null || !view.isAttachedToWindow) return
            // Uses the current activity's window manager for whichever view is passed in.
            windowManager?.updateViewLayout(view, params)
        }

        /**
         * Opens the chat screen on the visitor's open chat, if there is one.
         */
        fun openChat() {
            val activity = currentActivity ?: return
            // With no open chat, the chid extra is null.
            activity.startActivity(Intent(activity, ChatActivity::class.java).putExtra("chid", LiveChatUtil.getAllOpenChatIds().firstOrNull()))
        }

        /**
         * A touch caught the launcher while it slid away: it comes back and the dismiss area goes.
         */
        fun cancelDrag() {
            launcherState?.launcherLayout?.translationY = 0f
            animateDismissViews(true, show = false)
        }

        /**
         * Removes only the dismiss window, through the window manager of the context it was
         * inflated with.
         */
        fun dismissLauncherViews(state: LauncherState) {
            state.dismissContainer?.let {
                (it.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeViewImmediate(it)
            }
        }

        /**
         * Removes the activity's launcher and its dismiss area (ApplicationManager calls this when
         * the activity ends). After the launchers were cleared, the front one is still
         * launcherState.
         */
        fun removeChatBubble(activity: Activity?) {
            if (activity == null) return
            // An activity with no entry that is not the current one returns here untouched.
            val state = launcherStates.remove(activity.hashCode())
                ?: launcherState?.takeIf { activity === currentActivity } ?: return
            // Removes the launcher window first, then the dismiss window, then the holder entry.
            state.launcherLayout?.let { activity.windowManager.removeViewImmediate(it) }
            dismissLauncherViews(state)
            LiveChatHolder.removeActivityViewGroup(activity)
            // launcherState is cleared only when it pointed at this launcher.
            if (state === launcherState) launcherState = null
        }
}
