/*
 * Small media and text helpers: one shared MediaPlayer slot that closeMediaPlayer empties, a
 * microphone recorder, a span that swaps the paint's typeface, and a list of log lines. The
 * recorder needs its calls in order: setOutputFile, then prepare, start, stop and release. The
 * span and the log list keep no state beyond their own fields.
 */
package com.zoho.livechat.android.utils

import android.app.Activity
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.text.TextPaint
import android.text.style.TypefaceSpan
import android.view.View

/** Plays one voice note at a time. */
object AudioPlayer {
    private var mediaPlayer: MediaPlayer? = null

    @JvmStatic fun closeMediaPlayer() {
        // MediaPlayer.stop throws when the player is in a state that cannot stop, so the call is
        // wrapped and any failure is ignored before release.
        mediaPlayer?.runCatching { stop() }
        mediaPlayer?.release()
        // Nulling the field makes a second close do nothing.
        mediaPlayer = null
    }
}

/** Records a voice note to a file and pulses [animView] while it records. */
class WavAudioRecorder private constructor(private val animView: View?) {
    private var recorder: MediaRecorder? = null
    private var outputFile: String? = null
    private var animate = false

    fun setOutputFile(path: String) { outputFile = path }

    fun prepare() {
        // MediaRecorder requires the source, output format, encoder and file to be set in this
        // order before prepare.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            // This reads the field, so this class's setOutputFile must be called before prepare.
            setOutputFile(outputFile)
            prepare()
        }
    }

    fun setAnimate(value: Boolean) {
        animate = value
        // Example: true scales the view to 1.4 times its size over 150 ms, and false brings it
        // back to 1.
        val scale = if (value) 1.4f else 1f
        animView?.animate()?.scaleX(scale)?.scaleY(scale)?.setDuration(150)?.start()
    }

    fun start() { recorder?.start() }

    fun stop() {
        setAnimate(false)
        // MediaRecorder.stop throws when no valid audio was captured, for example when stop comes
        // right after start, so the failure is swallowed. The recorder still needs release.
        recorder?.runCatching { stop() }
    }

    fun release() {
        recorder?.release()
        // Cleared so that start and stop after release do nothing until prepare makes a new
        // recorder.
        recorder = null
    }

    companion object {
        @JvmStatic fun getInstance(animView: View?, activity: Activity?) = WavAudioRecorder(animView)
    }
}

/** A span that draws its text in [typeface]. */
class CustomTypefaceSpan(private val typeface: Typeface?) : TypefaceSpan("") {
    /**
     * A null typeface leaves the paint unchanged, so the font already set stays in use.
     */
    override fun updateDrawState(paint: TextPaint) { typeface?.let { paint.typeface = it } }
    override fun updateMeasureState(paint: TextPaint) { typeface?.let { paint.typeface = it } }
}

/** The lines of the library's request log that the visitor may send to the operator. */
object RequestLogUtil {
    private val lines = ArrayList<String>()

    /**
     * Both methods lock on the list itself, so adds from any thread never interleave with the
     * copy.
     */
    @JvmStatic fun add(line: String) { synchronized(lines) { lines += line } }

    /**
     * Returns a copy, so the caller can iterate or change it while other threads keep adding.
     */
    @JvmStatic fun requestlogstring(): ArrayList<String> = synchronized(lines) { ArrayList(lines) }
}
