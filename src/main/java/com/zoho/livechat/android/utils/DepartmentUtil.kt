package com.zoho.livechat.android.utils

import com.zoho.livechat.android.provider.MobilistenInitProvider
import visitor.VisitorInfo

object DepartmentUtil {
    /**
     * The id of the department of that name (ignoring case) in the app's settings; null when
     * there is no such department.
     */
    @JvmStatic
    fun getDepartmentId(departmentName: String?): String? {
        departmentName ?: return null
        val departments = VisitorInfo.getInstance(MobilistenInitProvider.getApplication()!!).getSettings()?.getAsJsonArray("departments") ?: return null
        return departments.map { it.asJsonObject }
            .firstOrNull { it.get("name")?.asString.equals(departmentName, ignoreCase = true) }
            ?.get("id")?.asString
    }
}
