/*
 * Runs a self-reposting runnable on the main looper, where views must be drawn; startCapture posts
 * it once and stopCapture removes it.
 */
package com.solvidor.video.solvidor_video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import com.opentok.android.BaseVideoCapturer

/**
 * Captures the given view as the video of a screen publisher: while capturing, the view is drawn
 * into a frame FRAME_RATE times a second (while it has a size) and handed to the publisher.
 */
class OTScreenCapturer(private val view: View) : BaseVideoCapturer() {
    private val handler = Handler(Looper.getMainLooper())
    private var capturing = false

    private val captureFrame = object : Runnable {
        override fun run() {
            // A view that is not yet laid out has zero size, which createBitmap rejects, so that
            // tick is skipped but the loop continues.
            if (view.width > 0 && view.height > 0) {
                val frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(frame))
                provideFrame(frame)
            }
            // 1000 / 15 is 66 by integer division, so a frame comes about every 66 ms, a little
            // over 15 per second.
            handler.postDelayed(this, 1000L / FRAME_RATE)
        }
    }

    override fun startCapture(): Int {
        // Without this guard, a second start would post a second loop and double the frame rate.
        if (!capturing) {
            capturing = true
            handler.post(captureFrame)
        }
        return 0
    }

    override fun stopCapture(): Int {
        capturing = false
        handler.removeCallbacks(captureFrame)
        return 0
    }

    companion object {
        const val FRAME_RATE = 15
    }
}
