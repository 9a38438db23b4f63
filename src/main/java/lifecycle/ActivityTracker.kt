package lifecycle

import android.app.Activity
import manager.ApplicationManager

object ActivityTracker {

    /** The activity the user sees, or null when none is alive. */
    @JvmStatic
    fun getCurrentActivity(): Activity? = ApplicationManager.currentActivity()
}
