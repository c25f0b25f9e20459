/*
 * Reads a video's size and duration with AmvMediaInfo, then grabs the sync frame nearest a given
 * millisecond position with MediaMetadataRetriever and scales it to the fitted size. extractOne
 * does this synchronously on the calling thread. getThumbnail does it in a main-thread coroutine
 * with the file reads on IO, so the listeners run on the main thread between the steps. Errors are
 * recorded in error rather than thrown, and cancel suppresses any further listener calls.
 */
package com.zenvitec.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes a frame out of a video file as a bitmap. The steps are told through the listeners, on the
 * main thread: onVideoInfoRetrievedListener once the video's size is known,
 * chanceForSettingThumbnailSize to let the caller set the sizing hint for it,
 * onThumbnailRetrievedListener with (position, bitmap), and at last onFinishedListener with
 * whether a thumbnail was made.
 */
class AmvFrameExtractor {
    val onVideoInfoRetrievedListener = AmvListeners1<AmvFrameExtractor>()
    val chanceForSettingThumbnailSize = AmvListeners2<AmvFrameExtractor, ImSize>()
    val onThumbnailRetrievedListener = AmvListeners3<AmvFrameExtractor, Long, Bitmap>()
    val onFinishedListener = AmvListeners2<AmvFrameExtractor, Boolean>()

    val error = AmvError()
    val videoSize = MuSize()
    var duration: Long = 0
        private set

    /**
     * The fitter starts with an empty hint; hasHint decides whether it is used at all.
     */
    private val fitter = AmvFitter(FitMode.Inside, MuSize(0f, 0f))
    private var hasHint = false
    private var job: Job? = null
    @Volatile private var cancelled = false

    /**
     * Size of the thumbnail: the video size fitted into width x height by mode. Without a hint
     * the thumbnail keeps the video's size.
     */
    fun setSizingHint(mode: FitMode, width: Float, height: Float) {
        hasHint = width > 0 && height > 0
        fitter.setHint(mode, width, height)
    }

    fun setSizingHint(hint: IAmvLayoutHint) {
        setSizingHint(hint.fitMode, hint.layoutWidth, hint.layoutHeight)
    }

    /**
     * Takes the frame at position (milliseconds) out of the file at path at once, on the calling
     * thread; videoSize and duration are set on the way. Null when there is no frame.
     */
    fun extractOne(path: String, position: Long = 0): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            val info = AmvMediaInfo.fromFile(File(path)) ?: return null
            videoSize.copyFrom(info.size)
            duration = info.duration
            retriever.setDataSource(path)
            val target = if (hasHint) fitter.fit(videoSize.width, videoSize.height) else MuSize(videoSize)
            // Positions are in milliseconds but the retriever takes microseconds, hence the *
            // 1000. OPTION_CLOSEST_SYNC picks the nearest key frame, so the frame returned can lie
            // away from position.
            retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { scale(it, target) }
        } catch (e: Throwable) {
            error.setError(e)
            null
        } finally {
            // Errors from release are ignored so they cannot replace the result or the first
            // error.
            try { retriever.release() } catch (_: Throwable) {}
        }
    }

    /**
     * Starts taking the frame at position (milliseconds) out of file.
     */
    fun getThumbnail(file: File, position: Long = 0) {
        // Resetting the flag lets the extractor be used again after a cancel.
        cancelled = false
        job = CoroutineScope(Dispatchers.Main).launch {
            val retriever = MediaMetadataRetriever()
            var done = false
            try {
                // Both the retriever setup and the media info read touch the file, so they run off
                // the main thread.
                val info = withContext(Dispatchers.IO) {
                    retriever.setDataSource(file.absolutePath)
                    AmvMediaInfo.fromFile(file)
                }
                // An unreadable or zero-size video still ends with onFinishedListener(false).
                if (info == null || info.size.isEmpty) {
                    error.setError("cannot read the video: ${file.name}")
                } else if (!cancelled) {
                    videoSize.copyFrom(info.size)
                    duration = info.duration
                    onVideoInfoRetrievedListener(this@AmvFrameExtractor)
                    // This runs after videoSize is set and before target is computed, so a handler
                    // can call setSizingHint based on the video's size.
                    chanceForSettingThumbnailSize(this@AmvFrameExtractor, videoSize)
                    val target = if (hasHint) fitter.fit(videoSize.width, videoSize.height) else MuSize(videoSize)
                    val bitmap = withContext(Dispatchers.IO) {
                        val frame = retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        frame?.let { scale(it, target) }
                    }
                    if (bitmap == null) {
                        error.setError("no frame at $position ms: ${file.name}")
                    } else if (!cancelled) {
                        onThumbnailRetrievedListener(this@AmvFrameExtractor, position, bitmap)
                        // Only a delivered bitmap counts as success; after a cancel the bitmap is
                        // dropped and done stays false.
                        done = true
                    }
                }
            } catch (e: Throwable) {
                error.setError(e)
            } finally {
                try { retriever.release() } catch (_: Throwable) {}
            }
            // The finish report runs after finally, so the retriever is already released when the
            // listeners see it.
            if (!cancelled) {
                onFinishedListener(this@AmvFrameExtractor, done)
            }
        }
    }

    private fun scale(frame: Bitmap, target: ImSize): Bitmap {
        // The size is clamped to 1 because createScaledBitmap rejects zero sizes; for example, a
        // 0.6 px target width becomes 1.
        val w = target.width.toInt().coerceAtLeast(1)
        val h = target.height.toInt().coerceAtLeast(1)
        if (w == frame.width && h == frame.height) return frame
        val scaled = Bitmap.createScaledBitmap(frame, w, h, true)
        // createScaledBitmap may return its input unchanged, so the source is recycled only when
        // it is a different bitmap, which keeps the returned one usable.
        if (scaled !== frame) frame.recycle()
        return scaled
    }

    /**
     * Stops the extraction; no listener is called for it afterwards.
     */
    fun cancel() {
        cancelled = true
        job?.cancel()
    }

    fun dispose() {
        cancel()
        onVideoInfoRetrievedListener.clear()
        chanceForSettingThumbnailSize.clear()
        onThumbnailRetrievedListener.clear()
        onFinishedListener.clear()
    }
}
