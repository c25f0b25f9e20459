/*
 * Lets the user place a rectangle over the current page and add it to the jump list. begin reads
 * the saved aspect index and sizes a centred box at 70% of the viewport. It converts that box to
 * page coordinates in _point/_size, creates the rubber band and schedules a context menu after a
 * delay. The rubber band reports drags through rubberBandChanged and outside taps through
 * notifyOutOfBoundsTapped, which schedules the menu again. A menu choice either saves and applies
 * a new aspect around the box centre, or cancels or registers; both of those clear m_contextEnable
 * and dispose the rubber band before the setting mode is exited.
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbRubberBandAction;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.util.ArrayList;

/**
 * Registered as the callback target of the NtJumpLocationSetting it creates, so that object's
 * geometry changes and taps come back here.
 */
public class NtJumpLocationSettingSupport implements NtJumpLocationSetting.IUnSelectRubberBandProc
{
	// ラバーバンド対応オブジェクト
	NtJumpLocationSetting _rubberBand;

	// オブジェクトサイズ
	SizeF _size = new SizeF(100,100);
	// オブジェクトポイント 
	PointF _point = new PointF(100,100);
	
	// アスペクト比 0：4：3 1:3:4 2:16:9 3:9:16 
	int m_aspect = 0;
	/**
	 * Kept above the aspect indices 0 to 3 so handleOnSelect can tell them apart; any other
	 * integer command is treated as an aspect index.
	 */
	static int LOCATION_CANCEL = 100;
	static int LOCATION_ADD = 101;
	/**
	 * Gates both the delayed timer and the menu itself; once cleared, no further menu appears for
	 * this session.
	 */
	boolean m_contextEnable;
	
	// 対象のノート
	NtNoteController _note;
	// 戻りmode
	NtNoteController.NoteMode m_beforNoteMode;
	
	
	public SizeF get_size()                           { return _size; }
	public void  set_size(SizeF _size)                { this._size = _size; }
	public PointF get_point()                         { return _point; }
	public void  set_point(PointF _point)             { this._point = _point; }
	
	public NtJumpLocationSettingSupport(NtNoteController note)
	{
		_note = note;
	}

	/*
	 ジャンプ一覧アイテムの追加を開始
	 */
	public void begin(NtNoteController.NoteMode beforNoteMode)
	{
		// 2.オブジェクトの位置、サイズ、アスペクト比を初期化する
		// 保存されたアスペクト比を読み込む
		int aspect =  NtUserDefaults.getInstance().getIntValue("jumpLocationSettingAspect",0);
		// A saved value outside 0 to 3 is ignored, and the current m_aspect is kept.
		if(aspect >= 0 && aspect < 4){
			m_aspect = aspect;
		}
		
		m_contextEnable = true;
		m_beforNoteMode = beforNoteMode;
		
		Viewport viewport = NtEditorWindowController.getInstance().getEditorDelegate().getViewport();
		float vw = viewport.getWidth();
		float vh = viewport.getHeight();
		
		
		// Rectangle in screen pixels relative to the viewport, converted to page coordinates on
		// the next line.
		RectF rect = calcRubberRect(new SizeF(vw,vh));

		// change rect to g_nsViewport
		RectF gNsRect = convertRectToViewPort(rect);
		
		_point.x = gNsRect.left;
		_point.y = gNsRect.top;
		
		_size.width = gNsRect.width();
		_size.height = gNsRect.height();	
		
		// 4.オブジェクトの位置、大きさ、縦横比を描画します。
		if(_rubberBand == null){
			_rubberBand = new NtJumpLocationSetting();
			_rubberBand.setSelectRubberBand(this);
			_rubberBand.setHandleVisibility(RbConstants.Activity.HANDLES_TO_RESIZE);
			_rubberBand.setDefaultRubberBandStyle();
			_rubberBand.updateRubberBand();
		}

		// コンテキストメニューを遅延表示します
		contextShowDelay();
	}

	/*
	 ジャンプ一覧アイテムの追加を終了
	 */
	public void end()
	{
		if(_rubberBand != null){
			_rubberBand.disposeRubberBand();
			_rubberBand = null;
		}
	}
	/**
	 	ラバーバンドを再描画します
	 */
	public void update()
	{
		if(_rubberBand != null){
			_rubberBand.updateRubberBand();
		}
	}
	
	//================================================================================
	// implements IUnSelectRubberBandProc
	//================================================================================
	public interface IRubberBandSupportCallback {
		/**
		 ラバーバンドが変更された時に呼び出されます
		 */
		Boolean onRubberBandChanged( GeometricProps props );
		/**
		アイテム位置によってラバーバンド操作種別を返します
		*/
		RbConstants.Activity  hitTest( RbRubberBandAction action, PointF viewPos );
		/**
		 範囲外をタップされた
		 */
		boolean 	notifyOutOfBoundsTapped( PointF viewportPos );
		void 	notifyInBoundsTapped( PointF viewportPos );
	};

	// ラバーバンドがマニピュレーション操作によって変更された時に呼び出されます。
	// 位置、大きさ以外の内部情報を更新するわけではない。ざっくり変更された位置と大きさだけを返す。
	// あとは_rubbarBandが更新する。
	public boolean	rubberBandChanged( GeometricProps props )
	{
		// A null origin or size leaves the previous value in place.
		if(props.origin != null){
			_point = props.origin;
		}
		if(props.size != null){
			_size = props.size;
		}
		return true;
	}
	// マニピュレーションの操作種別は変更する必要なし
	public  RbConstants.Activity  hitTestRubberBand( RbRubberBandAction action, PointF viewPos )
	{
		// Passes the action's own activity through unchanged, so every hit keeps its normal
		// behaviour.
		return action.activity();
	}
	// 範囲外タップを親の中でイベントを取得する必要あり
	public void 	notifyOutOfBoundsTapped( PointF viewportPos )
	{
		// 設定ウィンドウの範囲外をタップされたらコンテキストメニューが再度表示されるようにする
		contextShowDelay();
	}
	// globalからlocalへ変換（rubberBandは親にもアクセスするから）
	public NtNoteController  getNoteController() { return _note; }
	public PointF  localToGlobal(PointF pos)
	{
		// Local positions are offsets from the box origin; globalToLocal below subtracts the same
		// origin.
		return new PointF(pos.x + _point.x,pos.y +_point.y); 
	}
	public PointF  globalToLocal(PointF pos)
	{
		return new PointF(pos.x - _point.x,pos.y - _point.y); 
	}
	public PointF  viewportToSprite (  PointF pt )
	{
		// Maps the point onto the stage, then divides by the stage zoom to get unzoomed sprite
		// units.
		Viewport viewport = NtEditorWindowController.getInstance().getEditorDelegate().getViewport();
		PointF sprPt = viewport.viewportToStage(pt);
		float zoom = viewport.getStage().getZoom();
		sprPt.x /= zoom;
		sprPt.y /= zoom;
		return sprPt;
	}
	/**
	 * Keeps width plus height and the centre fixed. Example: a 400x300 box at (0,0) has centre
	 * (200,150) and sum 700; aspect 1 gives 300x400 at (50,-50). Requires _rubberBand to exist,
	 * because the last step redraws it.
	 */
	void chgAspect(int aspect)
	{
		if( m_aspect == aspect ){
			return;
		}
		m_aspect = aspect;
		float cw = _size.width;
		float ch = _size.height;
		float cx = _point.x;
		float cy = _point.y;
		float nw,nh;
		float nx,ny;
		
		// Converts the origin to the centre so the resized box can be re-centred on it.
		cx = cx + cw / 2.0f;
		cy = cy + ch / 2.0f;
		
		// 周長の半分を保ったまま縦横比を変更する
		float ct = cw + ch;
		
		switch (m_aspect) {
		case 0:
			nw = (float)4 * ct / (float)(4 + 3);
			nh = (float)3 * ct / (float)(4 + 3);
			break;
			
		case 1:
			nw = (float)3 * ct / (float)(3 + 4);
			nh = (float)4 * ct / (float)(3 + 4);
			break;
			
		case 2:
			nw = (float)16 * ct / (float)(16 + 9);
			nh = (float)9 * ct / (float)(16 + 9);
			break;
			
		case 3:
			nw = (float)9 * ct / (float)(16 + 9);
			nh = (float)16 * ct / (float)(16 + 9);
			break;

		default:
			nw = cw;
			nh = ch;
			break;
		}
		
		_size.width = nw;
		_size.height = nh;
		
		nx = cx - (nw / 2.0f);
		ny = cy - (nh / 2.0f);
		_point.x = nx;
		_point.y = ny;
		
		_rubberBand.updateRubberBand();
		
	}
	
	/**
	 * Fits the chosen ratio into 70% of the viewport and centres it. Example: for 1000x800 the
	 * limit is 700x560, and aspect 0 gives rw 746.7 and rh 525. Since rw exceeds 700, the box is
	 * 700x525 at (150,137.5).
	 */
	RectF calcRubberRect(SizeF viewportSize)
	{
		// 70%とする。
		float percent = (float)7 / (float)10;
		float vw = viewportSize.width * percent;
		float vh = viewportSize.height * percent;
		
		// 正常4：3の計算
		float rw = vh * (float)4/(float)3;
		float rh = vw * (float)3/(float)4;
		
		switch (m_aspect) {
		case 0:
			// ４：３
			break;
		case 1:
			// 3：4
			rw = vh * (float)3/(float)4;
			rh = vw * (float)4/(float)3;
			break;
		case 2:
			rw = vh * (float)16/(float)9;
			rh = vw * (float)9/(float)16;
			break;
		case 3:
			rw = vh * (float)9/(float)16;
			rh = vw * (float)16/(float)9;
			break;
		}

		// If the width computed from the height does not fit, the width is capped and the height
		// derived from it stays. Otherwise the height takes the full limit and the width derived
		// from it stays.
		if(rw > vw){
			rw = vw;
		}else{
			rh = vh;
		}
		
		// 中心に置く場合
		float rx = (viewportSize.width - rw) / 2.0f;
		float ry = (viewportSize.height - rh) / 2.0f;
		
		return new RectF(rx,ry,rx + rw,ry +rh);
	}
	
	RectF convertRectToViewPort(RectF rect)
	{
		NtPageController pc = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage();
		PointF origin = pc.getViewportOffset();
		float zoom = pc.getZoom();
		
		// Inverse of the first step of convertRectToScreen; with offset (10,20) and zoom 2, a left
		// edge of 150 becomes 10 + 75 = 85.
		float x = origin.x + (rect.left / zoom);
		float y = origin.y + (rect.top / zoom);
		float w = rect.width() / zoom;
		float h = rect.height() / zoom;
		
		return new RectF(x,y,x+w,y+h);
	}
	
	RectF convertRectToScreen(RectF rect)
	{
		NtPageController pc = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage();
		PointF origin = pc.getViewportOffset();
		float zoom = pc.getZoom();
		
		float x = (rect.left - origin.x) * zoom;
		float y = (rect.top - origin.y) * zoom;
		float w = rect.width() * zoom;
		float h = rect.height() * zoom;
		
		RectF ret = new RectF(x,y,x+w,y+h);
		
		// Shifts the result by the editing area's on-screen position, so the menu anchors in
		// absolute screen coordinates.
		FrameLayout content = (FrameLayout)NtEditorWindowController.editorDelegate().getActivity().findViewById(R.id.editing_area);
		
		Rect visibleFrameRect = new Rect();
		Point location = new Point();
		content.getGlobalVisibleRect(visibleFrameRect, location);
		
		ret.offset(location.x, location.y);
		
		return ret;
	}
	
	
	@Override
	public void notifyInBoundsTapped(PointF point)
	{
	}

	/**
	 タイマーを実行します（共通）。
	 コンテキストメニューが出現する。
	 */
	@Override
	public void contextShowDelay()
	{
		// Contexメニューが出て1=>0にした時に、又コンテキストメニュー実行させない
		if(m_contextEnable == false ){
			return;
		}
		
		
		// The Handler binds to the calling thread's Looper, and the menu is posted 300 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				// 描画実行
				showContextMenu();                  
			}
		}, 300);
		
	}

	/**
	 コンテキストメニューを表示します（共通）。
	 */
	void showContextMenu()
	{
		// Contexが出て1=>0にした時に、又コンテキストメニュー実行させない、アスペクト比変更の後チェックボックスの変更をさせるために
		if(m_contextEnable == false ){
			return;
		}
		
		
		int aspect = m_aspect;
		ArrayList<UiMenuItem> items1 = new ArrayList<UiMenuItem>();

		// ４：３
		UiMenuItem subitemE = new UiMenuItem();
		// Each aspect item's command equals its aspect index, which handleOnSelect passes to
		// chgAspect.
		subitemE.set_command(0);
		subitemE.tag = 0;
		subitemE.set_captionid(R.string.JumpLocation_4_3);
		subitemE.set_checkState(aspect == 0 ? UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON :
			UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);

		items1.add(subitemE);
		
		// ３：４
		UiMenuItem subitem34 = new UiMenuItem();
		subitem34.set_command(1);
		subitem34.set_captionid(R.string.JumpLocation_3_4);
		subitem34.set_checkState(aspect == 1 ? UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON :
			UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);

		items1.add(subitem34);

		// 16：9
		UiMenuItem subitem169 = new UiMenuItem();
		subitem169.set_command(2);
		subitem169.set_captionid(R.string.JumpLocation_16_9);
		subitem169.set_checkState(aspect == 2 ? UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON :
			UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);

		items1.add(subitem169);

		// 9：16
		UiMenuItem subitem916 = new UiMenuItem();
		subitem916.set_command(3);
		subitem916.set_captionid(R.string.JumpLocation_9_16);
		subitem916.set_checkState(aspect == 3 ? UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON :
			UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF);

		items1.add(subitem916);

		ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
		// The four aspect items are grouped into one submenu entry, with Cancel and Register
		// beside it.
		items.add(new UiMenuItem(items1,R.string.JumpLocation_AspectRetio,0,0));
		
		// キャンセル
		UiMenuItem item = new UiMenuItem(LOCATION_CANCEL/*cmd*/,null,R.string.JumpLocation_Cancel);
		items.add(item);
		
		// 登録
		item = new UiMenuItem(LOCATION_ADD/*cmd*/,null,R.string.JumpLocation_Regist);
		items.add(item);
		
		// 処理にコンテキストメニューを表示させます
		appearContextMenuInPosition(items, new MenuEventListener(){

			@Override
			public void onSelect(View owner, Object spec, Object context)
			{
				handleOnSelect(owner, spec, context);
			}});
	}

	private void handleOnSelect(View owner, Object spec, Object context)
	{
		// Any selection whose spec is not an Integer is ignored.
		if( spec instanceof Integer ){
			int cmd = (Integer)spec;
			if(cmd == LOCATION_CANCEL ){
				// Cleared before end() so a menu still pending on the timer returns without
				// showing.
				m_contextEnable = false;  
				// 中断
				end();
				NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE,null);
			}else if(cmd == LOCATION_ADD ){
				m_contextEnable = false; 
				// 中断
				end();
				// ジャンプ一覧に追加
				NtEditorWindowController esc = NtEditorWindowController.getInstance();
				esc.getCommandManager().execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE,null);
				// Registers the rectangle in page coordinates from the current _point and _size,
				// together with the aspect index plus one.
				esc.getJumpList().addJump(m_aspect+1, new RectF(_point.x,_point.y,_point.x + _size.width,_point.y + _size.height)
						,NtLinkJump.Type.ActiveLocation  );
			}else{
				// Saved first so the next begin starts with this aspect.
				NtUserDefaults.getInstance().setValue("jumpLocationSettingAspect", cmd);
				
				// 対象の座標変換
				chgAspect(cmd);
			}
		}
	}
	
	private void appearContextMenuInPosition(ArrayList<UiMenuItem> items, MenuEventListener listener )
	{
		// An empty item list shows nothing.
		if( items.size() <= 0 ){
			return;
		}
		// ジャンプ位置の矩形をスクリーン座標に変換して表示します。
		PointF rb = _point;
		SizeF rs = _size;
		RectF rgn = new RectF(rb.x, rb.y, rb.x + rs.width,rb.y + rs.height);
		RectF vRc = convertRectToScreen(rgn);
		Rect screenRc = new Rect();
		// Rounded to integer pixels, because the menu call takes an integer Rect.
		vRc.round(screenRc);
		
		NtEditorWindowController.ShowContextMenu(FxManagerDef.FxId.FXUIID_JUMP_LOCATION_ADD, items, listener, screenRc);
	}
}
