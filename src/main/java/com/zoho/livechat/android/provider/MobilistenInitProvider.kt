package com.zoho.livechat.android.provider

import android.app.Application

/** Holds the application that the chat library works in; set once by its host. */
object MobilistenInitProvider {
    private var application: Application? = null

    @JvmStatic fun application(): Application? = application

    @JvmStatic fun setApplication(app: Application?) { application = app }
}
