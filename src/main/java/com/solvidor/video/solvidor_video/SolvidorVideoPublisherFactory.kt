/*
 * Creates publisher platform views by casting the creation arguments decoded by
 * StandardMessageCodec to a nullable string-keyed map and passing them, with the view id, to
 * SolvidorVideoPublisherView.
 */
package com.solvidor.video.solvidor_video

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

// Wrapper around Solvidor android that allows Flutter to build a PlatformView.
class SolvidorVideoPublisherFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String, Any>?
        return SolvidorVideoPublisherView(context, id, creationParams)
    }
}
