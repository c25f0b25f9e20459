/*
 * Builds the bitmaps and resource IDs for the editor's mode bar and hover palette buttons. It
 * picks icons from the current note mode or palette ID and from live state such as pen settings,
 * recorder and player status, and text settings. Most image paths decode a resource with
 * getRealSizeImage or a plain decode, recolour it through an SRC_IN fill (makeMaskImage and its
 * variants), and stack layers with margBitmap, margBitmap2 or direct canvas draws. setBitmap ties
 * these together for a palette button: it builds the normal bitmap and a darkened pressed copy
 * from makePushImage, then hands both to setPenBtn for a four-state background. All members are
 * static and nothing is cached, so each request decodes and allocates new bitmaps.
 */
package com.zenvitec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.SizeF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxPalletButton;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.util.List;

public class HoverCm {
	
	// ----------------------------------------------------------------
	// マクロ
	// ----------------------------------------------------------------

	private static final int PALLET_BTN_W = 80;
	
	// ----------------------------------------------------------------
	// 定数
	// ----------------------------------------------------------------

	public static final class BarBtnId
	{
		/**
		 * View IDs of the seven mode bar buttons; getAndroidId and getModeFormAndroidId translate
		 * between these and NoteMode, and getImage(int, ...) switches on them.
		 */
		public static final int VIEW             = R.id.editor_modebar_btn_view;
		public static final int LASER            = R.id.editor_modebar_btn_laser;
		public static final int PEN              = R.id.editor_modebar_btn_pen;
		public static final int ERASER           = R.id.editor_modebar_btn_eraser;
		public static final int SELECT           = R.id.editor_modebar_btn_select;
		public static final int TEXT             = R.id.editor_modebar_btn_text;
		public static final int ARRANGE          = R.id.editor_modebar_btn_arrange;
	};
	
	/**
	 * The same seven IDs in bar order; position i here matches position i in barBtnDrawables,
	 * barBtnDrawablesShare and barBtnDrawablesforShapePen.
	 */
	public static final int[] barBtns = {
		 R.id.editor_modebar_btn_view, R.id.editor_modebar_btn_laser, R.id.editor_modebar_btn_pen, R.id.editor_modebar_btn_eraser, R.id.editor_modebar_btn_select, R.id.editor_modebar_btn_text, R.id.editor_modebar_btn_arrange
	};

	/**
	 * Bar icons indexed 0 view, 1 laser, 2 pen, 3 eraser, 4 select, 5 text, 6 arrange; the
	 * getImage overloads compute that index from the mode and look it up here, so entries must
	 * keep this order. The share and shape-pen tables below use the same order, and the shape-pen
	 * table differs only at index 2.
	 */
	static final int[] barBtnDrawables = {
		R.drawable.bar_hover_view,
		R.drawable.bar_hover_pointer, 
		R.drawable.bar_hover_pen_std1,
		R.drawable.bar_hover_eraser, 
		R.drawable.bar_hover_select,
		R.drawable.bar_hover_text, 
		R.drawable.school_icon_mode_arrange};

	//ぱれっとボタンアイコンのシェア用スタイルド
	static final int[] barBtnDrawablesShare = {
		R.drawable.bar_hover_view_share,
		R.drawable.bar_hover_pointer_share, 
		R.drawable.bar_hover_pen_std1_share,
		R.drawable.bar_hover_eraser_share,
		R.drawable.bar_hover_select_share,
		R.drawable.bar_hover_text_share, 
		R.drawable.school_icon_mode_arrange
	};

	//ぱれっとボタンアイコンの図形ペン用　枠のみを変更、複雑さ解消のため。
	static final int[] barBtnDrawablesforShapePen = {
		R.drawable.bar_hover_view,
		R.drawable.bar_hover_pointer, 
		R.drawable.hover_shape_pen_frame,
		R.drawable.bar_hover_eraser, 
		R.drawable.bar_hover_select,
		R.drawable.bar_hover_text, 
		R.drawable.school_icon_mode_arrange};
	
	// ----------------------------------------------------------------
	// 型定義
	// ----------------------------------------------------------------
    
	public static final class Defs
	{
		/**
		 * Public copy of the private PALLET_BTN_W value, 80.
		 */
		public static final int PALLET_BTN_W = 80;
	};

	// ----------------------------------------------------------------
	// クラスメソッド
	// ----------------------------------------------------------------

	/**
	 * パレットボタン数を取得する
	 */
	public static int getPalletBtnCount(NtNoteController.NoteMode note)
	{
		// Stays -1 for modes with no palette, such as PEN, ARRANGE and NONE, and also for VIEW and
		// LASER, because hasSubAtView always returns false.
		int count = -1;
		
		switch ( note )
		{
		case VIEW:
			if ( hasSubAtView() )
			{
				count = 2;
			}
			break;
		
		case LASER:
			if ( hasSubAtView() )
			{
				count = 2;
			}
			break;
			
		case ERASER:
			{
				// Falls back to 3 when no document is open; an open non-collaborative document
				// gets a fourth button, which getPalletBtnResId(mode, index) maps at index 3 to
				// the clear-page eraser icon.
				count = 3;
				NtDocument doc = NtEditorWindowController.getInstance().getDocument();
				if ( null != doc ) {
					count = doc.isCollabo() ? 3 : 4;
				}
			}
			break;
		
		case SELECT:
			// Two lasso variants: index 0 overlap, index 1 contain.
			count = 2;
			break;
		
		case TEXT:
			// Five text buttons, matching indexes 0 to 4 in getPalletBtnResId: plus, minus, the
			// NtMazecImsManager toggle, the context popup and the text unit style bar.
			count = 5;
			break;
			
		default:
			break;
		}
		
		return count;
	}

	/**
	 * パレットボタンのリソースIDを取得する
	 */
	public static int getPalletBtnResId(NtNoteController.NoteMode note, int index)
	{
		// Returns -1 for modes without palette icons; indexes out of range are not rejected, and
		// most modes map them to a fallback icon while TEXT leaves -1, so callers should stay
		// within getPalletBtnCount.
		int id = -1;
		
		switch ( note )
		{
		case VIEW:
		case LASER:
			// Index 0 is the view icon; every other index, for both VIEW and LASER, gives the
			// pointer icon.
			if ( index == 0)
				id = R.drawable.bar_hover_view_s;
			else
				id = R.drawable.bar_hover_pointer_s;
			break;
		
		case ERASER:
			// Thin is the default, so index 0 and any index other than 1 to 3 show it.
			id = R.drawable.hover_icon_eraser_thin;
			if      ( index == 1 ) id = R.drawable.hover_icon_eraser_nor;
			else if ( index == 2 ) id = R.drawable.hover_icon_eraser_wide;
			else if ( index == 3 ) id = R.drawable.hover_icon_eraser_clear;
			break;
		
		case SELECT:
			id = index == 0 ? R.drawable.hover_icon_lasso_overlap : R.drawable.hover_icon_lasso_contain;
			break;
		
		case TEXT:
			if      ( index == 0 )
			{
				id = R.drawable.hover_icon_text_plus;
			}
			else if ( index == 1 )
			{
				id = R.drawable.hover_icon_text_minus;
			}
			else if ( index == 2 )
			{
				// The icon reflects the NtMazecImsManager state at call time, so the bitmap must
				// be rebuilt after that state changes for the icon to match.
				id = NtMazecImsManager.isUseMazec() ? R.drawable.hover_icon_mazec_on : R.drawable.hover_icon_mazec;
			}
			else if ( index == 3 )
			{
				// Shows the active variant while the editor's current popup is visible.
				boolean isContextMenu = NtEditorWindowController.isCurrentPopupVisible();
				id  = isContextMenu ? R.drawable.text_content_s : R.drawable.text_content_g;
			}
			else if ( index == 4 )
			{
				// Shows the on variant while the text unit input style bar is visible.
				boolean textStyleVisible = NtEditorWindowController.editorDelegate().getTextUnitInputStyleBarVisible();
				id  = textStyleVisible ? R.drawable.hover_icon_text_unit_on : R.drawable.hover_icon_text_unit;
			}
			break;
			
		default:
			break;
		}
		
		return id;
	}

	/**
	 * パレットボタンのリソースIDを取得する
	 */
	public static int getPalletBtnResId(FxManagerDef.FxId id)
	{
        // Uses the enabled variant for the record button; state has no effect on any other ID.
        return getPalletBtnResId(id, true);
    }

	/**
	 * Maps a palette ID to its icon resource; state only chooses between the enabled and disabled
	 * record icons while nothing is recording. IDs with no case here, including the pen slots and
	 * most mode IDs, give -1.
	 */
	public static int getPalletBtnResId(FxManagerDef.FxId id, boolean state){

		int resId = -1;
		
		switch(id){
        case FXUIID_SELECT_OVERLAP:
			resId = R.drawable.hover_icon_lasso_overlap;
            break;
        case FXUIID_SELECT_CONTAIN:
			resId = R.drawable.hover_icon_lasso_contain;
            break;
    		
        case FXUIID_ERASER_THIN:
			resId = R.drawable.hover_icon_eraser_thin;
            break;
        case FXUIID_ERASER_NOR:
			resId = R.drawable.hover_icon_eraser_nor;
            break;
        case FXUIID_ERASER_WIDE:
			resId = R.drawable.hover_icon_eraser_wide;
            break;
        case FXUIID_ERASER_CLEAR_PAGE:
			resId = R.drawable.hover_icon_eraser_clear;
            break;

        case FXUIID_TEXT_PALLET_PLUS:
			resId = R.drawable.hover_icon_text_plus;
            break;
        case FXUIID_TEXT_PALLET_MINUS:
			resId = R.drawable.hover_icon_text_minus;
            break;
        case FXUIID_TEXT_PALLET_CONTEXT:
        {
			boolean isContextMenu = NtEditorWindowController.isCurrentPopupVisible();
			resId  = isContextMenu ? R.drawable.text_content_s : R.drawable.text_content_g;
            break;
        }
        case FXUIID_TEXT_PALLET_STYLE:
        {
			boolean textStyleVisible = NtEditorWindowController.editorDelegate().getTextUnitInputStyleBarVisible();
			resId  = textStyleVisible ? R.drawable.hover_icon_text_unit_on : R.drawable.hover_icon_text_unit;
            break;
        }
        case FXUIID_TEXT_PALLET_MAZEC:
			resId = NtMazecImsManager.isUseMazec() ? R.drawable.hover_icon_mazec_on : R.drawable.hover_icon_mazec;
			break;
		// 縦書き対応
		case FXUIID_TEXT_PALLET_NOTE_SETTINGS_VERTICAL_WRITING:
		{
			// Reads the note-wide setting from the main sheet's text unit settings, unlike the
			// unit-level case below, which asks UnTextUnitStateManager about the current unit.
			boolean isVertical = NtEditorWindowController.getInstance().getMainSheet().getTextUnitSettings().getTextUnitVerticalWriting();
			if (isVertical) {
				resId = R.drawable.hover_icon_text_vertical_writing_on;
			} else {
				resId = R.drawable.hover_icon_text_vertical_writing_off;
			}
			break;
		}
		case FXUIID_TEXT_PALLET_UNIT_SETTINGS_VERTICAL_WRITING:
		{
			boolean isVertical =  UnTextUnitStateManager.sharedInstance().isVerticalWriting();
			if (isVertical) {
				resId = R.drawable.hover_icon_text_vertical_writing_on;
			} else {
				resId = R.drawable.hover_icon_text_vertical_writing_off;
			}
			break;
		}
        case FXUIID_VIEW_MODE:
			resId = R.drawable.bar_hover_view_s;
            break;

        case FXUIID_LASER_MODE:
			resId = R.drawable.bar_hover_pointer_s;
            break;

        case FXUIID_VC_PALLET_REC_STOP:
			// While recording, the button offers stop whatever state is; otherwise state chooses
			// the enabled or disabled record icon.
			if(VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING)
			{
				resId = R.drawable.hover_icon_voice_rec_stop;
			}
			else
			{
				if(state)
				{
					resId = R.drawable.hover_icon_voice_rec;
				}
				else
				{
					resId = R.drawable.hover_icon_voice_rec_disabled;
				}
			}
			break;

        case FXUIID_VC_PALLET_PLAY_PAUSE_INDEX:
			// During recording this button adds a label instead of playing; otherwise it shows
			// pause when the player is playing or prepared to play, and play for any other status.
			if(VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING)
			{
				resId = R.drawable.hover_icon_voice_add_label;
			}
			else
			{
				VcPlayer.VC_PLAYING_STATUS playingStatus = VcPlayer.getSharedInstance().getPlayingStatus();
				if(playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING || playingStatus == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY)
				{
					resId = R.drawable.hover_icon_voice_pause;
				}
				else
				{
					resId = R.drawable.hover_icon_voice_play;
				}
			}
			break;

        case FXUIID_VC_PALLET_SETTING:
			resId = R.drawable.hover_icon_voice_setting;
            break;
        
        case FXUIID_SHAPE_PEN_MODECHANGE:
            resId = R.drawable.shape_pen;
            break;

        default:
        	break;
		}
		return resId;
	}
	
	public static int getAndroidId(NoteMode mode)
	{
		// 0 is returned for modes without a bar button, such as NONE.
		int id = 0;
		switch (mode)
		{
		case VIEW:
			id = BarBtnId.VIEW;
			break;
		case LASER:
			// isKindOfShare returns true, so LASER maps to its own button and the VIEW branch is
			// not taken.
			if (isKindOfShare())
			{
				id = BarBtnId.LASER;
			}
			else
			{
				id = BarBtnId.VIEW;
			}
			break;
		case ERASER:
			id = BarBtnId.ERASER;
			break;
		case SELECT:
			id = BarBtnId.SELECT;
			break;
		case TEXT:
			id = BarBtnId.TEXT;
			break;
		case PEN:
			id = BarBtnId.PEN;
			break;
		case ARRANGE:
			id = BarBtnId.ARRANGE;
			break;
		default:
			break;
		}
		
		return id;
	}
	
	public static NoteMode getModeFormAndroidId(int id)
	{
		// Inverse of getAndroidId for the five editing modes only; the VIEW and LASER IDs, and any
		// unknown ID, give NONE.
		NoteMode mode = NoteMode.NONE; 
		
		switch (id) {
		case BarBtnId.ERASER:
			mode = NoteMode.ERASER;
			break;
		case BarBtnId.PEN:
			mode = NoteMode.PEN;
			break;
		case BarBtnId.SELECT:
			mode = NoteMode.SELECT;
			break;
		case BarBtnId.TEXT:
			mode = NoteMode.TEXT;
			break;
		case BarBtnId.ARRANGE:
			mode = NoteMode.ARRANGE;
			break;
		default:
			break;
		}
		return mode;
	}
	
	public static Bitmap getImage(int id, int width, int height, boolean isShare, boolean isShowText)
	{
		// Only the LASER ID builds an image; VIEW, ARRANGE and any other ID return null.
		Bitmap bitmap = null;
		
		switch (id) {
		case BarBtnId.VIEW:
			break;
		case BarBtnId.LASER:
		{
			// Ratio of the display density to the 320 dpi the hover images are drawn for. On a 480
			// dpi display it is 1.5, so a 96 by 96 request builds the icon at 64 by 64 before
			// makeModeImage scales it back up.
			float density = (float)CmUtils.getDisplayMetrics().densityDpi/ HOVER_IMAGE_DPI;
			int w = (int)(width/density);
			int h = (int)(height/density);

			NtUserDefaults def = NtUserDefaults.getInstance();
			int stroke = def.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			// Laser pointer mask stretched to w by h and filled with the user's laser colour,
			// which is LASERPOINTER_COLOR when the setting is unset.
			Bitmap mask   = makeMaskImage(R.drawable.bar_pointer_mask,w,h,stroke);

			Bitmap front = null;
			if (isShare)
			{
				front = getRealSizeImage(R.drawable.bar_hover_pointer_share);
			}
			else
			{
				front = getRealSizeImage(R.drawable.bar_hover_pointer);
			}

			// Pointer artwork below and coloured mask on top, both stretched to w by h.
			bitmap = margBitmap(front, mask, w, h);
			
			if (isShowText)
			{
				String text = CmUtils.loadString(R.string.MMJNT_LSTR_ICON_TEXT_POINT);
				// Draws the icon at 0.8 of its size times density above the label in a width by
				// height image; makeModeImage returns null if drawing fails.
				bitmap = makeModeImage(bitmap, 0.8f, text, width, height, isShare);
			}
			break;
		}
		case BarBtnId.ARRANGE:
			break;
		default:
			break;
		}
		
		return bitmap;
	}
	
	public static Bitmap getImage(NoteMode mode,int width,int height,boolean isShare)
	{
		// Returns the coloured laser icon for LASER; every other mode gets a plain icon from the
		// bar tables at the size stored in the resource, not at width by height. isShare only
		// affects the LASER case.
		Bitmap bitmap = null;
		
		if (NoteMode.LASER == mode)
		{
			NtUserDefaults def = NtUserDefaults.getInstance();
			int stroke = def.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			Bitmap mask   = makeMaskImage(R.drawable.bar_pointer_mask,width,height,stroke);

			Bitmap front = null;
			if (isShare)
			{
				front = getRealSizeImage(R.drawable.bar_hover_pointer_share);
			}
			else
			{
				front = getRealSizeImage(R.drawable.bar_hover_pointer);
			}

			bitmap = margBitmap(front, mask, width, height);
		}
		else
		{
			// VIEW, LASER and unlisted modes keep index 0, the view icon.
			int noteModeIndex = 0;
			switch (mode) {
			case VIEW:
				break;
			case LASER:
				break;
			case PEN:
				noteModeIndex = 2;
				break;
			case ERASER:
				noteModeIndex = 3;
				break;
			case SELECT:
				noteModeIndex = 4;
				break;
			case TEXT:
				noteModeIndex = 5;
				break;
			case ARRANGE:
				noteModeIndex = 6;
				break;
			default:
				break;
			}
			if (mode == NoteMode.PEN) {
				// The current pen chooses between the shape-pen frame and the standard pen icon.
				NtPenSettings penSettings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
				NtPenStyle penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
				if(penStyle.getType().equals("shapepen") || penStyle.getType().equals("shapemarkerpen")){
					bitmap = getRealSizeImage(barBtnDrawablesforShapePen[noteModeIndex]);
				}else{
					bitmap = getRealSizeImage(barBtnDrawables[noteModeIndex]);
				}
			}else{
				bitmap = getRealSizeImage(barBtnDrawables[noteModeIndex]);
			}
		}
		
		return bitmap;
	}
    
    /**
     * Builds the bar icon for a mode palette ID; LASER and PEN are drawn at width by height, while
     * other IDs return the resource icon at its stored size, taken from the share table when
     * isShare is set.
     */
    public static Bitmap getImage(FxManagerDef.FxId fxid, int width, int height, boolean isShare) {

        Bitmap bitmap = null;
        
        if(fxid == FxManagerDef.FxId.FXUIID_LASER_MODE){
            NtUserDefaults def = NtUserDefaults.getInstance();
            int stroke = def.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
            Bitmap mask   = makeMaskImage(R.drawable.bar_pointer_mask,width,height,stroke);

            Bitmap front = null;
            if (isShare)
            {
                front = getRealSizeImage(R.drawable.bar_hover_pointer_share);
            }
            else
            {
                front = getRealSizeImage(R.drawable.bar_hover_pointer);
            }
            
            bitmap = margBitmap(front, mask, width, height);

        }else if(fxid == FxManagerDef.FxId.FXUIID_PEN_MODE){
            NtPenSettings penSettings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
            NtPenStyle penStyle = penSettings.getPenAt(penSettings.getCurrentIndex());
            Bitmap base = makeBaseImage(width, height, penStyle);
            // base is a white silhouette of the pen mask, and mask is the same shape in the
            // current pen's colour or gradient, both width by height.
            Bitmap mask = makeMaskImage(width, height, penStyle);
            int r_id = getPenImageName(penStyle, isShare);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas measuredDrawing = new Canvas(bitmap);
            Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            measuredDrawingPaint.setColor(Color.WHITE);
            Rect destRect = new Rect(0, 0, width, height);
            // Layers in order: frame, white silhouette, coloured mask. Because the white layer
            // lies under the coloured one, a translucent pen colour shows over white rather than
            // over the frame.
            Bitmap frame = getRealSizeImage(r_id);
            Rect imageBounds = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            measuredDrawing.drawBitmap(frame, imageBounds, destRect, measuredDrawingPaint);
            Rect maskBounds = new Rect(0, 0, mask.getWidth(), mask.getHeight());
            measuredDrawing.drawBitmap(base, maskBounds, destRect, measuredDrawingPaint);
            measuredDrawing.drawBitmap(mask, maskBounds, destRect, measuredDrawingPaint);
            return bitmap;
        }else{
            // VIEW, LASER (handled above) and unlisted IDs keep index 0.
            int noteModeIndex = 0;
            switch (fxid) {
                case FXUIID_VIEW_MODE:
                    break;
                case FXUIID_LASER_MODE:
                    break;
                case FXUIID_PEN_MODE:
                    noteModeIndex = 2;
                    break;
                case FXUIID_ERASER_MODE:
                    noteModeIndex = 3;
                    break;
                case FXUIID_SELECT_MODE:
                    noteModeIndex = 4;
                    break;
                case FXUIID_TEXT_MODE:
                    noteModeIndex = 5;
                    break;
                case FXUIID_ARRANGE_MODE:
                    noteModeIndex = 6;
                    break;
                default:
                    break;
            }
            if(isShare == false){
                bitmap = getRealSizeImage(barBtnDrawables[noteModeIndex]);
            }else{
                bitmap = getRealSizeImage(barBtnDrawablesShare[noteModeIndex]);
            }
        }
        return bitmap;
    }
	
    /**
     * Stretches the pen mask resource to width by height and repaints it opaque white through
     * SRC_IN, giving a white copy of the mask's shape that keeps its alpha.
     */
    private static Bitmap makeBaseImage(int width, int height, NtPenStyle penStyle){

        Size size = new Size();
        size.width  = width;
        size.height = height;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(bitmap);
        Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap base = getRealSizeImage(getPenImageMaskName(penStyle));
        Rect destRect = new Rect(0, 0, width, height);
        Rect imageBounds = new Rect(0, 0, base.getWidth(), base.getHeight());
        measuredDrawing.drawBitmap(base, imageBounds,destRect, measuredDrawingPaint);
        
        // マスクを設定.
        measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Path path = new Path();
        path.addRect(0, 0, size.width, size.height, Path.Direction.CCW);
        measuredDrawingPaint.setColor( Color.argb( 255 ,255,255,255) );
        measuredDrawingPaint.setStyle(Paint.Style.FILL);
        measuredDrawing.drawPath(path, measuredDrawingPaint);
        
        return bitmap;
    }

	/**
	 * ペンモードボタンアイコンのマスクイメージ作成
	 * @param w
	 * @param h
	 * @param penStyle
	 */
	private static Bitmap makeMaskImage(int w,int h,NtPenStyle penStyle)
	{
		//色のセット
		int lineColor  = penStyle.getLineColor();
		// Builds the same SRC_IN silhouette as makeBaseImage, but fills it with the pen's colour
		// at lineAlpha opacity, or with a horizontal two-colour gradient for gradation ink.
		float lineAlpha   = penStyle.lineAlpha;
		List<Integer> inkColors = penStyle.getInkColors();
		String inkType = penStyle.inkType;
		
		int red,green,blue;
		Size size = new Size();
		size.width = w;
		size.height = h;


		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        	Canvas measuredDrawing = new Canvas(bitmap);
		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Bitmap base = getRealSizeImage(getPenImageMaskName(penStyle));
		Rect destRect = new Rect(0, 0, w, h);
		Rect imageBounds = new Rect(0, 0, base.getWidth(), base.getHeight());

        	measuredDrawing.drawBitmap(base, imageBounds,destRect, measuredDrawingPaint);
        
        
		// マスクを設定.
		measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Gradation needs at least two ink colours; otherwise, and for other ink types, the solid
		// line colour is used. Only the first two colours are drawn.
		if(inkColors!=null && inkColors.size()>1 && inkType.equals("gradation")){
			int c1 = inkColors.get(0);
			int c2 = inkColors.get(1);
			// lineAlpha is taken as a 0 to 1 fraction; 0.5 gives alpha 127 after the int cast, and
			// the same alpha is applied to both gradient ends.
			int a = (int)(lineAlpha * 255);
			c1 = Color.argb(a, Color.red(c1), Color.green(c1), Color.blue(c1));
			c2 = Color.argb(a, Color.red(c2), Color.green(c2), Color.blue(c2));

			// The gradient runs from 10% to 90% of the width, and CLAMP holds the end colours
			// beyond that; for w = 100 it goes from x 10 to x 90, both at y 0.
			Point start = new Point(((float)w*0.1f<0)?0:(int)((float)w*0.1f), 0);
			Point end = new Point(((float)w*0.9f>w)?w:(int)((float)w*0.9f), 0);
			measuredDrawingPaint.setShader(new LinearGradient(start.x, start.y, end.x, end.y, c1, c2, Shader.TileMode.CLAMP));
	        	// drawPaint covers the whole canvas, and SRC_IN keeps colour only where the mask
	        	// already has alpha.
	        	measuredDrawing.drawPaint(measuredDrawingPaint);
		} else {
			red    = Color.red(lineColor);
			green  = Color.green(lineColor);
			blue   = Color.blue(lineColor);

        	Path path = new Path();
        	path.addRect(0, 0, size.width, size.height, Path.Direction.CCW);
        	measuredDrawingPaint.setColor( Color.argb( (int)(lineAlpha * 255) ,red,green,blue) );
		    measuredDrawingPaint.setStyle(Paint.Style.FILL);
		    measuredDrawing.drawPath(path, measuredDrawingPaint);
		}
		
		return bitmap;
	}

	/**
	 * Builds palette images by bar ID: only the laser ID produces a bitmap, and the pen ID and any
	 * other ID return null.
	 */
	public static Bitmap getPalletImage(int id, int width, int height)
	{
		Bitmap ret = null;
		
		switch (id)
		{
		case R.id.editor_modebar_btn_laser:
		{
			//マスク
			NtUserDefaults def = NtUserDefaults.getInstance();
			int stroke = def.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			// Uses the small mask and pointer resources with the laser colour from user defaults,
			// both stretched to width by height.
			Bitmap mask   = makeMaskImage(R.drawable.bar_pointer_mask_s,width,height,stroke);

			Bitmap front = getRealSizeImage(R.drawable.bar_hover_pointer_s);
			
			ret = margBitmap(front, mask, width, height);
			break;
		}
		case R.id.editor_modebar_btn_pen:
			
			break;
		default:
			break;
		}	
		
		return ret;
	}
	
	
	/**
	 * Stretches a resource to w by h and recolours its visible pixels with color through SRC_IN.
	 * Each pixel's alpha is multiplied by the colour's alpha and its RGB is replaced, so
	 * transparent areas stay transparent.
	 */
	public static Bitmap makeMaskImage(int image,int w,int h,int color)
	{
		Size size = new Size();
		size.width = w;
		size.height = h;
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(bitmap);
		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		Bitmap base = getRealSizeImage(image);
		Rect destRect = new Rect(0, 0, w, h);
		Rect imageBounds = new Rect(0, 0, base.getWidth(), base.getHeight());
		
        measuredDrawing.drawBitmap(base, imageBounds,destRect, measuredDrawingPaint);
        
        // マスクを設定.
        measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Path path = new Path();
        path.addRect(0, 0, size.width, size.height, Path.Direction.CCW);
        
        measuredDrawingPaint.setColor( color );
        measuredDrawingPaint.setStyle(Paint.Style.FILL);
        measuredDrawing.drawPath(path, measuredDrawingPaint);

		return bitmap;
	}
	
	/**
	 * Applies the same recolouring as the resource overload to an existing bitmap at its own size;
	 * the result is drawn into a new bitmap and the input is left as it was.
	 */
	public static Bitmap makeMaskImage(Bitmap image, int color) {
		int width = image.getWidth();
		int height = image.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(bitmap);
		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Rect destRect = new Rect(0, 0, width, height);
		Rect imageBounds = new Rect(0, 0, image.getWidth(), image.getHeight());
		
        measuredDrawing.drawBitmap(image, imageBounds,destRect, measuredDrawingPaint);
        
        // マスクを設定
        measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Path path = new Path();
        path.addRect(0, 0, width, height, Path.Direction.CCW);
        
        measuredDrawingPaint.setColor( color );
        measuredDrawingPaint.setStyle(Paint.Style.FILL);
        measuredDrawing.drawPath(path, measuredDrawingPaint);

		return bitmap;
	}
	
	/**
	 * Composes an icon and an optional label into a width by height bitmap; any exception is
	 * logged and gives null.
	 */
	public static Bitmap makeModeImage(Bitmap icon, float scale, String text,int width, int height,boolean isShare)
	{
        Bitmap bitmap = null;
		try {
			float density  = (float)CmUtils.getDisplayMetrics().densityDpi/ HOVER_IMAGE_DPI;
			
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas measuredDrawing = new Canvas(bitmap);
			Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	        // The icon is drawn at scale times density. With width 96, a 48 pixel icon, scale 0.8
	        // and density 1.5, it is 57.6 wide and left is (96 - 57.6) / 2 = 19.2.
	        SizeF iconSize = new SizeF(((float)icon.getWidth())*scale*density,((float)icon.getHeight())*scale*density);
	        float left = ((float)width - iconSize.getWidth())/2f;
	        float top  = 0;
	        // With an empty label the icon is centred vertically; with a label it is pinned to the
	        // top, leaving the bottom for text.
	        if (text.length() == 0)
	        {
	        	top = ((float)height - iconSize.getHeight())/2f;
	        }
			RectF iconRect = new RectF(left,top,left + iconSize.getWidth(),top + iconSize.getHeight());

		 	//アイコンをセット

			Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			measuredDrawing.drawBitmap(icon,src, iconRect, measuredDrawingPaint);

			//文字色
			int color = Color.argb(255, 10, 10, 10);
			// The label is dark by default and white for share styling.
			if (isShare)
			{
				color = Color.argb(255, 255, 255, 255);
			}
		        
			// Text size 16 is scaled by the same density ratio as the icon.
			measuredDrawingPaint.setTextSize(16f*density);

			measuredDrawingPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
			measuredDrawingPaint.setColor(color);
            Paint.FontMetrics fontMetrics = measuredDrawingPaint.getFontMetrics();
			Rect textWidth = new Rect();
			if (text.length() != 0) {
				measuredDrawingPaint.getTextBounds(text, 0, text.length(), textWidth);
				// The label is centred horizontally from its measured bounds, with the baseline
				// raised from the bottom by the font descent plus 4 plus density pixels.
				measuredDrawing.drawText(text,((float)width - textWidth.width())/2f, measuredDrawing.getHeight() - fontMetrics.descent - 4f - density, measuredDrawingPaint);
			}

		} catch (Exception e) {
			Log.e("HoverCm@makeModeImage", e.toString());
			bitmap = null;
		}
		return bitmap;
	}
        
    // bmp1の上にbmp2を重ねたビットマップを返す
    public static Bitmap margBitmap(Bitmap bmp1, Bitmap bmp2,int width,int height)
    {
        // Both bitmaps are stretched to width by height, with bmp2 drawn over bmp1; a null input
        // or a failed allocation is caught, logged and returns null.
        Bitmap bitmap = null;
        try
        {
        	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	Canvas measuredDrawing = new Canvas(bitmap);
    		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    		Rect destRect = new Rect(0, 0, width, height);
    		Rect imageBounds = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
            measuredDrawing.drawBitmap(bmp1, imageBounds,destRect, measuredDrawingPaint);

    		imageBounds = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
            measuredDrawing.drawBitmap(bmp2, imageBounds,destRect, measuredDrawingPaint);
        }
		catch(Exception e)
		{
			Log.e("Hover@CreatePenButton", e.toString());
			bitmap = null;
		}
        return bitmap;
    }

    // bmp1の上にbmp2, bmp3を重ねたビットマップを返す
    public static Bitmap margBitmap2(Bitmap bmp1, Bitmap bmp2 ,Bitmap bmp3,int w)
    {
        // Builds a square w by w result. Each non-null layer goes through centerLayout in the
        // order bmp1, bmp2, bmp3, so later layers draw on top, and null layers are skipped.
        Bitmap bitmap = null;
        try
        {
        	bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        	Canvas measuredDrawing = new Canvas(bitmap);
    		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            if (bmp1 != null)
            {
            	centerLayout(measuredDrawing,measuredDrawingPaint,bmp1,w);
            }

            if (bmp2 != null)
            {
            	centerLayout(measuredDrawing,measuredDrawingPaint,bmp2,w);
    		}
            
            if (bmp3 != null)
            {
            	centerLayout(measuredDrawing,measuredDrawingPaint,bmp3,w);
    		}
        }
		catch(Exception e)
		{
			Log.e("Hover@CreatePenButton", e.toString());
			bitmap = null;
		}
        return bitmap;
    }

    /**
     * A bitmap narrower than w is drawn at its own size and centred; for w 80 and a 60 by 40
     * bitmap the rectangle is 10, 20, 70, 60. Otherwise, judged by width alone, it is stretched to
     * fill w by w.
     */
    private static void centerLayout(Canvas c,Paint p,Bitmap b,int w)
    {
		Rect destRect = new Rect(0, 0, w, w);
		Rect imageBounds = new Rect(0, 0, b.getWidth(), b.getHeight());
		if((w>b.getWidth())){
			destRect.left = (w-b.getWidth())/2;
			destRect.top  = (w-b.getHeight())/2;
			destRect.right = destRect.left + b.getWidth();
			destRect.bottom = destRect.top +  b.getHeight();
		}
		c.drawBitmap(b, imageBounds,destRect, p);
    }
    
    
    /**
     * 押し状態の画像作成
     * @param sb
     */
    public static Bitmap makePushImage(Bitmap sb)
    {
		// Copies sb, then fills over it with black at alpha 100 through SRC_IN, so each visible
		// pixel becomes translucent black scaled by its original alpha. setBitmap passes this
		// result with the normal image to HoverSelector.margBitmap to form the pressed image.
		// Failures are logged and return null.
		try
		{
			float w = sb.getWidth();
			float h = sb.getHeight();
			
			int width = (int)w;
			int height = (int)h;
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas measuredDrawing = new Canvas(bitmap);
			Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	        Rect destRect = new Rect(0, 0, width, height);
			Rect imageBounds = new Rect(0, 0, sb.getWidth(), sb.getHeight());
			measuredDrawing.drawBitmap(sb, imageBounds, destRect,measuredDrawingPaint);

			measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			measuredDrawingPaint.setColor(Color.argb(100, 0, 0, 0));
			measuredDrawingPaint.setStyle(Paint.Style.FILL);
			measuredDrawing.drawRect(0, 0, w, w, measuredDrawingPaint);
			measuredDrawingPaint.setXfermode(null);

			return bitmap;
		}
		catch(Exception e)
		{
			Log.e("Hover@CreateButton", e.toString());
			return null;
		}
    }
    
    /**
     * 押し状態の画像作成
     * @param sb
     * @param color
     */
    public static Bitmap makePushImage(Bitmap sb,int color)
    {
		// Unlike the one-argument version, SRC_ATOP blends color over the existing pixels instead
		// of replacing them, so the artwork stays visible through a translucent tint and
		// transparent areas stay transparent.
		try
		{
			float w = sb.getWidth();
			float h = sb.getHeight();
			
			int width = (int)w;
			int height = (int)h;
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas measuredDrawing = new Canvas(bitmap);
			Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	        Rect destRect = new Rect(0, 0, width, height);
			Rect imageBounds = new Rect(0, 0, sb.getWidth(), sb.getHeight());
			measuredDrawing.drawBitmap(sb, imageBounds, destRect,measuredDrawingPaint);

			measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			measuredDrawingPaint.setColor(color);
			measuredDrawingPaint.setStyle(Paint.Style.FILL);
			measuredDrawing.drawRect(0, 0, w, w, measuredDrawingPaint);
			measuredDrawingPaint.setXfermode(null);

			return bitmap;
		}
		catch(Exception e)
		{
			Log.e("Hover@CreateButton", e.toString());
			return null;
		}
    }

    /**
     * 無効時の画像作成
     * @param sb
     */
    public static Bitmap makeDisableImage(Bitmap sb)
    {
		// DST_IN with a paint alpha of 0x7F keeps the copied pixels but multiplies their alpha by
		// 127/255, so a fully opaque pixel ends at about half opacity; the paint's RGB has no
		// effect.
		try
		{
			float w = sb.getWidth();
			float h = sb.getHeight();
			
			int width = (int)w;
			int height = (int)h;
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas measuredDrawing = new Canvas(bitmap);
			Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	        Rect destRect = new Rect(0, 0, width, height);
			Rect imageBounds = new Rect(0, 0, sb.getWidth(), sb.getHeight());
			measuredDrawing.drawBitmap(sb, imageBounds, destRect,measuredDrawingPaint);

			measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			measuredDrawingPaint.setColor(Color.argb(0x7F, 0xFF, 0xFF, 0xFF));
			measuredDrawingPaint.setStyle(Paint.Style.FILL);
			measuredDrawing.drawRect(0, 0, w, w, measuredDrawingPaint);
			measuredDrawingPaint.setXfermode(null);

			return bitmap;
		}
		catch(Exception e)
		{
			Log.e("Hover@CreateButton", e.toString());
			return null;
		}
    }

    /**
     * リソースIDからビットマップを取得
     * @param id
     */
    public static Bitmap getRealSizeImage(int id) 
    {
    	// inDensity is set to the display's own density, and decodeResource fills an unset target
    	// density from the display. Source and target densities therefore match, and the decoded
    	// bitmap keeps the pixel size stored in the resource.
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inScaled = true;
    	options.inDensity = CmUtils.getDisplayMetrics().densityDpi;
    	options.inPurgeable = true; 
        return BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), id , options);
    }
    

    /**
     * パレットボタン
     */
    public static Bitmap CreatePalletBtn(NoteMode mode, int index, float _button_w, float _density)
    {

    	// Draws a palette button as a square of _button_w: the preview frame stretched to fill,
    	// then one of a pen preview, the coloured laser image or the mode's palette icon.
    	NtPenSettings penSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

     	//土台
     	Bitmap measuredTarget = Bitmap.createBitmap((int)_button_w, (int)_button_w, Bitmap.Config.ARGB_8888);
		Canvas measuredDrawing = new Canvas(measuredTarget);
		Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		//フレームセット
		Bitmap frame = Compress(R.drawable.hoverselector_pen_preview_frame);
		Rect destRect = new Rect(0,0,(int)_button_w, (int)_button_w);
		Rect imageBounds = new Rect(0,0,frame.getWidth(),frame.getHeight());
		measuredDrawing.drawBitmap(frame, imageBounds,destRect, measuredDrawingPaint);

		Bitmap bitmap = null;
		
		if (mode == NoteMode.PEN)
		{
            NtPenStyle penStyle = penSettings.getPenAt(index);
            float weight = HoverSelector.getPenPreviewWeight(penStyle);
            // The pen preview comes from HoverSelector for this pen slot's style, with half the
            // button width and twice _density passed in.
            bitmap = HoverSelector.CreatePenPreview(penStyle, weight, _button_w/2f, 2.0f * _density, false);	
		}
		else if (mode == NoteMode.LASER)
		{
			// The laser image is built at the full button size.
			bitmap = getPalletImage(R.id.editor_modebar_btn_laser,(int)_button_w,(int)_button_w);
		}
		else
		{
        	// Other modes use the palette icon for this mode and index, decoded with Compress.
        	bitmap = Compress(getPalletBtnResId(mode, index));
		}

		if (bitmap != null)
		{
			// The overlay keeps its own size and is drawn from the top-left corner, neither
			// centred nor scaled to the button.
			destRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			imageBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			measuredDrawing.drawBitmap(bitmap, imageBounds,destRect, measuredDrawingPaint);
		}

        return measuredTarget;
    }

	/**
	 * 背景とアイコンをマージする
	 * @param	resID1	:背景
	 * @param	resID2	:アイコン
	 */
	public static Bitmap makeImage(int width, int height, int resID1, int resID2) {
		
		// The background nine-patch is stretched to width by height, then the icon is centred at
		// its decoded size. An icon larger than the area gets negative offsets and is clipped at
		// the edges. resID1 must name a nine-patch, or the cast throws.
		Resources resources = CmUtils.getApplicationContext().getResources();
        Bitmap measuredTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(measuredTarget);
        Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                
		NinePatchDrawable patch = (NinePatchDrawable)resources.getDrawable(resID1);
		if (patch != null)
		{
			patch.setBounds(0,0,width,height);
			patch.draw(measuredDrawing);
		}
		
		Bitmap base = BitmapFactory.decodeResource(resources, resID2);
		if (base != null)
		{
			Rect imageBounds = new Rect(0,0,base.getWidth(),base.getHeight());
			int left = (width - imageBounds.width())/2;
			int top  = (height - imageBounds.height())/2;
			Rect drawBounds  = new Rect(left,top,left + imageBounds.width(),top + imageBounds.height());
			measuredDrawing.drawBitmap(base, imageBounds,drawBounds, measuredDrawingPaint);
		}

		return measuredTarget;
	}

	/**
	 * アイコンを作成する（背景無し）
	 */
	public static Bitmap makeImage(int width, int height, int resID1) {
		
		// Uses the same centring as the two-resource version, without the nine-patch background;
		// for a 64 by 64 area and a 48 by 48 icon, the icon sits at 8, 8.
		Resources resources = CmUtils.getApplicationContext().getResources();
        Bitmap measuredTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(measuredTarget);
        Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                
		Bitmap base = BitmapFactory.decodeResource(resources, resID1);
		if (base != null)
		{
			Rect imageBounds = new Rect(0,0,base.getWidth(),base.getHeight());
			int left = (width - imageBounds.width())/2;
			int top  = (height - imageBounds.height())/2;
			Rect drawBounds  = new Rect(left,top,left + imageBounds.width(),top + imageBounds.height());
			measuredDrawing.drawBitmap(base, imageBounds,drawBounds, measuredDrawingPaint);
		}

		return measuredTarget;
	}
	
	/**
	 * アイコンを圧縮する
	 */
	private static Bitmap Compress(int resID)
	{
		// Decodes with default options, so unlike getRealSizeImage the framework's usual density
		// scaling from the resource's folder density applies.
		Bitmap image = null;
		Resources resources = CmUtils.getApplicationContext().getResources();
		image = BitmapFactory.decodeResource(resources, resID);
		
		return image;
	}
	
    /**
     * 選択されたボタンのの画像作成
     * @param width
     * @param height
     * @param image
     * @param isShare
     */
    public static Bitmap selectImage(int width, int height,Bitmap image,boolean isShare){

        // The pressed base, chosen by isShare, is stretched to width by height, and image is
        // stretched over it to the same area; a null image leaves only the base. Here destRect
        // holds each source's bounds and imageBounds the target area.
        Bitmap measuredTarget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(measuredTarget);
        Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    	Bitmap base = null;
		if (isShare)
		{
			base = getRealSizeImage(R.drawable.bar_btn_base_push_share);
		}
		else
		{
			base = getRealSizeImage(R.drawable.bar_btn_base_push);
		}

		if (base != null)
		{
			Rect destRect = new Rect(0, 0, base.getWidth(), base.getHeight());
			Rect imageBounds = new Rect(0, 0, width, height);
            measuredDrawing.drawBitmap(base, destRect, imageBounds, measuredDrawingPaint);
        }

		if (image != null)
		{
			Rect destRect = new Rect(0, 0, image.getWidth(), image.getHeight());
			Rect imageBounds = new Rect(0, 0, width, height);
            measuredDrawing.drawBitmap(image, destRect, imageBounds, measuredDrawingPaint);
		}

        return measuredTarget;
    
    }

    
    /**
     * FX新仕様　ボタンアイコンのセット
     * @param btn ボタン
     * @param fxid FxID
     */
    public static void setBitmap(FxPalletButton btn, FxManagerDef.FxId fxid)
    {
        // Half of PALLET_BTN_W, 40, is converted by CmUtils.dipToPx to the pixel size of the
        // square button.
        int pixelSize = (int)CmUtils.dipToPx(PALLET_BTN_W/2);
        // Half the display density, passed as the density factor to the HoverSelector builders and
        // to CreatePalletBtn.
        float density = CmUtils.getDisplayMetrics().density/2;
        
        Bitmap bitmap;
        Bitmap mask;
        Bitmap button;
        switch (fxid)
        {
            case FXUIID_PEN_INDEX0:
            case FXUIID_PEN_INDEX1:
            case FXUIID_PEN_INDEX2:
            case FXUIID_PEN_INDEX3:
            case FXUIID_PEN_INDEX4:
                //ペンパレットボタンの作成
                bitmap = HoverSelector.CreatePenButton(fxid.ordinal() - FxManagerDef.FxId.FXUIID_PEN_INDEX0.ordinal(), pixelSize, density);
                mask   = makePushImage(bitmap);
                button = HoverSelector.margBitmap(bitmap, mask);
                setPenBtn(btn, bitmap, button);
                break;
            case FXUIID_LASER_MODE:
                // The laser button gets the coloured pointer image on the preview frame.
                bitmap = CreatePalletBtn(NoteMode.LASER,0,pixelSize,density);
                mask   = makePushImage(bitmap);
                button = HoverSelector.margBitmap(bitmap, mask);
                setPenBtn(btn, bitmap, button);
                break;
            case FXUIID_SHAPE_PEN_MODECHANGE:
            {
                int resId = getPalletBtnResId(fxid); 
                NtUserDefaults defaults = NtUserDefaults.getInstance();
                // The stored flag, false when unset, is passed to
                // HoverSelector.CreateShapePenButton.
                boolean isSchoolShapePenMode = defaults.getBoolValue("forSchoolShapePenMode", false);
                
                bitmap = HoverSelector.CreateShapePenButton(pixelSize, density, isSchoolShapePenMode);
                mask   = HoverCm.makePushImage(bitmap);
                button = HoverSelector.margBitmap(bitmap, mask);
                setPenBtn(btn, bitmap, button);
                break;
            }
            default:
                // Every other ID uses its icon from getPalletBtnResId(fxid), which gives the
                // enabled record icon.
                bitmap = HoverSelector.CreatePalletButton(getPalletBtnResId(fxid), pixelSize, density);
                mask   = makePushImage(bitmap);
                button = HoverSelector.margBitmap(bitmap, mask);
                setPenBtn(btn, bitmap, button);
                break;
        }   
    }

    /**
     * ボタンセット
     */
    private static void setPenBtn(FxPalletButton btn, Bitmap n, Bitmap p)
    {
		// Builds a StateListDrawable from the normal and pressed bitmaps, plus copies with the
		// selection resource added through HoverSelector.margBitmap, and sets it as the button
		// background.
		Resources resources = CmUtils.getApplicationContext().getResources();
        Bitmap selection = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.hover_selection);
        
        StateListDrawable drawable = new StateListDrawable();
        //ノーマル
        BitmapDrawable normal = new BitmapDrawable(resources,n);    
        //プッシュ
        BitmapDrawable push = new BitmapDrawable(resources,p);  
        //ノーマル　オン
        BitmapDrawable normalON = new BitmapDrawable(resources,HoverSelector.margBitmap(n, selection));    
        //プッシュ　オン
        BitmapDrawable pushON = new BitmapDrawable(resources,HoverSelector.margBitmap(p, selection));  
        
	    // The four state sets are mutually exclusive and together cover every pressed and selected
	    // combination, so the order of addState does not change which image is shown.
	    drawable.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_selected  }, push);
	    drawable.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected  }, normal);
	    drawable.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected  }, normalON);
	    drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_selected  }, pushON);
	    btn.setBackgroundDrawable(drawable);

    }
    
    
    //バーアイコンを取得
    
    public static int getPenImageName(NtPenStyle penStyle, boolean isShare){
    	// Shape pen and shape marker pen share one frame that ignores isShare; other pen types get
    	// the standard or share pen icon.
    	if(penStyle.getType().equals("shapepen") || penStyle.getType().equals("shapemarkerpen")){
    		return R.drawable.hover_shape_pen_frame;
    	}else{
    		if(isShare == false){
    			return R.drawable.bar_hover_pen_std1;
    		}else{
    			return R.drawable.bar_hover_pen_std1_share;
    		}
    	}
    }
    
    public static int getPenImageMaskName(NtPenStyle penStyle){
    	// Uses the same type test as getPenImageName, so for a given pen the frame and the mask
    	// come from the same family.
    	if(penStyle.getType().equals("shapepen") || penStyle.getType().equals("shapemarkerpen")){
    		return R.drawable.hover_shape_pen_mask;
    	}else{
    		return R.drawable.bar_pen_std1_mask;
    	}
    }

    /**
     * 図形ペンバージョン
     * 図形ペンモードのしたのボタン画像を図形ペン仕様に変更する
     *
     **/
    public static Bitmap createShapePenModeImage(final Bitmap bm, final boolean isShare, final int w){
        // With share styling, bm is repainted as a white silhouette stretched to w by w; without
        // it, bm itself is returned unscaled, so the caller gets the same instance back.
        int width = w;
        int height = w;

        if (isShare==true) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas measuredDrawing = new Canvas(bitmap);
            Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Rect destRect = new Rect(0, 0, width, height);
            Rect imageBounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());

            measuredDrawing.drawBitmap(bm, imageBounds, destRect, measuredDrawingPaint);

            measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            Path path = new Path();
            path.addRect(0, 0, width, height, Path.Direction.CCW);

            measuredDrawingPaint.setColor(Color.argb(255, 255, 255, 255));
            measuredDrawingPaint.setStyle(Paint.Style.FILL);
            measuredDrawing.drawPath(path, measuredDrawingPaint);

            return bitmap;
        } else {
            return bm;
        }
    }
    
    public static Bitmap createHighlightImageWithImage(final int resourceId, final int color, final Size size) {
    	// When size equals a new Size, the image's own dimensions are written into the caller's
    	// size object before it is used.
    	final Bitmap original = getRealSizeImage(resourceId);
        // 空のサイズ指定時は画像本来のサイズを使う
        if (size.equals(new Size())) {
            size.width = original.getWidth();
            size.height = original.getHeight();
        }
        return createHighlightImageWithImage(original, color, size);
    }
    
    public static Bitmap createHighlightImageWithImage(final Bitmap original, final int color, final Size size) {        
        // Stretches original to size and replaces its visible pixels with color through SRC_IN,
        // keeping the shape's alpha, the same technique as makeMaskImage.
        int width = size.width;
        int height = size.height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas measuredDrawing = new Canvas(bitmap);
        Paint measuredDrawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        Rect destRect = new Rect(0, 0, width, height);
        Rect imageBounds = new Rect(0, 0, original.getWidth(), original.getHeight());
        
        measuredDrawing.drawBitmap(original, imageBounds, destRect, measuredDrawingPaint);
        
        // マスクを設定.
        measuredDrawingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Path path = new Path();
        path.addRect(0, 0, width, height, Path.Direction.CCW);
        measuredDrawingPaint.setColor(color);
        measuredDrawingPaint.setStyle(Paint.Style.FILL);
        measuredDrawing.drawPath(path, measuredDrawingPaint);
        
        return bitmap;
	}
	
    /**
     * VIEW にサブメニューがあるか否かを取得する.
     */
	public static boolean hasSubAtView()
    {
    		// Constant false, so getPalletBtnCount reports no palette for VIEW and LASER.
    		return false;
    }
    
    /**
     * ShareかKindleか（アイコンで切り替わるやつ）
     */
    static boolean isKindOfShare()
    {
		// Constant true, so getAndroidId maps LASER to the laser button.
		return true;
    }
    
    /**
     * 本当にKindleかどうか
     */
    static boolean isKindle()
    {
    		// Constant false.
    		return false;
    }
    
    public static boolean isShapePenModeButtonVisible()
    {
		// Constant true.
		return true;
    }

	// ------------------------------------------------------------------------
	// リソースHDPI規格のDensity値
	// ------------------------------------------------------------------------
	private static final int	HOVER_IMAGE_DPI = 320;
}
