/*
 * Draws floating name labels over the note's units to show which collaborating users are editing
 * each unit. One label info per unit is kept in _popupInfos, keyed by unit ID. The showLabel
 * methods add names, rebuild the label's container through updateLabelWithLabelInfo, and place it
 * through layoutLabel. layoutLabel uses getLayoutLabelRect to put the label just above the unit's
 * topmost corner. The hide methods and clearPopupInfos remove containers and entries, set the map
 * to null once it is empty, and hide the view. While shown, the view listens for viewport events
 * so it can go invisible during scrolls and zooms and lay the labels out again afterwards.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.un.sound.UnSoundUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visibility is normally switched through the editor delegate's setUnitEditUserInfoViewVisibility.
 * Most map reads and writes happen inside runnables passed to CmTaskManager.safeRunOnUIThread.
 */
public class NtUnitEditUserInfoView extends FrameLayout implements ViewportListener
{
	/**
	 * Keyed by NtUnitController.getUnitId(). The map is null whenever no labels exist, so every
	 * reader checks for null. Clearing and hiding paths set it to null once it is emptied, and
	 * showLabel and showLabelWithLabels create it again lazily.
	 */
	private HashMap<String, NtUnitEditUserLabelInfo> _popupInfos = null;	//< 編集ユーザー情報用ポップアップ

	/**
	 * Set by temporarilyHide when it makes the view INVISIBLE for a gesture. temporarilyRestore
	 * acts only while it is true. showInfoView and clearPopupInfos reset it so that no stale
	 * restore runs.
	 */
	private boolean _hideTemp = false;

	/** ラベルを表わす TextView を含めるコンテナーの Local Class。
	 */
	public class TextViewLayout extends LinearLayout
	{
		/**
		 * Only the first onLayout of each container triggers positioning. Later layout passes do
		 * not reposition the label through this path.
		 */
		private boolean _layout = false;

		public TextViewLayout(Context context) {
			super(context);
		}

		/** 初回寸法確定済?
		 *  LinearLayout のレイアウトに寸法が確定するまでタイミングがあるので、
		 *  完了後に後処理を行うためのフラグ。
		 */
		public boolean isLayoutDone() {
			return _layout;
		}

		/** @override */
		@Override
		public void onLayout(boolean changed, 
				int l, int t, int r, int b) {
			// The super call runs first so that getLeft, getTop, getRight and getBottom already
			// hold the measured bounds when getLayoutLabelRect reads them for the label's size.
			super.onLayout(changed, l, t, r, b);
			if( !_layout ) {
				_layout = true;
				// Finds the label info that owns this container and lays it out against that
				// info's target unit.
				NtUnitEditUserInfoView.this.layoutLabelWithTextViewLayout(this);
			}
		}

	}// TextViewLayout


	/******************************************************************************
	 * NtUnitEditUserInfoView constructors
	 ******************************************************************************
	 */
	public NtUnitEditUserInfoView( Context context ) {
		super(context);
	}


	public NtUnitEditUserInfoView( Context context,AttributeSet attrs )
	{
		super(context,attrs);
	}


	public NtUnitEditUserInfoView( Context context,AttributeSet attrs,int defStyle )
	{
		super(context,attrs ,defStyle);
	}


	/******************************************************************************
	 * NtUnitEditUserInfoView public class methods
	 ******************************************************************************
	 */


	/**	編集ユーザー情報用ポップアップViewの取得
	*/
	public static NtUnitEditUserInfoView getUnitEditUserInfoView()
	{
		NtEditorWindowController editorWindowController;
		INtEditor editor;

		// Both the singleton controller and its editor delegate may be missing; either case yields
		// null, so callers must handle a null view.
		editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController == null )
		{
			return null;
		}

		editor = editorWindowController.getEditorDelegate();
		if( editor == null )
		{
			return null;
		}

		return editor.getUnitEditUserInfoView();
	}


	/******************************************************************************
	 * NtUnitEditUserInfoView public instance methods
	 ******************************************************************************
	 */
	@Override
	public void setVisibility( int visibility )
	{
		super.setVisibility( visibility );
		// Labels positioned while the view was hidden may be stale, so each VISIBLE request lays
		// every label out again. Other visibility values change nothing else.
		if ( visibility == View.VISIBLE )
        {
			layoutLabels();
        }
	}
	/**	編集ユーザー情報用ポップアップViewの表示
	 *	@param	bShow	　true:表示
	 */
	public void showInfoView( boolean bShow )
	{
		// Both branches compare only against VISIBLE, so a view made INVISIBLE by temporarilyHide
		// counts as not visible here. Calls that find the view already in the requested state
		// return without touching listeners or _hideTemp.
		if( bShow ) // show
		{
			if( getVisibility() == View.VISIBLE )
			{
				return;
			}

			// Registers for viewport events before the view is shown, so a scroll or zoom that
			// starts right away still hides and restores the labels.
			addEditAreaEventListener();

			NtEditorWindowController editorWindowController;
			editorWindowController = NtEditorWindowController.getInstance();
			if( editorWindowController != null )
			{
				// Visibility is changed through the editor delegate here, not by calling this
				// view's own setVisibility.
				editorWindowController.getEditorDelegate().setUnitEditUserInfoViewVisibility(
						View.VISIBLE);
			}

			// Takes the alpha for the current collaboration mode again each time the view is
			// shown.
			checkTargetLayer();
		}
		else // hide
		{
			if( getVisibility() != View.VISIBLE ) 
			{
				return;
			}

			// Hiding discards every label and the map, and unregisters the viewport listener, so a
			// later show starts with no labels.
			clearPopupInfos();

			NtEditorWindowController editorWindowController;
			editorWindowController = NtEditorWindowController.getInstance();
			if( editorWindowController != null )
			{
				editorWindowController.getEditorDelegate().setUnitEditUserInfoViewVisibility(
						View.GONE);
			}
		}
		// Clears any pending temporary hide, so a gesture that ends after an explicit show or hide
		// does not restore the view.
		_hideTemp = false;
	}


	/**	ログインユーザー削除用ポップアップViewからの名前の消去
	*/
	public void clearPopupInfos()
	{
		// Removing children and clearing the map run in the runnable. Resetting _hideTemp and
		// removing the listener below run at once on the calling thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;

					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = null;
					if( popupInfos != null )
					{
						set = popupInfos.entrySet();
					}

					if( set != null ) // delete all labels
					{
						Iterator<Map.Entry <String, NtUnitEditUserLabelInfo>> iterator = set.iterator();
						while( iterator.hasNext() )
						{
							Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry = iterator.next();
							NtUnitEditUserLabelInfo editUserlabelInfo = mapEntry.getValue();
								
							View view = editUserlabelInfo.getPopupLabel();
							view.setVisibility( View.GONE );
							//親ViewGroupからviewを削除
							removeView(view);
							// Drops the info's references to its container and unit once the view
							// has left this layout.
							editUserlabelInfo.setPopupLabel(null);
							editUserlabelInfo.setTargetUnit(null);
						}
						popupInfos.clear();
					}
					if( popupInfos !=null)
					{
						// Nulling the field lets the next showLabel call build a fresh map.
						_popupInfos = null;
					}
				}
			});

		_hideTemp = false;
		removeEditAreaEventListener();
	}


	public void checkTargetLayer()
	{
		NsCollaboManager collaboManager;
		float setViewAlpha;

		collaboManager = NsCollaboManager.getInstance();

		// PRIVATE collaboration mode dims the whole overlay to 0.6 alpha. Any other mode, or a
		// missing manager, gives full opacity of 1.0.
		if(collaboManager != null &&
			NsCollaboManager.CollaboMode.PRIVATE == collaboManager.collaboMode())
		{
			setViewAlpha = 0.6f;
		}
		else
		{
			setViewAlpha = 1.0f;
		}

		// The alpha is chosen on the calling thread and only applied inside the runnable.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				NtUnitEditUserInfoView.this.setAlpha( setViewAlpha );
			}
		});

	}


	private void addEditAreaEventListener()
	{
		// Registration goes through the controller, then the main sheet, then its interactive
		// event manager. A missing controller or sheet silently leaves the view unregistered.
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if( controller == null ) { return; }
		NtNoteController mainSheetController = controller.getMainSheet();
		if(mainSheetController == null){ return; }
		mainSheetController.getInteractiveEventManager().addViewportListener( this );
	}


	private void removeEditAreaEventListener()
	{
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if( controller == null ) { return; }
		NtNoteController mainSheetController = controller.getMainSheet();
		if(mainSheetController == null){ return; }
		// Follows the same path as addEditAreaEventListener, with an extra null check on the event
		// manager before unregistering.
		NtInteractiveEventManager interactionEvent
			= mainSheetController.getInteractiveEventManager();
		if( interactionEvent == null ) { return; }

		interactionEvent.removeViewportListener( this );
	}


	/** 編集ユーザー情報用ポップアップレイアウトの更新
	 *  @param	labelInfo : 対象のラベル情報
	 */
	private void updateLabelWithLabelInfo(NtUnitEditUserLabelInfo labelInfo)
	{
		// The label is rebuilt from scratch. Any old container is hidden and removed first, so
		// repeated calls never leave two containers for one info.
		if( labelInfo == null ) { return; }

		View popupView = labelInfo.getPopupLabel();
		if( popupView != null )
		{
			popupView.setVisibility(View.GONE);
			removeView( popupView );
			labelInfo.setPopupLabel(null);
		}

		String label = labelInfo.getDispLabel();

		// ラベルの TextView を含むレイアウトを新規作成
		TextViewLayout labelLayout = new TextViewLayout(getContext());
		// The container stays at the top-left with zero margins. Its visible position comes only
		// from the translationX and translationY set in layoutLabel.
		LayoutParams lytParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lytParams.gravity = Gravity.TOP | Gravity.LEFT;
		lytParams.setMargins(0,0,0,0);
		labelLayout.setLayoutParams(lytParams);
		labelLayout.setBackgroundResource(
				R.drawable.textedit_userinfo_label_background);

		// テキストビュー作成
		TextView labelText = new TextView(getContext());
		// These padding values are raw pixels, because setPadding takes pixels.
		labelText.setPadding(8, 5, 8, 5);

		LinearLayout.LayoutParams textParams
			= new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		labelText.setText( label );
		labelText.setLayoutParams( textParams );
		labelText.setTextColor(Color.WHITE);
		labelText.setGravity(Gravity.CENTER);
		// A single line keeps the label's height fixed, and that height is how far
		// getLayoutLabelRect lifts the label above the unit.
		labelText.setLines(1);

		labelLayout.addView(labelText);

		// パネルに追加
		addView(labelLayout);
		// The container's first onLayout calls layoutLabelWithTextViewLayout, which matches
		// containers by identity. It can only position this label after setPopupLabel has stored
		// the container here.
		labelInfo.setPopupLabel(labelLayout);
	}


    /** ユニットRectから表示領域内のRectを計算して返す
     *  @param targetUnit    対象となるユニット
     *  @param popupLabel_   表示するPopupLabel
     *  @return 表示領域内ラベル座標
     */
	private RectF getLayoutLabelRect(NtUnitController targetUnit,
			TextViewLayout popupLabel_)
    {
    	TextViewLayout popupView = popupLabel_;

    	// Returns null when the unit or the label is missing, and also when the computed rectangle
    	// lies wholly outside this view.
    	if ( targetUnit == null ||
    			popupView == null) {
    		return null;
    	}

		// ユニット外接矩形を得る
    	float width = targetUnit.getWidth();
    	float height = targetUnit.getHeight();

		// These are the unit's four corners in its own coordinates. localToViewPoint maps each one
		// into this view's coordinate space.
		PointF cornerLocal1  = new PointF(0, 0);
		PointF cornerLocal2  = new PointF(width, 0);
		PointF cornerLocal3  = new PointF(0, height);
		PointF cornerLocal4  = new PointF(width, height);

		// local座標をview座標に変換
		PointF cornerView1 = targetUnit.localToViewPoint(cornerLocal1, this);
		PointF cornerView2 = targetUnit.localToViewPoint(cornerLocal2, this);
		PointF cornerView3 = targetUnit.localToViewPoint(cornerLocal3, this);
		PointF cornerView4 = targetUnit.localToViewPoint(cornerLocal4, this);

		// 左上のPointF(y最小 x最小のPointF)を求める
		List<PointF> pointFs = new ArrayList<PointF>();
		pointFs.add(cornerView1);
		pointFs.add(cornerView2);
		pointFs.add(cornerView3);
		pointFs.add(cornerView4);

		// yの値が小さい/xが小さい順に並べ替え
		Collections.sort(pointFs, new Comparator<PointF>() {
			@Override
			public int compare(PointF pointf1, PointF pointf2) {
				// Sorts by y and then by x, so the first point is the topmost corner, with ties
				// going to the leftmost. For example, an unrotated 50x30 unit at view point
				// (100,200) has corners (100,200), (150,200), (100,230) and (150,230), and
				// (100,200) sorts first.
				if (pointf1.y < pointf2.y) {
					return -1;
				}
				if (pointf2.y < pointf1.y) {
					return 1;
				}

				if (pointf1.x < pointf2.x) {
					return -1;
				}
				if (pointf2.x < pointf1.x) {
					return 1;
				}

				return 0;
			}
		});

		// The label's top-left is moved to this anchor and then raised by its own height plus 5.
		// For example, an 80x26 label anchored at (100,200) ends up at left 100, top 169 and
		// bottom 195, 5 pixels above the unit.
		PointF pointFView = pointFs.get(0);
		// Layoutの配置計算

		RectF popuplabelRect = new RectF(
				popupView.getLeft(),
				popupView.getTop(),
				popupView.getRight(),
				popupView.getBottom());

		//テキストの左上にlabelの左上をとりあえず移動
		popuplabelRect.offsetTo(pointFView.x,pointFView.y);
		//テキストをtextの高さ分＋αだけ上に移動
		popuplabelRect.offset(0.0f, -(popuplabelRect.height() + 5.0f));

		// With rotation, the topmost corner can sit anywhere across the unit's width. The label is
		// therefore clamped horizontally to the bounding box of the rotated outline.
		if( 0.0 != targetUnit.getRotation() ) //回転がある
		{
			//単純に移動すれば見えなくなる場合もあるので再度チェックして、表示領域にいれる
			Path path=new Path();

			// The corners are traced in perimeter order 1, 2, 4, 3, so the closed path is the
			// unit's outline rather than a crossed shape.
			path.moveTo(cornerView1.x, cornerView1.y);
			path.lineTo(cornerView2.x, cornerView2.y);
			path.lineTo(cornerView4.x, cornerView4.y);
			path.lineTo(cornerView3.x, cornerView3.y);
			path.close();

			RectF pathRect = new RectF();
			path.computeBounds(pathRect, true);


			// A label at least as wide as the box is aligned to the box's left edge. Otherwise it
			// moves only if it sticks out on one side. For example, with box left 100 and right
			// 300, a label 80 wide at left 250 has right 330, so it shifts to left 220.
			if( pathRect.width() <= popuplabelRect.width() ) //領域より大きい
			{
				popuplabelRect.offsetTo( pathRect.left, popuplabelRect.top );
			}
			else // 大きくない
			{
				if( popuplabelRect.left < pathRect.left ) //前にずれた場合
				{
					popuplabelRect.offsetTo( pathRect.left,popuplabelRect.top );
				}
				else if( popuplabelRect.right > pathRect.right ) //後ろにずれた場合
				{
					popuplabelRect.offsetTo( pathRect.right-popuplabelRect.width(),popuplabelRect.top );
				}
			}
		}

		//表示領域にもしなければ、nullをかえす
		if ( getWidth() != 0 &&
				getHeight() != 0 ) {
			// This check runs only once this view has a nonzero size; before that the rectangle is
			// returned unchecked. A label that does not overlap (0,0,width,height) yields null.
			RectF thisRect = new RectF(0, 0, getWidth(), getHeight());
			if ( !RectF.intersects(thisRect, popuplabelRect) ) {
				return null;
			}
		}

		return popuplabelRect;
    }


	/** 指定の TextViewLayout について Layout 処理を行う補助関数。
	 *  layout 処理済みの TextViewLayout が引数に渡されてくる。
	 *  ラベルは UI Thread 上で表示・更新・移動されるので、
	 *  レイアウト処理も UI Thread 上で行う。
	 */
	private void layoutLabelWithTextViewLayout(TextViewLayout popupView) {
		// labelが表示されていなければ終了
		if ( _popupInfos == null ) {
			return;
		}

		//レイアウト対象となるターゲットユニットを見つける
		Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = _popupInfos.entrySet();
		if( set == null )
		{
			return;
		}

		NtUnitController targetUnit = null;
		// Containers are matched by identity, and only the first info whose label is this
		// container is laid out.
		for( Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry : set)
		{
			NtUnitEditUserLabelInfo info = mapEntry.getValue();
			View view = info.getPopupLabel();
			if( view == popupView )
			{
				targetUnit = info.getTargetUnit();
				layoutLabel(targetUnit,info);
				return;
			}
		}
	}


    /** ラベル用Viewを指定位置にレイアウトする
     *  ラベルは UI Thread 上で表示・更新・移動されるので、
     *  レイアウト処理も UI Thread 上で行う。
     *  @param targetUnit        対象となるユニット
     *  @param popupLabelInfo_   表示するPopupLabelの情報
     */
	private void layoutLabel(final NtUnitController targetUnit,
							final NtUnitEditUserLabelInfo popupLabelInfo_)
	{
		// Only a null info is rejected up front. The unit and container are checked inside the
		// runnable, because the container may be replaced or cleared before the runnable runs.
		if( popupLabelInfo_ == null ) { return; }

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				NtUnitEditUserLabelInfo popupLabelInfo = popupLabelInfo_;

				// Holds the TextViewLayout created by updateLabelWithLabelInfo. A popup label of
				// any other type would make this cast throw.
				TextViewLayout popupView = (TextViewLayout)popupLabelInfo.getPopupLabel();

				if ( targetUnit == null ||
						popupView == null) {
					return;
				}

				//まずPopupLabelを移動する
				RectF layoutRect
					= NtUnitEditUserInfoView.this.getLayoutLabelRect(targetUnit,popupView);
				// A null rectangle hides the label with GONE, and the else branch does not set
				// VISIBLE again. Positions are applied as translations truncated to whole pixels,
				// so the parent's own layout passes do not move the label.
				if( layoutRect == null )
				{
					popupView.setVisibility( View.GONE );
				}
				else
				{
					// ポップアップ配置
					popupView.setTranslationX((int)layoutRect.left);
					popupView.setTranslationY((int)layoutRect.top);
					//可視化更新
					popupLabelInfo.checkVisibleLayer();
				}
			}
		});
    }


    /** 編集ユーザー情報ポップアップViewの全配置を行う
     */
	public void layoutLabels()
	{

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Reads the field inside the runnable, so any map cleared before it runs is
					// seen as null and the method does nothing.
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;
					if( popupInfos == null )
					{
						return;
					}

					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = popupInfos.entrySet();
					if( set == null )
					{
						return;
					}

					// Entries with no target unit are skipped. Each remaining entry schedules its
					// own layoutLabel runnable.
					for( Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry : set)
					{
						NtUnitEditUserLabelInfo labelInfo = mapEntry.getValue();
						NtUnitController targetUnit = labelInfo.getTargetUnit();
						if( targetUnit == null )
						{
							continue;
						}
						layoutLabel(targetUnit,labelInfo);
					}
				}
			});
		}

	/**	指定IDのlabelInfo領域を探す
	 *  @param	unitID          対象となるユニットID
	 *  @return labelInfo       存在しないならnullを返す
	 */
	private NtUnitEditUserLabelInfo getPopupViewInfo(String unitID)
	{
		if( _popupInfos == null )
		{
			return null;
		}

		if (!_popupInfos.containsKey(unitID))
		{
			return null;
		}

		return _popupInfos.get(unitID);
	}


	/**	編集ユーザーの名前を表示
	 *  @param	label
	 *  @param	unit     ユニット
	 *  @param	targetEditUserId
	 */
	public void showLabel(final String label, final NtUnitController unit,
					final String targetEditUserId)
	{
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A null label is ignored, but the unit must not be null, because getUnitId is
					// called on it.
					if(label == null){ return; }
							
					// ユニットの固有IDを持つラベル情報が存在するか
					String unitID = unit.getUnitId();
					// Looks up the info before the map is ensured to exist; getPopupViewInfo
					// returns null both when the ID is unknown and when there is no map.
					NtUnitEditUserLabelInfo editUserLabelInfo = getPopupViewInfo( unitID );
							
					// ラベル情報管理Mapの準備
					if( _popupInfos == null )
					{
						_popupInfos = new HashMap<String, NtUnitEditUserLabelInfo>();
					}
							
					// 無ければラベル情報を作成してMapに登録する
					if( editUserLabelInfo == null )
					{
						editUserLabelInfo = new NtUnitEditUserLabelInfo();
						_popupInfos.put(unitID, editUserLabelInfo);
					}
							
					// ラベル情報に追加(置き換え)
					String dispLabel = label;
					// 録音中の場合
					if(unit instanceof UnSoundUnit)
					{
						// For sound units, the name goes into the localized recording message. Its
						// "%@" placeholders become "%s" so that String.format can fill in the
						// name.
						dispLabel
							= String.format(CmUtils.loadString(R.string.SCHOOL_MSG_IS_RECORDING).replace("%@","%s"), label);
					}

					// Showing the view, setting the target unit and rebuilding the container
					// happen only when addLabel returns true. The label is repositioned in either
					// case.
					if( editUserLabelInfo.addLabel(dispLabel,targetEditUserId))
					{
						checkTargetLayer();
						//表示する
						showInfoView(true);
						editUserLabelInfo.setTargetUnit( unit );
						updateLabelWithLabelInfo( editUserLabelInfo );
					}

					//再配置を行う
					layoutLabel(unit, editUserLabelInfo);
				}
			});

	}
	/**	編集ユーザーの名前を表示
	 *  @param	targetEditorLabelsList  編集ユーザー名,userIdペア
	 *  @param	unit     ユニット
	*/
	public void showLabelWithLabels( final List<HashMap<String, String>> targetEditorLabelsList,
									final NtUnitController unit )
	{
		// All entries are applied to the one unit passed in. The popup is then rebuilt once, after
		// the loop, instead of once per entry.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(targetEditorLabelsList == null ) { return; }

					NtUnitEditUserLabelInfo editUserLabelInfo = null;

					// Each map must hold both the "label" and the "userid" keys; entries missing
					// either one are skipped.
					for( HashMap<String, String> editorLabels : targetEditorLabelsList )
					{
						String labelName = null;
						String targetEditUserId = null;
						// labelName
						if( editorLabels.containsKey("label") )
						{
							labelName = editorLabels.get("label");
						}
						// userId
						if( editorLabels.containsKey("userid"))
						{
							targetEditUserId = editorLabels.get("userid");
						}

						if(labelName == null ||
								targetEditUserId == null )
						{
							continue;
						}

						// ユニットの固有IDを持つラベル情報が存在するか
						String unitID = unit.getUnitId();

						// The unit ID is the same on every pass, so every accepted name lands in
						// the same label info.
						NtUnitEditUserLabelInfo labelInfo = getPopupViewInfo( unitID );
						// ラベル情報管理Mapの準備
						if( _popupInfos == null )
						{
							_popupInfos = new HashMap<String, NtUnitEditUserLabelInfo>();
						}

						// 無ければラベル情報を作成してMapに登録する
						if( labelInfo == null )
						{
							labelInfo = new NtUnitEditUserLabelInfo();
							_popupInfos.put(unitID, labelInfo);
						}

						// ラベル情報に追加(置き換え)
						String dispLabel = labelName;
						//録音中の場合
						if( unit instanceof  UnSoundUnit)
						{
							// Uses the same recording-message formatting as showLabel, applied to
							// each name.
							dispLabel
								= String.format(CmUtils.loadString(R.string.SCHOOL_MSG_IS_RECORDING).replace("%@","%s"), labelName);
						}

						// 追加された場合のみ表示・更新の対象とする
						if( labelInfo.addLabel(dispLabel,targetEditUserId))
						{
							// editUserLabelInfo stays null unless at least one addLabel call
							// returns true. When it stays null, the view is not shown and nothing
							// is rebuilt or repositioned.
							labelInfo.setTargetUnit( unit );
							editUserLabelInfo = labelInfo;
						}
					}
						
					//ポップアップを表示・更新
					if( editUserLabelInfo != null )
					{
						//表示する
						showInfoView(true);
						// Rebuilding before layoutLabel means the new container is the one that
						// gets placed.
						updateLabelWithLabelInfo( editUserLabelInfo );
						//再配置を行う
						layoutLabel(unit, editUserLabelInfo);
					}
				}
			});
    }


	/**	編集中ユーザーが何処も選択していなかったときの非表示
	 *  @param	targetEditUserId  編集ユーザーのID
	 */
	public void hideLabel(final String targetEditUserId)
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;

					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = null;
					if( popupInfos != null )
					{
						set = popupInfos.entrySet();
					}

					if( set != null ) //消滅する
					{
						Iterator<Map.Entry <String, NtUnitEditUserLabelInfo>> iterator = set.iterator();
						while( iterator.hasNext() )
						{
							Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry = iterator.next();
							NtUnitEditUserLabelInfo editUserlabelInfo = mapEntry.getValue();

							//	ターゲットユーザーが一致するか
							boolean ret = editUserlabelInfo.removeLabel(targetEditUserId);
							// Entries whose info does not contain this user are passed over. The
							// first entry that does is handled, and then the loop stops.
							if( !ret )
							{
								continue; //次のエントリ
							}

							// When the last user on a unit is removed, its container and map entry
							// are deleted. Otherwise the label is rebuilt with the remaining names
							// and placed again.
							if( editUserlabelInfo.getEditUserCount() <= 0 )
							{
								// 編集ユーザーが存在しない場合は、die
								View view = editUserlabelInfo.getPopupLabel();
								view.setVisibility( View.GONE );
								//親ViewGroupからviewを削除
								removeView(view);
								editUserlabelInfo.setPopupLabel(null);
								editUserlabelInfo.setTargetUnit(null);
								// Removing through the map while iterating is followed at once by
								// break, so the iterator is never advanced after the removal.
								popupInfos.remove( mapEntry.getKey() );
							}
							else //描き変える
							{
								updateLabelWithLabelInfo(editUserlabelInfo);
									layoutLabel(editUserlabelInfo.getTargetUnit(),editUserlabelInfo);
							}
							//エントリ発見したので抜ける。
							break;
						}

						// A map left empty is discarded, and the whole view is hidden.
						if( popupInfos.size() <= 0 )
						{
							_popupInfos = null;
							showInfoView(false);
						}
					}
					else //全、個別選択なし
					{
						// With no map at all, the view is hidden even though no label was found.
						showInfoView(false);
					}
				}
			});
	}


	/**	編集中ユーザーが該当UnitViewでの編集に無関係となったときのラベル削除
	 *  @param	targetUnit  対処するView
	 */
	public void hideLabelWithUnit(final NtUnitController targetUnit)
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;

					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = null;
					if( popupInfos != null )
					{
						set = popupInfos.entrySet();
					}

					if( set != null ) //該当ラベルを消滅させる
					{
						Iterator<Map.Entry <String, NtUnitEditUserLabelInfo>> iterator = set.iterator();
						while( iterator.hasNext() )
						{
							Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry = iterator.next();
							// Compares the stored unit controller by reference, and removes only
							// the first matching entry.
							NtUnitEditUserLabelInfo editUserlabelInfo = mapEntry.getValue();

							//	ターゲットが一致するか
							if(  targetUnit != editUserlabelInfo.getTargetUnit() )
							{
								continue; //次のエントリ
							}

							View view = editUserlabelInfo.getPopupLabel();
							view.setVisibility( View.GONE );
							//親ViewGroupからviewを削除
							removeView(view);
							editUserlabelInfo.setPopupLabel(null);
							editUserlabelInfo.setTargetUnit(null);
							popupInfos.remove( mapEntry.getKey() );
							break;
						}
										
						if( popupInfos.size() <= 0 )
						{
							_popupInfos = null;
							showInfoView(false);
						}
					}
					else //全、個別選択なし
					{
						showInfoView(false);
					}
				}
			});
	}


	/** 全編集ユーザーが選択を外したときの非表示
	 *  複数ポップアビューを持っているので、１つ以上あれば選択ユーザーがいると判定
	 */
	public void hideAllLabels()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;

					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = null;
					if( popupInfos != null )
					{
						set = popupInfos.entrySet();
					}

					if( set != null ) //全て消去
					{
						Iterator<Map.Entry <String, NtUnitEditUserLabelInfo>> iterator = set.iterator();
						// Every container is detached first; the map is then cleared and set to
						// null in one step after the loop.
						while( iterator.hasNext() )
						{
							Map.Entry<String, NtUnitEditUserLabelInfo> mapEntry = iterator.next();
							NtUnitEditUserLabelInfo editUserlabelInfo = mapEntry.getValue();

							//ラベルを外す
							View view = editUserlabelInfo.getPopupLabel();
							view.setVisibility( View.GONE );
							//親ViewGroupからviewを削除
							removeView(view);
							editUserlabelInfo.setPopupLabel(null);
							editUserlabelInfo.setTargetUnit(null);
						}

						popupInfos.clear();
						_popupInfos = null;
						// Once the view is found VISIBLE, showInfoView(false) also runs
						// clearPopupInfos, which unregisters the viewport listener.
						showInfoView(false);
					}
					else //全、個別選択なし
					{
						showInfoView(false);
					}
				}
			});
	}


	/** 更新
	 */
	public void updateLabels()
	{
		// This null check runs on the calling thread. The runnable reads _popupInfos again later
		// and checks it once more, since it may have been set to null by then.
		if( _popupInfos == null ) { return; }

		// Every label is rebuilt and repositioned, even when its text has not changed.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					//ユーザー使用順にUnitViewに対して編集ユーザー名の更新を行う。
					HashMap<String, NtUnitEditUserLabelInfo> popupInfos = NtUnitEditUserInfoView.this._popupInfos;
					if( popupInfos == null ) { return; }
					Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = popupInfos.entrySet();
					if( set == null ) { return; }

					for( Map.Entry<String, NtUnitEditUserLabelInfo>  mapEntry : set)
					{
						NtUnitEditUserLabelInfo labelInfo = mapEntry.getValue();
						updateLabelWithLabelInfo(labelInfo);
						layoutLabel(labelInfo.getTargetUnit(), labelInfo );
					}
				}
			});
	}


	/** 編集ユーザー情報ポップアップViewの特定のユニット位置に従う配置を行う
	 *  @param	unit
	 */
	public void updateLayoutLabelWithUnit( NtUnitController unit )
	{
		// Unlike the other methods, this one reads the map directly on the calling thread. Only
		// the first label whose target is this unit, compared by reference, is repositioned.
		if( _popupInfos == null ) { return; }
		//対象ユニットのラベルを探して再配置する
		Set<Map.Entry<String, NtUnitEditUserLabelInfo>> set = _popupInfos.entrySet();
		if( set == null ) { return; }

		for( Map.Entry<String, NtUnitEditUserLabelInfo>  mapEntry : set)
		{
			NtUnitEditUserLabelInfo labelInfo = mapEntry.getValue();
			if( labelInfo.getTargetUnit() == unit )
			{
				layoutLabel( unit, labelInfo );
				return;
			}
		}
	}


	/**
	 *	ズーム・スクロール中に、一時的にユニット情報の非表示を行う
	 */
	private void temporarilyHide()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The guard turns repeated hide notifications, such as a scroll start followed
					// by an inertia start, into a single INVISIBLE change.
					if ( _hideTemp == false )
					{
						_hideTemp = true;
						NtEditorWindowController editorWindowController;
						editorWindowController = NtEditorWindowController.getInstance();

						if( editorWindowController != null )
						{
							editorWindowController.getEditorDelegate().setUnitEditUserInfoViewVisibility(
								View.INVISIBLE);
						}
					}
				}
			});
	}


	/**
	 *	ズーム・スクロール終了時に、一時的に非表示にしたユニット情報の表示を再開する
	 */
	private void temporarilyRestore()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if ( _hideTemp == true )
					{
						_hideTemp = false;

						NtEditorWindowController editorWindowController;
						editorWindowController = NtEditorWindowController.getInstance();

						// Labels are queued for layout before the delegate makes the view visible
						// again, so they are placed for the new viewport.
						if( editorWindowController != null )
						{
							//現時点で一番正しいpositionsに配置
							layoutLabels();
							editorWindowController.getEditorDelegate().setUnitEditUserInfoViewVisibility(
								View.VISIBLE);
						}

						// If every label was removed during the gesture, the view is closed
						// completely instead of being left visible and empty.
						if( _popupInfos == null || _popupInfos.size() <= 0 )
						{
							_popupInfos = null;
							showInfoView(false);
						}
					}
				}
			});
	}


	/******************************************************************************
	 * NtUnitEditUserInfoView protocol extension
	 ******************************************************************************
	 */
	/* ViewportListener */
	/** @override */
	public void scrollStart()
	{
		// Each gesture start, whether scroll, inertia, zoom or rebound, hides the view. Only the
		// matching end calls restore it.
		temporarilyHide();
	}


	/** @override */
	public void scrollChanging()
	{
	}


	/** @override */
	public void scrollEnd(boolean inertia)
	{
		// A scroll that goes on with inertia stays hidden until scrollInertiaEnd.
		if( !inertia )
		{
			temporarilyRestore();
		}
	}


	/** @override */
	public void scrollInertiaStart()
	{
		temporarilyHide();
	}


	/** @override */
	public void scrollInertiaEnd(boolean complete)
	{
		// An inertia phase that does not complete leaves the labels hidden until a later restore.
		if( complete )
		{
			temporarilyRestore();
		}
	}


	/** @override */
	public void scrollChanged()
	{
		// layoutLabels is deferred through this view's post instead of being called directly.
		post(new Runnable()
			{
				@Override
				public void run()
				{
					layoutLabels();
				}
			});
	}


	/** @override */
	public void zoomStart()
	{
		temporarilyHide();
	}


	/** @override */
	public void zoomChanging()
	{
	}


	/** @override */
	public void zoomEnd(boolean rebound)
	{
		// A zoom that ends in a rebound waits for zoomReboundEnd before restoring.
		if( !rebound )
		{
			temporarilyRestore();
		}
	}


	/** @override */
	public void zoomChanged()
	{
	}


	/** @override */
	public void zoomReboundStart()
	{
		temporarilyHide();
	}


	/** @override */
	public void  zoomReboundEnd(boolean complete)
	{
		if( complete )
		{
			temporarilyRestore();
		}
	}


	/** @override */
	public void sizeChanged(int w, int h)
	{
		// The deferred relayout lets getLayoutLabelRect test the labels against the view's width
		// and height.
		post(new Runnable()
			{
				@Override
				public void run()
				{
					layoutLabels();
				}
			});
	}

}// NtUnitEditUserInfoView
