package com.zoho.livechat.android.ui.fragments

import androidx.fragment.app.Fragment

/** A screen of the chat library: it handles the back press and hears of network changes. */
abstract class BaseFragment : Fragment() {
    /** True when the press was consumed. */
    abstract fun onBackPressed(): Boolean

    open fun onNetworkChange(isConnected: Boolean) {}
}
