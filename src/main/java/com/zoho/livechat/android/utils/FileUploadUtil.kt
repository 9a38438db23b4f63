package com.zoho.livechat.android.utils

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

object FileUploadUtil {
    /**
     * Running sends keyed "chatId_messageId", so that a transfer can be cancelled.
     */
    @JvmStatic
    val uploadJobs: MutableMap<String, Job> = ConcurrentHashMap()
}
