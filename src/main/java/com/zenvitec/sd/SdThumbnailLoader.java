/*
 * Fetches document thumbnails from the cloud service one at a time and shows them in image views.
 * addTask wraps each request in a Task and submits it to the single-thread executor owned by the
 * shared instance, so tasks run in submission order and never in parallel. Each task checks drive
 * access and whether the thumbnail is already known to be missing, then downloads it and saves it
 * through the drive's document manager. Finally it decodes the stored image and sets it on the
 * view on the UI thread.
 */
package com.zenvitec.sd;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.response.SdFileResult;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SdThumbnailLoader {
    private ExecutorService _executor;

    private SdThumbnailLoader() {
        // A single worker runs the tasks one after another; with the 200 ms sleep at the end of
        // each run, ten queued tasks take at least two seconds.
        _executor = Executors.newSingleThreadExecutor();
    }

    private static SdThumbnailLoader _instance = new SdThumbnailLoader();


    public static SdThumbnailLoader getInstance() {
        return _instance;
    }


    public Future<?> addTask(String drivetId,
                             String docId,
                             FragmentActivity activity,
                             ImageView imageView,
                             Size defaultThumbnailSize) {

        Task task = new Task(drivetId, docId, activity, imageView, defaultThumbnailSize);
        // The returned Future lets a caller cancel a task that has not started yet.
        return _executor.submit(task);
    }

    public void clearTask() {

    }

    private class Task implements Runnable {

        private String _driveId;
        private String _docId;
        private FragmentActivity _activity;
        private ImageView _imageView;
        private Size _size;


        Task(String drivetId,
                             String docId,
                             FragmentActivity activity,
                             ImageView imageView,
                             Size defaultThumbnailSize) {

            _driveId = drivetId;
            _docId = docId;
            _activity = activity;
            _imageView = imageView;
            _size = defaultThumbnailSize;
        }

        @Override
        public void run() {
            DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
            int driveStatus = dvmDriveManager.getDriveStatus(_driveId);
            // Bitmask test: the task stops whenever the access-denied bit is set, whatever other
            // status bits are present.
            if ((driveStatus & DvmDriveBean.STATUS_ACCESS_DENIED) == DvmDriveBean.STATUS_ACCESS_DENIED) {
                return;
            }
            DvmDocumentManager dvmDocumentManager = dvmDriveManager.getDvmDocumentManager(_driveId);

            String displayedDocRevision = dvmDocumentManager.getDocumentInfo(_docId).getContentsRevision();

            // The server request is skipped when the document manager already records that this
            // revision has no thumbnail.
            if (dvmDocumentManager.isThumbnailMissingForDocument(_docId, displayedDocRevision)) {
                return;
            }
            // Server Access
            SdCloudService cloudService = dvmDocumentManager.cloudService();
            SdGetDocumentThumbnailParams params = new SdGetDocumentThumbnailParams();
            params.documentId = _docId;
            params.revision = displayedDocRevision;
            CmLog.debug("★");
            // The service method is chosen by its name; the result is cast to SdFileResult, and an
            // error code of 0 means success.
            SdFileResult fileResult = (SdFileResult) cloudService.executeWithAutoLoginFor("executeGetDocumentThumbnailWithParams", params);
            if (fileResult != null && fileResult.errorCode == 0) {
                try {
                    boolean success = dvmDocumentManager.saveDocumentThumbnailWithData(SdUtils.readFileAsByte(fileResult.file), _docId, displayedDocRevision, null);
                    if (success) {
                        // The icon path is read back from the document manager rather than taken
                        // from the downloaded file, because that file is deleted below.
                        final String thumbnailImage = dvmDocumentManager.getDocumentIconImageFile(_docId);
                        if (thumbnailImage != null && !thumbnailImage.isEmpty()) {
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Android views may only be changed on the UI thread, so
                                    // decoding and setting the image run there; the bitmap is
                                    // scaled to the default size given to the task.
                                    Bitmap bitmap = ImageUtils.createBitmapFromFile2(thumbnailImage, _size.width, _size.height);
                                    Drawable drawable = new BitmapDrawable(_activity.getResources(), bitmap);
                                    _imageView.setImageDrawable(drawable);
                                    drawable.setCallback(null);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileResult.file.delete();
            }

            // 次のタスクの実行を遅延させる。
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }


}
