/*
 * Sets a toolbar's subtitle either from text or from a string resource id; both overloads are
 * static for Java callers.
 */
package utils

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

/**
 * The subtitle line of a screen's toolbar.
 */
object ToolbarUtil {
    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, subtitle: String?) {
        toolbar.subtitle = subtitle
    }

    @JvmStatic
    fun setSubtitle(toolbar: Toolbar, @StringRes subtitle: Int) {
        toolbar.setSubtitle(subtitle)
    }
}
