/*
 * Gives the page name for tracking: the activity's title unless it is blank, else the simple name
 * of its class, and null only when there is no activity.
 */
package com.zoho.salesiqembed

import android.app.Activity

object ZohoSalesIQ {
    object Tracking {
        /** The page the visitor is on: the activity's title, else its class name. */
        @JvmStatic fun getPageTitle(activity: Activity?): String? =
            activity?.title?.toString()?.takeIf { it.isNotBlank() } ?: activity?.javaClass?.simpleName
    }
}
