package com.zoho.livechat.android.modules.common.data.remote.responses

/**
 * The envelope around every REST answer: the payload under "data".
 */
data class SalesIQRestResponse<T>(val data: T?)
