/*
 * A fixed 40dp square button used in full-screen mode that shows an icon for the current note mode
 * and opens the full-screen menu on click, anchored at the top through the editor's Fx manager.
 * Its background is a StateListDrawable with pressed and unpressed bitmaps, rebuilt by
 * updateImage. Command notifications update the stored note mode and rebuild the image. When
 * commands are disabled the VIEW icon is shown.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

// カスタムビュー:フルスクリーン時のメニュー表示ボタン(現在のノートモードのアイコンを表示)
public class ShowBarButton extends View implements View.OnClickListener{

	/**
	 * These raw pixel defaults are replaced by 40dp converted to pixels in the constructor.
	 */
	int _layoutwidth = 40;	// 幅
	int _layoutheight = 40;	// 高さ
	
	private NoteMode _noteMode = NoteMode.VIEW;
	private boolean _enabled = true;

	public ShowBarButton(Context context) {
		super(context);

        this.setClickable(true);
        this.setFocusable(false);

        _layoutwidth = (int) CmUtils.dipToPx(40);
        _layoutheight =  (int) CmUtils.dipToPx(40);
        
        // The image is built at construction, so the button starts with the VIEW icon before any
        // command notification arrives.
        this.updateImage();
        setOnClickListener(this);
	}

	
	@Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure specs are ignored: the view always reports its 40dp square whatever the parent
        // allows.
        setMeasuredDimension(_layoutwidth, _layoutheight);
        
    }

    @Override
    public void onClick(View v)
    {
    	NtEditorWindowController.editorDelegate().getFxmanager().execFxUi( FxId.FXUIID_FULLSCREEN_MENU, v, null, FxAnchorState.TOP );
    }
	
	public void notifySelectCommand( final NtCommand command, int selected ) {
		if( command == NtCommand.CMD_SET_NOTEMODE ) {
			// Any mode other than the seven listed below is shown with the VIEW icon.
			NoteMode noteMode = NoteMode.valueOf(selected);
			switch( noteMode ) {
			case VIEW:
			case LASER:
			case SELECT:
			case ERASER:
			case PEN:
			case TEXT:
			case ARRANGE:
				break;
			default:
				noteMode = NoteMode.VIEW;
				break;
			}
			
			// The bitmaps are rebuilt only when the mode actually changes, since each rebuild
			// creates several new bitmaps.
			if ( _noteMode != noteMode) {
				_noteMode = noteMode;
				updateImage();
			}
		} else if( command == NtCommand.CMD_SELECTPEN || command == NtCommand.CMD_SELECTPEN2 || command == NtCommand.CMD_PEN_SETTINGS_CHANGED) {
			updateImage();
		} 		
		
	}
	
	void updateImage() {
		
		int realBtnHeight = (int) CmUtils.dipToPx(40);
		
		// The mode icon is rendered at 40dp square, then masked with an opaque grey of 0x75, 0x79,
		// 0x80.
		Bitmap bmp = HoverCm.makeMaskImage(HoverCm.getImage(_noteMode, realBtnHeight, realBtnHeight, false), Color.argb( 255, 0x75 , 0x79, 0x80));
		Bitmap press = HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base);// おされていないボタンの背景
		Bitmap press_p= HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base_p);;	// 押されたボタンの背景

		// The same icon is merged onto each of the two base backgrounds, giving the unpressed and
		// pressed variants.
		Bitmap non_icon_bmp = HoverCm.margBitmap(press, bmp, realBtnHeight,realBtnHeight);// 押されていない時のアイコン
		Bitmap press_icon_bmp = HoverCm.margBitmap(press_p, bmp, realBtnHeight,realBtnHeight);// 押されている時のアイコン
		
		final Resources resources = CmUtils.getApplicationContext().getResources();
		
		BitmapDrawable imgN = new BitmapDrawable( resources, non_icon_bmp );
		BitmapDrawable imgP = new BitmapDrawable( resources, press_icon_bmp );

		StateListDrawable bg = new StateListDrawable();
		// A negated state attribute matches when that state is absent, so the unpressed image
		// applies exactly when state_pressed is off.
		bg.addState(new int[] { -(android.R.attr.state_pressed) }, imgN);
		bg.addState(new int[] { (android.R.attr.state_pressed) }, imgP);
		
		this.setBackgroundDrawable( bg );        
	}
	
	/**
	 * When enabled, the mode comes from the main sheet's current note mode; with no editor
	 * instance nothing changes. When disabled, VIEW is forced. Only CMD_SET_NOTEMODE and the pen
	 * commands have any effect in notifySelectCommand.
	 */
	public void notifyEnableCommand(final NtCommand command, boolean isEnable) {
		_enabled = isEnable;
		if( isEnable ) {
			NtEditorWindowController editor = NtEditorWindowController.getInstance();
			if (editor == null) return;
			NtNoteController notectrl = editor.getMainSheet();
			if( notectrl != null ) {
				notifySelectCommand(command, notectrl.getCurrentNoteMode().intValue());
			}
		} else {
			notifySelectCommand(command, NoteMode.VIEW.intValue());
		}
	}
}
