/*
 * Renders one library item as a tile: a scaled thumbnail, an optional delete button, and trial and
 * shortcut overlays. What it shows is driven by the item's property map and the owning page view.
 * createContents must run first, since it stores the page view and map that every other method
 * reads, and then builds the layout. A thumbnail comes from a local image path when the map has
 * one; otherwise the document manager is consulted, and on one branch the image is fetched from
 * the cloud service, saved, written back into the map and decoded off the UI thread. Touches pass
 * through a gesture detector to tap and long-press handlers that defer to the page view, and
 * arrangement mode switches the tile to rotation and scale animations.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.ui.MenuEventListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class LibraryPartView extends RelativeLayout implements MenuEventListener {

	/**
	 * Commands delivered through onSelect from a context menu; only ADD_BOOKMARK, SHOW_PARTINFO
	 * and START_ARRANGEMENTMODE are acted on, and the rest fall to the default branch.
	 */
	public enum ContextCommand {
		ADD_BOOKMARK,
		SHOW_PARTINFO,
		START_ARRANGEMENTMODE,
		CREATE_HOME_SHORTCUT,
		WIDGET_ADD,
		WIDGET_REMOVE,
	}

	public static final int MARGIN = 10;
	public static final int THUMBNAIL_PADDING = 2;
	
	/**
	 * Item properties shared with the page view; the keys read here are imagePath, isTrial, type,
	 * driveId and entityId, and imagePath is rewritten once a thumbnail path is obtained.
	 */
	public Map<String, Object> m_partDic;
	GestureDetector m_gestureDetector;
	protected ImageView m_thumbnail;
	protected ImageButton m_deleteBtn;
	protected LibraryPageView m_pageView;
	
	public LibraryPartView(Context context) {
		super(context);
		// Single taps and long presses are forwarded to onTapped and onLongPressed; onTouchEvent
		// is what feeds this detector.
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return LibraryPartView.this.onTapped(e);
			}
			@Override
			public void onLongPress(MotionEvent e) {
				LibraryPartView.this.onLongPressed(e);
			}
		});
	}
	
	public void createContents(LibraryPageView pageView, Map<String, Object> partDic) {
		m_pageView = pageView;
		m_partDic = partDic;
		initCanvas();
	}

	protected void initCanvas() {
		// Sizes scale with the page's thumbnail width against a base of 80: a width of 160 gives
		// magnification 2, padding 4 and a 120-pixel square image.
		float magnification = m_pageView.getThumbnailSize().width / 80.0f;
		int padding = (int) (THUMBNAIL_PADDING * magnification);
		int thumbnailSize = (int) (60.0f * magnification);

		//add arrangement mode component
		inflate(getContext(), R.layout.library_item, this);
		
		//cancel clip parent
		setClipChildren(false);

		//set thumbnail
		m_thumbnail = (ImageView)findViewById(R.id.image_library_thumbnail);
		// The existing layout params object is changed in place rather than replaced.
		ViewGroup.LayoutParams params = m_thumbnail.getLayoutParams();
		params.width = thumbnailSize;
		params.height = thumbnailSize;
		m_thumbnail.setPadding(padding, padding, padding, padding);
		String imagePath = (String) m_partDic.get("imagePath");
		// A non-empty stored path is decoded directly; a missing or empty one sends the item
		// through the document manager lookup instead.
		if (imagePath != null && imagePath.length() > 0) {
			// set thumbnail
			updateThumbnail(imagePath);
		}
		else {
			// download thumbnail
			downloadDMThumbnail();
		}

		//set delete button
		LbPageType pageType = pageType();
		// System pages get no delete handler and leave m_deleteBtn null, which the
		// arrangement-mode methods check for.
		if (pageType != LbPageType.LbPageType_SYSTEM) {
			m_deleteBtn = (ImageButton)findViewById(R.id.button_library_delete);
			m_deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					LibraryPartView.this.onDeleteBtnTapped();
				}
			});
		}
		
		//overlay trial.
		if((Boolean) m_partDic.get("isTrial")) {
			// Reached only when isTrial is true; the cast above unboxes, so a map without that key
			// throws a NullPointerException.
			View trialView = findViewById(R.id.overlay_library_trial);
			trialView.setVisibility(View.VISIBLE); 
		}
		
		//set shortcut
		switch(pageType) {
		// Only history and bookmark types show the shortcut overlay; pageType() has already
		// replaced an extension page's type with the item's own type.
		case LbPageType_HISTORY:
		case LbPageType_BOOKMARK:
			View shortcutView = findViewById(R.id.overlay_library_shortcut);
			shortcutView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}
	
	protected void updateThumbnail(final String path) {
		
		float magnification = m_pageView.getThumbnailSize().width / 80.0f;
		int padding = (int) (THUMBNAIL_PADDING * magnification);
		int thumbnailSize = (int) (60.0f * magnification);
		// The target edge excludes padding on both sides: at magnification 2 it is 120 - 8 = 112
		// pixels.
		final int iconWidth = thumbnailSize - (padding * 2);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A bounds-only decode reads the image size without allocating pixels, and the
				// sample size below is computed from that size.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int originalW = options.outWidth;
				int originalH = options.outHeight;
				options.inJustDecodeBounds = false;
				// Takes the larger of each dimension divided by the target edge, rounded up: a
				// 1000x600 image with a 112 edge gives max(9, 6) = 9, which BitmapFactory rounds
				// down to a power of two.
				options.inSampleSize = Math.max((originalW + iconWidth - 1) / iconWidth, (originalH + iconWidth - 1) / iconWidth);
				final Bitmap bm = BitmapFactory.decodeFile(path, options);
				try {
					// The bitmap is handed to the UI thread because views may only be touched
					// there; an exception while posting is swallowed and the previous image stays.
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
							m_thumbnail.setImageBitmap(bm);
						}
					});
				} catch (Exception e) {
				}
				return null;
			}
		};
		thumbnailTaskExecute(task);
	}

	/**
	 * Runs thumbnail work on the library dialog's shared pool; with no pool the task is not run at
	 * all. If the pool rejects it, one retry is posted after 500 ms, and a second rejection or an
	 * already started task is ignored.
	 */
	protected void thumbnailTaskExecute(final AsyncTask<Void, Void, Void> task) {
		final Executor executor = LibraryViewDialog.getThumbnailThreadPoolExecutor();
		if (executor != null) {
			try {
				task.executeOnExecutor(executor);
			} catch (RejectedExecutionException e) {
				CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {	//add delay
					@Override
					public void run() {
						try {
							task.executeOnExecutor(executor);
						} catch (RejectedExecutionException e) {
						} catch (IllegalStateException e) {
						}
					}
				}, 500);
			}
		}
	}

	
	/**
	 * Chooses between the local icon and a cloud fetch using the document's contents revision.
	 * When isThumbnailMissingForDocument returns true, the local icon file is stored in the map
	 * and shown, and the contents are requested in the background; otherwise downloadThumbnail
	 * runs in the background. Items without metadata or revision get no thumbnail, and any
	 * exception is swallowed.
	 */
	protected void downloadDMThumbnail() {
		try {
			// get information
			final String driveId = (String)m_partDic.get("driveId");
			final String entityId = (String)m_partDic.get("entityId");
			final DvmDocumentManager dmgr = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
			DvmDocumentMetaDataBean docInfo = dmgr.getDocumentInfo(entityId);
			// check information
			if (docInfo != null && docInfo.getContentsRevision() != null) {
				if (dmgr.isThumbnailMissingForDocument(entityId, docInfo.getContentsRevision())) {
					String thumbnailPath = dmgr.getDocumentIconImageFile(entityId);
					if(null != thumbnailPath) {
						m_partDic.remove("imagePath");
						m_partDic.put("imagePath", thumbnailPath);
						updateThumbnail(thumbnailPath);
						CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
							@Override
							public void run() {
								dmgr.getDocumentContents(entityId, null);
							}
						}, null, null);
					}
				}
				else {
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
						@Override
						public void run() {
							downloadThumbnail(driveId, entityId, docInfo.getContentsRevision());
						}
					}, null, null);
				}
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Runs on a background thread: it blocks on the cloud call and sleeps, then hands the saved
	 * path to updateThumbnail on the UI thread. The fetch happens only when
	 * isThumbnailMissingForDocument returns false for this revision.
	 */
	protected void downloadThumbnail(String driveId, String docId, String revision) {
		final String thumbnailPath;
		final DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
		// A bit test, so any other status bits set alongside access-denied still cause the early
		// return.
		if((dvmDriveManager.getDriveStatus(driveId) & (DvmDriveBean.STATUS_ACCESS_DENIED)) == (DvmDriveBean.STATUS_ACCESS_DENIED)) {
			//目次に権限がない
			return;
		}
		DvmDocumentManager dvmDocumentManager = dvmDriveManager.getDvmDocumentManager(driveId);
		//check exist thumbnail in local.
		if (!dvmDocumentManager.isThumbnailMissingForDocument(docId, revision)) {
			
			SdCloudService sdCloudService = dvmDocumentManager.cloudService();
			SdGetDocumentThumbnailParams params = new SdGetDocumentThumbnailParams();
			params.documentId = docId;
			params.revision = revision;
			// The cloud call is dispatched by method name with automatic login; a null response or
			// a non-zero error code leaves the item without a new thumbnail.
			SdFileResult response = (SdFileResult)sdCloudService.executeWithAutoLoginFor("executeGetDocumentThumbnailWithParams", params);
			if (response != null) {
				if (response.errorCode == 0) {	//成功時
					try {
						// The downloaded bytes are saved for this revision before the icon path is
						// read back; only a successful save updates the map and the view.
						if(dvmDocumentManager.saveDocumentThumbnailWithData(SdUtils.readFileAsByte(response.file), docId, revision, null)) {
							thumbnailPath = dvmDocumentManager.getDocumentIconImageFile(docId);
							
							if(null != thumbnailPath && !thumbnailPath.isEmpty()) {
								m_partDic.remove("imagePath");
								m_partDic.put("imagePath", thumbnailPath);
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override
									public void run() {
										updateThumbnail(thumbnailPath);
									}
								});
							}
							// Contents are requested after every successful save, even when no
							// icon path came back.
							dvmDocumentManager.getDocumentContents(docId, null);
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					// Also runs after a caught IOException, so the downloaded file is removed
					// whether or not the save worked.
					response.file.delete();
				}
			}
			// short pause after each download
			try {
				// Each cloud attempt, successful or not, is followed by a 200 ms pause before this
				// method returns.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * On extension pages the value stored under type in the item map is used instead of the page's
	 * type; it is null if the key is absent.
	 */
	protected LbPageType pageType() {
		LbPageType pageType = m_pageView.pageType();
		if (pageType == LbPageType.LbPageType_EXTENSION) {
			pageType = (LbPageType) m_partDic.get("type");
		}
		return pageType;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_pageView.isArrangementMode()) {
			return false;
		}
		m_gestureDetector.onTouchEvent(event);
		return true;
	}
	
	protected boolean onTapped(MotionEvent e) {
		if (m_pageView.isArrangementMode()) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		m_pageView.selectPart(this);
		return true;
	}
	
	/**
	 * Long presses do nothing in arrangement mode or on store items; if the page view handles the
	 * press itself, arrangement mode is not started.
	 */
	public void onLongPressed(MotionEvent event) {
		if (m_pageView.isArrangementMode()) {
			return;
		}
		if (pageType() == LbPageType.LbPageType_STORE) {
			return;
		}
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		if (m_pageView.longPressPart(this)) {
			return;
		}
		
		m_pageView.startArrangementModeAllPages();
	}
	
	protected void showContextMenu(LbPageType pageType) {
	}

	/**
	 * Returns 0, which is never a valid resource id, for page types without an arrangement label.
	 */
	protected int arrangemodeMenuStringId(LbPageType pageType) {
		switch (pageType) {
		case LbPageType_BOOKMARK:
			return R.string.Library_ContextMenu_Arrangemode_Bookmark;
		case LbPageType_USER:
			return R.string.Library_ContextMenu_Arrangemode_User;
		case LbPageType_SYSTEM:
			return R.string.Library_ContextMenu_Arrangemode_System;
		case LbPageType_DOWNLOAD:
			return R.string.Library_ContextMenu_Arrangemode_Download;
		}
		return 0;
	}
	
	public boolean containsThumbnailPoint(PointF pvPoint) {
		// The point is converted from this view's coordinates into the thumbnail's, then tested
		// against a half-open rectangle, so a point exactly at the width or height lies outside.
		PointF ptPoint = CmUtils.transformPoint(pvPoint, this, m_thumbnail);
		return (0 <= ptPoint.x && ptPoint.x < m_thumbnail.getWidth() &&
				0 <= ptPoint.y && ptPoint.y < m_thumbnail.getHeight());
	}
	
	/**
	 * The tile jumps to +3 degrees and animates to -3, giving the tilted look of arrangement mode.
	 */
	public void startArrangementMode(int index) {
		if (m_deleteBtn != null) {
			m_deleteBtn.setVisibility(VISIBLE);
		}
		setRotation(3.0f);
		animate().rotation(-3.0f);
	}

	/**
	 * Undoes the rotation, scale and alpha that the appear methods may have changed, and hides the
	 * delete button.
	 */
	public void stopArrangementMode() {
		if (m_deleteBtn != null) {
			m_deleteBtn.setVisibility(GONE);
		}
		animate().rotation(0.f);
		animate().scaleX(1.f).scaleY(1.f).alpha(1.f);
	}

	@Override
	public void onSelect(View view, Object command, Object param) {
		// The command object is cast to ContextCommand, so a menu must pass one of these values or
		// the cast throws.
		switch ((ContextCommand)command) {
		case ADD_BOOKMARK:
			m_pageView.addBookmark(this);
			break;
		case SHOW_PARTINFO:
			m_pageView.showPartInfoDlg(this);
			break;
		case START_ARRANGEMENTMODE:
			m_pageView.startArrangementModeAllPages();
			break;
		default:
			break;
		}
	}

	/**
	 * Dragging look: enlarged by a tenth and made translucent while keeping the -3 degree tilt.
	 */
	public void appearDraggable() {
		animate().rotation(-3.0f);
		animate().scaleX(1.1f).scaleY(1.1f).alpha(0.8f);
	}
	
	public void appearSmall() {
		animate().rotation(-3.0f);
		animate().scaleX(0.9f).scaleY(0.9f).alpha(1.f);
	}
	
	public void appearNormal() {
		animate().rotation(-3.0f);
		animate().scaleX(1.f).scaleY(1.f).alpha(1.f);
	}

	/**
	 * Removal is delegated to the page view; the click listener ignores the returned value.
	 */
	protected boolean onDeleteBtnTapped() {
		m_pageView.deletePart(this);
		return true;
	}
}
