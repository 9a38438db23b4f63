/*
 * Stand-in for the tracking and trigger service (UTS): it keeps the bots the service assigns to
 * this visitor, as a run sets them with setBot, and records the SDK-open action the library sends.
 * It triggers nothing by itself: a triggered conversation is opened through UTSRepository.
 */
package com.zoho.salesiqembed.android.tracking

import java.util.concurrent.ConcurrentHashMap

object UTSUtil {
    data class Bot(val id: String, val name: String?)

    private val bots = ConcurrentHashMap<String, Bot>()

    @Volatile
    private var openActions = 0

    /**
     * Assigns (or with null removes) the bot of a type: "widget_interaction", "custom_actions".
     */
    @JvmStatic
    fun setBot(type: String, bot: Bot?) {
        if (bot == null) bots.remove(type) else bots[type] = bot
    }

    @JvmStatic
    fun getBot(type: String, chatId: String?): Bot? = bots[type]

    /**
     * Whether the SDK-open action, which asks the service for a trigger, was sent.
     */
    @JvmStatic
    fun hasTriggerBeenRequested(): Boolean = openActions > 0

    @JvmStatic
    fun sendSDKOpenActionToUTS() {
        openActions++
    }
}
