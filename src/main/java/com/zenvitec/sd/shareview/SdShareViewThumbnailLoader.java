/*
 * Loads document thumbnails into image views off the UI thread. addTask queues a Task on a single
 * worker thread, so downloads run one at a time in submission order. Each Task asks
 * SdShareViewDocumentProxy to download the thumbnail, then decodes the cached file at the
 * requested size and sets it on the view on the UI thread. No failure block is passed, so failed
 * downloads leave the view unchanged.
 */
package com.zenvitec.sd.shareview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.sd.SdSuccessBlock;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SdShareViewThumbnailLoader {
	/**
	 * Created eagerly when the class loads, together with its worker thread.
	 */
	private static SdShareViewThumbnailLoader _instance = new SdShareViewThumbnailLoader();
	
	private ExecutorService _executor = null;
	
	private SdShareViewThumbnailLoader(){
		_executor = Executors.newSingleThreadExecutor();
	};
	
	public static SdShareViewThumbnailLoader getInstance(){
		return _instance;
	}
	
	private class Task implements Runnable {		
		private String _driveId;
		private String _docId;
		private FragmentActivity _activity;
		private ImageView _imageView;
		private Size _size;
		
		Task(String sdDriveId, String sdDocumentId, FragmentActivity activity, ImageView imageView, Size size) {
			_driveId = sdDriveId;
			_docId = sdDocumentId;
			_activity = activity;
			_imageView = imageView;
			_size = size;
		}

		@Override
		public void run() {
			// The download runs on the worker thread and reports back through the success block;
			// the 200 ms sleep afterwards delays the start of the next queued task.
			SdShareViewDocumentProxy.getInstance().downloadDocumentThumbnail(_driveId, _docId,
					new SdSuccessBlock() {

						@Override
						public Void call() throws Exception {
							Map arg = (Map)getArgument();
							Object path = arg.get("thumbnailPath");
							if (path != null) {
								final String thumbnailPath = CmUtils.toString(path);
								if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
									// Decoding and setting the drawable run on the UI thread,
									// where Android views must be changed.
									CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
										public void run() {
											final Bitmap bitmap = ImageUtils.createBitmapFromFile2(thumbnailPath,
													_size.width, _size.height);

											Drawable newDrawable = new BitmapDrawable(_activity.getResources(), bitmap);
											_imageView.setImageDrawable(newDrawable);
											
											newDrawable.setCallback(null);
										}
									});
								}
							}

							return null;
						}
						
					},
					null);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the Future, so a caller can cancel a task that has not yet run.
	 */
	public Future<?> addTask(String sdDriveId, String sdDocumentId, FragmentActivity activity, ImageView imageView, Size size) {
		return _executor.submit(new Task(sdDriveId, sdDocumentId, activity, imageView, size));
	}
	
	public void clearTask() {
	}
}
