package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.util.Locale
import requests.AppRequestThread

object MobilistenUtil {

    /**
     * Shows a short toast from any thread; it is posted to the main thread. Nothing shows before
     * the application is known.
     */
    @JvmStatic
    fun showToast(message: String?) {
        val application = MobilistenInitProvider.getApplication() ?: return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(application, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun showToast(@StringRes message: Int) {
        val application = MobilistenInitProvider.getApplication() ?: return
        showToast(application.getString(message))
    }

    /**
     * True while the SDK fetches the app's settings.
     */
    @JvmStatic
    fun isInitializing(): Boolean = AppRequestThread.isFetching

    /**
     * True when the current locale is written right to left.
     */
    @JvmStatic
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    object FileHelper {

        /**
         * The MIME type of a content Uri as its provider reports it, or of a file Uri by its
         * extension; null when unknown or for a null Uri.
         */
        @JvmStatic
        fun getMimeType(uri: Uri?): String? {
            if (uri == null) return null
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                return MobilistenInitProvider.getApplication()?.contentResolver?.getType(uri)
            }
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        }
    }
}
