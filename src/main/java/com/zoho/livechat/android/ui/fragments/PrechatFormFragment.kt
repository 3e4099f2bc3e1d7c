package com.zoho.livechat.android.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zoho.livechat.android.utils.SalesIQCache

/** The inline form of a chat ("chid" argument): shows the form's title; back closes it. */
class PrechatFormFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = SalesIQCache.getSalesIQForm()?.title }

    override fun onBackPressed(): Boolean = parentFragmentManager.popBackStackImmediate()
}
