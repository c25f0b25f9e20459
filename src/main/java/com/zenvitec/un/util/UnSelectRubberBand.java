/*
 * Manages a selection frame drawn over one unit. It builds an overlay stage and sprite on the
 * unit's viewport and places an RbRubberBand at the unit's stage bounds, adjusted for rotation and
 * zoom. While that overlay exists it is registered for touch, long-press, viewport and
 * context-click events. A touch first hit-tests the band, and movement under a threshold is held
 * back as a possible tap. Later moves drive the band, and body drags also auto-scroll; touch end
 * turns the band's deltas into new geometry for the IUnSelectRubberBandProc callback, or reports a
 * tap inside or outside the unit. The callback must be set before any event or update, since
 * nearly every method reads it.
 */
package com.zenvitec.un.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.ContextClickListener2;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.TouchEvent;
import com.zenvitec.df.sprite.TouchListener;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtAutoScroller;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.rb.RbConstants;
import com.zenvitec.rb.RbHandleStyle;
import com.zenvitec.rb.RbPathStyle;
import com.zenvitec.rb.RbRubberBand;
import com.zenvitec.rb.RbRubberBandAction;

/**
 * Implements all the listener interfaces so that one instance can be added to and removed from the
 * interactive event manager as a unit; the auto-scroll listener role is attached only during a
 * body drag.
 */
public class UnSelectRubberBand implements TouchListener,LongPressListener,ViewportListener,NtAutoScroller.Listener,ContextClickListener2{
	// オーバレイ枠のコンテンツ部分オフセット
	final int RUBBERBAND_SPRITE_CONTENTOFFSET = 2; /*[dip]*/
	// ラバーバンド移動開始の閾値
	final float MOVE_THRESHOLD = 9; /*[dip]*/
	// 一時的なタッチムーブ開始点(閾値以上の移動があるまで値は確定しない）
	final PointF _tempMoveStartPos = new PointF();
	// タッチムーブ時のタップポイント
	PointF _tapPtOnTouchMove = new PointF();

	/**
	 * True from a touchStart on a shown band until the finger passes the move threshold; while
	 * true, moves are ignored and touchEnd treats the gesture as a tap.
	 */
	boolean _tempMoveStartPosEnabled;
	/**
	 * Non-null only during a body drag; fetched on the first qualifying move and released on touch
	 * end or cancel.
	 */
	IAutoScrollSupporter _autoScrollSupporter;

	/**
	 * Callbacks supplied by the owner; getRubberBandUnit is read by almost every method here, so
	 * it must return a unit whenever events or updates can arrive.
	 */
	public interface IUnSelectRubberBandProc{
		/**
		 * ユニットを取得
		 */
		NtUnitController getRubberBandUnit();
		/**
		 * ユニットのスプライトを取得
		 */
		Sprite getRubberBandUnitSprite();
		/**
		 * ラバーバンドヒットテスト
		 */
		RbConstants.Activity hitTestRubberBand(RbRubberBandAction action, PointF tapPoint);
		/**
		 * ラバーバンド変更
		 */
		boolean rubberBandChanged(GeometricProps geoProp,GeometricProps startBaseGeoProp);
		/**
		 * 外部タップ通知
		 */
		void notifyOutOfBoundsTapped(PointF outerPoint, boolean isContextClick);
		/**
		 * 内部タップ通知
		 */
		void notifyInBoundsTapped(PointF point, boolean isContextClick);
		/**
		 * 表示状態取得
		 */
		boolean isVisibleRubberBand();
	}

	public static class UnSelectRubberBandDisplay extends Stage {
		Sprite m_sprite;
		public Sprite get_sprite() {
			return m_sprite;
		}

		public void set_sprite(Sprite m_sprite) {
			this.m_sprite = m_sprite;
		}
		public Stage get_stage() {
			return m_stage;
		}

		public void set_stage(Stage m_stage) {
			this.m_stage = m_stage;
		}
		Stage m_stage;
	}

	/**
	 * Created lazily by setRubberBandStyle or updateRubberBand; zoomStart, zoomEnd and
	 * didAutoScroll use it directly, so one of those must run before zoom or auto-scroll events.
	 */
	RbRubberBand						m_rubberBand;
	/**
	 * Non-null together with the overlay sprite only while the frame is shown.
	 */
	Stage								m_rubberBandOverlayStage;					// ユニット選択ラバーバンド層
	/**
	 * Its non-null state is the shown flag read by isShowRubberBand; it is sized to the unit's
	 * stage when created.
	 */
	Sprite								m_rubberBandOverlaySprite;

	/**
	 * NONE means no band operation; touchStart sets another value only for the listed handle and
	 * body hits.
	 */
	RbConstants.Activity 				m_rubberBandActivity = RbConstants.Activity.NONE;		// ラバーバンド操作種別
	/**
	 * Passed to the band as a value on every update, so a change takes effect at the next
	 * updateRubberBand.
	 */
	RbConstants.Activity 				m_handleVisibility = RbConstants.Activity.HANDLES_ALL;

	IUnSelectRubberBandProc				m_selectRubberBand = null;

	/**
	 * Kept in pixels and divided by the zoom at update time, so the gap around the unit stays the
	 * same on screen at any zoom.
	 */
	float								m_contentOffset;

	/**
	 * Prevents registering with the event manager twice or removing listeners that were never
	 * added.
	 */
	boolean								m_listener_registered = false;

	/**
	 * Stage bounds of the unit at the last update; touchEnd adds the band's deltas to it to build
	 * the start-based geometry.
	 */
	RectEx								m_startBaseBounds = new RectEx();
	public IUnSelectRubberBandProc getSelectRubberBand() {
		return m_selectRubberBand;
	}
	public void setSelectRubberBand(IUnSelectRubberBandProc m_selectRubberBand) {
		this.m_selectRubberBand = m_selectRubberBand;
	}
	public RbConstants.Activity getHandleVisibility() {
		return m_handleVisibility;
	}

	public void setHandleVisibility(RbConstants.Activity m_handleVisibility) {
		this.m_handleVisibility = m_handleVisibility;
	}

	float getContentOffset(){
		return m_contentOffset;
	}

	void setCOntentOffset(float contentOffset){
		m_contentOffset = contentOffset;
	}

	/**
	 * Needs the application context to read the display density.
	 */
	public UnSelectRubberBand(){
		// コンテンツオフセット (dip → px に変換)
		Resources resources = CmUtils.getApplicationContext().getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();

		// At density 2.0 the 2 dip offset becomes 4 px.
		m_contentOffset = dm.density * (float)(RUBBERBAND_SPRITE_CONTENTOFFSET);
	}
	/**
	 * Once set, isVisibleRubberBand returns false from then on; nothing in this class clears it
	 * again.
	 */
	boolean m_noRubberBand = false;
	/**
	 * Forces the next update down the teardown path, which removes the overlay and unregisters the
	 * listeners.
	 */
	public void disposeRubberBand(){
		m_noRubberBand = true;
		updateRubberBand();
	}
	/**
	 * Converts a screen point to stage coordinates through the unit's viewport, then into sprite
	 * coordinates of the unit's stage; the band's touch methods take points in this space.
	 */
	PointF getTapPoint(TouchEvent touchEvent){
		NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();

		Stage stageSel = rubberBandUnit.getStage();
		Viewport viewportSel = rubberBandUnit.getViewport();
		PointF unitPT = viewportSel.viewportToStage(touchEvent.getPoint());
		return stageSel.stageToSprite(unitPT);
	}
	@Override
	public void touchStart(TouchEvent touchEvent){

		// Resets per-gesture state first, so a touch on a hidden frame leaves no operation active.
		_tempMoveStartPosEnabled = false;
		m_rubberBandActivity = RbConstants.Activity.NONE;

		if(this.isShowRubberBand()){
			_tempMoveStartPosEnabled = true;
			// Keeps the raw screen point, not the converted one, because the threshold in
			// touchMove is measured against raw event coordinates.
			PointUtils.set(_tempMoveStartPos,touchEvent.getPoint());
			PointF tapPoint = getTapPoint(touchEvent);
			// A null action means nothing on the band was hit, and the activity stays NONE.
			RbRubberBandAction rubberBandAction = m_rubberBand.touchStart(tapPoint);
			if(rubberBandAction != null){
				// The owner's hit test acts as a filter: only the listed results start an
				// operation, and the stored activity is the band's own action activity, not the
				// test result; any other result leaves NONE so later moves and touch end ignore
				// the band.
				RbConstants.Activity test = this.getSelectRubberBand().hitTestRubberBand(rubberBandAction, tapPoint);
				switch(test){
					case HANDLE_LEFT		: /* 辺の左ハンドル */
					case HANDLE_RIGHT		: /* 辺の右ハンドル */
					case HANDLE_TOP			: /* 辺の上ハンドル */
					case HANDLE_BOTTOM		: /* 辺の下ハンドル */
					case HANDLE_UPPER_LEFT	: /* 左上ハンドル */
					case HANDLE_UPPER_RIGHT	: /* 右上ハンドル */
					case HANDLE_LOWER_LEFT	: /* 左下ハンドル */
					case HANDLE_LOWER_RIGHT	: /* 右下ハンドル */
					case BODY				: /* ラバーバンド */
					case HANDLE_ROTATION_LEFT				:	 /* 回転ハンドル */
					case HANDLE_ROTATION_RIGHT				:	 /* 回転ハンドル */
					case HANDLE_STEP_ROTATION_LEFT			:	 /* 回転ハンドル */
					case HANDLE_STEP_ROTATION_RIGHT			:	 /* 回転ハンドル */
					case HANDLE_SCALE_LOWER_RIGHT			:	 /* 拡大縮小ハンドル */
					case HANDLE_SCALE_UPPER_LEFT			:	 /* 拡大縮小ハンドル */
						m_rubberBandActivity = rubberBandAction.activity();
						break;
					default: // その他なら通知されないようにする
					break;
				}
			}
		}
	}

	@Override
	public void touchMove(TouchEvent touchEvent){
		// 履歴は無視
		if(touchEvent.isHistorical()){
			return;
		}

		// For example, if dipToPx(9) yields 18 px, a move of (10,10) has distance about 14.1 and
		// is ignored, while (15,12) gives about 19.2, clears the flag and lets this and all later
		// moves of the gesture through.
		if( _tempMoveStartPosEnabled ){
			float difX = touchEvent.getX() - _tempMoveStartPos.x;
			float difY = touchEvent.getY() - _tempMoveStartPos.y;
			float dist = (float) Math.sqrt( difX * difX + difY * difY );
			if( dist > CmUtils.dipToPx(MOVE_THRESHOLD)){
				_tempMoveStartPosEnabled = false;
			}else{
				return;
			}
		}

		if( isOperatingRubberBand()){
			// Stored so didAutoScroll can replay the last finger position shifted by the scroll
			// offset.
			PointUtils.set(_tapPtOnTouchMove, touchEvent.getPoint());
			// Only body drags auto-scroll: the first such move fetches the supporter, registers
			// this object and begins scrolling, and later moves only update it.
			if( RbConstants.Activity.BODY == m_rubberBandActivity){
				PointF screenPt = PointUtils.PointF(touchEvent.getPoint());
	            Viewport viewport = m_selectRubberBand.getRubberBandUnit().getViewport();

	            if( null == _autoScrollSupporter ){
	                _autoScrollSupporter = NtEditorWindowController.getInstance().getDocument().getMainSheet().getAutoScrollSupporter();
	                _autoScrollSupporter.setListener(this);

	                _autoScrollSupporter.autoScrollingBegan(screenPt,viewport);
	            }else{
	            	_autoScrollSupporter.autoScrollingMoved(screenPt,viewport);
	            }
			}
			PointF tapPoint = getTapPoint(touchEvent);

			// The band tracks the drag from this point; no geometry is committed here, only in
			// touchEnd.
			RbRubberBandAction action = m_rubberBand.touchMove(tapPoint);
			if(action!=null){
				switch(action.type()){
	                case MOVED:
						break;
					case RESIZED:
						break;
					case ROTATED:
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public void touchEnd(TouchEvent touchEvent){
		// 枠以外の操作はノード選択処理するだけ
        try{
			if( null != _autoScrollSupporter ){
				_autoScrollSupporter.setListener(null);
				_autoScrollSupporter.autoScrollingEnded();
				_autoScrollSupporter = null;
			}
        	if( !_tempMoveStartPosEnabled && isOperatingRubberBand()){
        		PointF tapPoint = getTapPoint(touchEvent);
    	        RbRubberBandAction action = m_rubberBand.touchEnd(tapPoint);

    	        if(action!=null){
    	        	// geoProp is built from the model's current properties plus the deltas, and
    	        	// startGeoProp from the last stage bounds plus the same deltas. For example, a
    	        	// MOVED action with dx 10 and dy -5 on a model at (100,50) yields origin
    	        	// (110,45). Fields stay unset on axes without change.
    	        	GeometricProps geoProp= new GeometricProps();
    	        	GeometricProps startGeoProp = new GeometricProps();
    	        	float startX = m_startBaseBounds.x;
    	        	float startY = m_startBaseBounds.y;
    	        	float startW = m_startBaseBounds.width;
    	        	float startH = m_startBaseBounds.height;

					NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();
					IModel model = rubberBandUnit.getModel();
					float modelX = (float)model.getPropertyAsDouble("x", 0.0);
	        	 	float modelY = (float)model.getPropertyAsDouble("y", 0.0);
	        	 	float modelW = (float)model.getPropertyAsDouble("width", 0.0);
	        	 	float modelH = (float)model.getPropertyAsDouble("height", 0.0);
	        	 	float modelR = (float)model.getPropertyAsDouble("rotation", 0.0);
					float actionDx = action.dx();
					float actionDy = action.dy();
					float actionDw = action.dw();
					float actionDh = action.dh();
					float actionDa = action.da();
					boolean isChanged = false;
						switch(action.type()){
						case MOVED:
							if(0.0f != actionDx || 0.0f != actionDy){
								startGeoProp.origin = new PointF(startX+actionDx,
										startY+actionDy);
								geoProp.origin = new PointF(modelX+actionDx ,
										modelY+actionDy);
		        	 	 		isChanged = true;
							}
							break;
						// A resize can carry origin deltas as well; size and origin are each set
						// only when their own deltas are nonzero.
						case RESIZED:
							if(0.0f != actionDw || 0.0f != actionDh){
								float modelPlusW = modelW + actionDw;
	        	 				float modelPlusH = modelH +actionDh;
	        	 				startGeoProp.size = new SizeF(startW + actionDw,
										startH + actionDh);
	        	 				geoProp.size = new SizeF(modelPlusW,
	        	 						modelPlusH);
		        	 	 		isChanged = true;
							}
							if(0.0f != actionDx || 0.0f != actionDy){
								float modelPlusX = modelX + actionDx;
								float modelPlusY = modelY +actionDy;
								startGeoProp.origin = new PointF(startX+actionDx,
										startY+actionDy);
								geoProp.origin = new PointF(modelPlusX,
										modelPlusY);
		        	 	 		isChanged = true;
							}

							break;
						// Both objects get the model rotation plus the delta, e.g. 0.5 rad plus
						// 0.25 gives 0.75, rather than a start-based value.
						case ROTATED:
							if( 0.0f != actionDa ){
								float modelRPlus = modelR + actionDa;
								startGeoProp.rotation = modelRPlus;
								geoProp.rotation = modelRPlus;
	        	 	 			isChanged = true;
							}
							break;
						default:
							break;
					}
					// The callback runs only if something changed. If nothing changed or it
					// refuses, the cancel resets the activity and redraws the band at the unit's
					// unchanged bounds.
					if(isChanged && m_selectRubberBand.rubberBandChanged(geoProp, startGeoProp)){
						updateRubberBand();
					}else{
						cancelRubberBandOperation();
					}
				}
			}
			else if(_tempMoveStartPosEnabled ){
				NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();
				Stage stage = rubberBandUnit.getStage();
				Viewport viewport = rubberBandUnit.getViewport();
				PointF stagePt = stage.stageToSprite(viewport.viewportToStage(touchEvent.getPoint()));
				Sprite baseSprite = rubberBandUnit.getBaseSprite();
				PointF baseSpritePt = baseSprite.globalToLocal(stagePt);
				if(0.0f <= baseSpritePt.x && 0.0f <= baseSpritePt.y &&
						baseSpritePt.x < rubberBandUnit.getWidth() && baseSpritePt.y < rubberBandUnit.getHeight()){
					m_selectRubberBand.notifyInBoundsTapped(baseSpritePt, false);
				}
				else{
					m_selectRubberBand.notifyOutOfBoundsTapped(stagePt, false);
				}
			}
        }finally{
        	_tempMoveStartPosEnabled = false;
        }
	}
	@Override
	public void touchCancel(TouchEvent event){
		if( null != _autoScrollSupporter )
        {
            _autoScrollSupporter.setListener(null);
            _autoScrollSupporter.autoScrollingEnded();
            _autoScrollSupporter = null;
        }

        cancelRubberBandOperation() ;
	}
	@Override
	public void contextClick(TouchEvent touchEvent){
		NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();
		Stage stage = rubberBandUnit.getStage();
		Viewport viewport = rubberBandUnit.getViewport();
		PointF stagePt = stage.stageToSprite(viewport.viewportToStage(touchEvent.getPoint()));
		Sprite baseSprite = rubberBandUnit.getBaseSprite();
		PointF baseSpritePt = baseSprite.globalToLocal(stagePt);
		if(0.0f <= baseSpritePt.x && 0.0f <= baseSpritePt.y &&
				baseSpritePt.x < rubberBandUnit.getWidth() && baseSpritePt.y < rubberBandUnit.getHeight()){
			m_selectRubberBand.notifyInBoundsTapped(baseSpritePt, true);
		}
		else{
			m_selectRubberBand.notifyOutOfBoundsTapped(stagePt, true);
		}
	}
	/**
	 * The first call creates the band with a handle margin of 15; later calls only replace the
	 * frame and handle styles.
	 */
	public void setRubberBandStyle(RbPathStyle frameSpriteStyle, RbHandleStyle handleImageStyle){
		if ( m_rubberBand == null ){
			m_rubberBand = new RbRubberBand();
			final float halfHandle = 15.0f;
			m_rubberBand.setHandleMargin( halfHandle );
		}

		if(m_rubberBand != null){
			// 枠スプライトスタイル
			m_rubberBand.setFrameStyle(frameSpriteStyle);

			// ハンドルイメージスタイル
			m_rubberBand.setHandleStyle(handleImageStyle);
		}
	}

	@Override
	public void longPressStart(TouchEvent touchEvent){
		this.touchStart(touchEvent);
	}
	@Override
	public void longPressMove(TouchEvent touchEvent){
		// ボディーのドラッグ時はロングプレス無効とする
		if( RbConstants.Activity.BODY == m_rubberBandActivity){
			return;
		}
		this.touchMove(touchEvent);
	}
	@Override
	public void longPressEnd(TouchEvent touchEvent){
		// ボディーのドラッグ時はロングプレス無効とする
		if( RbConstants.Activity.BODY == m_rubberBandActivity){
			return;
		}
		this.touchEnd(touchEvent);
	}
	@Override
	public void longPressCancel(TouchEvent touchEvent){
		// ボディーのドラッグ時はロングプレス無効とする
		if( RbConstants.Activity.BODY == m_rubberBandActivity){
			return;
		}
		this.touchCancel(touchEvent);
	}
	/**
	 * Shared by all instances and loaded on the first setDefaultRubberBandStyle call.
	 */
	static Bitmap m_handleCornerBmp = null;
	static Bitmap m_handleMidpointBmp = null;
	/**
	 * Builds a default frame style and centers each handle image on its bitmap center, then
	 * applies both through setRubberBandStyle, creating the band if needed.
	 */
	public void setDefaultRubberBandStyle(){
			RbPathStyle frameStyle = new RbPathStyle();

			RbHandleStyle handleStyle = new RbHandleStyle();
			// 基本ハンドル画像設定
			if(m_handleCornerBmp == null){
				m_handleCornerBmp =  ImageUtils.loadAssetBitmap(R.drawable.handle_circle);
			}
			PointF cornerCenter = new PointF();
			cornerCenter.x = (float)m_handleCornerBmp.getWidth()/2.0f;
			cornerCenter.y = (float)m_handleCornerBmp.getHeight()/2.0f;

			final float	RUBBERBAND_HANDLE_SIZE = 15.0f;
			final float RBHS = RUBBERBAND_HANDLE_SIZE;
			// For a 25 px wide bitmap the center x is 12.5, so the scale is 12.5 × 15 / 12.5 = 15.
			float cornerScale = cornerCenter.x *  RBHS / 12.5f;
			handleStyle.setImage(m_handleCornerBmp,
					RbConstants.Activity.HANDLES_CORNER,
				cornerCenter, cornerScale);

			if(m_handleMidpointBmp == null){
				m_handleMidpointBmp= ImageUtils.loadAssetBitmap(R.drawable.handle_circle_small);
			}
			PointF midpointCenter = new PointF();
			midpointCenter.x = (float)m_handleMidpointBmp.getWidth()/2.0f;
			midpointCenter.y = (float)m_handleMidpointBmp.getHeight()/2.0f;
			// Equals the center x, e.g. 10 for a 20 px wide bitmap.
			float midpointScale = midpointCenter.x * 12.0f /12.0f;
			handleStyle.setImage(m_handleMidpointBmp,
					RbConstants.Activity.HANDLES_MIDPOINT,
					midpointCenter, midpointScale);

			setRubberBandStyle(frameStyle, handleStyle);

	}
	/**
	 * Same effect as updateRubberBand.
	 */
	public void updateRubberBandWithUpdate(){
		updateRubberBand();
	}
	/**
	 * Either builds and positions the frame or tears it down, depending on the owner's visibility,
	 * then matches listener registration to whether the overlay now exists.
	 */
	public void updateRubberBand(){
		boolean visible = isShowRubberBand();
		NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();
		Viewport viewportRB = rubberBandUnit.getViewport();
		Stage stageRB = viewportRB.getStage();

		if(isVisibleRubberBand()){
			// ラバーバンドクラスが無ければ作成
			if(this.m_rubberBand == null){
				this.m_rubberBand = new RbRubberBand();
			}

			// The overlay sprite and stage are created once and kept until teardown; later updates
			// only reposition the band.
			if(m_rubberBandOverlayStage == null){
				//ラバーバンド用sprite作成
				m_rubberBandOverlaySprite = new Sprite();

				// ユニット選択用オーバーレイ枠をオーバーレイ層に追加
				m_rubberBandOverlaySprite.setX(0.0f);
				m_rubberBandOverlaySprite.setY(0.0f);
				m_rubberBandOverlaySprite.setWidth(stageRB.getWidth());			// sprite の サイズはステージサイズ
				m_rubberBandOverlaySprite.setHeight(stageRB.getHeight());

				m_rubberBandOverlayStage = new Stage();										// オーバーレイ層追加用Stage
				m_rubberBandOverlayStage.setSprite(m_rubberBandOverlaySprite);
				viewportRB.getOverLayer().setStage(m_rubberBandOverlayStage);				// ステージをビューに追加
			}

			{
				// The overlay and band follow the unit stage's zoom, so zoomChanged only has to
				// call this method again.
				float zoom = stageRB.getZoom();				// ステージのズームレベルを取得
				m_rubberBandOverlayStage.setZoom(zoom);

	            if( null != m_rubberBand ){
					m_rubberBand.setHandleVisibility(m_handleVisibility.toValule());
	            }


				// ラバーバンドのグローバル(=stage)基準座標
				PointF pointStage = m_selectRubberBand.getRubberBandUnitSprite().localToGlobal( new PointF( 0, 0 ) );

				// ユニットの幅・高さ
				SizeF unitSize = new SizeF(rubberBandUnit.getWidth(), rubberBandUnit.getHeight());

				// 回転角を決める
				double rotationRadians = rubberBandUnit.getRotation();

				// 回転していたら回転角に合わせて起点をオフセットさせる
				if(0.0 != rotationRadians){
					// 回転の中心をオフセット値とする
					PointF centerPt = new PointF(unitSize.width/2.0f, unitSize.height/2.0f);
					// 上記の中心をAffineした点、から、上記のAffineされていない点を差し引いたものをオフセットする
					PointF rotatePt = new PointF((float)((double)centerPt.x*Math.cos(rotationRadians) - (double)centerPt.y*Math.sin(rotationRadians)),
							(float)((double)centerPt.x*Math.sin(rotationRadians) + (double)centerPt.y*Math.cos(rotationRadians)));

					pointStage.x = pointStage.x + (rotatePt.x-centerPt.x);
					pointStage.y = pointStage.y + (rotatePt.y-centerPt.y);
				}

				// ターゲットクラスに新しく算出した枠線座標をセット
				RectEx rectStage = new RectEx(pointStage, unitSize);

				if(m_rubberBand != null){
					m_rubberBand.setAngle((float) rotationRadians);			// 回転角を設定

					// ラバーバンドの座標を設定
					m_rubberBand.setBaseBounds(rectStage);
					// Saved for touchEnd, which adds the action deltas to it.
					m_startBaseBounds.set(rectStage);
					// ベースbounds のオフセット分だけオーバレイ枠をオフセットした座標を設定
					RectEx contentRect = new RectEx(
							rectStage.x - m_contentOffset/zoom,
							rectStage.y - m_contentOffset/zoom,
							rectStage.width + m_contentOffset*2.0f/zoom,
							rectStage.height + m_contentOffset*2.0f/zoom );
					m_rubberBand.setContentBounds(contentRect);

					m_rubberBand.setZoom(zoom);

					// ラバーバンド枠をスプライトのサブスプライトとして追加
					m_rubberBandOverlaySprite.addChild(m_rubberBand.sprite());
				}
			}
		}
		else
		{
			// Teardown detaches the band sprite, resets the viewport's overlay layer and drops
			// both overlay objects, so the next visible update rebuilds them.
			if ( m_rubberBandOverlaySprite != null )
			{
				m_rubberBandOverlaySprite.removeChild( m_rubberBand.sprite());
				if ( m_rubberBandOverlayStage != null )
				{
					viewportRB.resetOverLayer();
					m_rubberBandOverlayStage.setSprite(null);
					m_rubberBandOverlayStage = null;
				}
				m_rubberBandOverlaySprite = null;
			}
		}
		visible = isShowRubberBand();
		// Registration follows isShowRubberBand, which is checked after the build or teardown
		// above.
		if(isShowRubberBand()){
			if(!m_listener_registered){
				m_listener_registered = true;
				NtInteractiveEventManager interactiveEventManager = rubberBandUnit.getAppFrame().getInteractiveEventManager();
				interactiveEventManager.addTouchListener(this);
				interactiveEventManager.addLongPressListener(this);
				interactiveEventManager.addViewportListener(this);
				interactiveEventManager.addContextClickListener(this);
			}
		}else{
			if(m_listener_registered){
				m_listener_registered = false;
				NtInteractiveEventManager interactiveEventManager = rubberBandUnit.getAppFrame().getInteractiveEventManager();
				interactiveEventManager.removeTouchListener(this);
				interactiveEventManager.removeLongPressListener(this);
				interactiveEventManager.removeViewportListener(this);
				interactiveEventManager.removeContextClickListener(this);
			}
		}

	}
	/**
	 * Decides whether to build the frame; a prior disposeRubberBand overrides the owner's answer.
	 */
	private boolean isVisibleRubberBand(){
		if(m_noRubberBand)
			return false;
		return this.m_selectRubberBand.isVisibleRubberBand();
	}

	public boolean isShowRubberBand(){
		return this.m_rubberBandOverlaySprite != null;
	}
	public boolean isOperatingRubberBand(){
		return  RbConstants.Activity.NONE != m_rubberBandActivity;
	}
	/**
	 * Only acts while an operation is active; it clears it and redraws the band at the unit's
	 * current bounds.
	 */
	public void cancelRubberBandOperation(){
		if( isOperatingRubberBand())
		{
			m_rubberBandActivity = RbConstants.Activity.NONE;
			updateRubberBand();
		}
	}
	//---------------------------------------------------------------------------------------
	// ViewportListenerの実装
	//---------------------------------------------------------------------------------------
	@Override
	public void sizeChanged(int width, int height) {
	}

	@Override
	public void scrollStart() {
	}

	@Override
	public void scrollChanging() {
	}

	@Override
	public void scrollChanged() {
	}

	@Override
	public void scrollEnd(boolean rebound) {
	}

	@Override
	public void scrollInertiaStart() {
	}

	@Override
	public void scrollInertiaEnd(boolean completed) {
	}

	/**
	 * The band is hidden for the whole zoom gesture and shown again in zoomEnd.
	 */
	@Override
	public void zoomStart() {
		// 拡大開始
		m_rubberBand.setVisible(false);
	}

	@Override
	public void zoomChanging() {
	}

	@Override
	public void zoomChanged() {
		// 拡大率変更
		this.updateRubberBand();
	}

	/**
	 * A rebounding zoom is finished by zoomReboundEnd instead.
	 */
	@Override
	public void zoomEnd(boolean rebound) {
		if(rebound)
			return ;
		zoomEnd();
	}

	/**
	 * Repositions the band for the final zoom before making it visible, so it never appears at the
	 * old scale.
	 */
	private void zoomEnd(){
		this.updateRubberBand();
		this.m_rubberBand.setVisible(true);

	}
	@Override
	public void zoomReboundStart() {
	}

	@Override
	public void zoomReboundEnd(boolean canceled) {
		zoomEnd();
	}

	@Override
	public void willAutoScroll(float offsetX, float offsetY) {
	}

	/**
	 * Adds the scroll offset to the last touch-move screen point and feeds the result to the band,
	 * so the frame follows the content while the finger stays still; e.g. last point (300,400)
	 * with offset (0,12) gives (300,412).
	 */
	@Override
	public void didAutoScroll(float offsetX, float offsetY) {
		// 自動スクロールに対するハンドラ。
		float offsetDx = offsetX;
		float offsetDy = offsetY;

		PointF screenPt = new PointF(_tapPtOnTouchMove.x + offsetDx, _tapPtOnTouchMove.y + offsetDy);
		NtUnitController rubberBandUnit = m_selectRubberBand.getRubberBandUnit();
		Stage stage = rubberBandUnit.getStage();
		PointF stagePt = stage.stageToSprite(rubberBandUnit.getViewport().viewportToStage(screenPt));

        m_rubberBand.touchMove(stagePt);
	}

}
