package com.zoho.livechat.android.utils

/**
 * Names of the files the library keeps on disk.
 */
object FileNameUtils {

    /**
     * A unique local name made from the original name and a number (a message id or a time),
     * keeping the extension so the file still opens by type: ("report.pdf", 42) gives
     * "report_42.pdf"; a null name gives "42".
     */
    fun getFileName(name: String?, number: Long): String {
        if (name.isNullOrEmpty()) {
            return number.toString()
        }
        val dot = name.lastIndexOf('.')
        return if (dot > 0) {
            name.substring(0, dot) + "_" + number + name.substring(dot)
        } else {
            name + "_" + number
        }
    }
}
