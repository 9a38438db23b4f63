package config

import android.content.res.Resources

object DeviceConfig {
    // Height of the display in pixels
    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
