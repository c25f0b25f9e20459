/*
 * Runs the editor's add-video flow. handleAddVideoUnit dispatches on "videoAddSub" to trimming,
 * finishing or inserting, and each step reads and fills the same CmContext. Trimming turns the raw
 * source into a file, copying non-file Uris into a temporary copy, and creates a free .mp4 name in
 * album storage. It then shows a trimming dialog, and on success hands the context back to the
 * controller marked "finish". Finishing extracts a 720p-fitted thumbnail, stores the size and
 * thumbnail in the context and issues the internal add-unit command. WorkFile records whether a
 * file is temporary so that it can be deleted after use.
 */
package com.zenvitec.un.video

import android.net.Uri
import com.zenvitec.cm.CmContext
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.SizeF
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.nt.NtCommand
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.nt.NtNoteController
import com.zenvitec.un.video.dialog.VideoTrimmingDialog
import com.zenvitec.video.AmvFrameExtractor
import com.zenvitec.video.AmvMediaInfo
import com.zenvitec.video.FitMode
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class UnVideoUtils
{
  // dispose deletes the file only when it is marked temporary, so files wrapped with the default
  // false are never removed.
  class WorkFile @JvmOverloads constructor(val file: File, val temporary: Boolean = false)
  {
    fun dispose()
    {
      if (temporary && file.exists())
        file.delete()
    }
  }
  
  companion object
  {
    @JvmStatic
    fun stripExtension(file: File): String
    {
      var name = file.name
      // i > 0 leaves names with only a leading dot, such as ".hidden", whole; "clip.mp4" gives
      // "clip" and "a.b.c" gives "a.b".
      val i = name.lastIndexOf('.')
      if (i > 0)
        name = name.substring(0, i)
      
      return name
    }

    @JvmStatic
    fun createFile(name: String, ext: String, folder: File): File?
    {
      var file = File(folder, name + ext)
      var num = 0
      // Appends ~N until the name is free: if "clip.mp4" and "clip~1.mp4" exist, the result is
      // "clip~2.mp4".
      while (file.exists())
      {
        ++num
        file = File(folder, "$name~$num$ext")
      }

      // Returns null if the file appeared between the check and the create; an IOException from
      // createNewFile reaches the caller.
      if (! file.createNewFile())
        return null

      return file
    }

    @JvmStatic
    fun createMp4FileInAlbumStorage(seedFile: File): File?
    {
      val baseName = stripExtension(seedFile)

      // An empty base name, as for a seed file named ".mp4", falls back to "movie".
      return createFile(if (baseName.isEmpty()) "movie" else baseName, ".mp4", VfVideoFileManager.getInstance().getAlbumStorageFolder())
    }
    
    @JvmStatic
    fun fileFromObject(obj: Any): WorkFile?
    {
      // Any other type yields null; a File is wrapped as non-temporary.
      return if (obj is File) WorkFile(obj) else (if (obj is Uri) fileFromUri(obj) else null)
    }

    @JvmStatic
    fun fileFromUri(uri: Uri): WorkFile?
    {
      val path = uri.toString()
      // file: Uris are used in place by path; other schemes are copied through the content
      // resolver into a temporary .tmp file.
      if (path.startsWith("file:"))
      {
        val filePath = uri.getPath()
        if (filePath != null)
          return WorkFile(File(filePath))
      }
      else
      {
        var output: FileOutputStream? = null
        var input: InputStream? = null
        var file: File? = null
        var result: WorkFile? = null
        try
        {
          val folder = CmUtils.getTemporaryDataDirectory()
          file = createFile("video", ".tmp", folder)
          if (file == null)
            return null

          output = FileOutputStream(file)
          input = CmUtils.getApplicationContext().getContentResolver().openInputStream(uri)
          // On a failed copy, result stays null, so the finally block deletes the partial file.
          if (! CmUtils.copyStream(output, input))
            return null

          result = WorkFile(file, true)
          return result
        }
        catch (e: IOException)
        {
          // The IOException is logged and control falls through to return null.
          CmLog.error(e, "UnVideoUtils.fileFromUri")
        }
        finally
        {
          CmUtils.safeCloseStream(output)
          CmUtils.safeCloseStream(input)
          // the temporary copy is kept only when it was written completely
          if (result == null)
            file?.delete()
        }
      }

      return null
    }

    private fun execVideoTrimming(controller: NtEditorWindowController, argument: CmContext)
    {
      // A missing or unsupported source ends the flow without showing a dialog.
      var source = fileFromObject(argument.getExtData("videoRawSource")) ?: return
      // "videoDelOnClose" marks even a plain File source temporary, so it is deleted once the
      // dialog finishes.
      val temporary = argument.getExtData("videoDelOnClose", false) as Boolean
      if (temporary)
        source = WorkFile(source.file, true)
      
      val dest = createMp4FileInAlbumStorage(source.file) ?: return
      val docId = controller.getDocumentID() ?: return
      
      CmTaskManager.getInstance().safeRunOnUIThread {
        val dialog = VideoTrimmingDialog.newInstance(docId, null, source.file, dest)
        // The unit is added only on success while the editor still shows the trimmer's document;
        // the source is disposed in every case.
        dialog.onFinishedListener.set { trimmer, succeeded ->
          if (succeeded && NtEditorWindowController.getInstance().getDocumentID() == trimmer.docId)
          {
            argument.setExtData("videoDocId", docId)
            argument.setExtData("videoAddSub", "finish")
            argument.setExtData("videoSource", dialog.destination)
            controller.handleAddVideoUnit(argument)
          }

          source.dispose()
        }

        dialog.safeShow("VideoTrimmingDialog")
      }
    }

    private fun execVideoFinish(controller: NtEditorWindowController, argument: CmContext)
    {
      val file = argument.getExtData("videoSource") as? File ?: return
      
      val extractor = AmvFrameExtractor()

      // Fits the thumbnail within the 720p size computed from the video's own width and height.
      extractor.chanceForSettingThumbnailSize.add(null, { extractor, videoSize ->
        val size = AmvMediaInfo.calcHD720Size(videoSize.width, videoSize.height)
        extractor.setSizingHint(FitMode.Fit, size.width, size.height)
      })

      extractor.onVideoInfoRetrievedListener.add(null, { argument.setExtData("videoSize", SizeF(it.videoSize.asSizeF)) })
      // Adds the unit on a background thread, and only if the controller still holds the document
      // stored as "videoDocId".
      extractor.onThumbnailRetrievedListener.add(null, { _, _, bitmap -> 
        CmTaskManager.getInstance().ensureRunOnBackground({
          if (controller.getDocumentID() == argument.getExtData("videoDocId"))
          {
            argument.setExtData("videoThumbnail", bitmap)
            controller.getCommandManager().execCommand(NtCommand.CMD_VIDEO_INTERNAL_ADD_UNIT, argument)
          }}, null, null)
      })

      extractor.getThumbnail(file)
    }

    private fun execVideoInsert(controller: NtEditorWindowController, argument: CmContext)
    {
      // Sets pen note mode and the pen tool before adding the unit, in that order.
      CmTaskManager.getInstance().ensureRunOnBackground({
        val noteModeCtx = CmContext()
        noteModeCtx.setExtData("index", NtNoteController.NoteMode.PEN)
        controller.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, noteModeCtx)
        controller.getCommandManager().execCommand(NtCommand.CMD_NAV_PENTOOL, null)
        controller.getCommandManager().execCommand(NtCommand.CMD_VIDEO_INTERNAL_ADD_UNIT, argument)
      }, null, null)
    }

    @JvmStatic
    public fun handleAddVideoUnit(context: CmContext, window: NtEditorWindowController)
    {
      // Missing or unknown values are ignored.
      when (context.getExtData("videoAddSub"))
      {
        "trimming" -> execVideoTrimming(window, context)
        "finish" -> execVideoFinish(window, context)
        "insert" -> execVideoInsert(window, context)
      }
    }
    
    // Calls f directly when already on the UI thread, otherwise posts it there.
    fun runOnUiThread(f: () -> Unit)
    {
      val taskManager = CmTaskManager.getInstance()
      if (taskManager.isUIThread())
        f()
      else
        taskManager.safeRunOnUIThread { f() }
    }
  }
}
