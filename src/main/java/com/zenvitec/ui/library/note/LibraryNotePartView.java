/*
 * Draws one note entry of the library grid: a thumbnail decoded on a background task, an optional
 * delete button, trial and shortcut overlays, and a title label. Everything is laid out from
 * library_note.xml and scaled to the owning page's thumbnail width. The entry's data lives in
 * m_partDic (title, imagePath, entityId, type, isTrial, unCompatible), which initCanvas and
 * updateTitle read. Context-menu commands route to helpers that create home-screen shortcuts, add
 * widget shortcuts or remove them, each keyed by the entity id.
 */
package com.zenvitec.ui.library.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtCompatibilityUtil;
import com.zenvitec.ui.library.item.LibraryPartView;

/**
 * Note一覧のPartクラス
 */
public class LibraryNotePartView extends LibraryPartView {
	
    /** タイトルラベル */
	protected TextView m_titleLabel;
	
	/**
	 * Layout sizes in base units for a 130-wide thumbnail; initCanvas multiplies each by the
	 * page's scale factor and truncates to int.
	 */
	final static int  ICON_MARGIN_WIDTH  = 20;
	final static int  ICON_MARGIN_HEIGHT = 10;
	final static int  ICON_WIDTH         = 90;
	final static int  TEXT_WIDTH         = 126;
	final static int  TEXT_PADDING_WIDTH  = 2;

    /**
     * Constructor.
     */
    public LibraryNotePartView(Context context) {
    	super(context);
    }

    /** 
     * カンバスを作る
     * @return なし
     */
    @Override
    protected void initCanvas() {
    	// Scale factor from the page's current thumbnail width, e.g. a width of 195 gives 1.5,
    	// turning TEXT_WIDTH 126 into 189 and ICON_WIDTH 90 into 135. A non-positive scale returns
    	// before anything is inflated, leaving the part empty.
    	float   scaleW0 = m_pageView.getThumbnailSize().width / (float)LibraryNotePageView.THUMBNAIL_WIDTH;
    	if (scaleW0 <= 0) {
    		return;
    	}
    	int textWidth		= (int)(TEXT_WIDTH * scaleW0);
    	int textPadding		= (int)(TEXT_PADDING_WIDTH * scaleW0);
    	int iconMarginWidth	= (int)(ICON_MARGIN_WIDTH  * scaleW0);
    	int iconMarginHeight= (int)(ICON_MARGIN_HEIGHT * scaleW0);
    	int iconWidth		= (int)(ICON_WIDTH * scaleW0);
    	
		// Viewの設定（library_note.xml)を読み込み
    	inflate(getContext(), R.layout.library_note, this);
    	setClipChildren(false);	// 子要素が「親」の枠からハミ出る可能じゃ。

    	// サムネイルをバックグラウンドで読み込んで表示する
    	final String path = (String)m_partDic.get("imagePath");
    	final int frameSize = iconWidth;

    	// The square frame side is captured as frameSize for the background task, which fits the
    	// image into that square and posts each view update to the UI thread through
    	// CmTaskManager.
    	this.thumbnailTaskExecute(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
		    	boolean invalidImage = false;
		    	// A null or empty imagePath skips decoding, so the thumbnail gets a square
		    	// frameSize box and no bitmap.
		    	if (path == null || path.length() == 0) {
		    		invalidImage = true;
		    	}
	    		BitmapFactory.Options options    = new BitmapFactory.Options();
		    	int imageWidth  = 0;
		    	int imageHeight = 0;
		    	int iconWidth   = frameSize;
		    	int iconHeight  = frameSize;
		    	if (!invalidImage) {
			    	// This first pass reads only the image dimensions; if either comes back zero
			    	// the image is treated as invalid and the box stays square.
			    	options.inJustDecodeBounds = true;
			    	BitmapFactory.decodeFile(path, options);
			    	imageWidth  = options.outWidth;
			    	imageHeight = options.outHeight;
			    	if (imageWidth == 0 || imageHeight == 0) {
			    		iconHeight = iconWidth = frameSize;
			    		invalidImage = true;
			    	} else {
			    		// The longer side is set to frameSize and the other keeps the aspect
			    		// ratio, never going below 1 pixel. Example with frameSize 90: a 1000x500
			    		// image gets 90x45, and a 500x1000 image gets 45x90.
			    		if (imageWidth > imageHeight) {
			    			iconHeight = iconWidth = frameSize;
				    		iconHeight = Math.max(1, (int)((float)iconHeight * ((float)imageHeight/(float)imageWidth)));
			    		} else {
				    		iconWidth = iconHeight = frameSize;
				    		iconWidth  = Math.max(1, (int)((float)iconWidth  * ((float)imageWidth/(float)imageHeight)));
				    	}
			    	}
		    	}
		    	
		    	//画像を拡大縮小
		    	m_thumbnail = (ImageView)findViewById(R.id.image_library_thumbnail);
		    	ViewGroup.LayoutParams layoutParams = m_thumbnail.getLayoutParams();
		    	layoutParams.width  = iconWidth;
		    	layoutParams.height = iconHeight;

		    	if (!invalidImage) {
			    	// BitmapオブジェクトをImageViewに設定する。
		            options.inJustDecodeBounds = false;
		            // Ceiling division of image size by box size, taking the larger of the two
		            // results, sets the downsampling; for 1000x500 into 90x45 both give 12, so
		            // inSampleSize is 12.
		            int w = (imageWidth +iconWidth -1) / iconWidth;		// 切り上げ
		            int h = (imageHeight+iconHeight-1) / iconHeight;
		            options.inSampleSize = Math.max(w, h);
			    	final Bitmap bm = BitmapFactory.decodeFile(path, options);
			    	try {
						CmTaskManager.getInstance().runOnUIThread(new Runnable() {
							@Override
							public void run() {
						    	m_thumbnail.setImageBitmap(bm);
							}
						});
			    	} catch (Exception e) {
					}
		    	}

		    	// An entry flagged unCompatible is given the generic thumbnail resource; a missing
		    	// flag counts as compatible.
		    	boolean unCompatible = false;
		        Object value = m_partDic.get("unCompatible");
				if (value != null) {
					unCompatible = (Boolean)value;
		        }
				if (unCompatible) {
		        	try {
						CmTaskManager.getInstance().runOnUIThread(new Runnable() {
							@Override
							public void run() {
						    	m_thumbnail.setImageResource(R.drawable.cabinet_thumbnail_any);
							}
						});
			    	} catch (Exception e) {
					}
				}

		    	// The thumbnail frame is made visible in every case, including when the image was
		    	// invalid.
		    	final FrameLayout thumbnailFrame = (FrameLayout)findViewById(R.id.image_library_thumbnail_layout);
		    	try {
					CmTaskManager.getInstance().runOnUIThread(new Runnable() {
						@Override
						public void run() {
					    	thumbnailFrame.setVisibility(View.VISIBLE); 
						}
					});
		    	} catch (Exception e) {
				}
				
				return null;
			}
		}
    	);

        LbPageType pageType = pageType();
		// 削除ボタンをつける
        if (pageType != LbPageType.LbPageType_SYSTEM) {
	    	m_deleteBtn = (ImageButton)findViewById(R.id.button_library_delete);
			ViewGroup.MarginLayoutParams deleteParam = (ViewGroup.MarginLayoutParams)m_deleteBtn.getLayoutParams();
			deleteParam.setMargins(iconMarginWidth, iconMarginHeight, 0, 0);
			m_deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteBtnTapped();
				}
			});
        }

        // m_partDic must hold a Boolean under "isTrial", since it is unboxed directly.
        boolean isTrial = ((Boolean)m_partDic.get("isTrial")).booleanValue();

        if (isTrial) {
        	findViewById(R.id.overlay_library_trial).setVisibility(View.VISIBLE);	// 「試用中」のマーク
        }
    	
		// Only history and bookmark entries show the shortcut overlay.
		switch (pageType) {
		case LbPageType_HISTORY:
		case LbPageType_BOOKMARK:
			findViewById(R.id.overlay_library_shortcut).setVisibility(View.VISIBLE);
			break;
		case LbPageType_DOWNLOAD:
    	case LbPageType_SYSTEM:
    	case LbPageType_USER:
			break;
		default:
			break;
		}
		
		m_titleLabel = (TextView)findViewById(R.id.label_library_title);
		m_titleLabel.setMaxWidth(textWidth);
		// Landscape allows three title lines and portrait allows two.
		int maxLines = 2;
		boolean isPortrait = m_pageView.isPortrait();
		if (!isPortrait) {
			maxLines = 3;
		}
		m_titleLabel.setMaxLines(maxLines);
		m_titleLabel.setPadding(textPadding, 0, textPadding, 0);

		updateTitle();
	}


	/**
	 * Rereads the title from m_partDic, so callers can refresh the label after the dictionary
	 * changes. The no-title placeholder and a null or empty title all show as blank, and
	 * top-centred gravity is set only in the non-empty branch.
	 */
	public void updateTitle() {
        String str = (String)m_partDic.get("title");
        if (str != null && str.length() > 0) {
    		if (str.equals(this.getResources().getString(R.string.Cabinet_NoTitle))) {    // 名無し
    			str = "";
    		}
    		m_titleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    		m_titleLabel.setText(str);
        } else {
        	m_titleLabel.setText("");
        }
	}

    /*
     * (non-Javadoc)
     * @see com.zenvitec.ui.library.item.LibraryPartView#onSelect (android.view.View, java.lang.Object, java.lang.Object)
     */
	@Override
	public void onSelect(View sender, Object index, Object tag) {
		// index must be a ContextCommand; the home shortcut and both widget commands are handled
		// here, and any other command goes to the parent's onSelect.
		ContextCommand val = (ContextCommand)index;
		
		switch (val) {
			case CREATE_HOME_SHORTCUT: {
				this.createShortcutOnHome();
				break;
			}
			case WIDGET_ADD: {
				this.createShortcutInWidget();
				break;
			}
			case WIDGET_REMOVE: {
				this.removeShortcutFromWidget();
				break;
			}
			default: {
				super.onSelect(sender, index, tag);
				break;
			}
		}
	}
	
	@Override
	protected void showContextMenu(LbPageType pageType) {
	}
	

	///////////////////////////////////
	// 共通Utility
	///////////////////////////////////
	protected String getTitleForShortcut() {
        // Example: a null title, an empty title or the no-title placeholder all become the
        // Cabinet_CreateNote string, while "Diary" is returned unchanged.
        String title = (String)m_partDic.get("title");
        if (title == null) {
    		title = "";
    	}
    	if (title.equals(CmUtils.loadString(R.string.Cabinet_NoTitle))) {    // 名無し
    		title = "";
    	}
    	if (title.length() == 0) {
    		title = CmUtils.loadString(R.string.Cabinet_CreateNote);
		}
    	return title;
	}
	

	///////////////////////////////////
	// ホーム画面に配置するショートカット
	///////////////////////////////////
	protected void createShortcutOnHome() {
		// 互換性チェック
		if (!NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document)) { 
    		// Returns without creating anything when the entry fails the document compatibility
    		// check.
    		return;
    	}

		String entityId = (String)m_partDic.get("entityId");
		String title = this.getTitleForShortcut();

		// サムネイルとして、現に表示しているビットマップイメージを用いる
		// Without a bitmap thumbnail the placeholder image is used.
		BitmapDrawable bmDrawable = (BitmapDrawable)m_thumbnail.getDrawable();
		Bitmap bm = (bmDrawable != null) ? bmDrawable.getBitmap() : null;
		if (bm == null) {
			bm = ImageUtils.loadAssetBitmap(R.drawable.cabinet_thumbnail_hatena);
		}
		ShortcutManager.createNewShortcutOnHome(entityId, title, bm);
	}

	
	///////////////////////////////////
	// ウィジェットに配置するショートカット
	///////////////////////////////////
	protected void createShortcutInWidget() {
		// 互換性チェック
		if (!NtCompatibilityUtil.isCompatibilityForLibraryDLG(m_partDic, NtCompatibilityUtil.CompatibleType.Document)) { 
    		// Uses the same compatibility check as the home shortcut; the widget shortcut carries
    		// only the entity id and title, with no bitmap.
    		return;
    	}

		String entityId = (String)m_partDic.get("entityId");
		String title = this.getTitleForShortcut();

		ShortcutManager.createNewShortcutInWidget(entityId, title);
	}

	protected void removeShortcutFromWidget() {
		String entityId = (String)m_partDic.get("entityId");
		// Removal passes a fixed title string with the entity id and skips the compatibility check
		// used when adding.
		String title = "New";

		ShortcutManager.removeShortcutFromWidget(title, entityId);
	}
}
