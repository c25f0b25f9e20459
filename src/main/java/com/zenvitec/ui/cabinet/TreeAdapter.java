/*
 * Flattens a forest of items into an indented list for a tree view. buildTree turns the source
 * roots into TreeNode objects through loadChildNodes and maps each item to its node. treeToList
 * then writes the expanded branches in preorder into the display list that the ArrayAdapter base
 * shows. Collapsed branches load only when changeOpenState opens them. Expansion flags live in a
 * static map keyed by unique path, so they outlast a rebuild. getView records each row on its node
 * so that selection and drag code can restyle it directly. Items are cast to CabinetTreeItem.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.sd.SdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public abstract class TreeAdapter<T> extends ArrayAdapter<T> {

    /**
     * Objectが持つ子のデータをListで返す。
     *
     * @param target 子を返す対象のデータ
     * @return 対象データの子
     */
    public abstract List<T> getChildObjects(T target);

    /**
     * 対象データに対応するアイテムのViewを返す。
     *
     * @param item 対象データ
     * @param isExpanded 展開された・されていない
     * @param position 表示位置
     * @return アイテムのView
     */
    public abstract View getTreeItemView(T item, boolean isExpanded, int position);

    /**
     * ツリーアイテムのデフォルト開閉
     */
    public boolean getIsExpandedByDefault(T item) {
        // Collapsed by default; loadChildNodes asks this only when no flag is saved for the item's
        // unique path.
        return false;
    }

    /**
     * ツリーの元データ
     */
    private List<T> _sourceList;
    /**
     * 表示用リスト
     */
    private LinkedList<T> _targetList;

    /**
     * オブジェクトとノードの対マップ
     */
    private HashMap<T, TreeNode> _objectToNodeMap = new HashMap<T, TreeNode>();

    // 選択中のアイテム
    private T _selectedItem;
    // ユニークパスと展開状態の対マップ
    private static HashMap<String, Boolean> _absPathToisExpandedMap = new HashMap<String, Boolean>();

    // ツリールートノードリスト
    private TreeAdapter<T>.TreeNode _root = new TreeNode(null, null, 0);

    // インデント用の線View
    private LinkedList<View> _lineViews = new LinkedList<View>();

    // ツリービュー
    private TreeView _treeView;

    // リソース
    private Resources _res;

    // リストビューの幅
    private int maxWidth = 0;

    // 背景画像
    private Bitmap _selectedBackGround;
    /**
     * Both backgrounds are decoded once in the constructor and scaled to each row's measured size
     * when painted.
     */
    private Bitmap _onDragBackGround;

    // On Drag中のノード
    private TreeNode _onDragNode;

    // 行Viewの保持クラス
    public class ViewHolder {
        /**
         * Set as the row's tag, so a recycled row can find its indent area and the item view to
         * swap.
         */
        View _targetView;
        LinearLayout _indentLinearLayout;
        LinearLayout _rightPartLinearLayout;
    }

    // ツリーノード
    private class TreeNode {
        /**
         * Null only for the hidden root, whose children are the top-level source items.
         */
        T _targetObject;
        /**
         * Number of indent lines drawn before the row; top-level items are 0.
         */
        int _depth;
        boolean _isExpanded;
        /**
         * Set when the node is made, even while it is collapsed, so an unopened node is still
         * known to have children.
         */
        boolean _hasChildItems;
        /**
         * Keeps children from loading twice; set once loadChildNodes or changeOpenState has added
         * them.
         */
        boolean _isChildLoaded;
        /**
         * The row view getView last bound to this node; it may since have been recycled for
         * another item.
         */
        View _view;
        /**
         * Filled only for nodes that are expanded or were opened once.
         */
        ArrayList<TreeAdapter<T>.TreeNode> _childNodes = new ArrayList<TreeAdapter<T>.TreeNode>();

        /**
         * The parent argument is not stored; the depth alone places the node.
         */
        public TreeNode(T target, TreeAdapter<T>.TreeNode parent, int depth) {
            _targetObject = target;
            _isExpanded = false;
            _depth = depth;
        }
    }

    public TreeAdapter(Context context, int textViewResourceId, List<T> sourceList) {
        this(context, textViewResourceId, sourceList, new LinkedList<T>());
    }

    public TreeAdapter(Context context, int textViewResourceId, List<T> sourceList, LinkedList<T> targetList) {
        // The target list goes to the base class, so the rows it shows are whatever treeToList
        // writes into that same object.
        super(context, textViewResourceId, targetList);
        // A null source becomes an empty list, so add, remove, clear and iteration need no null
        // checks.
        _sourceList = (sourceList == null) ? new ArrayList<T>() : sourceList;
        _targetList = targetList;

        // ツリー作成
        buildTree();
        treeToList();
        // The first root starts selected; an empty source leaves no selection.
        if (!_sourceList.isEmpty()) {
            _selectedItem = _sourceList.get(0);
        }

        // リソース
        _res = CmUtils.getApplicationContext().getResources();
        _selectedBackGround = BitmapFactory.decodeResource(_res, R.drawable.cabinet_detail_select);
        _onDragBackGround = BitmapFactory.decodeResource(_res, R.drawable.cabinet_drag_detail_select);
    }

    /**
     * TreeViewを渡す
     * 
     * @param treeView
     *            ツリービュー
     */
    public void setTreeView(TreeView treeView) {
        this._treeView = treeView;
    }

    /**
     * Adds to both the display list and the source list, then rebuilds the tree, so the added
     * root appears at once.
     */
    @Override
    public void add(T item) {
        // super.add also touches the display list, but reinitialize re-flattens it from the
        // source, so the new root shows after all earlier roots and their open branches.
        super.add(item);
        _sourceList.add(item);
        reinitialize();
    }

    @Override
    public void remove(T item) {
        super.remove(item);
        _sourceList.remove(item);
        reinitialize();
    }

    @Override
    public void clear() {
        super.clear();
        _sourceList.clear();
        reinitialize();
    }

    /**
     * Builds fresh nodes from the source; expansion survives only through the static path map,
     * which each new node reads.
     */
    public void reinitialize() {
        buildTree();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every notification, from any caller, re-flattens the tree first, so the display list
        // always matches the current expansion state.
        treeToList();
        super.notifyDataSetChanged();
    }

    /**
     * On Drag中の処理
     * 
     * @param position
     * @param y
     * @param isDisplayLine
     * @param fromDriveId
     */
    void onDuringDrag(int position, int y, boolean isDisplayLine, String fromDriveId) {
        // 判定→フォルダ、共有ドライブルート、共有ドライブフォルダ、リサイクルボックス
        boolean isRoot = false;
        // A negative position means the pointer is over no row; only the previous highlight is
        // cleared.
        if (position < 0) {
            clearOnDraggingBackground();
            return;
        }
        // The position indexes the flattened display list, and the cast needs every item to be a
        // CabinetTreeItem.
        CabinetTreeItem targetItem = (CabinetTreeItem) getItem(position);

        if (targetItem != null) {
            switch (targetItem.getType()) {
                case RECYCLE_BIN:
                    // 線表示なし、かつ同じドライブの場合のみドロップ可
                    if (isDisplayLine || !SdUtils.isSameDrive(fromDriveId, targetItem.getDriveId())) {
                        clearOnDraggingBackground();
                        return;
                    }
                    break;
                case CRBOX:
                case CRBOX_OLD:
                case CRBOX_YEAR:
                case ALL_NOTE:
                case COPIED_SHARE:
                case TEMPLATE:
                case SHARED_DRIVE_INVITED:
                case SHARED_DRIVE_PARENT:
                    // 他のアイテムは全てドロップ不可
                    clearOnDraggingBackground();
                    return;
                case SHARED_DRIVE:
                case SHARED_DRIVE_OWN:
                    // Home -> 全域、個人ドライブ->個人ドライブ
                    if (isDisplayLine && !SdUtils.isSameDrive(fromDriveId, targetItem.getDriveId())) {
                        clearOnDraggingBackground();
                        return;
                    }
                    // Drive roots are flagged so that no upper or under line is drawn on them.
                    isRoot = true;
                    break;
                case LOCAL_ROOT:
                case LOCAL_FOLDER:
                case SHARED_DRIVE_FOLDER:
                    // Home -> 全域、個人ドライブ->個人ドライブ
                    if (isDisplayLine && !SdUtils.isSameDrive(fromDriveId, targetItem.getDriveId())) {
                        clearOnDraggingBackground();
                        return;
                    }
                    break;
            }
        }

        // Remembered so clearOnDraggingBackground and getDropPosition can later work on this row.
        _onDragNode = _objectToNodeMap.get(targetItem);
        int selectedPosition = this.getPosition(_selectedItem);
        ScSchoolManager scSchoolManager = ScSchoolManager.sharedInstance();
        int nbrNode = _treeView.getCount();

        // Walks the visible rows and skips the selected one, so its selection background stays.
        for (int i = 0; i < nbrNode; i++) {
            View nodeRow = _treeView.getChildByIndex(i);
            if (nodeRow == null) {
                continue;
            }
            View upperLine = nodeRow.findViewWithTag("FolderTreeViewFragment.upperLine");
            View underLine = nodeRow.findViewWithTag("FolderTreeViewFragment.underLine");
            View titleText = nodeRow.findViewWithTag("FolderTreeViewFragment.titleText");

            if (selectedPosition != i) {
                if (position == i) {

                    // 先生でない場合、ドライブに属さないアイテムのみ背景画像を変更
                    boolean changeBackgroundFlg = scSchoolManager.isTeacher()
                            || NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)
                            || targetItem.getDriveId() == null;

                    // 背景画像を変更
                    if (changeBackgroundFlg) {
                        // 背景画像設定
                        nodeRow.measure(0, 0);
                        // The drag bitmap is stretched to the row's unconstrained measured size; a
                        // 300 by 48 row gets a 300 by 48 bitmap.
                        Bitmap backgroundImage = Bitmap.createScaledBitmap(this._onDragBackGround,
                                nodeRow.getMeasuredWidth(),
                                nodeRow.getMeasuredHeight(), false);
                        nodeRow.setBackgroundDrawable(new BitmapDrawable(_res, backgroundImage));
                        titleText.setActivated(true);

                        // Insertion lines appear only in line mode, never at position 1, and never
                        // on drive roots.
                        if (isDisplayLine && 1 != position && !isRoot) {
                            // Row上でのY座標算出
                            Rect tree = new Rect();
                            _treeView.getGlobalVisibleRect(tree);
                            // y comes in relative to the tree view; adding the tree's top puts it
                            // in the same screen coordinates as the row rectangle.
                            y = y + tree.top;

                            // Viewの表示座標
                            Rect viewPosition = new Rect();
                            // An offset below a third of the icon size shows the upper line, and
                            // above two thirds the under line. With size 60, an offset of 10 shows
                            // upper, 50 shows under and 30 shows neither.
                            nodeRow.getGlobalVisibleRect(viewPosition);

                            // アイコン高さの上1/3なら上、下1/3なら下
                            if ((y - viewPosition.top) < (CabinetDef.FOLDER_TREE_ICON_SIZE / 3)) {

                                // lineが上部である
                                upperLine.setVisibility(View.VISIBLE);
                                underLine.setVisibility(View.INVISIBLE);
                            } else if ((y - viewPosition.top) > (CabinetDef.FOLDER_TREE_ICON_SIZE
                                    - (CabinetDef.FOLDER_TREE_ICON_SIZE / 3))) {

                                // lineが下部である
                                upperLine.setVisibility(View.INVISIBLE);
                                underLine.setVisibility(View.VISIBLE);
                            } else {

                                // The middle third matches CENTER_POSITION in getDropPosition, so
                                // neither line shows.
                                upperLine.setVisibility(View.INVISIBLE);
                                underLine.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    // 背景画像を消去
                    nodeRow.setBackgroundResource(0);

                    // 線を非表示
                    upperLine.setVisibility(View.INVISIBLE);
                    underLine.setVisibility(View.INVISIBLE);
                    titleText.setActivated(false);
                }
            }
        }
        _treeView.requestLayout();
    }

    /**
     * Classifies the pointer against the row recorded in onDuringDrag, using the same thirds as
     * its lines, and returns CENTER_POSITION when no row is recorded. With an icon size of 48,
     * offsets below 16 give UPPER_POSITION, above 32 give UNDER_POSITION, and 20 gives
     * CENTER_POSITION.
     */
    int getDropPosition(int x, int y) {

        // Row上でのY座標算出
        Rect tree = new Rect();
        _treeView.getGlobalVisibleRect(tree);
        y = y + tree.top;

        // Viewの表示座標
        Rect viewPosition = new Rect();
        if (_onDragNode == null || _onDragNode._view == null) {
            return CENTER_POSITION;
        }
        _onDragNode._view.getGlobalVisibleRect(viewPosition);

        // アイコン高さの上1/3なら上、下1/3なら下
        if ((y - viewPosition.top) < (CabinetDef.FOLDER_TREE_ICON_SIZE / 3)) {

            return UPPER_POSITION;
        } else if ((y - viewPosition.top) > (CabinetDef.FOLDER_TREE_ICON_SIZE - (CabinetDef.FOLDER_TREE_ICON_SIZE / 3))) {

            return UNDER_POSITION;
        } else {
            return CENTER_POSITION;
        }
    }

    /**
     * 上部位置
     */
    static final int UPPER_POSITION = 0;
    /**
     * 中央位置
     */
    static final int CENTER_POSITION = 1;
    /**
     * 下部位置
     */
    static final int UNDER_POSITION = 2;

    /**
     * Drag中の背景を消去する
     */
    void clearOnDraggingBackground() {

        // Nothing to clear before the first hover, or when the hovered node was never bound to a
        // row.
        if (_onDragNode == null || _onDragNode._view == null) {
            return;
        }

        // Selected
        if (_selectedItem != null) {
            TreeNode selectedNode = _objectToNodeMap.get(_selectedItem);
            // The selected row keeps its selection background, so it is left untouched.
            if (_onDragNode.equals(selectedNode)) {
                return;
            }
        }

        View row = _onDragNode._view;

        // 背景画像を消去
        row.setBackgroundResource(0);

        // 線を非表示
        View upperLine = row.findViewWithTag("FolderTreeViewFragment.upperLine");
        View underLine = row.findViewWithTag("FolderTreeViewFragment.underLine");

        upperLine.setVisibility(View.INVISIBLE);
        underLine.setVisibility(View.INVISIBLE);

        View titleText = row.findViewWithTag("FolderTreeViewFragment.titleText");
        titleText.setActivated(false);

        row.requestLayout();
    }

    /**
     * Drag終了時の処理
     */
    void onStopDrag() {
        // Ending a drag only clears the hovered row's look; _onDragNode stays set.
        clearOnDraggingBackground();
    }

    /**
     * 引数のObjectに対応するViewを取得する。
     * 
     * @param targetObject
     *            Viewを取得したいObject（FolderContainer）
     * @return Object（FolderContainer）に対応するView
     */
    View getItemView(T targetObject) {
        // Returns the row getView last bound to the item, or null for items not in the tree or
        // never shown.
        if (_objectToNodeMap == null) {
            return null;
        }

        TreeNode targetNode = _objectToNodeMap.get(targetObject);

        if (targetNode != null) {
            return targetNode._view;
        } else {
            return null;
        }
    }

    /**
     * 引数のpositionに対応するObject（FolderContainer）を取得する。
     * 
     * @param position
     *            表示位置
     * @return positionに対応するObject（FolderContainer）
     */
    T getTarget(int position) {
        // Indexes the flattened list, in the same order as getItem.
        return _targetList.get(position);
    }

    /**
     * 対象ノードを展開状態にする。
     *
     * @param targetObject
     *            状態を更新する対象のデータ
     */
    public void expand(T targetObject) {
        // Open nodes are left alone so their child rows are not inserted a second time.
        if (_objectToNodeMap.containsKey(targetObject)) {
            TreeNode targetNode = _objectToNodeMap.get(targetObject);

            // 折畳状態のみ
            if (!targetNode._isExpanded) {
                changeOpenState(targetNode, true);
            }
        }
    }

    /**
     * 対象ノードがツリーにあれば表示を更新する。
     *
     * @param targetObject
     *            状態を更新する対象のデータ
     */
    public void updateState(T targetObject) {
        // Items not in the tree trigger no refresh.
        if (_objectToNodeMap.containsKey(targetObject)) {
            notifyDataSetChanged();
        }
    }

    /**
     * 対象ノードの開閉状態を切り換える。
     *
     * @param targetObject
     *            状態を更新する対象のデータ
     */
    public void toggleExpand(T targetObject) {
        if (_objectToNodeMap.containsKey(targetObject)) {
            TreeNode targetNode = _objectToNodeMap.get(targetObject);
            // Flips the node's current flag; unknown items are ignored.
            changeOpenState(targetNode, !targetNode._isExpanded);
        }
    }

    public boolean isExpanded(T targetObject) {
        if (_objectToNodeMap.containsKey(targetObject)) {
            TreeNode targetNode = _objectToNodeMap.get(targetObject);
            return targetNode._isExpanded;
        }
        // Unknown items count as collapsed.
        return false;
    }

    public void resetMap() {
        // Empties only the lookup; the nodes stay under _root, and item lookups return null until
        // buildTree runs again.
        _objectToNodeMap.clear();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reading from _targetList ties each position to the flattened preorder.
        T item = _targetList.get(position);
        final TreeNode node = _objectToNodeMap.get(item);

        View itemView;
        ViewHolder viewHolder;

        // A new row is a horizontal layout with an indent layout on the left and a vertical layout
        // on the right that holds the subclass's item view.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // 右部分を生成
            LinearLayout rightLinearLayout = new LinearLayout(getContext());
            rightLinearLayout.setOrientation(LinearLayout.VERTICAL);

            viewHolder._targetView = getTreeItemView(node._targetObject, node._isExpanded, position);
            rightLinearLayout.addView(viewHolder._targetView);

            // ROW LInearLAyout
            final LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setTag(viewHolder);
            itemView = rowLayout;

            viewHolder._rightPartLinearLayout = rightLinearLayout;

            // 左部分を生成
            LinearLayout leftLinearLayout = new LinearLayout(getContext());
            // Full row height, so the indent lines span the row.
            leftLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)); // 高さの設定
            leftLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            viewHolder._indentLinearLayout = leftLinearLayout;

            ((LinearLayout) itemView).addView(leftLinearLayout);
            ((LinearLayout) itemView).addView(rightLinearLayout);
        } else {
            // Indent
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row returns its old indent lines to the pool before removing them, so
            // getLineView can reuse them instead of allocating.
            for (int i = 0; i < viewHolder._indentLinearLayout.getChildCount(); i++) {
                addLineView(viewHolder._indentLinearLayout.getChildAt(i));
            }
            viewHolder._indentLinearLayout.removeAllViews();
            itemView = convertView;

            // Right Part
            View currentView = getTreeItemView(node._targetObject, node._isExpanded, position);
            // Swapped only when the subclass returns a different view object, and the new view
            // keeps index 0 in the right part.
            if (currentView != viewHolder._targetView) {
                viewHolder._rightPartLinearLayout.removeView(viewHolder._targetView);
                viewHolder._rightPartLinearLayout.addView(currentView, 0);

                viewHolder._targetView = currentView;
            }
        }

        // One line per depth level, each FOLDER_TREE_INDENT_WIDTH wide; a node at depth 2 gets two
        // lines.
        for (int i = 0; i < node._depth; i++) {
            // create a line
            View lineView = getLineView();
            lineView.setLayoutParams(new ViewGroup.LayoutParams(
                    CabinetDef.FOLDER_TREE_INDENT_WIDTH,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // 展開するイベントの付ける
            lineView.setOnClickListener(new View.OnClickListener() {

                // A tap on any indent line of the row toggles this row's own node.
                @Override
                public void onClick(View v) {

                    // イベント処理
                    toggleExpand(node._targetObject);
                }
            });

            // インデントに線を追加する
            viewHolder._indentLinearLayout.addView(lineView);

        }

        // 選択状態ビュー処理
        if (_selectedItem != null && _selectedItem.equals(node._targetObject)) {
            // 背景画像設定
            itemView.measure(0, 0);
            // The selected row gets the selection bitmap scaled to its measured size; other rows
            // are cleared, because a recycled row may still carry it.
            Bitmap backgroundImage = Bitmap.createScaledBitmap(this._selectedBackGround,
                    itemView.getMeasuredWidth(),
                    itemView.getMeasuredHeight(), false);
            itemView.setBackgroundDrawable(new BitmapDrawable(_res, backgroundImage));
        } else {
            itemView.setBackgroundDrawable(null);
        }

        // Recorded so that selection and drag code can restyle the row without rebinding it.
        node._view = itemView;

        // 横スロール対応
        this.updateTreeViewWidth(itemView);
        return itemView;
    }

    /**
     * リストビュー幅を更新する
     *
     * @param itemView
     *            list row
     */
    private void updateTreeViewWidth(View itemView) {
        // リストビューの最大幅を算出する
        itemView.measure(0, 0);
        // maxWidth only grows. When a row plus TREE_VIEW_WIDTH_MARGIN is wider than any before,
        // the tree view's layout width is set to that. With margin 20, rows of 200 and then 260
        // set 220 and then 280.
        if (this.maxWidth < (itemView.getMeasuredWidth() + CabinetDef.TREE_VIEW_WIDTH_MARGIN)) {
            this.maxWidth = (itemView.getMeasuredWidth() + CabinetDef.TREE_VIEW_WIDTH_MARGIN);

            @SuppressWarnings("deprecation")
				WindowManager w = (WindowManager) CmUtils.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Point screenSize = new Point();
            w.getDefaultDisplay().getSize(screenSize);

            ViewGroup.LayoutParams treeViewParam = _treeView.getLayoutParams();
            treeViewParam.width = this.maxWidth;
            _treeView.setLayoutParams(treeViewParam);
            _treeView.requestLayout();
        }
    }

    /**
     * @param selectedItem
     *            新的选中项
     * @return boolean
     *         更新成功 true
     *         更新失败 false
     */
    public boolean setSelectedItem(T selectedItem) {
        // 同じ場合はfalseを返す
        if (_selectedItem != null && _selectedItem.equals(selectedItem)) {
            // Returns false when nothing changed.
            return false;
        }

        // 選択状態を取り消す
        TreeNode previousNode = _objectToNodeMap.get(_selectedItem);
        // The previous row loses its background and activation, and its icons swap back to the
        // unselected one.
        if (previousNode != null && previousNode._view != null) {
            previousNode._view.setBackgroundResource(0);
            // title deactivated
            View title = previousNode._view.findViewWithTag("FolderTreeViewFragment.titleText");
            if (title != null) {
                title.setActivated(false);
            }

            // selected side icon
            View selectedIconImage = previousNode._view.findViewWithTag("FolderTreeViewFragment.selectedIconImage");
            if (selectedIconImage != null) {
                selectedIconImage.setVisibility(View.INVISIBLE);
            }

            // unselected side icon
            View iconImage = previousNode._view.findViewWithTag("FolderTreeViewFragment.iconImage");
            if (iconImage != null) {
                iconImage.setVisibility(View.VISIBLE);
            }
        }

        // 選択状態
        this._selectedItem = selectedItem;
        // A null selection finds no node, so nothing is painted and the rebind below runs.
        TreeNode targetNode = _objectToNodeMap.get(selectedItem);
        if (targetNode != null && targetNode._view != null) {

            targetNode._view.measure(0, 0);
            Bitmap backgroundImage = Bitmap.createScaledBitmap(this._selectedBackGround,
                    targetNode._view.getMeasuredWidth(),
                    targetNode._view.getMeasuredHeight(), false);

            BitmapDrawable backgroundDraw = new BitmapDrawable(_res, backgroundImage);
            targetNode._view.setBackgroundDrawable(backgroundDraw);

            View title = targetNode._view.findViewWithTag("FolderTreeViewFragment.titleText");
            if (title != null) {
                title.setActivated(true);
            }

            // selected side icon
            View selectedIconImage = targetNode._view.findViewWithTag("FolderTreeViewFragment.selectedIconImage");
            if (selectedIconImage != null) {
                selectedIconImage.setVisibility(View.VISIBLE);
            }

            // unselected side icon
            View iconImage = targetNode._view.findViewWithTag("FolderTreeViewFragment.iconImage");
            if (iconImage != null) {
                iconImage.setVisibility(View.INVISIBLE);
            }
            targetNode._view.requestLayout();
        }

        // ノードのViewが表示されていない場合はnotifyDataSetChangedをする
        if ((previousNode == null)
                || (previousNode != null && previousNode._view != null && previousNode._view.getParent() == null)
                || (targetNode == null)
                || (targetNode != null && targetNode._view != null && targetNode._view.getParent() == null)) {

            // A missing node, or a row detached from any parent, means the direct restyling was
            // not seen, so a full rebind repaints through getView. A first selection with no
            // previous item always rebinds.
            this.notifyDataSetChanged();

        }
        // True whenever the selection changed, even if no row was on screen.
        return true;
    }

    /**
     * One pool of indent line views, shared by all rows.
     */
    private void addLineView(View convertView) {
        _lineViews.add(convertView);
    }

    private View getLineView() {
        if (_lineViews.isEmpty()) {
            return new View(getContext());
        } else {
            return _lineViews.remove();
        }
    }

    /**
     * ツリー作成
     */
    private void buildTree() {
        // Empties the map and the root's children, then builds one depth-0 node for each source
        // root.
        _objectToNodeMap.clear();
        _root._childNodes.clear();

        for (T root : _sourceList) {
            _root._childNodes.add(loadChildNodes(root, null, 0));
        }
    }

    /**
     * Clears every saved flag, then records only the nodes now loaded, so flags for never-loaded
     * paths are dropped.
     */
    void saveTreeExpandedState() {
        _absPathToisExpandedMap.clear();
        for (T key : _objectToNodeMap.keySet()) {
            CabinetTreeItem treeItem = (CabinetTreeItem) key;
            _absPathToisExpandedMap.put(treeItem.getUniquePath(), _objectToNodeMap.get(key)._isExpanded);
        }

    }

    /**
     * ツリー作成
     * @param rootItem
     *            新ノードのデータ
     * @param parent
     *            親ノード
     * @param depth
     *            階層の深さ
     * @return 新ノード変数 TreeNode
     */
    private TreeNode loadChildNodes(T rootItem, TreeNode parent, int depth) {
        TreeNode resultNode = new TreeNode(rootItem, parent, depth);

        // Mapped by item, so an item equal to an earlier one replaces that entry.
        _objectToNodeMap.put(rootItem, resultNode);
        // Runs for every node, collapsed or not, to set _hasChildItems; a null list counts as no
        // children.
        List<T> childList = getChildObjects(rootItem);
        resultNode._hasChildItems = childList != null && !childList.isEmpty();
        // A flag saved under the unique path wins over getIsExpandedByDefault.
        Boolean savedExpandedFlg = _absPathToisExpandedMap.get(((CabinetTreeItem) rootItem).getUniquePath());

        if (savedExpandedFlg != null) {
            resultNode._isExpanded = savedExpandedFlg.booleanValue();
        } else {
            resultNode._isExpanded = this.getIsExpandedByDefault(rootItem);
        }

        // Only expanded nodes recurse, so a collapsed subtree stays unloaded; depth rises by one
        // per level.
        if (resultNode._hasChildItems && resultNode._isExpanded) {
            resultNode._isChildLoaded = true;

            for (T childItem : childList) {
                TreeNode childNode = loadChildNodes(childItem, resultNode, depth + 1);
                resultNode._childNodes.add(childNode);
            }
        }
        return resultNode;
    }

    /**
     * ツリーからリストに変換
     */
    private void treeToList() {
        // Cleared in place because the base adapter holds this same list object.
        if (!_targetList.isEmpty()) {
            _targetList.clear();
        }
        recurseAddList(_root._childNodes);
    }

    /**
     * 作成済みツリーからリストに追加（再帰）
     *
     * @param children
     *            対象ノードリスト
     */
    private void recurseAddList(List<TreeAdapter<T>.TreeNode> children) {
        // Preorder: each child, then its visible descendants if it is expanded. If A is expanded
        // with B (collapsed, with child C) and D, the order is A, B, D.
        for (TreeAdapter<T>.TreeNode child : children) {
            _targetList.add(child._targetObject);
            if (child._isExpanded) {
                recurseAddList(child._childNodes);
            }
        }
    }

    /**
     * 対象ノードの開閉状態を変更する。
     *
     * @param node
     *            状態を更新する対象のノード
     * @param isOpen
     *            開状態 ture、閉 false
     */
    private void changeOpenState(TreeAdapter<T>.TreeNode node, boolean isOpen) {
        // The flag goes to the static map at once, so a later rebuild keeps it.
        node._isExpanded = isOpen;
        _absPathToisExpandedMap.put(((CabinetTreeItem) node._targetObject).getUniquePath(), isOpen);
        if (isOpen) {
            if (node._hasChildItems) {
                // Loads children the first time a node opens; later opens reuse them.
                if (!node._isChildLoaded) {
                    node._isChildLoaded = true;
                    List<T> childList = getChildObjects(node._targetObject);
                    if (childList != null) {
                        for (T childItem : childList) {
                            TreeNode childNode = loadChildNodes(childItem, node, node._depth + 1);
                            node._childNodes.add(childNode);
                        }
                    }
                }

                // Children go right after the node's own entry, each followed by its own open
                // descendants, in the same order recurseAddList gives.
                int index = _targetList.indexOf(node._targetObject);
                ListIterator<T> itr = _targetList.listIterator(index + 1);
                insert(node._childNodes, itr);
            }
        } else {
            int index = _targetList.indexOf(node._targetObject);
            ListIterator<T> itr = _targetList.listIterator(index + 1);
            // Drops as many entries after the node as its visible subtree has, which needs the
            // display list to match the tree.
            remove(node._childNodes, itr);
        }
        // The notification re-flattens the whole display list from the tree.
        notifyDataSetChanged();
    }

    /**
     * Each next and remove pair drops one entry, and open children recurse, so nested visible rows
     * go too.
     */
    private void remove(ArrayList<TreeAdapter<T>.TreeNode> list, ListIterator<T> iterator) {
        for (TreeAdapter<T>.TreeNode node : list) {
            iterator.next();
            iterator.remove();
            if (node._isExpanded) {
                remove(node._childNodes, iterator);
            }
        }
    }

    private void insert(List<TreeAdapter<T>.TreeNode> list, ListIterator<T> itr) {
        for (TreeAdapter<T>.TreeNode node : list) {
            // ListIterator.add inserts before the cursor and moves past the new item, so later
            // inserts keep the order.
            itr.add(node._targetObject);
            if (node._isExpanded) {
                insert(node._childNodes, itr);
            }
        }
    }

}
