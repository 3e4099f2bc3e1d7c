package com.zoho.livechat.android.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.config.DeviceConfig
import com.zoho.livechat.android.models.Department

/** The portal's departments, kept as JSON under "departments" in the session preferences. */
object DepartmentsUtil {
    private fun all(): List<Department> {
        val json = DeviceConfig.getPreferences()?.getString("departments", null) ?: return emptyList()
        return Gson().fromJson(json, object : TypeToken<List<Department>>() {}.type)
    }

    /** The departments a chat can go to; [onlyAvailable] keeps those with an operator online. */
    @JvmStatic fun getValidDepartments(onlyAvailable: Boolean, departmentId: String?): List<Department> =
        all().filter { (!onlyAvailable || it.isAvailable) && (departmentId == null || it.id == departmentId) }

    @JvmStatic fun getDepartmentEntity(departmentId: String?): Department =
        all().firstOrNull { it.id == departmentId } ?: Department(departmentId ?: "", "", LiveChatUtil.getEmbedStatus())
}
