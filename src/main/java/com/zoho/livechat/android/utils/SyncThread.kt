package com.zoho.livechat.android.utils

import java.util.concurrent.LinkedBlockingQueue
import requests.AppRequestThread

/**
 * The background sync: on start and on each trigger it fetches the app's settings from the
 * server and tells the callback whether that worked.
 */
class SyncThread : Thread("livechat-sync") {
    private val triggers = LinkedBlockingQueue<Unit>()

    @Volatile
    private var callback: ((Boolean) -> Unit)? = null

    init {
        isDaemon = true
    }

    fun setCallback(callback: ((Boolean) -> Unit)?) {
        this.callback = callback
    }

    fun triggerSync() {
        triggers.offer(Unit)
    }

    override fun run() {
        while (true) {
            callback?.invoke(AppRequestThread(LiveChatUtil.getAppID()).fetch())
            triggers.take()
        }
    }
}
