/*
 * A GridView on which a folder or a note can be dragged across the cells. startDrag adds a
 * translucent thumbnail window to the WindowManager. Each ACTION_MOVE then moves that window,
 * scrolls the grid and highlights the cell under the finger, and ACTION_UP, CANCEL or OUTSIDE ends
 * the drag in stopDrag. Two flags hold the phase: _dragStarted is set by startDrag, while
 * _dragging is set only once a move is handled, so a touch without a handled move counts as a tap.
 * Progress and the drop go to a SimpleDragListener as the dragged position, the target position
 * and coordinates.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;

public class NoteListGridView extends GridView {
	/**
	 * startDrag tests only for 0, so any other dragType value takes the note branch.
	 */
	static final int		DRAG_FOLDER                     = 0;
	static final int		DRAG_NOTE                       = 1;
	/**
	 * Passed to the listener as the source, and the cell at this position is never highlighted as
	 * a drop target; -1 means none.
	 */
	public int				_selectedPosition               = -1;
	/**
	 * When non-null, a student without the classbox edit feature cannot drag (see duringDrag).
	 */
	public String			_nowDriveId                     = null;
	
	private boolean			_dragStarted                    = false;
	boolean					_dragging                       = false;
	private int				_dragType                       = 0;
	SimpleDragListener		_dragListener                   = new SimpleDragListener();
	/**
	 * Moves one step toward the finger's position per move event, so auto-scroll advances at most
	 * one item per event.
	 */
	int						_scrollToPosition               = 0;
	private ImageView		_dragImage;
	private WindowManager	_windowManager;
	private WindowManager.LayoutParams	_layoutParams;
	/**
	 * Drop position reported when x is positive but no cell lies under the finger.
	 */
	private final static int 		OFF_SCREEN						= -100;	
	private Resources		_res = CmUtils.getApplicationContext().getResources();
	/**
	 * Scaled to the measured size of each highlighted cell.
	 */
	private Bitmap			_onDragBackGround				= BitmapFactory.decodeResource(_res, R.drawable.cabinet_new_select_drag);
	public NoteListGridView(Context context)
	{
		this(context, null);
	}
	public NoteListGridView(Context context, AttributeSet attr)
	{
		this(context, attr, 0);
	}

	public  NoteListGridView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
	
		_dragImage = new ImageView(context);
		_dragImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_dragImage.setImageResource(R.drawable.cabinet_thumb_folder);
		_dragImage.setAlpha(0.5f);
		_dragImage.setBackgroundResource(0);
		_dragImage.setAdjustViewBounds(true);		
		_dragImage.setMaxHeight(CabinetDef.NORMAL_THUMBNAIL_HIGHT);
		_dragImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		_dragImage.setVisibility(View.GONE);
		initLayoutParams();
		_windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * NOT_TOUCHABLE and NOT_FOCUSABLE keep the floating image from taking touches and focus from
	 * the grid; LAYOUT_NO_LIMITS lets it sit partly off screen.
	 */
	private void initLayoutParams() {
		_layoutParams = new WindowManager.LayoutParams();
		
		_layoutParams.gravity          = Gravity.TOP | Gravity.LEFT;
		_layoutParams.height           = WindowManager.LayoutParams.WRAP_CONTENT;
		_layoutParams.width            = WindowManager.LayoutParams.WRAP_CONTENT;
		_layoutParams.flags            = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE   |                
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS ;
		_layoutParams.format           = PixelFormat.TRANSLUCENT;
		_layoutParams.windowAnimations = 0;
	}
	
	/**
	 * ドラッグ操作のハンドラを登録する
	 * 
	 * @param dragListener
	 */
	void setDragListener(SimpleDragListener dragListener)
	{
		_dragListener = dragListener;
	}
	
    void setDragBackgroundResource(int resourceId)
    {
    	_onDragBackGround = BitmapFactory.decodeResource(_res, resourceId);
    }

    
    // 無条件でドラッグの中断、終了を処理
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns true only when a drag consumed the event; otherwise GridView gets it for normal
		// scrolling and clicks.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (stopDrag(event, true)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// Cancel and outside end the drag without a drop, so onStopDrag is not called.
			if (stopDrag(event, false)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (duringDrag(event)) {
				return true;
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * ドラッグ開始
	 * 
	 * @param dragType		ドラッグ種別 0:Folder 1:Note
	 * @param thumbnailPath ドラッグ中に表示するサムネイル
	 * @param event			ACTION_DOWNのイベント
	 * @param multiSelect	multi select
	 * @return              ドラッグ開始したか
	 */
	boolean startDrag(int dragType, String thumbnailPath, MotionEvent event,boolean multiSelect)
	{
		// フラグの初期状態をチェックするだけでイベントは無視
		if (_dragStarted || _dragging) {
			return false;
		}

		_dragType = dragType;
		// A folder always shows the folder icon; a note shows the plural icon when several are
		// selected, else its thumbnail file, else the paper image.
		if (0 == dragType)
		{
			_dragImage.setImageResource(R.drawable.cabinet_thumb_folder);
		}
		else if(multiSelect)
		{
			_dragImage.setImageResource(R.drawable.cabinet_thumb_note_plural);
		}
		else
		{
			if (thumbnailPath != null)
			{
				// ドロップシャドウを除いて作成
				Bitmap bmp = ImageUtils.createBitmapFromFile2(thumbnailPath, CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
				
				BitmapDrawable bmpdraw = new BitmapDrawable(getResources(),bmp);				
				_dragImage.setImageDrawable(bmpdraw);
			}
			else
			{
				_dragImage.setImageResource(R.drawable.cabinet_thumb_note_paper);
			}
		}
		 
		// OSのWindowManagerに登録
		try{			
			// The image is still GONE here; the first handled move makes it visible and positions
			// it.
			_windowManager.addView(_dragImage, _layoutParams);
		} catch (IllegalStateException e) {
			// イベントの発生順が不定となる場合があるので、ここでの例外は無視
		}
		_dragStarted = true;
		
		return true;
	}
	
	private boolean duringDrag(MotionEvent event)
	{
		if (!_dragStarted) {
			_dragging = false;
			return false;
		}

		// The first handled move turns a started drag into a real drag, which stopDrag needs in
		// order to report a drop.
		_dragging = true;
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		// グリッド上の表示領域とドラッグイメージの重なり情報を求める
		Rect rect = new Rect();
		this.getGlobalVisibleRect(rect);
		// Screen position of the finger: grid's visible origin plus the view-relative touch point,
		// e.g. rect.left 100 and x 30 give xx 130.
		int xx = rect.left + x;
		int yy = rect.top  + y;
		int count = getCount();
		// 現在位置
		int pos = pointToPosition(x, y);
		
		// 行きすぎていたらリスト外で止める
		if (yy > rect.bottom) {
			// Below the grid's bottom edge the target becomes one past the last item, so
			// auto-scroll keeps heading toward the end.
			pos = count;
		}
		// 調整
		if (_scrollToPosition < pos) {
			// Example: target 3 and finger over position 7 give 4 on this event and 5 on the next.
			_scrollToPosition++;
		}
		else if (_scrollToPosition > pos) {
			_scrollToPosition--;
		}
		
		// スクロールアウト防止
		if (_scrollToPosition < 0) {
			// pointToPosition gives -1 when no cell is hit, so the stepping can go below zero.
			_scrollToPosition = 0;
		}
		else if (count-1 <= _scrollToPosition) {
			_scrollToPosition = count-1;
		}
		
		if (x > 0) {
			// スクロールする
			this.smoothScrollToPosition(_scrollToPosition);
		}
		
		if (_dragImage.getHeight() < 0) {
			_dragImage.setVisibility(View.GONE);
		} 
		else {
			_dragImage.setVisibility(View.VISIBLE);
		}
		// OSのWindowManagerにより指定座標へ移動
		updateLayoutParams(xx, yy);
		
		// 教師でなく、クラスボックスのノート編集も不可の場合は、ドライブ内でのドラッグを許可しない
		if (!ScSchoolManager.sharedInstance().isTeacher() && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) && _nowDriveId != null)
		{
			// While this condition holds, _dragging stays false, so the later ACTION_UP takes the
			// tap path in stopDrag and no drop is reported.
			_dragging = false;
			return false;
		}
		// getItemView returns null for positions off screen, so only visible cells of holder type
		// 2 are touched; the one under the finger gets the highlight and every other one is reset.
		for (int i = 0; i < count; i++) {
			View v = getItemView(i);
			if (v != null) {				
					NoteListViewFragment.ViewHolder holder = (NoteListViewFragment.ViewHolder)v.getTag();
					if (holder.getType() == 2){
						if (pos == i && _selectedPosition != i) {
							// Unspecified measure specs give the cell's natural size for scaling
							// the highlight bitmap.
							v.measure(0, 0);
							
							Bitmap bmp = Bitmap.createScaledBitmap(_onDragBackGround,
									 v.getMeasuredWidth(), // Width 
									 v.getMeasuredHeight(), // Height 
									 false);
							BitmapDrawable bd = new BitmapDrawable(_res, bmp);
							v.setBackgroundDrawable(bd);
						}
						else
								
						{
							v.setBackgroundResource(0);				
						}
						v.requestLayout();
					}						
			}
		}		

		// Applies the x and y that updateLayoutParams just computed.
		_windowManager.updateViewLayout(_dragImage, _layoutParams);

		if (_dragListener != null) {
			_dragListener.onDuringDrag(_selectedPosition, pos, xx, yy);
		}
		
		return true;
	}
	

	/**
	 * OSのWindowManagerから_dragImageを削除する
	 * ドロップ動作の有無に係わらず必ず呼び出すこと
	 */
	public boolean stopDrag(MotionEvent event, boolean drop)
	{
		try {
		// Any exception is swallowed, so stopDrag can run even when the image was never added or
		// was already removed.
		_windowManager.removeView(_dragImage);
		}
		catch(Exception e)
		{}
		
		// tab and drop
		if (!_dragging) {
			// Tap path: returns false so onTouchEvent passes ACTION_UP on to GridView for click
			// handling.
			clearDragState();
			return false;
		}
		
		int x = (int)event.getX();
		int y = (int)event.getY();
		// グリッド上の表示領域とドラッグイメージの重なり情報を求める
		int pos = pointToPosition(x, y);
		// オフスクリーンの場合
		if (x > 0 && -1 == pos) {
			pos = OFF_SCREEN;
		}
		
		// スクリーン座標を得る
		if (x < 0) {
			Rect rect = new Rect();
			this.getGlobalVisibleRect(rect);
			x += rect.left;
			y += rect.top;
		}
        if(drop){
		    if (_dragListener != null) {
			    _dragListener.onStopDrag(_selectedPosition, pos, x, y);
		    }
        }
		
		clearDragState();
		// 背景を元に戻す
		View v = getItemView(pos);
		if (v != null) {
			NoteListViewFragment.ViewHolder holder = (NoteListViewFragment.ViewHolder)v.getTag();
			if(2 == holder.getType()){
				v.setBackgroundResource(0);
			}
		}
		return true;
	}
	
	void clearDragState()
	{
		// フラグをリセット
		_dragStarted = false;
		_dragging = false;
		_dragImage.setVisibility(View.GONE);
	}
	
	/**
	 * 現在の表示状態を考慮したposition位置のView
	 * 
	 * @param position grid上のposition
	 * @return         見つからない場合はnull
	 */
	View getItemView(int position)
	{
		// Converts an adapter position to a child index, e.g. first visible 12 and position 15
		// give child 3.
		int index = position - this.getFirstVisiblePosition();
		if (index < 0) {
			return null;
		}
		
		if (index >= this.getChildCount()) {
			return null;
		}
		
		return this.getChildAt(index);
	}
	
	public void setItemViewActivated(int position, boolean activated)
	{
		View v = this.getItemView(position);
		if (v != null) {		
			v.setActivated(activated);
		}
	}
	
	/**
	 * layoutParamsの(x,y)をドラッグイメージの左上座標に設定する
	 * 
	 * @param x
	 * @param y
	 */
	void updateLayoutParams(int x, int y)
	{
		// Centres the image on the finger horizontally with its bottom edge at the finger: width
		// 80, height 100 and finger (130,400) give (90,300).
		_layoutParams.x = x - (_dragImage.getWidth() /2);
		_layoutParams.y = y - _dragImage.getHeight();
	}
	
	/**
	 * 必要に応じてスクロール位置を調整する
	 */
	void updateScrollPosition()
	{
		// 先頭にいて、しかも自分が選択された
		if (0 == this.getFirstVisiblePosition() &&
			1 == _selectedPosition) {
			return;
		}
		
		// スクロールアウト防止
		if (_selectedPosition < 0 || _selectedPosition >= this.getCount()) {
			return;
		}
		
		this.setSelection(_selectedPosition);
	}
	
	public boolean isDragStarted()
	{
		return _dragStarted;
	}
}
