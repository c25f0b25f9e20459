/*
 * Holds a single image button that, when tapped, opens the editor's collaboration-mode dialog if
 * the editor's collaboration bar is an NsCollaboModeDialog. Button sizes are fixed numbers passed
 * through MenuUtils.conv, and init caches the converted size in _pallet. calcMyLayout turns a
 * container rectangle into this group's own rectangle, placed at the container's right edge and
 * above its bottom. show and hide toggle visibility, and updateInfo, update and the button tap all
 * route through updateStatus.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.menu.MenuUtils;

/**
 * 
 * 合体編集パレットのViewGroup
 *
 */
public class ScSharePalletViewGroup extends ViewGroup{
	
	
	//ボタンサイズ
	final int BUTTON_WIDTH = 42;
	final int BUTTON_HEIGHT = 82;
	/** メニュー用ロジック */
	MenuUtils _mutl;
	/** コンテキスト */
	Context _context;
	
	/** 合体パレットで使うボタン */
	ImageButton _openDlgBtn;
	
	Rect _pallet;
	
	public ScSharePalletViewGroup(Context context,MenuUtils menucontroler) {
		super(context);
		_mutl = menucontroler;
		_context = context;
		
		init();
	}
	
	/**
	 * 独自の初期化
	 */
	void init(){
		
		// The button is created once here and is the group's only child.
		_openDlgBtn = new ImageButton(_context);
		_openDlgBtn.setImageResource(R.drawable.school_collabo_dlg_open_button);
		_openDlgBtn.setClickable(true);
		_openDlgBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// updateStatus runs before the dialog is looked up and opened.
				updateStatus();

				INtEditor editor = NtEditorWindowController.editorDelegate();
                if(editor != null){

                	NsCollaboModeViewBase cmView = editor.getCollaboModeBar();
                	// The dialog opens only when the collaboration bar is an NsCollaboModeDialog;
                	// any other bar type, or a missing editor, makes the tap do nothing further.
                	if(cmView instanceof NsCollaboModeDialog){
                		NsCollaboModeDialog dlg = (NsCollaboModeDialog)cmView;
        				dlg.openDialog();
                	}
				}

			}
		});
		
		this.addView(_openDlgBtn);
		// Caches the converted button size for calcMyLayout; it is computed once, so later changes
		// to conv's scale are not reflected here.
		_pallet = new Rect( 0,0 ,(int)_mutl.conv(BUTTON_WIDTH), (int)_mutl.conv(BUTTON_HEIGHT));

		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = (int)_mutl.conv(BUTTON_WIDTH);
		int height = (int)_mutl.conv(BUTTON_HEIGHT);
		// The button always fills the converted size from the group's top-left corner, whatever
		// bounds onLayout receives.
		_openDlgBtn.layout(0, 0, width, height);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Each child is measured with the group's own specs, although onLayout then gives it a
			// fixed size.
			child.measure(widthMeasureSpec,heightMeasureSpec);
		}
	}
	
	/** rcをもとに自身のレイアウトを計算し、rcに設定する */
	public void calcMyLayout(Rect rc){
		// If conv returns 84, 164 and 176 for 42, 82 and 88, a rectangle ending at (1000, 800)
		// becomes left 916, right 1000, top 460, bottom 624.
		int margin_right = 0;
		int margin_bottom = (int)_mutl.conv(88);
		
		int _x = rc.right - _pallet.width() + margin_right;
		int _y = rc.bottom - _pallet.height() - margin_bottom;
		
		rc.left = _x;
		rc.right = rc.left + _pallet.width();
		rc.top = _y;
		rc.bottom = rc.top + _pallet.height();
	}
	
	
	
	
	/** update - 状態更新 - */
	public void updateInfo(){
		update();
	}
	
	/** update - 状態更新 - */
	public void update(){
		updateStatus();
	}

	/**
	 * ボタンを表示する.
	 */	
	public void show() {
		this.setVisibility(VISIBLE);
	}
	
	/**
	 * ボタンを非表示にする.
	 */	
	public void hide() {
		this.setVisibility(GONE);
	}
	
	/**
	 * Called from the button tap and from both update methods.
	 */
	public void updateStatus()
	{
		
	}
	
	
}
