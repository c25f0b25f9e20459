/*
 * A library part that shows one background image as a thumbnail. initCanvas inflates the part
 * layout and sizes a square frame from the page's thumbnail width. It then queues a background
 * task that fits the image at imagePath into that frame, decodes a subsampled bitmap and posts the
 * bitmap and the frame's visibility to the UI thread. Menus, selection and long presses do
 * nothing.
 */
package com.zenvitec.ui.library.bgimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.library.item.LibraryPartView;

public class LibraryBgImagePartView  extends LibraryPartView{
	static final int ICON_WIDTH = 90;
	static final int ICON_MARGIN_HEIGHT = 10;
	static final int ICON_MARGIN_WIDTH = 20;
	
	
	public LibraryBgImagePartView(Context context) {
		super(context);
	}
	
	@Override
	protected void initCanvas() {
		
		// Scale relative to the base thumbnail width of 130: a thumbnail 195 wide gives 1.5 and a
		// frame of 90 × 1.5 = 135; a non-positive rate skips the whole setup.
		float expandRate = (float)m_pageView.getThumbnailSize().width / LibraryBgImagePageView.THUMBNAIL_WIDTH;
		if( expandRate <= 0 ) return;
		
		final int frameSize = (int)(ICON_WIDTH * expandRate);
		inflate(getContext(), R.layout.library_note, this);
		this.setClipChildren(false);
		final String path = (String)(m_partDic.get("imagePath"));
		thumbnailTaskExecute(
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean isInvalidFile = false;
						int reqWidth = frameSize;
						int reqHeight = frameSize;
						// A null or empty path skips decoding; the thumbnail keeps the full square
						// frame size, and the frame is still shown.
						if( path == null || path.length() == 0) {
							isInvalidFile = true;
						}
						BitmapFactory.Options optionsOfBounds = new BitmapFactory.Options();
						int width = 0;
						int height = 0;
						if(!isInvalidFile) {
							// A bounds-only decode reads the image size without allocating pixels.
							optionsOfBounds.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(path, optionsOfBounds);
							width = optionsOfBounds.outWidth;
							height = optionsOfBounds.outHeight;
							if(width == 0 || height == 0){
								isInvalidFile = true;
							}
							else if(width > height){
								reqWidth = frameSize;
								reqHeight = Math.max(1, (int)(frameSize*((float)height/width)));
							}
							else {
								reqWidth = Math.max(1, (int)(frameSize*((float)width/height)));
								reqHeight = frameSize;
							}
						}
						final int reqHeight_ = reqHeight;
						final int reqWidth_ = reqWidth;
						//サムネイルの表示領域のサイズに合わせる
						m_thumbnail = (ImageView)findViewById(R.id.image_library_thumbnail);
						ViewGroup.LayoutParams imParams = m_thumbnail.getLayoutParams();
						imParams.width = reqWidth_;
						imParams.height = reqHeight_;
						if( !isInvalidFile ) {
							optionsOfBounds.inJustDecodeBounds = false;
							// Takes the larger rounded-up ratio of the two sides: 1200/90 and
							// 800/60 both round up to 14, and BitmapFactory rounds that down to
							// the power of two 8.
							optionsOfBounds.inSampleSize = Math.max((width+reqWidth-1)/reqWidth, (height+reqHeight-1)/reqHeight);
							final Bitmap bm = BitmapFactory.decodeFile(path, optionsOfBounds);
							try {
								// Views are updated on the UI thread; any exception from posting
								// is ignored.
								CmTaskManager.getInstance().runOnUIThread(new Runnable() {
									@Override
									public void run() {
										m_thumbnail.setImageBitmap(bm);
									}
								});
							} catch(Exception e) { }
						}
						// The frame is made visible even when the file was invalid and no bitmap
						// was set.
						final FrameLayout thumbnailFrame = (FrameLayout)findViewById(R.id.image_library_thumbnail_layout);
						try {
							CmTaskManager.getInstance().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									thumbnailFrame.setVisibility(View.VISIBLE);
								}
							});
						} catch(Exception e) { }
						return null;
					}
				}
		);
	}
	
	@Override
	protected void showContextMenu(LbConstants.LbPageType pageType) {
		// 使用しない
	}
	@Override
	public void onSelect( View selectedView, Object eventHapnedOnPart, Object eventMessageInfo)
	{
		// 使用しない
	}
	@Override
	public void onLongPressed(MotionEvent event) {
		// 使用しない
	}
}
