/*
 * Extends a list of tree items with clicks that hand the adapter's item to a listener, and with
 * two kinds of drag that are reported to a drag listener. An in-list drag begins with startDrag.
 * onTouchEvent then sends moves to duringDrag, which scrolls near the edges, moves a translucent
 * folder image in its own window and reports the hovered position, and it sends up, cancel or
 * outside events to stopDrag. A drag from the note list is driven only by calls to
 * startDragByNoteList, duringDragByNoteList and a stopDragByNoteList overload, which share the
 * edge scrolling but show no image. Both kinds share _originPoint.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;

import java.util.ArrayList;

public class TreeView extends ListView
{

    /**
     * Receives drag progress and drop callbacks. It is set from outside this class, and every
     * callback is skipped while it is null.
     */
    FolderTreeViewFragment.TreeViewDragListener _dragListener;

    private Context _context;

    /**
     * Adapter position where the in-list drag started, or -1 after a drag ends. It is passed
     * unchanged as the source position to every onDuringDrag call, including those of a note-list
     * drag.
     */
    private int        _positionFrom = -1;
    /**
     * Horizontal offset given to startDrag. It is subtracted when placing the drag image and added
     * to the x reported to the listener.
     */
    private int        _scrollX;
    /**
     * True from a successful startDrag until stopDrag. Only while it is true does onTouchEvent
     * consume move, up, cancel and outside events itself.
     */
    boolean _dragging = false;
    /**
     * Set by startDragByNoteList and cleared by either stopDragByNoteList overload. The note-list
     * methods do nothing while it is false.
     */
    boolean _draggingByNoteList = false;

    private TreeAdapter<?> _treeAdapter;

    private OnTreeItemClickListener _lisner;

    private WindowManager _windowManager;
    private WindowManager.LayoutParams _layoutParams;
    private ImageView _dragImageView;
    /**
     * First x seen in the current drag, with 0 meaning not yet recorded. The drag offset is
     * measured from this point.
     */
    private int _originPoint = 0;

    public TreeView(Context context)
    {
        this(context, null);
    }

    public TreeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _context = context;

        // A single drag image is built once and reused for every drag. startDrag adds it to the
        // window manager and stopDrag removes it.
        _dragImageView = new ImageView(_context);
        _dragImageView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        _dragImageView.setImageResource(R.drawable.cabinet_thumb_folder);
        _dragImageView.setAlpha(0.5f);
        _dragImageView.setBackgroundResource(0);
        _dragImageView.setAdjustViewBounds(true);
        _dragImageView.setMaxHeight(CabinetDef.NORMAL_THUMBNAIL_HIGHT);
        _dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        _dragImageView.setVisibility(View.GONE);
        initLayoutParams();
        _windowManager = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);


        setDividerHeight(0);
        // Translates list positions into tree items before calling the tree listener. With no tree
        // adapter set, the click is dropped.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                if(_treeAdapter != null) {
                    Object treeObj =  _treeAdapter.getItem(position);
                    _lisner.onItemClick(parent, view, treeObj, position);
                }
            }
        });

    }

    public void setOnTreeItemClickListener(OnTreeItemClickListener listener)
    {
         _lisner = listener;
    }


    /**
     * The adapter gets a back-reference to this view before it is installed as the list's adapter.
     */
    public void setTreeAdapter(TreeAdapter<?> adapter)
    {
        _treeAdapter = adapter;
        adapter.setTreeView(this);
        super.setAdapter(_treeAdapter);
    }

    public interface OnTreeItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, Object treeObj, int position);
    }

    /**
     * Returning true for an event handled by a drag keeps the list from also scrolling or clicking
     * on it. Any other event, or any event while no drag is active, goes to the normal list
     * handling. getAction is compared unmasked, so a second finger's pointer actions reach the
     * default branch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (duringDrag(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (stopDrag(event, false)) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (stopDrag(event, true)) {
                    return true;
                }
                break;
            default: break;
        }
        return super.onTouchEvent(event);
    }

    void startDragByNoteList() {
        _draggingByNoteList = true;
    }

    /**
     * Unlike duringDrag, edge scrolling here starts at once with no long-press delay. x and y
     * arrive in the coordinate space of getGlobalVisibleRect rather than relative to this list.
     */
    void duringDragByNoteList(int x, int y, boolean isDisplayLine, NoteListViewFragment.Item dragItem) {

        if(_draggingByNoteList == false) {
            return;
        }

        Rect targetRect = new Rect();
        getGlobalVisibleRect(targetRect);
        // Makes y relative to the list's visible top so it can be compared with the scroll bands
        // below and given to pointToPosition.
        y = y - targetRect.top;

        // x is not converted. It is only compared with the visible right edge, and a point to the
        // right of the list is ignored entirely.
        if(x - targetRect.right > 0) {
            return;
        }

        // Edge bands, for example with a height of 900: the outer 225 pixels at each end scroll,
        // and the outer 100 of those scroll fast. y = 50 gives -25, y = 150 gives -8, y = 700
        // gives 8 and y = 850 gives 25. A y from 225 to 675 gives 0 and no scroll.
        int selectMax = getHeight(); // スクロールTopからの座標
        int forceAreaSize = selectMax / 9;      //強制スクロール領域のサイズ
        int scrollAreaSize = selectMax / 4;     //スクロール領域のサイズ
        int scrollSpeed = 0;

    // リストの端が来たらスクロール
        if (y < scrollAreaSize) {
            if(y < forceAreaSize){
                // 強制スクロール領域
                scrollSpeed = -25;
            }
            else{
                // 通常スクロール領域
                scrollSpeed = -8;
            }
        }
        else if(y > selectMax - scrollAreaSize) {
            if(y > selectMax - forceAreaSize){
                // 強制スクロール領域
                scrollSpeed = 25;
            }
            else{
                // 通常のスクロール領域
                scrollSpeed = 8;
            }
        }


        // Scrolls by re-anchoring the row at the vertical centre, moving its top by -scrollSpeed.
        // A child at top 400 with speed -25 is set to 425, which shifts the content down and
        // reveals earlier rows; a positive speed reveals later rows. If the centre point falls
        // between rows, a point lower by one divider and one icon size is tried instead.
        if (scrollSpeed != 0) {
            // スクロールを試行する
            // 中間行のインデックスを取得する
            int centerPosition = pointToPosition(0, selectMax/2);
            if(centerPosition == ListView.INVALID_POSITION){
                centerPosition = pointToPosition(0, selectMax/2 + getDividerHeight() + CabinetDef.FOLDER_TREE_ICON_SIZE);
            }

            // When neither point hits a row, the position is INVALID_POSITION, getChildByIndex
            // yields null and no scroll happens.
            View child = getChildByIndex(centerPosition);

            if (child != null) {
                setSelectionFromTop(centerPosition, child.getTop() - scrollSpeed);
            }
        }

        if (_originPoint == 0) {
            _originPoint = x;
        }

        // Takes half the distance moved right from the first x, capping the distance at the list
        // width before halving. For example, origin 100 and x 340 give 120. A leftward move gives
        // a negative value.
        int drugItemWidthHalf = x - _originPoint;
        if(drugItemWidthHalf > getWidth()){
            drugItemWidthHalf = getWidth();
        }

        drugItemWidthHalf = drugItemWidthHalf / 2;

        if (_dragListener != null) {
            // The source position is _positionFrom, which stays -1 unless an in-list drag has set
            // it.
            _dragListener.onDuringDrag(_positionFrom, this.pointToPosition(x, y), drugItemWidthHalf + _scrollX, y, isDisplayLine, dragItem);
        }
    }

    /**
     * Reports a drop of a tree item at the hovered position and ends the note-list drag. y becomes
     * relative to the visible top as in duringDragByNoteList, while x is passed on as given.
     */
    void stopDragByNoteList(CabinetTreeItem dragItem, int x, int y) {

        if(_draggingByNoteList == false) {
            return;
        }

        Rect targetRect = new Rect();
        getGlobalVisibleRect(targetRect);

        y = y - targetRect.top;

        if (_dragListener != null) {
            _dragListener.onStopDrag(dragItem, this.pointToPosition(x, y), x, y);
        }

        _draggingByNoteList = false;
        // originPointを初期化する
        _originPoint = 0;

    }

    /**
     * Works the same way as the other overload, but the drop is described by a destination folder
     * ID and a key list instead of a tree item.
     */
    void stopDragByNoteList(String toFolderDriveId, ArrayList<String> toFolderMediaKey, int x, int y) {

        if(_draggingByNoteList == false) {
            return;
        }

        Rect targetRect = new Rect();
        getGlobalVisibleRect(targetRect);

        y = y - targetRect.top;

        if (_dragListener != null) {
            _dragListener.onStopDrag(toFolderDriveId, toFolderMediaKey, this.pointToPosition(x, y), x, y);
        }

        _draggingByNoteList = false;
        // originPointを初期化する
        _originPoint = 0;

    }

    /**
     * Only one in-list drag can run at a time. _positionFrom and _scrollX are stored before the
     * negative check, so they hold the new values even when the call returns false.
     */
    boolean startDrag(MotionEvent event, int position, int scrollX) {
        if (_dragging) {
            return false;
        } else {
            _positionFrom = position;
            _scrollX = scrollX;
            if (_positionFrom < 0) {
                return false;
            }
        }
        
        // addView throws IllegalStateException when the image is already attached to a window.
        // That exception is swallowed here, and the drag still starts.
        try {
            _windowManager.addView(_dragImageView, _layoutParams);
        } catch (IllegalStateException exception) {
        }

        _dragging = true;
        return true;
    }

    private boolean duringDrag(MotionEvent event) {
        if (!_dragging) {
            return false;
        }

        // ドラッグ中の処理
        int emp_x = (int)event.getX();
        int emp_y = (int)event.getY();

        int selectMax = getHeight(); // スクロールTopからの座標
        int forceAreaSize = selectMax / 9;      //強制スクロール領域のサイズ
        int scrollAreaSize = selectMax / 4;     //スクロール領域のサイズ
        int scrollSpeed = 0;

        // Edge scrolling waits until 500 ms have passed since the touch went down, so a quick move
        // does not scroll. The bands are the same as in duringDragByNoteList.
        if ((event.getEventTime() - event.getDownTime()) >= 500) { // ロングタップ時のみスクロール
            // リストの端が来たらスクロールを試す
            if (emp_y < scrollAreaSize) {
                if(emp_y < forceAreaSize){
                    // 強制スクロール領域
                    scrollSpeed = -25;
                }
                else{
                    // 通常スクロール領域
                    scrollSpeed = -8;
                }
            }
            else if(emp_y > selectMax - scrollAreaSize) {
                if(emp_y > selectMax - forceAreaSize){
                    // 強制スクロール領域
                    scrollSpeed = 25;
                }
                else{
                    // 通常のスクロール領域
                    scrollSpeed = 8;
                }
            }
        }

       if (scrollSpeed != 0) {
            // スクロールを試行する
            // 中間行のインデックスを取得する
            int centerPosition = pointToPosition(0, selectMax/2);
            if(centerPosition == ListView.INVALID_POSITION){
                centerPosition = pointToPosition(0, selectMax/2 + getDividerHeight() + CabinetDef.FOLDER_TREE_ICON_SIZE);
            }

            View child = getChildByIndex(centerPosition);

            if (child != null) {
                setSelectionFromTop(centerPosition, child.getTop() - scrollSpeed);
            }
        }

        if (_dragImageView.getHeight() < 0) {
            _dragImageView.setVisibility(View.GONE);
        } else {
            _dragImageView.setVisibility(View.VISIBLE);
        }

        // ドラッグ位置をフォルダアイコンの中央部分に移動する
   // 初期位置を元にフォルダアイコンの半分の大きさを導出する


        if (_originPoint == 0) {
            _originPoint = emp_x;
        }

        // フォルダアイコンの半分の大きさを当初に指をおいた位置で求める
        int imgHalfOut = emp_x - _originPoint;
        // Capped at the list width before halving; for example, origin 100 and x 340 give 120. The
        // window x then subtracts that half and _scrollX. Adding rawX - x and rawY - y turns the
        // list-local point into screen coordinates.
        if(imgHalfOut > getWidth()){
            imgHalfOut = getWidth();
        }

        imgHalfOut = imgHalfOut / 2;

        // フォルダアイコンの中央部分に移動する為、フォルダアイコンの半分の大きさをドラッグ中の過度から移動させる
        updateLayoutParams(emp_x - imgHalfOut - _scrollX + (int)(event.getRawX() - event.getX()),
                emp_y + (int)(event.getRawY() - event.getY()));
        // The image window is placed using screen coordinates of the event, with gravity TOP|LEFT.
        _windowManager.updateViewLayout(_dragImageView, _layoutParams);

        // The reported x is the half offset plus _scrollX, not the finger position. For an in-list
        // drag, isDisplayLine is always true and no item is passed.
        if (_dragListener != null) {
            _dragListener.onDuringDrag(_positionFrom, pointToPosition(emp_x, emp_y), imgHalfOut + _scrollX, emp_y, true, null);
        }
        return true;
    }

    /**
     * Only a drop from ACTION_UP is reported to the listener, with the source position and the
     * position under the finger. Cancel and outside events only tear the drag down. In both cases
     * the image window is removed and the drag fields return to their idle values.
     */
    private boolean stopDrag(MotionEvent event, boolean dropping) {
        if (!_dragging) {
            return false;
        }

        if (dropping) {
            if (_dragListener != null) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                _dragListener.onStopDrag(_positionFrom, pointToPosition(x, y), x, y);
            }
        }

        _windowManager.removeView(_dragImageView);
        _dragging = false;
        _dragImageView.setVisibility(View.GONE);

        // originPointを初期化する
        _originPoint = 0;
        _positionFrom = -1;

        return true;
    }
    

    /**
     * Requires setTreeAdapter to have been called first.
     */
    void clearOnDraggingBackground() {
        _treeAdapter.clearOnDraggingBackground();
    }

    /**
     * 指定したインデックスのViewを取得する
     * @param index
     */
    View getChildByIndex(int index)
    {
        // Converts an adapter position to a child index among the visible rows. With the first
        // visible position 10, position 13 is child 3. Positions outside the visible rows give
        // null.
        return getChildAt(index - getFirstVisiblePosition());
    }


    /**
     * The image window neither takes focus nor receives touches, so the touch stream keeps
     * reaching this list. It may extend past the screen edges, is translucent so the image's alpha
     * shows, and has no animation so it follows the finger directly.
     */
    private void initLayoutParams()
    {
        _layoutParams = new WindowManager.LayoutParams();
        _layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        _layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        _layoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        _layoutParams.format = PixelFormat.TRANSLUCENT;
        _layoutParams.windowAnimations = 0;
    }
    /**
     * Shifts x left by half the thumbnail height constant, which is also the drag image's maximum
     * height. y is used as given.
     */
    private void updateLayoutParams(int x, int y)
    {
        _layoutParams.x = x - CabinetDef.NORMAL_THUMBNAIL_HIGHT/2;

        _layoutParams.y = y;
    }
}
