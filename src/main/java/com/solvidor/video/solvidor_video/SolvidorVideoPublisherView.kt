/*
 * Supplies the native view for one publisher. Each getView call looks up the publisher stored in
 * instance.publishers under the publisherId creation parameter, sets fill scaling on it and
 * returns the publisher's own view.
 */
package com.solvidor.video.solvidor_video

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Publisher
import io.flutter.plugin.platform.PlatformView

class SolvidorVideoPublisherView(context: Context, id: Int,
                               params: Map<String, Any>?) : PlatformView {
    private val instance = OT.instance
    private val ctx = context
    private val params = params

    override fun getView(): View {
        // The lookup runs on every getView call, so a publisher registered after this view was
        // created is still found.
        val publisher: Publisher? = instance.publishers.get(params?.get("publisherId") as String? ?: "")
        if (publisher != null) {
            publisher.setStyle(
                BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL
            )
            return publisher.view
        }

        // No publisher registered under this id yet: show an empty placeholder view
        return TextView(ctx)
    }

    override fun dispose() {
    }
}
