package com.zoho.salesiqembed

import json.GsonProvider

object ZohoSalesIQ {
    object Serializer {
        /**
         * The value as JSON, as it travels to the server.
         */
        @JvmStatic
        fun serialize(value: Any?): String = GsonProvider.getGson().toJson(value)
    }
}
