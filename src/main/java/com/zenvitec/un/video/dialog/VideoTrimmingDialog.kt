/*
 * Shows a dialog where a video from the source file is trimmed into the destination file. The file
 * paths and the docId and unitId strings travel in the fragment arguments and are read back
 * through getters. onCreateDialog must run first, because it binds the lateinit player and hands
 * it the source. onDone starts trimming, and completion reports true to onFinishedListener.
 * Dismissal reports false and disposes the player.
 */
package com.zenvitec.un.video.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.zenvitec.lib.utils.FuncyListener2
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.dialog.UiDialog
import com.zenvitec.un.video.UnVideoUnit
import com.zenvitec.video.AmvTrimmingPlayerView
import java.io.File
import java.io.Serializable

class VideoTrimmingDialog : UiDialog(), UnVideoUnit.IClosableDialog {
   companion object {
      private const val KEY_DOC_ID = "docId"
      private const val KEY_UNIT_ID = "unitId"
      private const val KEY_SOURCE = "source"
      private const val KEY_DESTINATION = "destination"

      @JvmStatic
      @JvmOverloads
      fun newInstance(docId: String, unitId: String?, source: File, destination: File? = null): VideoTrimmingDialog {
         val fragment = VideoTrimmingDialog()
         val extras = Bundle().apply {
            putString(KEY_DOC_ID, docId)
            putString(KEY_UNIT_ID, unitId)
            putSerializable(KEY_SOURCE, source)
            putSerializable(KEY_DESTINATION, destination)
         }
         fragment.arguments = extras
         return fragment
      }
   }

   /**
    * Assigned in onCreateDialog. onDismiss, onDone and onCancel throw
    * UninitializedPropertyAccessException if they run before that.
    */
   private lateinit var videoTrimmingPlayer: AmvTrimmingPlayerView
   /**
    * Invoked with true after trimming completes and with false from onDismiss.
    */
   val onFinishedListener = FuncyListener2<VideoTrimmingDialog, Boolean, Unit>()
   override fun forceClose() {
      dismiss()
   }

   /**
    * These getters read the arguments on every call, and each returns null when the arguments or
    * the key are missing.
    */
   val docId: String?
      get() {
         return arguments?.getString(KEY_DOC_ID)
      }
   val unitId: String?
      get() {
         return arguments?.getString(KEY_UNIT_ID)
      }
   val source: File?
      get() {
         return (arguments?.getSerializable(KEY_SOURCE) as? File)
      }
   val destination: File?
      get() {
         return (arguments?.getSerializable(KEY_DESTINATION) as? File)
      }

   override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      // Both are assigned before super.onCreateDialog so they are already set when it runs.
      mViewId = R.layout.dialog_video_trimming
      mTitleId = R.string.LABEL_VIDEO_TRIMMING
      val dialog = super.onCreateDialog(savedInstanceState)

      videoTrimmingPlayer = dialog.findViewById(R.id.videoTrimmingPlayer)
      val source = source
      if (null != source) {
         videoTrimmingPlayer.source = source
      }

      return dialog
   }

   override fun onDismiss(dialog: DialogInterface) {
      super.onDismiss(dialog)
      // A dismissal reports false and then resets the listener.
      onFinishedListener.invoke(this, false)
      onFinishedListener.reset()
      videoTrimmingPlayer.dispose()
   }

   private fun isTrimmingNow() : Boolean{
      return videoTrimmingPlayer.isBusy
   }

   private fun onTrimmingCompleted(@Suppress("UNUSED_PARAMETER") tpv: AmvTrimmingPlayerView) {
      onFinishedListener.invoke(this, true)
      // The listener is invoked with true and reset before super.onDone, so the success report
      // comes ahead of any dismissal handling.
      onFinishedListener.reset()
      super.onDone(null)
   }
   override fun onDone(view: View?) {
      // A repeated Done tap is ignored while the player is busy.
      if (isTrimmingNow()) {
         return
      }
      val dst = destination
      if (null != dst) {
         // The listener is set before trimming starts so that a completion callback cannot be
         // missed.
         videoTrimmingPlayer.onTrimmingCompletedListener.set { onTrimmingCompleted(it) }
         // A false return from startTrimming takes the completion path at once, so listeners still
         // get true.
         if (videoTrimmingPlayer.startTrimming(dst) == false) {
            onTrimmingCompleted(videoTrimmingPlayer)
         }
      }
   }

   override fun onCancel(view: View?) {
      // The dialog is cancelled only when the player's cancel returns false, and a true result
      // leaves it open.
      if (videoTrimmingPlayer.cancel() == false) {
         super.onCancel(view)
      }
   }

   override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true)
   }
}
