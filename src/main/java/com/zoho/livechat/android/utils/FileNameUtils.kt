package com.zoho.livechat.android.utils

import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File

object FileNameUtils {
    /**
     * A file of that name in the library's folder of the app's files.
     */
    @JvmStatic
    fun getFileFromDisk(fileName: String): File =
        File(MobilistenInitProvider.getApplication()!!.filesDir, "mobilisten").apply { mkdirs() }.let { File(it, fileName) }

    /**
     * The name with the time before its extension: "app_logs.txt" and 5 give "app_logs_5.txt".
     */
    @JvmStatic
    fun getFileName(name: String?, time: Long): String {
        val title = name ?: "file"
        val dot = title.lastIndexOf('.')
        return if (dot > 0) title.substring(0, dot) + "_" + time + title.substring(dot) else title + "_" + time
    }
}
