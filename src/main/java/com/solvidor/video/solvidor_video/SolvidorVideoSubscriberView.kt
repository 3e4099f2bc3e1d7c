package com.solvidor.video.solvidor_video

import android.content.Context
import android.view.View
import android.widget.TextView
import com.opentok.android.BaseVideoRenderer

import io.flutter.plugin.platform.PlatformView

/**
 * The implementation of PlatformView from Flutter.
 *
 * Shows the OpenTok subscriber view of the stream whose id is passed
 * as "streamId" in the creation params, or an empty TextView when
 * no subscriber exists for that stream.
 * */
class SolvidorVideoSubscriberView(context: Context, id: Int, createParams: Map<String, Any>?): PlatformView {
    /**
     * Subscribers are looked up in this shared instance each time getView runs, not when the view
     * is created.
     */
    private val instance = OT.instance
    private val ctx: Context

    private val params: Map<String, Any>?

    init {
        ctx = context
        params = createParams

    }


    override fun getView(): View {
        // A missing or non-string "streamId" gives no subscriber, so the empty TextView is
        // returned.
        val subscriber = instance.subscribers[params?.get("streamId") as String? ?: ""]
        return subscriber?.run {
            setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
            view
        } ?: TextView(ctx)
    }

    /**
     * Nothing is released here, so the subscriber stays in instance.subscribers after the view is
     * gone.
     */
    override fun dispose() {
    }
}
