package app.launcher

import android.view.View
import android.view.WindowManager
import android.widget.ImageView

/**
 * One activity's launcher: the launcher window (its root view and window params) and the views of
 * its dismiss area, which is a second window along the bottom of the screen.
 */
class LauncherState(
    var chatParams: WindowManager.LayoutParams? = null,
    var launcherLayout: View? = null,
    var dismissView: View? = null,
    var dismissContainer: View? = null,
    var dismissLabel: View? = null,
    var launcherImage: ImageView? = null
)
