package com.zenvitec.ui.cabinet;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class NoteListViewFragment extends CabinetNodeViewFragment
	implements
	AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener,
	View.OnTouchListener,
	MenuEventListener,
	ICommandProcessor {

	// カスタムの View Holder
	abstract static class ViewHolder {
		abstract int getType();
	};


	// ドキュメント編集を行う Activity を開く
	public interface IDriveDocumentEditorOpener {
		void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly);

		void onCancel();
	}

	// 表示モード
	private NoteListModeType _NoteListMode;

	private ArrayList<Item> _multiSelectItems;

	// 現在の表示を保持する
	private CabinetTreeItem _currentDisplayedFolder;

	// グリッドの種類
	private NoteListGridView	_normalView;
	private DetailGridView		_detailView;
	private SimpleGridView		_simpleView;

	private FragmentActivity				_activity;

	// サムネイル・ニックネーム取得タスク保持
	private ConcurrentHashMap<View, Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();
	private ConcurrentHashMap<View, Future<?>> _nicknameTaskMap = new ConcurrentHashMap<View, Future<?>>();

	private boolean _multiSelectMode = false;
	private ArrayList<Item> _itemList;

	private int _waitingCount = 0;

	/**
	 * Calls nest: only the first of a run of beginWaiting calls dims the list, and each call must
	 * be matched by one endWaiting, or the list stays dimmed.
	 */
	public void beginWaiting()
	{
		_waitingCount++;
		if(_waitingCount > 1)
		{
			return;
		}

		// View全体を薄くする
		View noteListRoot = getView();
		if(noteListRoot != null)
		{
			View viewRoot = noteListRoot.findViewById(R.id.note_list_root);
			if(viewRoot != null)
			{
				viewRoot.setAlpha(0.6f);
			}
		}
	}
	/**
	 * Counterpart of beginWaiting; the opacity is restored only when the count drops back to zero,
	 * so inner calls leave the list dimmed.
	 */
	public void endWaiting()
	{
		_waitingCount--;
		if(_waitingCount > 0)
		{
			return;
		}

		// View全体を元の透明度に戻す
		View noteListRoot = getView();
		if(noteListRoot != null)
		{
			View viewRoot = noteListRoot.findViewById(R.id.note_list_root);
			if(viewRoot != null)
			{
				viewRoot.setAlpha(1.0f);
			}
		}
	}



	// 新規ボタンのView取得
	public View getNewNoteView() {

		// Scans item positions for the new-note button, which holders report as type 0. The first
		// match ends the search, so only one such button is expected.
		int size = _itemList.size();
		for(int i=0;i<size;i++){

			// Normal holders share NormalViewHolder, so the type code picks out the button; the
			// detail and simple lists check the holder class instead.
			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
				View v = _normalView.getItemView(i);
				if(v !=null){
					NormalViewHolder holder = (NormalViewHolder)v.getTag();
					if(holder!=null){
						if(holder.getType() == 0){
							Rect area = new Rect();
							_normalView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							// The button is returned only while part of it lies inside the grid's
							// visible area; a button scrolled out of view gives null rather than
							// continuing the scan.
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
				View v = _detailView.getItemView(i);
				if(v !=null){
					if(v.getTag() instanceof DetailNewButtonViewHolder){
						DetailNewButtonViewHolder holder = (DetailNewButtonViewHolder)v.getTag();
						if(holder!=null){
							// それぞれのXML上での有効範囲で判定する
							Rect area = new Rect();
							_detailView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
				View v = _simpleView.getItemView(i);
				if(v !=null){
					if(v.getTag() instanceof SimpleNewButtonViewHolder){
						SimpleNewButtonViewHolder holder = (SimpleNewButtonViewHolder)v.getTag();
						if(holder!=null){
							// それぞれのXML上での有効範囲で判定する
							Rect area = new Rect();
							_simpleView.getGlobalVisibleRect(area);
							Rect btnArea = new Rect();
							holder._thumbnail.getGlobalVisibleRect(btnArea);
							if(area.intersect(btnArea)){
								return holder._thumbnail;
							}
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	private class DragContextMenuParam
	{
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;

		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to)
		{
			_from = from;
			_to = to;
		}

	}
	private class DragContextMenuParam2
	{
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;

		public DragContextMenuParam2(ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to)
		{
			_fromDocIds = fromDocIds;
			_from = from;
			_to = to;
		}
	}
	/**
	 * Extends grid dragging so an item can also be dropped on the folder tree beside the note
	 * list.
	 */
	private class NoteListViewDragListener extends SimpleDragListener
	{
		/**
		 * Every path ends in the base handler, so the tree work here is only added on top of
		 * normal grid dragging.
		 */
		public int onDuringDrag(int positionFrom, int positionTo, int x, int y)
		{
		    // FolderTreeViewFragmentを取得
		    FolderTreeViewFragment folderTreeFragment = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		    if(folderTreeFragment == null){
				return super.onDuringDrag(positionFrom, positionTo, x, y);
		    }

			Rect rect = new Rect();
			if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
				_normalView.getGlobalVisibleRect(rect);
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
				_detailView.getGlobalVisibleRect(rect);
			}
			else if(_NoteListMode == NoteListModeType.NoteListModeType_Simple){
				_simpleView.getGlobalVisibleRect(rect);
			}

			// 対象がグリッドviewの外にあればツリーViewのItemをドロップ対象とする
			if( (-1==positionTo) && ((x-rect.left) < 0) ){
				Item item = getItem(positionFrom);
				if(item == null){return super.onDuringDrag(positionFrom, positionTo, x, y);}

				if(folderTreeFragment._treeView._draggingByNoteList){
					boolean isOverPart = false;
					// Type 2 items are folders; the tree is told the dragged item is a folder so
					// it can judge the drop target.
					if(2 == item._type){
						isOverPart = true;
					}
					folderTreeFragment._treeView.duringDragByNoteList(x, y, isOverPart, item);
				}
				else{
					folderTreeFragment._treeView.startDragByNoteList();
				}
			}
			else{
				// Back over the grid, the tree drop highlight is cleared so it does not linger.
				if(folderTreeFragment._treeView._draggingByNoteList){
					folderTreeFragment._treeView.clearOnDraggingBackground();
				}
			}
			return super.onDuringDrag(positionFrom, positionTo, x, y);
		}

		/**
		 * Handles a drop in two stages: first onto the folder tree when the drop is outside the
		 * grid, then onto a folder inside the grid. Every path returns the base handler's result.
		 */
		public boolean onStopDrag(int positionFrom, int positionTo, int x, int y)
		{
			// 配列オーバーチェック
			if(positionFrom < 0 || _itemList.size() <= positionFrom){
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			Item item = getItem(positionFrom);
			if(item == null){return super.onStopDrag(positionFrom, positionTo, x, y);}

		    // FolderTreeViewFragmentを取得
		    FolderTreeViewFragment folderTreeFragment = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);

			// 対象がグリッドviewの外にあればツリーViewの対応するアイテムの上に放り込む
			if(folderTreeFragment != null && -1==positionTo){
				// Only folders (type 2) and documents (type 1) can be dropped on the tree; other
				// item types are ignored.
				if(2 == item._type){
					// フォルダ
					folderTreeFragment._treeView.stopDragByNoteList((CabinetTreeItem)item._content, x, y);
				}
				else if(1 == item._type){
					// ドキュメント
					ArrayList<String> docIds = new ArrayList<String>();
					// In multi-select mode the whole selection is moved, not only the dragged
					// item; the drive id still comes from the dragged item.
					if(_multiSelectMode){
						int size = _multiSelectItems.size();
						for(int i=0;i<size;i++){
							Item selectedItem = _multiSelectItems.get(i);
							docIds.add(selectedItem.getDocId());
						}
					}
					else{
						docIds.add(item.getDocId());
					}
					folderTreeFragment._treeView.stopDragByNoteList(item.getDriveId(), docIds, x, y);
				}
			}

			// テーブル位置オーバーチェック
			if(positionTo < 0 || _itemList.size() <= positionTo){
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// 同じものを掴んでもう一度おいているかもしれないのでそのパターンは計算しない
			if(positionFrom == positionTo)
			{
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// ドロップ先のアイテムを取得
			Item itemTo = getItem(positionTo);
			if(itemTo == null){return super.onStopDrag(positionFrom, positionTo, x, y);}

			// ドロップ先がフォルダアイテムではない
			if(2 != itemTo._type){
				return super.onStopDrag(positionFrom, positionTo, x, y);
			}

			// ドロップ先はフォルダアイテム
			if(2 == item._type){

				// 掴んでいるのもフォルダアイテム
				View v;
				if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
					v = _normalView.getItemView(positionTo);
				}
				else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
					v = _detailView.getItemView(positionTo);
				}
				else{
					v = _simpleView.getItemView(positionTo);
				}
				if(v == null){
					return super.onStopDrag(positionFrom, positionTo, x, y);
				}

				// The move is not done here; a context menu on the target folder's view asks how
				// to proceed.
				showDragContextMenu(v, new DragContextMenuParam((CabinetTreeItem)item._content, (CabinetTreeItem)itemTo._content));

			}
			// 掴んでいるのはドキュメントアイテム
			else if(1 == item._type){

				View v;
				if(_NoteListMode == NoteListModeType.NoteListModeType_Normal){
					v = _normalView.getItemView(positionTo);
				}
				else if(_NoteListMode == NoteListModeType.NoteListModeType_Detail){
					v = _detailView.getItemView(positionTo);
				}
				else{
					v = _simpleView.getItemView(positionTo);
				}
				if(v == null){
					return super.onStopDrag(positionFrom, positionTo, x, y);
				}

				// Unlike the tree drop, a drop inside the grid carries only the dragged document,
				// even in multi-select mode.
				ArrayList<String> fromDocIds = new ArrayList<String>();
				fromDocIds.add(item.getDocId());

				showDragContextMenuForNote(v, new DragContextMenuParam2(fromDocIds, _currentDisplayedFolder, (CabinetTreeItem)itemTo._content));
			}

			return super.onStopDrag(positionFrom, positionTo, x, y);
		}
	}


	/**
	 * cancel(false) does not interrupt tasks already running; only tasks not yet started are
	 * stopped. The map is then emptied so later lookups by view start fresh.
	 */
	private void cancelThumbTaskAll(){

		for(Future<?> f :_thumbTaskMap.values()){
			f.cancel(false);
		}
		_thumbTaskMap.clear();
	}

	/**
	 * Same cancel rule as for thumbnails, applied to nickname lookups.
	 */
	private void cancelNickNameTaskAll(){

		for(Future<?> f :_nicknameTaskMap.values()){
			f.cancel(false);
		}
		_nicknameTaskMap.clear();
	}


	// 共有ノートの再取得確認ダイアログを表示する
	private void handleReacquisitionShareNote(final Item item)
	{
		AlertDialog.Builder alertDialogBuilder = CmUtils.createAlertDialog(_activity);
		alertDialogBuilder.setTitle(R.string.REACQUISITION_SHARE_NOTE);
		alertDialogBuilder.setMessage(R.string.MMJNT_LSTR_REACQUISITION_SHARE_NOTE_MESSAGE2);
		alertDialogBuilder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				final String docId		= item.getDocId();
				final String driveId	= item.getDriveId();
				// An empty drive id is passed on as null, so both forms are handled the same way
				// by the editor.
				final String _driveId	= (null != driveId && 0 == driveId.length()) ? null : driveId;

				editNoteInDrive(_activity, _driveId, docId, false, new IDriveDocumentEditorOpener(){
					@Override
					public void openDriveDocumentEditor(String copiedDocID,
							String docID, String driveID, boolean isReadOnly) {
						// Reopens the note through the same editor path used for editing, with the
						// copy the drive step provides.
						startEditorActivity(copiedDocID, docID, driveID, null, isReadOnly, "editNote");
					}
					@Override
					public void onCancel() {
					}
				}, true);

			}

		});
		alertDialogBuilder.setNegativeButton(R.string.Msg_NO, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id)
			{

			}
		});
		// The dialog is shown on the UI thread, so this method may be called from a worker thread.
		CmTaskManager.getInstance().safeRunOnUIThread(
			new Callable<Void>(){
				@Override
				public Void call() throws Exception{
					CabinetUtils.showCabinetAlertDialog(_activity, alertDialogBuilder);
					return null;
				}
			});
	}

	private void handleScoreListForContextMenu(Item item)
	{
		if(item == null) { return; }

		String driveId = item.getDriveId();
		final String docId = item.getDocId();

		// 単一のdocIdでListにする
		ArrayList<String> docIds = new ArrayList<String>(){{
			add(docId);
		}};

		ScSchoolCommand.handleScoreList(driveId, docIds);
	}

	/**
	 * All selected documents are sent with the drive id of the first non-null item, so the
	 * selection is taken to be from a single drive. Null entries are skipped; an empty selection
	 * passes a null drive id and an empty list.
	 */
	private void handleScoreListForMultiSelect()
	{
		List<String> docIds = new ArrayList<String>();
		String driveId = null;
		for(Item item : _multiSelectItems) {
			if(item != null) {
				if(driveId == null) {
					driveId = item.getDriveId();
				}
				docIds.add(item.getDocId());
			}
		}

		ScSchoolCommand.handleScoreList(driveId, docIds);
	}


	/**
	 * ドライブ作成
	 */
	private void showNewDriveDialog()
    {
        MainActivity.createDrive(_activity);
    }



	/**
	 * Empties the shared bitmap cache when the system warns of low memory, so thumbnails are
	 * reloaded afterward.
	 */
	static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener
	{
		WeakHashMap<String, Bitmap> mCache = null;
		LowMemoryListener(WeakHashMap<String, Bitmap> cache){
			mCache = cache;
		}
		@Override
		public void didReceiveMemoryWarning() {
			mCache.clear();
		}
		/**
		 * Drops this listener's reference to the cache.
		 */
		void dispose(){
			mCache = null;
		}
	}

	/**
	 * Commands are not handled here; false leaves them to other processors.
	 */
	@Override
	public boolean processSelectCommand(NtCommand command, int index) {

		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {

		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean flag) {

		return false;
	}

	/**
	 * Type codes used by all holder families: 0 new-note button, 1 document, 2 folder, 3 header, 4
	 * new drive.
	 */
	private static class SimpleHeaderViewHolder extends SimpleViewHolder {
		public TextView _title;
		public TextView _updateDate;

		@Override
		public int getType() {
			return 3;
		}
	}

	private static class SimpleNewDriveViewHolder extends SimpleViewHolder {
		public TextView _title;

		@Override
		public int getType() {
			return 4;
		}
	}

	private static class SimpleNewButtonViewHolder extends SimpleViewHolder {
		public ImageView _thumbnail;
		public TextView _title;

		@Override
		public int getType() {
			return 0;
		}
	}

	private static class SimpleFolderViewHolder extends SimpleViewHolder {
		public TextView _folderName;
		public TextView _subText;

		@Override
		public int getType() {
			return 2;
		}
	}

	private static class SimpleDocumentViewHolder extends SimpleViewHolder {
		public ImageView _cabinetSyncWait;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSync_Waiting;
		public TextView _createDate;
		public ImageView _localCache;
		public ImageView _multiselectCheck;
		public ImageView _noteIcon;
		public ImageView _shareIcon;
		public ImageView _starIcon;
		public ImageView _tempShareIcon;
		public ImageView _templateIcon;
		public ImageView _thumbnail;
		public TextView _title;
		public TextView _updateDate;
		public TextView _userText;

		@Override
		public int getType() {
			return 1;
		}
	}

	/**
	 * Holds the list position the holder was last bound to.
	 */
	abstract static class SimpleViewHolder extends ViewHolder {
		int _position;
	}

	private static class DetailNewDriveViewHolder extends DetailViewHolder {
		public TextView _title;

		@Override
		public int getType() {
			return 4;
		}
	}

	private static class DetailNewButtonViewHolder extends DetailViewHolder {
		public ImageView _thumbnail;
		public TextView _title;

		@Override
		public int getType() {
			return 0;
		}
	}

	private static class DetailFolderViewHolder extends DetailViewHolder {
		public TextView _folderName;
		public ImageView _imageView;
		public TextView _subText;

		@Override
		public int getType() {
			return 2;
		}
	}

	private static class DetailDocumentViewHolder extends DetailViewHolder {
		public ImageView _cabinetSyncWait;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSync_Waiting;
		public TextView _createDate;
		public TextView _createUser;
		public TextView _createUserLebel;
		public ImageView _multiselectCheck;
		public ImageView _normalTagOverflow;
		public DetailNormalTagView[] _normalTagViews;
		public ImageView _shareIcon;
		public ImageView _smallTagOverflow;
		public ImageView[] _smallTagViews;
		public ImageView _templateIcon;
		public ImageView _thumbnail;
		public TextView _title;
		public TextView _updateDate;
		public TextView _updateUser;
		public TextView _updateUserLabel;

		@Override
		public int getType() {
			return 1;
		}
	}

	abstract static class DetailViewHolder extends ViewHolder {
		int _position;
	}

	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _cabinetSyncWait;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSync_Waiting;
		public ImageView _localCache;
		public ImageView _multiselectCheck;
		public ImageView _shareIcon;
		public ImageView _starIcon;
		public TextView _subText;
		public ImageView _tagOverflow;
		public ImageView[] _tagViews;
		public ImageView _templateIcon;
		public TextView _userText;

		@Override
		public int getType() {
			return 1;
		}
	}

	private static class NormalFolderViewHolder extends NormalViewHolder {
		public TextView _subText;

		@Override
		public int getType() {
			return 2;
		}
	}

	private static class NormalNewDriveViewHolder extends NormalViewHolder {
		@Override
		public int getType() {
			return 4;
		}
	}

	private static class NormalNewButtonViewHolder extends NormalViewHolder {
		@Override
		public int getType() {
			return 0;
		}
	}

	/**
	 * The normal grid reads _thumbnail from this base type when searching for the new-note button,
	 * so every normal holder carries it.
	 */
	abstract static class NormalViewHolder extends ViewHolder {
		public TextView _mainText;
		public ImageView _thumbnail;
	}

	enum MvDispNoteType {
		MvDispNoteType_Normal,
		MvDispNoteType_All,
		MvDispNoteType_ShareOnly
	}

	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	}
}
