package utils

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The window of a screen shown in full (the image viewer): its system bars and whether it draws
 * behind them.
 */
object WindowUtil {
    @JvmStatic
    fun setSystemBarsVisible(activity: Activity?, visible: Boolean) {
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (visible) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Full screen: the content is laid out behind the status and navigation bars
    @JvmStatic
    fun setFullScreen(activity: Activity?, fullScreen: Boolean) {
        val window = activity?.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, !fullScreen)
    }
}
