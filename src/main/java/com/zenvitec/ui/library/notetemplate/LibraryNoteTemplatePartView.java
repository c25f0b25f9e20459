/*
 * Shows one template tile in the template picker. initCanvas inflates library_note and sizes the
 * title label by a scale: the page's thumbnail width divided by 130. It then fills the title from
 * m_partDic. onLayout acts when the size has changed: it shows template or share overlays based on
 * the document metadata, then loads the thumbnail. If an image path exists, updateThumbnail
 * decodes it in a background task. Otherwise the tile shows a lock or placeholder image and calls
 * downloadDMThumbnail. onSelect handles the home and widget shortcut commands itself and passes
 * every other command to the superclass.
 */
package com.zenvitec.ui.library.notetemplate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.library.item.LibraryPartView;

// ライブラリノート部品ビュー
public class LibraryNoteTemplatePartView extends LibraryPartView
{
	/**
	 * Assigned in initCanvas, so updateTitle must not run before initCanvas has.
	 */
	protected TextView m_titleLabel;

    
    // アイコン幅
    static final int ICON_WIDTH = 90;
    /**
     * These layout constants are multiplied by the page scale before use; ICON_WIDTH sizes the
     * placeholder thumbnail in onLayout.
     */
    static final int ICON_MARGIN_WIDTH = 20;
    static final int ICON_MARGIN_HEIGHT = 10;
    /**
     * The maximum title width and padding scale with the page. For example, a scale of 1.5 gives a
     * width of 189 and padding of 3.
     */
    static final int TEXT_WIDTH = 126;
    static final int TEXT_PADDING_WIDTH = 2;
    
	// コンストラクタ
	public LibraryNoteTemplatePartView(Context context) {
    	super(context);
	}
	
	/**
	 * With a path, the file is decoded at the normal cabinet thumbnail size, and the placeholder
	 * is shown if decoding returns null. Without a path, protected documents get the lock image.
	 * Unprotected ones show the placeholder while SdThumbnailLoader is queued to fill the view.
	 */
	private void setThumbnailImage(String thumbPath, String driveId, String documentId, ImageView thumbnail) {
		Size sd_size = new Size(CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
		
		if (thumbPath != null) {
			Bitmap thumb;
			thumb = ImageUtils.createBitmapFromFile2(thumbPath,
													 CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
													 CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
			if (thumb == null) {
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			} else {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				Drawable drawable = new BitmapDrawable(activity.getResources(), thumb);
				thumbnail.setImageDrawable(drawable);
				drawable.setCallback(null);
			}
		} else {
			// Metadata is looked up on the given drive so the protection flag decides which image
			// to show.
			DvmDocumentMetaDataBean info = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).getDocumentInfo(documentId);
			if (info.isProtected()) {
				thumbnail.setImageResource(R.drawable.design1_lock_note);
			} else {
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				SdThumbnailLoader.getInstance().addTask(driveId, documentId, activity, thumbnail, sd_size);
			}
		}
		// サムネイル画像の背景に影を付ける
		thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}
	
	/*==================================================================*/
	// Override methods
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
    	// The base layout runs first, so the child views are placed before this method resizes or
    	// refills them.
    	super.onLayout(changed, l, t, r, b);
    	
    	// サイズ変更されている場合は各部品の倍率を調整
    	if (changed == true) {
    		
    		// A non-positive scale, such as a thumbnail width of 0, skips all overlay and
    		// thumbnail work.
    		final float scale = m_pageView.getThumbnailSize().width / (float) LibraryNoteTemplatePageViewEx.THUMBNAIL_WIDTH;
    		if (scale <= 0)	return;
    		
    		String driveId = (String) m_partDic.get("driveId");
    		String documentId = (String) (m_partDic.get("entityId"));
    	    // driveId is null for user templates and set for shared ones, so both kinds are looked
    	    // up on their own drive.
    	    DvmDocumentMetaDataBean docInfo = DvmDriveManager.getInstance().getDvmDocumentManager(driveId).getDocumentInfo(documentId);
    	    if (docInfo.isTemplate()) {
    		    View overlay = findViewById(R.id.overlay_library_templateicon);
    		    overlay.setVisibility(View.VISIBLE);
    	    }
    	    if (docInfo.isShareTemplate()) {
    		    View overlay = findViewById(R.id.overlay_library_shareicon);
    		    overlay.setVisibility(View.VISIBLE);
    	    }
    	    
    		// サムネイル
    		m_thumbnail = (ImageView) findViewById(R.id.image_library_thumbnail);
    		// サムネイル画像を更新
    		String thumbnailPath = (String) m_partDic.get("imagePath");
    		// An empty path is treated the same as a missing one.
    		if (thumbnailPath != null && thumbnailPath.length() > 0) {
    			updateThumbnail(thumbnailPath);
    		} else {
    			// At scale 1, thumb_width is 90 and thumb_height is also 90, since 120/120 is 1.
    			// The icon is then 63 wide (90 × 85 / 120 = 63.75, truncated) and 90 high.
    			int thumb_width = (int)(ICON_WIDTH * scale);
    			int thumb_height = (int)(thumb_width * (120.0f / (float)120));
    			int icon_width = (int)(thumb_width * (85.0f / (float)120));
    			int icon_height = thumb_height;

    			android.view.ViewGroup.LayoutParams layoutParams = m_thumbnail.getLayoutParams();
    			layoutParams.width = icon_width;
    			layoutParams.height = icon_height;
    			    			
    			// Protected documents keep the lock image and never start a thumbnail download.
    			if (docInfo.isProtected()) {
    				m_thumbnail.setImageResource(R.drawable.design1_lock_note);
    			}
    			else {
    				m_thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
    				downloadDMThumbnail();
    			}
    		}
    	}
    }
    
	// サムネイル更新
	@Override
	protected void updateThumbnail(final String imagePath) {
		
		// The display size is 60/80 of the thumbnail width. For example, 130 / 80 × 60 = 97.5,
		// truncated to 97. It is used as both the width and height bound.
		final int thumbDisplayWidth = (int)(m_pageView.getThumbnailSize().width / 80.0F * 60.0F);
		
		thumbnailTaskExecute(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
	             // Set the actual image size and bounds
                BitmapFactory.Options bo = new BitmapFactory.Options();
                // The first decode reads only the image dimensions, without allocating pixels.
                bo.inJustDecodeBounds = true;
 	            BitmapFactory.decodeFile( imagePath, bo );
	            int requestWidth = bo.outWidth;
	            int requestHeight = bo.outHeight;
 
	            bo.inJustDecodeBounds = false;
	            
	            // サムネイル画像が保存されているものと描画するものはサイズが違うので描画用のものに合わせる
	            int out_w = (requestWidth + thumbDisplayWidth) / thumbDisplayWidth;
	            int out_h = (requestHeight + thumbDisplayWidth) / thumbDisplayWidth;
	            
	            android.view.ViewGroup.LayoutParams layoutParams = m_thumbnail.getLayoutParams();

	            int thumbWidth = thumbDisplayWidth;
	            int thumbHeight = thumbDisplayWidth;
	            
	            int width, height;
	            // The longer side is fitted to the display size and the other side keeps the
	            // aspect ratio. For example, 400×300 with d = 97 gives 97 × 72.
	            if ( requestWidth > requestHeight )
	            {
	            	width = thumbDisplayWidth;
	            	height = (int)( (float)thumbWidth * ((float)requestHeight / (float)requestWidth) );
	            }
	            else
	            {
	            	width = (int)( (float)thumbHeight * ((float)requestWidth / (float)requestHeight) );
	            	height = thumbDisplayWidth;
	            }
	            layoutParams.width = width;
	            layoutParams.height = height;
	            
	            // The larger of the two factors is used, so both sides shrink enough to fit.
	            bo.inSampleSize = Math.max(out_w, out_h);
	            
				// The second decode produces the downsampled pixels, still on the background
				// thread.
				final Bitmap bm = BitmapFactory.decodeFile(imagePath, bo);
				
				try {
					// UIスレッドで更新
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {	
						@Override
						public void run() {
							m_thumbnail.setImageBitmap(bm);
						}
					});
				}
				catch (Exception e) {}
				return null;
			}
			
		});
	}

	// View初期化
	@Override
	protected void initCanvas() {
		
		// The scale uses the same base width as onLayout, so the label and thumbnail grow
		// together.
		int base_width = LibraryNoteTemplatePageViewEx.THUMBNAIL_WIDTH;
		
		final float scale = m_pageView.getThumbnailSize().width / (float) base_width;
		if (scale <= 0)	return;
		
		final int text_width = (int)(TEXT_WIDTH * scale);
		final int padding_width = (int)(TEXT_PADDING_WIDTH * scale);
		
        // Inflates into this view, so the findViewById calls below find the layout's children.
        inflate(getContext(), R.layout.library_note, this);
        // サムネイル画像の影対策
        setClipChildren(false);
		
        // ライブラリ・ノート用オーバーレイを表示
        FrameLayout frame = (FrameLayout) findViewById(R.id.image_library_thumbnail_layout);
        frame.setVisibility(View.VISIBLE);

        // タイプ別オーバーレイ
        LbConstants.LbPageType page_type = pageType();
        // Only history and bookmark pages show the shortcut overlay.
        switch (page_type) {
        case LbPageType_HISTORY:
        case LbPageType_BOOKMARK:
			findViewById(R.id.overlay_library_shortcut).setVisibility(View.VISIBLE);
			break;
        default:
        	break;
        }
        
        // ライブラリ・ノート用タイトル
        m_titleLabel = (TextView) findViewById(R.id.label_library_title);
		m_titleLabel.setMaxWidth(text_width);
		// Portrait pages allow 2 title lines and landscape pages allow 3.
		m_titleLabel.setMaxLines(m_pageView.isPortrait() ? 2 : 3);
		m_titleLabel.setPadding(padding_width, 0, padding_width, 0);
        updateTitle();
        
	}
	/**
	 * Reads the title from m_partDic. A title equal to the untitled resource string is shown as
	 * blank, and a null or empty title also clears the label. Gravity is set only when the stored
	 * title is non-empty.
	 */
	public void updateTitle() {
		
		String title = (String) m_partDic.get("title");
		if (title != null && title.length() > 0) {
	    	if (title.equals(getResources().getString(R.string.Cabinet_NoTitle)))
	    		// 無題は非表示
	    		title = "";
			m_titleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			m_titleLabel.setText(title);
		}
		else {
			m_titleLabel.setText("");
		}
    	
	}
    
    // 選択処理
    @Override
    public void onSelect( View view, Object command, Object controlObject )
    {
        // command is expected to be a ContextCommand, because it is cast before the switch.
        ContextCommand cmd = (ContextCommand)command;
        
        // ここで共通コマンドの処理も行なう
        switch( cmd )
        {
            case CREATE_HOME_SHORTCUT:
            	createShortcutOnHome();
            	break;
            case WIDGET_ADD:
            	createShortcutInWidget();
            	break;
            case WIDGET_REMOVE:
            	removeShortcutFromWidget();
            	break;
            default:
        		super.onSelect(view, command, controlObject);
            	break;
		}
    }
    
    // ショートカットタイトル取得
    protected String getTitleForShortcut() {
    	
    	// Null and the untitled string both become empty, and an empty title is then replaced by
    	// the Cabinet_CreateNote string. A missing title therefore always yields that text.
    	String title = (String) m_partDic.get("title");
		if (title == null) title = "";
    	if (title.equals(CmUtils.loadString(R.string.Cabinet_NoTitle)))
    		// 無題は設定しない 
    		title = "";
    	if (title.length() == 0)
    		title = CmUtils.loadString(R.string.Cabinet_CreateNote);
    	return title;
    }
    // ホーム画面にショートカットを作成
    protected void createShortcutOnHome() {
    	
    	// 互換性のないノートは登録しない
    	if (!NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document))
    		return;
    	
    	String entityId = (String) m_partDic.get("entityId");
    	String title = getTitleForShortcut();
    	// Without a bitmap thumbnail the placeholder image is used.
    	Drawable thumbDrawable = m_thumbnail.getDrawable();
    	// Only a BitmapDrawable supplies a bitmap. Any other drawable, or none, falls back to the
    	// placeholder asset.
    	Bitmap thumbnailImage = (thumbDrawable instanceof BitmapDrawable) ? ((BitmapDrawable)thumbDrawable).getBitmap() : null;
    	if (thumbnailImage == null)
    		thumbnailImage = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_hatena);
		ShortcutManager.createNewShortcutOnHome(entityId, title, thumbnailImage);
    }
    // ウイジェットにショートカットを表示
    protected void createShortcutInWidget() {
    	
    	// 互換性のないノートは登録しない
    	if (!NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document))
    		return;

    	String entityId = (String) m_partDic.get("entityId");
    	String title = getTitleForShortcut();
    	// Widget shortcuts use the entity ID and title, but no image.
    	ShortcutManager.createNewShortcutInWidget(entityId, title);
    }
    // ウイジェットにショートカットを削除
    protected void removeShortcutFromWidget() {
    	
    	String entityId = (String) m_partDic.get("entityId");
    	// Removal needs only the entity ID.
    	ShortcutManager.removeShortcutFromWidget("New", entityId);
    }
    // Context menu
	@Override
	protected void showContextMenu(LbConstants.LbPageType page_type) {
		// ユーザーテンプレートはContextMenuを標準にしない
	}
}
