/*
 * Converts the source video file into an MP4 with ExoPlayer's Transformer, either whole or clipped
 * to a millisecond range. Both entry points build a MediaItem and pass it to process, which moves
 * itself onto the main looper, starts the transformation and polls its progress every 500 ms from
 * a main-thread coroutine. The transformer field is the shared state: process sets it, while the
 * completion and error callbacks and dispose clear it, and the polling loop stops once the field
 * no longer holds its own run. Callers get results through completionListener, progressListener
 * and error.
 */
package com.zenvitec.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.transformer.ProgressHolder
import com.google.android.exoplayer2.transformer.Transformer
import com.google.android.exoplayer2.util.MimeTypes
import com.zenvitec.lib.utils.FuncyListener2
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
/**
 *  Amv 動画変換クラス
 */
class AmvTranscoder2 : Transformer.Listener {
    val source: File
    val context: Context
    /**
     * The polling loop in process compares its own instance against this field by identity, so
     * clearing or replacing the field stops the loop at its next check.
     */
    var transformer: Transformer? = null
    /**
     * 変換後ファイル (the last transcode or truncate)
     */
    var resultFile: File? = null
        /**
         * Set at the very start of process, before the work is posted or started, so it names the
         * destination even when the run later fails.
         */
        private set

    //-----------------------------------------------------------------------------
    constructor( source: File, context: Context) {
        this.source = source
        this.context = context
    }
    //-----------------------------------------------------------------------------
    /**
     * 処理完了リスナ
     */
    val completionListener = FuncyListener2<AmvTranscoder2, Boolean, Unit>()
    /**
     * 処理進捗リスナ
     */
    val progressListener = FuncyListener2<AmvTranscoder2, Float, Unit>()
    //-----------------------------------------------------------------------------
    /**
     * エラーオブジェクト
     */
    val error: AmvError = AmvError()
    //-----------------------------------------------------------------------------
    /**
     * amv -> mp4変換実行
     * @param dstFile 変換後ファイル
     */
    @Throws(IOException::class)
    fun transcode( dstFile: File ) {
        val mediaItem = MediaItem.fromUri(Uri.fromFile(source))

        process( mediaItem, dstFile )
    }
    //-----------------------------------------------------------------------------
    /**
     * 指定区間を切り出して amv -> mp4変換実行
     * @param dstFile 変換後ファイル
     * @param start 開始位置(ms)
     * @param end 終了位置(ms)
     */
    @Throws(IOException::class)
    fun truncate( dstFile: File, start: Long, end: Long ) {
        // Clip positions are milliseconds in the source; start 1000 and end 4000 give a 3-second
        // output.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(source))
            .setClipStartPositionMs(start)
            .setClipEndPositionMs(end)
            .build()

        process( mediaItem, dstFile )
    }
    //-----------------------------------------------------------------------------
    @Throws(IOException::class)
    private fun process( mediaItem: MediaItem, dstFile: File ) {
        resultFile = dstFile
        // The Transformer is driven from the thread of its looper, the main one here: a call from
        // another thread is passed there, and its failure comes back through the error callback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post {
                try {
                    // On the main thread the looper check passes, so this call builds and starts
                    // the transformer.
                    process(mediaItem, dstFile)
                } catch (e: Exception) {
                    onTransformationError(mediaItem, e)
                }
            }
            return
        }

        val transformer = Transformer.Builder()
            .setContext(context)
            .setOutputMimeType(MimeTypes.VIDEO_MP4)
            .setListener(this)
            .build()
        // Stored before starting so that the polling loop below finds its own instance in the
        // field from the first check.
        this.transformer = transformer
        transformer.startTransformation( mediaItem, dstFile.path )

        // One holder is reused for every poll; getProgress writes the current percentage into it.
        val progressHolder = ProgressHolder()
        CoroutineScope(Dispatchers.Main).launch {
            // Polled every 500 ms for as long as this transformer runs.
            while (this@AmvTranscoder2.transformer === transformer) {
                val state = transformer.getProgress( progressHolder)
                onProgress( progressHolder.progress )
                // 4: 変換処理なし
                if (state != 4) {
                    delay(500)
                } else break
            }
        }
    }
    //-----------------------------------------------------------------------------
    /**
     * 処理完了コールバック
     */
    override fun onTransformationCompleted(inputMediaItem: MediaItem) {
        // Clearing the field ends the polling loop at its next check.
        transformer = null
        completionListener.invoke( this, true )
    }
    //-----------------------------------------------------------------------------
    /**
     * エラーコールバック
     */
    override fun onTransformationError(inputMediaItem: MediaItem, exception: Exception) {
        transformer = null
        error.setError( exception )
        completionListener.invoke( this, false )
    }
    //-----------------------------------------------------------------------------
    /**
     * 進捗コールバック
     */
    internal fun onProgress(percent: Int) {
        // Integer percent to a fraction, e.g. 25 becomes 0.25f.
        progressListener.invoke(this, percent / 100.0f)
    }
    //-----------------------------------------------------------------------------
    /**
     * 処理を強制終了する
     */
    fun cancel() {
        // Captured before any posting, so a cancel posted from another thread still targets the
        // run that was active when cancel was called.
        val running = transformer
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { running?.cancel() }
            return
        }
        running?.cancel()
    }
    //-----------------------------------------------------------------------------
    fun dispose() {
        cancel()
        // Cleared at once, even when cancel has only posted its work, which also stops the polling
        // loop at its next iteration.
        transformer = null
    }
}
