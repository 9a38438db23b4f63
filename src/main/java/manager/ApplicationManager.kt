package manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.ImageView
import app.launcher.LauncherUtil
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.lang.ref.WeakReference

/**
 * Tracks the host app's activities through the lifecycle callbacks that MobilistenInitProvider
 * registers when the app starts.
 */
object ApplicationManager : Application.ActivityLifecycleCallbacks {

    val application: Application?
        get() = MobilistenInitProvider.getApplication()

    /** True while no activity of the app is started (visible). */
    var isInBackground = true
        private set

    private val hashCodes = ArrayList<Int>()

    /** Hash codes of the live activities, the most recently created or resumed first. */
    val activityHashCodes: List<Int>
        get() = hashCodes

    private var startedCount = 0
    private var current: WeakReference<Activity>? = null
    private var registeredWith: Application? = null

    fun init(application: Application) {
        if (registeredWith === application) return
        // A new Application means a new app start, so nothing tracked before it stays.
        registeredWith?.unregisterActivityLifecycleCallbacks(this)
        registeredWith = application
        hashCodes.clear()
        startedCount = 0
        isInBackground = true
        current = null
        application.registerActivityLifecycleCallbacks(this)
    }

    /** The activity created, started or resumed last, while it is alive. */
    fun currentActivity(): Activity? = current?.get()

    /**
     * Shows the attender's picture in the view. No picture source is available to the library,
     * so it shows the bot or operator placeholder.
     */
    fun setAttenderImage(imageView: ImageView?, imageKey: String?, attenderId: String?, isBot: Boolean) {
        imageView?.setImageResource(if (isBot) R.drawable.bot_placeholder else R.drawable.attender_placeholder)
    }

    private fun moveToFront(activity: Activity) {
        current = WeakReference(activity)
        hashCodes.remove(activity.hashCode())
        hashCodes.add(0, activity.hashCode())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = moveToFront(activity)

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        isInBackground = false
        current = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        moveToFront(activity)
        // The chat launcher floats over every activity the app brings to the front.
        LauncherUtil.show(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        isInBackground = startedCount <= 0
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        LauncherUtil.removeChatBubble(activity)
        hashCodes.remove(activity.hashCode())
        if (current?.get() === activity) current = null
    }
}
