/*
 * Shows the cabinet's folder tree as a TreeView backed by one static TreeAdapter, keeps the user's
 * current folder in static state, and turns taps, long presses and drag-and-drop of folders and
 * notes into context menus whose choices come back through onSelect and are passed on to
 * MainActivity and NoteListViewFragment. The host activity must implement OnFolderClickListener
 * and FolderTreeChangeEventListener, because onAttach casts it to both. On each onResume,
 * reinitalize rebuilds the adapter when its root rows no longer match the drive data, or else
 * reconciles the current folder through correctCurrent; updateSelectedFolder then expands the
 * ancestors of that folder and selects it. The static fields (_adapter, _currentItem, the
 * after-sync drive id, message and flag) outlive any single fragment instance and are shared with
 * the static helpers, so every instance and caller sees the same tree and selection.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmDriveGroupBean;
import com.zenvitec.dvm.fw.bean.DvmInvitedDriveBean;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements MenuEventListener so that every popup it opens with ShowContextMenu passes `this`,
 * and the user's choice returns through onSelect with the UiMenuItem's command and argument
 * object.
 */
public class FolderTreeViewFragment extends Fragment implements MenuEventListener
{

public FolderTreeViewFragment()
{
	// With retain-instance off, the fragment is recreated along with its activity, so the
	// open/closed state survives only through the bundle written in onSaveInstanceState.
	setRetainInstance( false ) ;

} // FolderTreeViewFragment()


///////////// Fragment life cycle //////////////

@Override
public void onAttach(Context context)
{
	super.onAttach(context) ;

	// All three fields hold the same host object; a host that does not implement both listener
	// interfaces fails here with a ClassCastException, before any view is created.
	this._folderClickListener = (OnFolderClickListener)context;
	this._folderChangeEventListener = (FolderTreeChangeEventListener)context ;
	this._activity = (FragmentActivity)context ;

} // onAttach()



@Override
public void onActivityCreated(Bundle savedInstanceState)
{
	super.onActivityCreated(savedInstanceState);

	if ( savedInstanceState != null )
	{
		// Restores the open/closed state written under IS_OPEN_SAVE_KEY and falls back to open
		// when the key is missing.
		this.isOpen = savedInstanceState.getBoolean( IS_OPEN_SAVE_KEY, true );
	}

	// 閉じた状態が保存されていた場合は　ここでclose()
	if ( this.isOpen == false )
	{
		// Closing is deferred to this point so that the handle views from onCreateView exist;
		// closeFolderTree does nothing unless the host is a MainActivity and both handles were
		// found.
		closeFolderTree();
	}

} // onActivityCreated()


//----------

@Override
public void onResume()
{
	super.onResume();
	// The adapter is reconciled or rebuilt before the current folder is expanded and selected
	// below, so the selection is applied to the adapter that will actually be shown.
	reinitalize();

	if ( MainActivity.isNeedRemake(this) )
	{
		// correctCurrent reads this static flag, expands the current item once and clears it;
		// reinitalize has already run above, so the expansion is picked up by the next
		// correctCurrent call.
		_isActivateAfterLoginAndSync = true ;
		MainActivity.finishRemake( this ) ;
	}
	// Passes false for isOpen, so the last level of a local folder path is not expanded and a
	// shared-drive folder's drive and tag ancestors are skipped; only the fixed parent rows are
	// expanded before the folder is selected.
	updateSelectedFolder(getCurrentFolder(), false);

	if ( !CmUtils.isTabletSize(getActivity()) )
	{
		// The sync button is refreshed only when the screen is not tablet-sized.
		MainActivity.refreshSyncButton(this._activity);
	}

} // onresume()



@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	// Inflates without attaching to the container; the fragment manager attaches the returned root
	// itself.
	ViewGroup root =  (ViewGroup)inflater.inflate(R.layout.fragment_folder_tree, container, false );

	this._treeView = (TreeView)root.findViewById(R.id.cabinet_folder_tree_view);

	// The drag listener must be in place before the tree can start a drag, since TreeView reports
	// drag progress and drops through this object.
	this._treeView._dragListener = new TreeViewDragListener() ;

	// A fresh static adapter is built for every new view hierarchy, replacing the one any earlier
	// instance used; setAdapter then attaches the click handlers and hands the adapter to the
	// tree.
	initAdapter();
	setAdapter(this._treeView);

	this._hScrollView = (HorizontalScrollView)root.findViewById(R.id.cabinet_folder_tree_h_scroll_view );

	this._openBtn = root.findViewById( R.id.cabinet_open_handle );
	// Either handle may be missing from the inflated layout; openFolderTree and closeFolderTree
	// need both, so with either one absent the tree can't be toggled by the handles or by a fling.
	if ( this._openBtn != null )
	{
		if ( this.isOpen )
		{
			// Exactly one handle is visible at a time: the open handle while the tree is closed
			// and the close handle while it is open.
			this._openBtn.setVisibility( View.INVISIBLE );
		}
		else
		{
			this._openBtn.setVisibility( View.VISIBLE );
		}

		this._openBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFolderTree();
			} ;
		});
	}

	this._closeBtn = root.findViewById( R.id.cabinet_close_handle );
	if ( this._closeBtn != null )
	{
		if ( this.isOpen )
		{
			this._closeBtn.setVisibility( View.VISIBLE );
		}
		else
		{
			this._closeBtn.setVisibility( View.INVISIBLE );
		}

		this._closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFolderTree();
			} ;
		});
	}

	CabinetSeparatorView separator = (CabinetSeparatorView)root.findViewById(R.id.cabinet_separator);
	if ( separator != null )
	{
		// The separator strip's flings toggle the tree, in addition to the two handles.
		separator.setOnGestureListener( new GestureDetector.SimpleOnGestureListener()
		{
			// A fling only counts when its vertical travel stays within
			// SEPARATOR_SWIPE_MAX_OFF_PATH; then a leftward move (e1.x minus e2.x) longer than
			// SEPARATOR_SWIPE_MIN_DISTANCE closes the tree and a rightward move of the same length
			// opens it, both only above the threshold velocity. For example, a press at x=300
			// released at x=100 with little vertical drift travels 200 to the left and closes the
			// tree if 200 exceeds the minimum distance and the fling was fast enough.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				// 縦方向の動きが大きい場合は無視する
				if ( Math.abs( e1.getY() - e2.getY() ) > CabinetDef.SEPARATOR_SWIPE_MAX_OFF_PATH)
				{
					return false;
				}

				// e1のx座標とe2のx座標の移動距離が指定より大きく
				// 速度が指定より速ければ、swipe 確定にして処理する
				if(e1.getX() - e2.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE &&
				   Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY )
				{
					// ここにクローズの処理
					closeFolderTree();
				}
				else if ( e2.getX() - e1.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE &&
						  Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY )
				{
					// ここにオープンの処理
					openFolderTree();
				}

				// Returns false even after acting, so the fling is not reported as consumed.
				return false;
			} // onFling()
		});
	}

	return root;

} // onCreateView()


//----------

@Override
public void onPause()
{
	// Saves the tree's expanded state through the shared static adapter each time the fragment
	// pauses.
	super.onPause();

	// ツリーの展開状態を保存
	this._adapter.saveTreeExpandedState();

} // onPuase()


//----------

@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);

	// Persists isOpen so onActivityCreated can close the tree again after the fragment is
	// recreated.
	outState.putBoolean( IS_OPEN_SAVE_KEY, this.isOpen );

} // onSaveInstanceState()


//////////////////////////////////////////////////////


private static final String IS_OPEN_SAVE_KEY = "isOpenSaveKey";

/**
 * These tags mark the subviews of each row built in getTreeItemView, so code that holds only the
 * row can find them with findViewWithTag, for example the icon in onItemClickCore.
 */
static final String TITLE_TEXT_TAG = "FolderTreeViewFragment.titleText" ;
static final String ICON_IMAGE_TAG = "FolderTreeViewFragment.iconImage" ;
static final String SELECTED_ICON_IMAGE_TAG = "FolderTreeViewFragment.selectedIconImage" ;
static final String UPPER_LINE_TAG = "FolderTreeViewFragment.upperLine" ;
static final String UNDER_LINE_TAG = "FolderTreeViewFragment.underLine" ;

/**
 * Implemented by the host activity; it receives each folder the user selects, and also the
 * replacement folder chosen by correctCurrentIfNotExists.
 */
public interface OnFolderClickListener
{
	void onFolderItemClick( CabinetTreeItem folderItem );

} // interface OnFolderClickListener


/**
 * Fixed items for the top-level rows; code throughout compares tree items against them with equals
 * and passes them to the adapter's expand.
 */
public static final CabinetTreeItem ALL_NOTE_FOLDER_INFO = CabinetTreeItem.createAsAllNote();
public static final CabinetTreeItem RECYCYLE_BIN_FOLDER_INFO = CabinetTreeItem.createAsRecycleBin();
public static final CabinetTreeItem CABINET_ROOT_FOLDER_INFO = CabinetTreeItem.createAsLocalRoot();
public static final CabinetTreeItem TEMPLATE_FOLDER_INFO = CabinetTreeItem.createAsTemplateFolder();

public static final CabinetTreeItem SHARED_DRIVE_PARENT_FOLDER_INFO = CabinetTreeItem.createAsSharedDriveRoot();

// アクティブなグループのクラスボックス（アダプタ初期化時に作り直す）
public static CabinetTreeItem CRBOX_FOLDER_INFO = CabinetTreeItem.createAsCRBox( CabinetUtils.getActiveGroupId() ) ;

/**
 * Unlike CRBOX_FOLDER_INFO, this item is final and is built without a group id, so one instance
 * serves as the parent row for every non-active group.
 */
public static final CabinetTreeItem CRBOXOLD_FOLDER_INFO = CabinetTreeItem.createAsCRBoxOld();

/**
 * Compared with the current folder in the note drop handler, where a drop onto the current folder
 * is still processed if the current folder has this type.
 */
public static final CabinetTreeItem COPIED_SHARE_FOLDER_INFO = CabinetTreeItem.createAsCopiedShare();


// ユーザーが選択したフォルダ
private static CabinetTreeItem _currentItem = CABINET_ROOT_FOLDER_INFO;

// Sync終了後に選択 及び expand されるドライブ
public static String _driveIdActivatingAfterSync = null;

// TreeView更新後に表示するメッセージ
public static String _messageAfterSync = null;

/**
 * Static, so the static helpers (correctCurrent, findItemByDriveId, resetCurrentFolder) reach the
 * same adapter as the fragment; it stays null until initAdapter first runs, which is why
 * correctCurrent and resetCurrentFolder check for null.
 */
private static TreeAdapter<CabinetTreeItem> _adapter;

/**
 * Handed to MainActivity's folder operations so that they can report tree changes back to the
 * host.
 */
private FolderTreeChangeEventListener _folderChangeEventListener;

private OnFolderClickListener _folderClickListener;

/**
 * Public and assigned in onCreateView; reinitalize and correctCurrent use it to reattach a rebuilt
 * adapter and to scroll to the selection.
 */
public TreeView _treeView;

// 削除されたノートの数
private static int _deletedNoteCount ;

/**
 * True while the tree is expanded; drops arriving while it is closed are ignored by both
 * onStopDrag overloads that take a target position.
 */
public boolean isOpen = true ;
/**
 * Scrolled during a drag to follow the pointer, told not to intercept touches when a row may start
 * a drag, and its horizontal offset is passed to startDrag.
 */
private HorizontalScrollView _hScrollView ;

private View _openBtn ;
private View _closeBtn ;

private FragmentActivity _activity ;

/**
 * Set in onResume when MainActivity reports that a remake is needed, and cleared by correctCurrent
 * after it expands the current item.
 */
public static boolean _isActivateAfterLoginAndSync = false ;



/**
 * Bundles the dragged folder and the drop target as the argument object of the TREE_MOVE_FOLDER
 * menu item, which onSelect unpacks.
 */
private class DragContextMenuParam
{
	private CabinetTreeItem _from;
	private CabinetTreeItem _to;

	public DragContextMenuParam( CabinetTreeItem from, CabinetTreeItem to)
	{
		this._from = from;
		this._to = to;
	}

} // class DragContextMenuParam



/**
 * Bundles the dragged note ids, the folder they were dragged from (always the current folder at
 * drop time) and the target folder, for the copy, move and deliver note commands in onSelect.
 */
private class DragContextMenuParam2
{
	private ArrayList<String> _fromDocIds;
	private CabinetTreeItem _from;
	private CabinetTreeItem _to;

	public DragContextMenuParam2( ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to)
	{
		this._fromDocIds = fromDocIds;
		this._from = from;
		this._to = to;
	}

} // class DragContextMenuParam2



// フォルダツリー上のドラッグ中・ドロップ時の処理
class TreeViewDragListener
{

/**
 * Called repeatedly while a folder or note is dragged: it closes any open context menu, works out
 * the drive of the dragged thing (the note's drive, or else the drive of the folder at
 * positionFrom), scrolls the horizontal view to follow the pointer and lets the adapter highlight
 * the row under it for that drive.
 */
void onDuringDrag(int positionFrom, int positionTo, int x, int y, boolean isDisplayLine, NoteListViewFragment.Item duringItem )
{
	if ( FolderTreeViewFragment.this._activity instanceof MainActivity )
		((MainActivity)FolderTreeViewFragment.this._activity).CloseContextMenu() ;


	String driveId = null ;

	// ドラッグ中のアイテムのドライブ
	if ( duringItem != null )
	{
		driveId = duringItem.getDriveId();
	}

	else
	{
		// A dragged folder is read from the adapter only when positionFrom is a valid row;
		// otherwise driveId stays null when it is passed to the adapter.
		if (positionFrom >= 0 && FolderTreeViewFragment._adapter.getCount() > positionFrom)
			driveId = FolderTreeViewFragment._adapter.getItem(positionFrom).getDriveId() ;
	}

	FolderTreeViewFragment.this._hScrollView.scrollTo(x, y);
	FolderTreeViewFragment._adapter.onDuringDrag( positionTo, y, isDisplayLine, driveId );

} // onDuringDrag()



// フォルダのドラッグアンドドロップでドロップ時に呼ばれる
void onStopDrag( int positionFrom, int positionTo, int x, int y )
{
	// The adapter's drag state is cleared first, so it is reset even when one of the checks below
	// rejects the drop.
	FolderTreeViewFragment._adapter.onStopDrag();

	if (positionFrom < 0 || FolderTreeViewFragment._adapter.getCount() <= positionFrom)
		return;

	if (positionTo < 0 || FolderTreeViewFragment._adapter.getCount() <= positionTo)
		return;

	// Dropping a folder on its own row does nothing.
	if ( positionFrom == positionTo )
		return ;

	// Resolves the source row to its item and continues with the folder overload.
	this.onStopDrag( FolderTreeViewFragment._adapter.getItem(positionFrom), positionTo, x, y ) ;

} // onStopDrag()



// フォルダのドラッグアンドドロップでドロップ時に呼ばれる
void onStopDrag( CabinetTreeItem fromFolder, int positionTo, int x, int y )
{
	// Also clears the drag state when this overload is entered directly with a folder rather than
	// through the position overload.
	FolderTreeViewFragment._adapter.onStopDrag();

	// Rejects a missing source, a target row outside the adapter, and any drop made while the tree
	// is closed.
	if ( fromFolder == null || positionTo < 0 || FolderTreeViewFragment._adapter.getCount() <= positionTo || !FolderTreeViewFragment.this.isOpen )
		return;

	// ドロップ位置のアイテムを取得する。
	CabinetTreeItem toFolder = FolderTreeViewFragment._adapter.getItem(positionTo);
	// A drop onto the dragged folder itself is ignored.
	if (toFolder == null || toFolder.equals(fromFolder))
		return;

	// ドロップ対象外の種別は何もしない。
	switch (toFolder.getType().ordinal())
	{
		// Target types with these ordinals are never valid folder drop targets;
		// showDragContextMenuForFolder rejects the same set, so the two lists need to change
		// together.
		case 1:
		case 2:
		case 3:
		case 5:
		case 9:
		case 10:
		case 12:
		case 13:
			return;
	}
	// ドラッグ元とドロップ先のドライブが異なる場合は何もしない。
	if (!toFolder.isSameDrive(fromFolder))
		return;

	// カレントフォルダへはドラッグ移動させない。
	if (toFolder.equals(getCurrentFolder())) {
		// When the target is the current folder, a modal message with a single OK button is shown
		// and nothing is moved.
		AlertDialog.Builder alertDialog = CmUtils.createAlertDialog(FolderTreeViewFragment.this._activity);
		Resources res = CmUtils.getApplicationContext().getResources();
		String message = res.getString(R.string.Cabinet_Not_Move_Folder);
		String okBtnLabel = res.getString(R.string.Msg_OK);

		alertDialog.setMessage(message);
		alertDialog.setNegativeButton(okBtnLabel, null);
		alertDialog.setCancelable(false);
		alertDialog.show();
		return ;
	}

	// The adapter divides the target row into zones by pointer position: getFoldersOrder treats
	// zone 0 as above the target and zone 2 as below it, while zone 1, or a drop on row 1, is
	// handled as a drop into the target.
	int dropPosition = FolderTreeViewFragment._adapter.getDropPosition(x, y);

	// ドロップ位置によってドラッグ処理を変える。
	if ( 1 == positionTo || 1 == dropPosition )
	{
		// A drop into the target never reorders; it offers the move command at the target row.
		View view = FolderTreeViewFragment._adapter.getItemView(toFolder);
		showDragContextMenuForFolder( view, new DragContextMenuParam(fromFolder, toFolder) );
	}
	else
	{
		// The target's siblings come from its parent; a target with no parent has an empty sibling
		// list, so the dragged folder can't be found there and the drop becomes a move.
		CabinetTreeItem parentFolder = toFolder.getParent();
		List<CabinetTreeItem> parentFolders;
		if( parentFolder != null )
		{
			parentFolders = parentFolder.getChildren();
		}
		else
		{
			parentFolders = new ArrayList<CabinetTreeItem>();
		}

		// Marks the dragged folder as the item to move before either branch runs, so both a
		// reorder and a move start from this marked folder.
		MainActivity.moveFolderForContextmenu(fromFolder);
		// A dragged folder that is already a sibling of the target is reordered in place; any
		// other folder is moved into the target through the menu.
		if ( parentFolders.contains(fromFolder))
		{
			// 同階層内ならフォルダ順序変更
			parentFolders.remove(fromFolder);

			// 変更後のフォルダ順序を作成する。
			ArrayList<Object> orderList = getFoldersOrder(parentFolders, fromFolder, toFolder, dropPosition );
			// The sibling list has the dragged folder removed before the order is built. With
			// siblings A, B and C, dragging C into zone 0 of A leaves A, B, and the new order is
			// C, A, B; with no parent an empty tag list is passed.
			MainActivity.reOrderFolder(fromFolder, parentFolder != null ? parentFolder.getTagsObject() : new ArrayList<Object>(), orderList, FolderTreeViewFragment.this._activity, FolderTreeViewFragment.this._folderChangeEventListener);
		}
		else
		{
			// フォルダ移動
			View view = FolderTreeViewFragment._adapter.getItemView(toFolder);
			// A folder from another branch gets the same move menu as a drop into the target.
			showDragContextMenuForFolder( view, new DragContextMenuParam(fromFolder, toFolder) );
		}
	}

} // onStopDrag()



// ノートのドラッグアンドドロップでドロップ時に呼ばれる
void onStopDrag( final String driveId, final ArrayList<String> fromDocIds, int positionTo, int x, int y )
{
	// Handles notes dropped from the note list onto a tree row; as with folders, the drag state is
	// cleared before any check.
	FolderTreeViewFragment._adapter.onStopDrag();

	// Needs a note id list, a valid target row and an open tree.
	if (fromDocIds == null || positionTo < 0 || FolderTreeViewFragment._adapter.getCount() <= positionTo || !FolderTreeViewFragment.this.isOpen )
		return;

	// The dragged notes are taken to belong to the current folder, which becomes the source of
	// every copy, move or delete below.
	CabinetTreeItem currentItem = FolderTreeViewFragment.getCurrentFolder();

	// ドロップ位置のアイテムを取得する
	CabinetTreeItem toFolder = FolderTreeViewFragment._adapter.getItem(positionTo);

	// COPIED_SHARE がカレントの場合は　カレントと同じアイテムへのドロップも処理する
	if ( !( ( currentItem != null && currentItem.getType() == CabinetTreeItem.Type.COPIED_SHARE ) ||
			( toFolder != null && !toFolder.equals(currentItem) ) ) )
	{
		// Proceeds only when the current folder has the COPIED_SHARE type, or when the target
		// exists and differs from the current folder; so dropping back onto the current folder is
		// ignored unless that folder has the COPIED_SHARE type.
		return ;
	}

	CabinetTreeItem.Type toType = toFolder.getType();
	// The target's ordinal picks the action: the listed ordinals are not note drop targets,
	// ordinal 2 asks to move the notes to the trash, and every other ordinal falls into the copy,
	// move and deliver checks below.
	switch (toType.ordinal())
	{
		// ドロップ対象外の種別は何もしない
		case 1:
		// Compared with the folder drop list, ordinal 15 is also rejected here, and ordinal 2 is
		// handled separately instead of being rejected.
		case 3:
		case 5:
		case 9:
		case 10:
		case 12:
		case 13:
		case 15:
			return;

		// ゴミ箱
		case 2:
		{
			// Notes are moved to the trash only when the target's drive matches the current
			// folder's drive; for another drive the drop returns without any dialog.
			if ( SdUtils.isSameDrive( currentItem.getDriveId(), toFolder.getDriveId() ) )
			{
				FragmentActivity activity = FolderTreeViewFragment.this._activity ;
				AlertDialog.Builder builder = CmUtils.createAlertDialog( activity ) ;
				Resources res = activity.getResources() ;

				builder.setTitle( res.getString( R.string.Cabinet_Msg_Note_Delete_Title ) ) ;

				// A single note gets a message built from its own id, and several notes get one
				// built from the id list.
				if ( fromDocIds.size() == 1 )
				{
					String message = CabinetUtils.prepareDeleteNoteMessage(false, null, null, fromDocIds.get(0));
					builder.setMessage( message );
				}
				else
				{
					String message = CabinetUtils.prepareDeleteNoteMessage(true, null, fromDocIds, null );
					builder.setMessage( message ) ;
				}

				builder.setPositiveButton( res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Only after the user confirms are the notes moved to the trash of the
						// given drive, and the note list is then reloaded for the current folder.
						DvmUtil.moveDocumentsToTrash( driveId, fromDocIds ) ;

						NoteListViewFragment noteListFragment = (NoteListViewFragment)FolderTreeViewFragment.this.getActivity().getSupportFragmentManager().findFragmentById( R.id.cabinet_node_view ) ;
						if ( noteListFragment != null )
							noteListFragment.update( FolderTreeViewFragment.getCurrentFolder(), true ) ;
					}
				});

				builder.setNegativeButton( res.getString(R.string.Msg_NO), null ) ;
				builder.setCancelable(false);

				UiAlertDialog dialog = new UiAlertDialog(builder);
				// Shown through UiAlertDialog with the fragment manager and a fixed tag, and
				// cancelling is disabled, so the user must pick yes or no.
				dialog.show( FolderTreeViewFragment.this.getFragmentManager(), "FolderTree_dropToTrash" );
			}

			return ;
		} // case

		default:
		{
			// ドラッグ元とドロップ先のドライブが異なる場合
			if ( !currentItem.isSameDrive( toFolder ) )
			{
				// A drop onto another drive skips the type checks below and offers the menu with
				// isSameDrive false, which keeps the move command out and applies the cross-drive
				// copy and deliver rules.
				View view = FolderTreeViewFragment._adapter.getItemView(toFolder) ;
				showDragContextMenuForNote( view, new DragContextMenuParam2(fromDocIds, currentItem, toFolder ), false ) ;
				return ;
			}

			// Within the same drive, targets with ordinals 0, 6, 7 and 11 are accepted outright,
			// while ordinals 4 and 8 are accepted only when the current folder's ordinal is in the
			// inner list; any other ordinal ends the drop.
			switch ( toType.ordinal() )
			{
				case 0:
				case 6:
				case 7:
				case 11:
					break ;

				case 4:
				case 8:
				{
					// ドラッグ元のフォルダ種別を確認する
					switch ( currentItem.getType().ordinal() )
					{
						case 0:
						case 1:
						case 4:
						case 6:
						case 7:
						case 8:
						case 11:
						case 15:
							break ;

						default:
							return ;
					}
					break ;
				}

				default:
					return ;
			}

			// すべてのノートからのドロップは同一ドライブとして扱わない
			boolean isSameDrive = currentItem.getType() == CabinetTreeItem.Type.ALL_NOTE ? false : true ;
			// A drop from the ALL_NOTE view is passed as a different drive, so it gets no move
			// command and follows the cross-drive copy rules even when the drives match.
			View view = FolderTreeViewFragment._adapter.getItemView(toFolder) ;
			showDragContextMenuForNote( view, new DragContextMenuParam2(fromDocIds, currentItem, toFolder ), isSameDrive ) ;

			return ;

		} //case default

	} // switch()

} // onStopDrag()


} // class TreeViewDragListener


////////////////////////////////////////////////

private void openFolderTree()
{
	// Opening needs a MainActivity host and both handles; otherwise nothing happens, and isOpen
	// and the handles keep their current state.
	if ( this._activity instanceof MainActivity &&
		 this._openBtn != null &&
		 this._closeBtn != null )
	{
		((MainActivity)this._activity).openFolderTree() ;

		this._openBtn.setVisibility( View.INVISIBLE );
		this._closeBtn.setVisibility( View.VISIBLE );

		this.isOpen = true ;
	}

} // openfoldertree()

private void closeFolderTree()
{
	// The mirror of openFolderTree: it closes the pane through MainActivity, shows the open handle
	// and clears isOpen under the same conditions.
	if ( this._activity instanceof MainActivity &&
		 this._openBtn != null &&
		 this._closeBtn != null )
	{
		((MainActivity)this._activity).closeFolderTree() ;

		this._openBtn.setVisibility( View.VISIBLE );
		this._closeBtn.setVisibility( View.INVISIBLE );

		this.isOpen = false ;
	}

} // closefoldertree()


////////////////////////////////////////////////

// フォルダ名のTextViewを作成
private static View createTextView(Context context, String labelName, boolean isSelected, boolean isShareDriveActive )
{
	// Builds the single-line label of a row; the tag lets other code find it inside the row.
	TextView textView = new TextView(context);

	textView.setTag( TITLE_TEXT_TAG ) ;
	textView.setLayoutParams(new LayoutParams( LayoutParams.WRAP_CONTENT,
											   LayoutParams.MATCH_PARENT));

	textView.setText(labelName);

	int color ;
	// Labels of inactive roots, such as the past class box or a teacher's shared parent with no
	// drives, are drawn light gray; all other labels are white.
	if ( isShareDriveActive )
		color = Color.WHITE ;
	else
		color = Color.LTGRAY ;

	textView.setTextColor( color );
	textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	textView.setLines(1);

	// Only the selected row's label is marked activated, so state-dependent styling can set it
	// apart.
	if (isSelected)
	{ // 選択状態
		textView.setActivated(true);
	}

	return textView;

} // createTextView()



/**
 * Builds the static adapter from a list of root rows: the local root and the active class box are
 * always added, then the shared-drive parent and the past class box root when their conditions
 * hold, in that order.
 */
private void initAdapter()
{
	List<CabinetTreeItem> roots = new ArrayList<>();
	roots.add(CABINET_ROOT_FOLDER_INFO);

	DvmDriveManager manager = DvmDriveManager.getInstance() ;
	// The class box item is rebuilt with the active group id on every build; reinitalize later
	// compares the adapter's class box group with the active group to decide whether to rebuild.
	CRBOX_FOLDER_INFO = CabinetTreeItem.createAsCRBox( CabinetUtils.getActiveGroupId() ) ;
	roots.add( CRBOX_FOLDER_INFO );

	// 教師の場合は 共有ドライブ親フォルダを表示。
	// 生徒の場合は 共有ドライブが一つでもある場合に表示
	boolean isAddSharedParent = false ;

	// Teachers always get the shared-drive parent; anyone else gets it only when
	// getDrivesByGroupId returns at least one drive.
	if ( ScSchoolManager.sharedInstance().isTeacher() )
	{
		isAddSharedParent = true ;
	}
	else
	{
		List<DvmDriveBean> drives = manager.getDrivesByGroupId( null, true, true ) ;
		if ( drives != null && drives.size() != 0 )
			isAddSharedParent = true ;
		else
			isAddSharedParent = false ;
	}

	if ( isAddSharedParent )
		roots.add(SHARED_DRIVE_PARENT_FOLDER_INFO);

	// アクティブなグループ以外のドライブグループがある場合に「過去クラスボックス」を表示
	boolean isExistOldCrbox = false ;

	// The past class box root is shown unless there are no drive groups or the only group is the
	// active one. For example, groups g1 and g2 with g1 active show it; a single g1 with g1 active
	// hides it; a single null entry shows it. reinitalize applies the same rule, so the two blocks
	// need to change together.
	List<DvmDriveGroupBean> groupList = manager.getDriveGroupAllWithOrderAscending(true, false);
	String groupId = CabinetUtils.getActiveGroupId() ;

	if ( groupList == null || groupList.size() == 0 )
	{
		isExistOldCrbox = false ;
	}
	else
	{
		if ( groupList.size() == 1 )
		{
			DvmDriveGroupBean groupBean = groupList.get(0) ;
			if ( groupBean != null && CabinetTreeItem.equalsString( groupBean.getGroupId(), groupId ) )
				isExistOldCrbox = false ;
			else
				isExistOldCrbox = true ;
		}
		else
			isExistOldCrbox = true ;
	}

	if ( isExistOldCrbox )
		roots.add( CRBOXOLD_FOLDER_INFO ) ;

	// The adapter and every row view are built with the application context rather than the
	// activity.
	final Context context = CmUtils.getApplicationContext();
	// Each call builds a new row hierarchy from scratch, and every call starts a background thread
	// to look up the row's icon.
	_adapter = new TreeAdapter<CabinetTreeItem>(context, 0, roots) {
		@Override
		public View getTreeItemView(final CabinetTreeItem item,
				final boolean expanded, final int position) {

			// Row View の作成
			// rowView
			// - arrowView
			// - iconView

			LinearLayout rowView = new LinearLayout(context);
			// The row lays out the arrow, the icon stack, a spacer that sets the height, and the
			// label from left to right.
			rowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rowView.setOrientation(LinearLayout.HORIZONTAL);

			// The children decide only whether an arrow image is drawn; getChildObjects turns a
			// lookup failure into an empty list, so such a row shows no arrow.
			List<CabinetTreeItem> children = this.getChildObjects(item);

			ImageView arrowView = new ImageView(context);
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(CabinetDef.FOLDER_TREE_INDENT_WIDTH, LayoutParams.MATCH_PARENT);
			// Rows with and without children get the same arrow layout params and 20-pixel left
			// margin, so icons line up whether or not an arrow is drawn.
			params.setMargins( 20, 0, 0, 0);

			// アローと子の有無
			if(children != null && children.size() > 0)
			{
				// The arrow points down for an expanded row and right for a collapsed one.
				arrowView.setLayoutParams(params);

				if (expanded)
				{
					arrowView.setImageResource(R.drawable.cabinet_tree_arrow_bottom);
				}
				else
				{
					arrowView.setImageResource(R.drawable.cabinet_tree_arrow_right);
				}
			}
			else
			{
				arrowView.setLayoutParams(params);
			}
			arrowView.setAdjustViewBounds(true);
			arrowView.setScaleType( ImageView.ScaleType.CENTER ) ;

			// Tapping the arrow, drawn or blank, toggles expansion without changing the selection.
			arrowView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					onClickArrowView( item );
				}
			});

			// アイコン
			final TreeIconView iconView = new TreeIconView(context);
			// The normal icon is tagged so that onItemClickCore can find it later to reset the
			// recycle bin count.
			iconView.setTag( ICON_IMAGE_TAG );
			iconView.setLayoutParams(new LinearLayout.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE));
			iconView.setAdjustViewBounds(true);

			// A second icon view sits in the same FrameLayout; selection is shown by making
			// exactly one of the two visible, as decided below.
			final ImageView selectedImgView = new ImageView( context ) ;
			selectedImgView.setTag( SELECTED_ICON_IMAGE_TAG );
			selectedImgView.setLayoutParams( new LayoutParams( CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE ) ) ;
			selectedImgView.setAdjustViewBounds(true) ;

			final CabinetTreeItem.Type type = item.getType();
			// The recycle bin icon shows the count last set through setDeletedNoteCount.
			if(type == CabinetTreeItem.Type.RECYCLE_BIN)
			{
				iconView.setNoteCount(_deletedNoteCount);
			}

			rowView.addView( arrowView );

			// アイコンのリソースは別スレッドで求めてUIスレッドで設定する
			new Thread( new Runnable() {
					// The icon is worked out off the UI thread because for some types
					// getFolderTreeIconResourceId queries the drive manager, and for the recycle
					// bin it runs a trash document search; the images are applied later on the UI
					// thread, so a row can appear briefly without an icon.
					@Override
					public void run() {

						final Pair<Integer, Integer> resIdPair = getFolderTreeIconResourceId( type, item.getDriveId() ) ;

						// Both views get the first resource of the pair, and past class box rows
						// are drawn at half opacity.
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
						@Override
						public void run() {

							// アイコンの設定
							iconView.setImageResource( resIdPair.first );
							selectedImgView.setImageResource( resIdPair.first );
							// 過去クラスボックスのアイコンは半透明にする
							if ( type == CabinetTreeItem.Type.CRBOX_OLD )
							{
								iconView.setAlpha( 0.5f );
								selectedImgView.setAlpha( 0.5f );
							}

						}}) ;
					}
			}).start() ;

			// A row is selected when its item equals the static current folder at the time the row
			// is built.
			boolean isSelected = (FolderTreeViewFragment.getCurrentFolder().equals(item));
			if ( isSelected )
			{
				iconView.setVisibility( View.INVISIBLE ) ;
				selectedImgView.setVisibility( View.VISIBLE ) ;
			}
			else
			{
				iconView.setVisibility( View.VISIBLE ) ;
				selectedImgView.setVisibility( View.INVISIBLE ) ;
			}

			// ラベルを強調表示するかどうか
			boolean isShareDriveActive = true ;

			// 教師の共有ドライブ親フォルダは共有ドライブがあるときだけ強調
			if ( item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT &&
				 ScSchoolManager.sharedInstance().isTeacher() )
			{
				// A teacher's shared-drive parent row is drawn inactive when there are no shared
				// drives.
				List<DvmDriveBean> drives = DvmDriveManager.getInstance().getDrivesByGroupId(null, true, true) ;
				if ( drives == null || drives.size() == 0 )
					isShareDriveActive = false ;
			}
			else if ( item.getType() == CabinetTreeItem.Type.CRBOX_OLD )
			{
				isShareDriveActive = false ;
			}

			// タブレットでは選択中のフォルダをタッチでドラッグ開始できるようにする
			FrameLayout rowView2 = new FrameLayout( context ) {

				// Only rows whose type is outside this list, such as plain local and drive
				// folders, can start a drag by touch, and only on tablet-size screens. On
				// ACTION_DOWN the scroll view is told not to intercept, and a drag starts only if
				// this row is the current folder and moving it is allowed; the event is always
				// passed on to the FrameLayout afterwards.
				@Override
				public boolean onTouchEvent(MotionEvent ev)
				{
					if ( type != CabinetTreeItem.Type.ALL_NOTE        &&
						 type != CabinetTreeItem.Type.LOCAL_ROOT      &&
						 type != CabinetTreeItem.Type.RECYCLE_BIN     &&
						 type != CabinetTreeItem.Type.TEMPLATE        &&
						 type != CabinetTreeItem.Type.SHARED_DRIVE    &&
						 type != CabinetTreeItem.Type.SHARED_DRIVE_OWN &&
						 type != CabinetTreeItem.Type.SHARED_DRIVE_PARENT &&
						 type != CabinetTreeItem.Type.SHARED_DRIVE_INVITED &&
						 type != CabinetTreeItem.Type.CRBOX           &&
						 type != CabinetTreeItem.Type.CRBOX_CLASS     &&
						 type != CabinetTreeItem.Type.CRBOX_OLD       &&
						 type != CabinetTreeItem.Type.CRBOX_YEAR      &&
						 type != CabinetTreeItem.Type.COPIED_SHARE    &&
						 CmUtils.isTabletSize( FolderTreeViewFragment.this.getActivity() ) )
					{
						switch(ev.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								FolderTreeViewFragment.this._hScrollView.requestDisallowInterceptTouchEvent(true);
								if( FolderTreeViewFragment.getCurrentFolder().equals( item ) == true &&
									CabinetCommandManager.isEnableMoveFolder( FolderTreeViewFragment.getCurrentFolder() ))
								{
									// The horizontal scroll offset is passed along so that the
									// drag can account for how far the tree is scrolled sideways.
									FolderTreeViewFragment.this._treeView.startDrag( ev, position, FolderTreeViewFragment.this._hScrollView.getScrollX() ) ;
								}

								break ;
						}
					}
					return super.onTouchEvent(ev) ;
				}
			} ;

			// A vertical column places an empty spacer of FOLDER_TREE_DUMY_VIEW_SIZE height above
			// the icon stack, offsetting the icon downward within the row.
			LinearLayout addLayout = new LinearLayout( context ) ;
			addLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) ;
			addLayout.setOrientation( LinearLayout.VERTICAL ) ;

			// アイコンの上にダミービューをいれる
			View dummyView = new View( context ) ;
			LayoutParams dummyParams = new LayoutParams( CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_DUMY_VIEW_SIZE ) ;
			dummyView.setLayoutParams( dummyParams ) ;
			addLayout.addView( dummyView ) ;

			rowView2.setLayoutParams( new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) ) ;
			rowView2.addView( iconView ) ;
			rowView2.addView( selectedImgView ) ;

			addLayout.addView( rowView2 ) ;
			rowView.addView( addLayout ) ;

			// 行の高さをあわせるためのダミービュー
			View rowView0 = new View( context ) ;
			// This narrow spacer has the fixed row height, so every row is at least
			// FOLDER_TREE_VIEW_HEIGHT tall whatever the icon and label measure.
			LayoutParams params0 = new LayoutParams( CabinetDef.FOLDER_TREE_DUMY_VIEW_SIZE, CabinetDef.FOLDER_TREE_VIEW_HEIGHT ) ;
			rowView0.setLayoutParams( params0 ) ;
			rowView.addView( rowView0 ) ;

			// The label reflects both the selection state and whether the row is drawn as active.
			rowView.addView( createTextView( context, item.getLabelName(), isSelected, isShareDriveActive) );

			// A long press on a row that is not the current folder only selects it; a long press
			// on the current folder opens its context menu.
			rowView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					if (FolderTreeViewFragment.getCurrentFolder().equals(item) == false)
					{
						onItemClickCore(view, item, position);
					}
					else
					{
						showItemContextMenu(view, item);
					}
					return true;
				}
			});

			// A tap selects the row through the same path as the tree's own item click listener.
			rowView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					onItemClickCore(v, item, position);
				}
			});

			// Wraps the row with two line images stacked over it; both start invisible and are
			// found by their tags.
			FrameLayout fl = new FrameLayout(context);
			fl.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			//本体を追加
			fl.addView(rowView);

			//上の線用の画像を追加
			ImageView upperLine = new ImageView(context);
			// The upper and lower lines use the tags declared at the top of the class and are
			// capped at the icon height.
			upperLine.setTag( UPPER_LINE_TAG ) ;
			upperLine.setVisibility(View.INVISIBLE);
			upperLine.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			upperLine.setMaxHeight(CabinetDef.FOLDER_TREE_ICON_SIZE);
			upperLine.setAdjustViewBounds(true);
			upperLine.setImageResource(R.drawable.cabinet_tree_upper_line);

			//下の線用の画像を追加
			ImageView underLine = new ImageView(context);
			underLine.setTag( UNDER_LINE_TAG ) ;
			underLine.setVisibility(View.INVISIBLE);
			underLine.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			underLine.setMaxHeight(CabinetDef.FOLDER_TREE_ICON_SIZE);
			underLine.setAdjustViewBounds(true);
			underLine.setImageResource(R.drawable.cabinet_tree_under_line);

			fl.addView(upperLine);
			fl.addView(underLine);

			return fl;
		}

		@Override
		public List<CabinetTreeItem> getChildObjects(CabinetTreeItem parent)
		{
			// A CmException while reading children is logged and reported as no children, so one
			// failing folder does not stop the tree from drawing.
			try
			{
				return parent.getChildren();
			}
			catch (CmException e)
			{
				CmLog.error(e, "[FolderTreeViewFragment] :: ERROR getChildObjects:");
				return new ArrayList<CabinetTreeItem>();
			}
		}

	}; // class TreeAdapter()

} // initAdapter()


/**
 * Scans the adapter's items in order and returns the first shared-drive parent, or null when there
 * is none; reinitalize uses null to mean the parent row is absent.
 */
private CabinetTreeItem getSharedDriveRoot()
{
	int count = _adapter.getCount() ;
	CabinetTreeItem item = null ;

	for ( int i = 0; i < count; i++ )
	{
		item = _adapter.getItem(i) ;
		if ( item != null && item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT )
			return item ;
	}

	return null ;

} // getSharedDriveRoot()


/**
 * Same scan for the past class box root; null means that row is not shown.
 */
private CabinetTreeItem getCRBoxOldRoot()
{
	int count = _adapter.getCount() ;
	CabinetTreeItem item = null ;

	for ( int i = 0; i < count; i++ )
	{
		item = _adapter.getItem(i) ;
		if ( item != null && item.getType() == CabinetTreeItem.Type.CRBOX_OLD )
			return item ;
	}

	return null ;

} // getCRBoxOldRootItem()

/**
 * Same scan for the active class box root, which reinitalize checks against the active group.
 */
private CabinetTreeItem getCRBoxRoot()
{
	int count = _adapter.getCount() ;
	CabinetTreeItem item = null ;

	for ( int i = 0; i < count; i++ )
	{
		item = _adapter.getItem(i) ;
		if ( item != null && item.getType() == CabinetTreeItem.Type.CRBOX )
			return item ;
	}

	return null ;

} // getCRBoxRootItem()



// フォルダ種別ごとのアイコン（通常, 選択時）のリソースIDを返す
private Pair<Integer, Integer> getFolderTreeIconResourceId(CabinetTreeItem.Type itemViewType, String driveId)
{
	// Returns a pair of drawable ids, normal first and selected second; 0 is never returned
	// because any type without its own case gets the generic folder pair after the switch.
	int resid = 0;
	int resid2 = 0 ;

	boolean isDefault = false ;

	// Local roots and the user's own drives share one pair; the shared-drive parent and all class
	// box roots share another.
	switch (itemViewType)
	{
		// 我が家アイコン
		case LOCAL_ROOT:
		case SHARED_DRIVE_OWN:
		{
			resid = R.drawable.design1_tree_thumb_mydrive ;
			resid2 = R.drawable.design1_tree_thumb_mydrive_select ;

			break ;
		}

		// 共有ドライブ親フォルダ・クラスボックス系のアイコン
		case SHARED_DRIVE_PARENT:
		case CRBOX:
		case CRBOX_YEAR:
		case CRBOX_OLD:
		{
			resid = R.drawable.design1_tree_thumb_driveall ;
			resid2 = R.drawable.design1_tree_thumb_driveall_select ;

			break ;
		}

		// ドライブアイコン
		case SHARED_DRIVE:
		{
			resid = R.drawable.design1_tree_thumb_drive ;
			resid2 = R.drawable.design1_tree_thumb_drive_select ;

			break ;
		}

		case CRBOX_CLASS:
		{
			// A class box drive uses the own-drive icon only when member editing is available and
			// the current user administers that drive; otherwise it uses the ordinary drive icon.
			if ( NtFeatureManager.getInstance().isAvailable( NtFeature.EditClassBoxMember ) &&
				 DvmDriveManager.getInstance().getDriveById( driveId ).isAdmin() )
			{
				resid = R.drawable.design1_tree_thumb_mydrive ;
				resid2 = R.drawable.design1_tree_thumb_mydrive_select ;
			}
			else
			{
				resid = R.drawable.design1_tree_thumb_drive ;
				resid2 = R.drawable.design1_tree_thumb_drive_select ;
			}

			break ;
		}

		// 招待されたドライブのアイコン
		case SHARED_DRIVE_INVITED:
		{
			resid = R.drawable.design1_tree_thumb_drive_invited ;
			resid2 = R.drawable.design1_tree_thumb_drive_invited_select ;

			break ;
		}

		case ALL_NOTE:
		{
			resid = R.drawable.cabinet_tree_thumb_all ;
			resid2 = R.drawable.cabinet_tree_thumb_all_select ;

			break ;
		}

		case RECYCLE_BIN:
		{
			// The trash icon is chosen by searching the drive's trash; a failed search counts as
			// not empty, so the full-trash icon appears.
			if ( isTrashEmpty( driveId ) )
			{
				resid = R.drawable.cabinet_tree_trash_empty ;
				resid2 = R.drawable.cabinet_tree_trash_empty_select ;
			}
			else
			{
				resid = R.drawable.cabinet_tree_trash ;
				resid2 = R.drawable.cabinet_tree_trash_select ;
			}
			break ;
		}

		case TEMPLATE:
		{
			resid = R.drawable.cabinet_tree_thumb_template ;
			resid2 = R.drawable.cabinet_tree_thumb_template_select ;

			break ;
		}

		case COPIED_SHARE:
		{
			resid = R.drawable.cabinet_tree_thumb_copiedshare ;
			resid2 = R.drawable.cabinet_tree_thumb_copiedshare_select ;

			break;
		}

		// その他のフォルダアイコン
		default:
		{
			isDefault = true ;
			break ;
		}

	} // switch()

	if ( isDefault )
	{
			resid = R.drawable.cabinet_tree_thumb_folder ;
			resid2 = R.drawable.cabinet_tree_thumb_folder_select ;
	}

	return new Pair<Integer, Integer>(resid, resid2) ;

} // getFolderTreeIconResourceId()


/**
 * Attaches the item click and long-press listeners before handing the adapter to the tree;
 * reinitalize calls this again after each rebuild.
 */
private void setAdapter(final TreeView treeView)
{
	treeView.setOnTreeItemClickListener(new TreeView.OnTreeItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, Object target, int position) {
			onItemClickCore(view, (CabinetTreeItem)target, position);
		}
	});

	// 長押しで選択してコンテキストメニューを表示する。
	treeView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tree's long-press handler first selects the item when it is not already current
			// and then always opens its context menu, unlike the row's own long-press listener,
			// which does one or the other.
			CabinetTreeItem item = _adapter.getTarget(position);
			if (FolderTreeViewFragment.getCurrentFolder().equals( item ) == false)
			{
				onItemClickCore(view, item, position);
			}
			showItemContextMenu( view, item );
			return true;
		}
	});

	treeView.setTreeAdapter(_adapter);

} // setAdapter()



/**
 * The count is read when the recycle bin row is built and reset to zero when that row is tapped.
 */
public static void setDeletedNoteCount( int count )
{
	_deletedNoteCount = count;

} // setDeletedNoteCount()


/////////////////////////////////////////////////////////////////////

/********************************************************
 * onItemClickCore
 ********************************************************/
private void onItemClickCore(View view, final CabinetTreeItem folderInfo, int position)
{
	// The previous folder is captured before setSelectedFolder changes it, so a drive change can
	// be detected below.
	CabinetTreeItem previousFolderInfo = getCurrentFolder();
	// Tapping the recycle bin clears the stored count and the badge on its visible row, if the row
	// can be found.
	if (folderInfo != null && folderInfo.getType() == CabinetTreeItem.Type.RECYCLE_BIN)
	{
		_deletedNoteCount = 0;
		View treeview = this._adapter.getItemView(folderInfo);
		if (treeview != null)
		{
			TreeIconView imageView = (TreeIconView)treeview.findViewWithTag(ICON_IMAGE_TAG);
			imageView.setNoteCount(0);
		}
	}

	// Selection can fail only on tablet-size screens, and then nothing else happens: no drive
	// check, no waiting state and no listener call.
	if (!setSelectedFolder(folderInfo))
	{
		return;
	}

	if (folderInfo.needUpdateDrive())
	{
		String previousDrive = null;
		if (previousFolderInfo != null)
		{
			previousDrive = previousFolderInfo.getDriveId();
		}
		String currentDrive = folderInfo.getDriveId();

		// The drive check runs when the drive id changes from one value to another or from null to
		// a value; && binds tighter than ||. For example, previous null and current d1 triggers
		// it, while d1 to null or null to null does not.
		if (previousDrive != null && previousDrive.equals(currentDrive) == false || previousDrive == null && currentDrive != null)
		{
			MainActivity.checkCurrentDriveUpdate(currentDrive);
		}
	}

	// The note list fragment, if present, shows its waiting state for the whole listener call.
	Fragment noteListFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.cabinet_node_view);

	final NoteListViewFragment waitingFragment = (noteListFrag instanceof NoteListViewFragment) ? (NoteListViewFragment)noteListFrag : null;

	if (waitingFragment != null)
	{
		waitingFragment.beginWaiting();
	}

	// The host's folder listener is called inside a runnable given to safeRunOnUIThreadAsync with
	// delay 0, and endWaiting follows in the same runnable so the waiting state ends only after
	// the listener returns.
	CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
		@Override
		public void run() {

			_folderClickListener.onFolderItemClick(folderInfo);

			if (waitingFragment != null)
			{
				waitingFragment.endWaiting();
			}
		}}, 0);

} // onItemClickCore()


// フォルダツリーを必要に応じて作り直す
public void reinitalize()
{
	// Decides whether the root rows are stale and either rebuilds the adapter or keeps it and
	// reconciles the current folder.
	DvmDriveManager manager = DvmDriveManager.getInstance() ;
	boolean isRebuildAdapter = false ;
	CabinetTreeItem item = null ;

	// 生徒の場合
	// 共有ドライブがあるのに共有ドライブ親フォルダがないとき　または
	// 共有ドライブがないのに共有ドライブ親フォルダがあるとき　作り直す
	if ( !ScSchoolManager.sharedInstance().isTeacher() )
	{
		List<DvmDriveBean> drives = manager.getDrivesByGroupId( null, true, true ) ;
		item = getSharedDriveRoot() ;

		// For non-teachers, a rebuild is needed when having no drives does not match having no
		// parent row. For example, no drives and no parent row agree, so nothing changes, while
		// two drives and no parent row force a rebuild. Teachers always have the parent row, so
		// they skip this check.
		if ( (drives == null || drives.size() == 0) != (item == null) )
			isRebuildAdapter = true ;
	}

	if ( !isRebuildAdapter )
	{
		// Uses the same past class box rule as initAdapter and rebuilds when the rule and the
		// presence of that root disagree.
		List<DvmDriveGroupBean> driveGroupList = manager.getDriveGroupAllWithOrderAscending( true, false ) ;
		CabinetTreeItem oldCRBoxRootItem = getCRBoxOldRoot() ;

		boolean isExistOldCRBox = false ;
		String activeGroupId = CabinetUtils.getActiveGroupId() ;

		if ( driveGroupList == null || driveGroupList.size() == 0 )
		{
			isExistOldCRBox = false ;
		}
		else
		{
			if ( driveGroupList.size() == 1 )
			{
				DvmDriveGroupBean driveGroup = driveGroupList.get(0) ;
				if ( driveGroup != null && CabinetTreeItem.equalsString( driveGroup.getGroupId(), activeGroupId ) )
					isExistOldCRBox = false ;
				else
					isExistOldCRBox = true ;
			}
			else
				isExistOldCRBox = true ;
		}

		// 過去クラスボックスの表示有無とデータの有無が食い違うとき作り直す
		if ( ( oldCRBoxRootItem != null )
				!= isExistOldCRBox )
		{
			isRebuildAdapter = true ;
		}

		// クラスボックスがない　またはアクティブなグループが変わったとき作り直す
		CabinetTreeItem crBoxRoot = getCRBoxRoot() ;
		// A missing class box root, or one whose group differs from the active group, also forces
		// a rebuild, which recreates CRBOX_FOLDER_INFO for the new group.
		if ( crBoxRoot == null || !CabinetTreeItem.equalsString( crBoxRoot.getGroupId(), activeGroupId ) )
			isRebuildAdapter = true ;

	}

	// After a rebuild the new adapter is attached to the tree at once; correctCurrent is not
	// called on this path.
	if ( isRebuildAdapter )
	{
		initAdapter();
		setAdapter( this._treeView ) ;
	}

	else
	{
		// Any invited drive expands the shared-drive parent so that invited drives are visible.
		List<DvmInvitedDriveBean> invitedDrives = manager.getInvitedDriveList() ;
		if ( invitedDrives != null && invitedDrives.size() > 0 )
		{
			_adapter.expand( getSharedDriveRoot() );
		}

		// Reconciles the kept adapter with the data, including any pending after-sync drive
		// activation.
		correctCurrent( this._activity, this._folderClickListener, this._treeView ) ;
	}

} // reinitialize()


// 指定フォルダまでの親を展開して選択状態にする
public void updateSelectedFolder(final CabinetTreeItem folderInfo, boolean isOpen )
{
	// Expands every ancestor of the folder, then selects it; folderInfo must not be null because
	// its type is read at once.
	CabinetTreeItem item = null;
	CabinetTreeItem.Type type = folderInfo.getType();
	switch(type)
	{
		// A past school-year row needs only the past class box root expanded.
		case CRBOX_YEAR:
		{
			this._adapter.expand( CRBOXOLD_FOLDER_INFO );
		}
		break;

		case CRBOX_CLASS:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		{
			// A drive row with a group is expanded under the active class box when its group is
			// active; otherwise it is expanded under the past class box root and its year row. A
			// drive without a group is expanded under the shared-drive parent.
			String groupId = folderInfo.getGroupId();

			if ( groupId != null )
			{
				String activeGroupId = CabinetUtils.getActiveGroupId() ;
				if ( activeGroupId != null )
				{
					// 現在のクラスボックス
					if ( groupId.equals( activeGroupId ) )
					{
						this._adapter.expand( CRBOX_FOLDER_INFO );
					}

					// 過去のクラスボックス
					else
					{
						this._adapter.expand( CRBOXOLD_FOLDER_INFO );

						DvmDriveManager manager = DvmDriveManager.getInstance() ;
						String groupName = manager.getGroupNameByGroupId( groupId ) ;

						// A new year item is built from the group id and name and passed to expand
						// to stand for that row.
						CabinetTreeItem item2 = CabinetTreeItem.createAsCRBoxYear( groupId, groupName );
						this._adapter.expand( item2 );
					}
				}

			}

			else
			{
				this._adapter.expand( SHARED_DRIVE_PARENT_FOLDER_INFO ) ;
			}

		}
		break;

		// A local folder is opened by expanding the local root and then each prefix of its tag
		// path.
		case LOCAL_FOLDER:
		{
			this._adapter.expand( CABINET_ROOT_FOLDER_INFO );
			ArrayList<Object> tagNameList = CabinetUtils.getTagNameList( folderInfo.getAbsPath() );
			int size = tagNameList.size();
			for(int i = 0; i < size ; i++)
			{
				// For tags A, B and C, the loop expands A, then A/B, and A/B/C only when isOpen is
				// true, so the folder itself is expanded only on request.
				boolean isLastIndex = (size - 1 == i) ;

				// 最後のフォルダは isOpen のときだけ展開
				if ( !isLastIndex || isOpen )
				{
					CabinetTreeItem parent = CabinetTreeItem.createAsFolder( CabinetUtils.createAbsPath( tagNameList.subList( 0, i + 1) ),  null);
					this._adapter.expand( parent );
				}
			}

		}
		break;

		// A drive folder's drive row is located the same way as for drive rows above, but the
		// group comes from the drive manager instead of the item.
		case SHARED_DRIVE_FOLDER:
		{
			DvmDriveManager manager = DvmDriveManager.getInstance() ;

			String groupId = manager.getGroupIdFromDriveId( folderInfo.getDriveId() );

			if ( groupId != null )
			{
				String activeGroupId = CabinetUtils.getActiveGroupId() ;
				if ( activeGroupId != null )
				{
					// 現在のクラスボックス
					if ( groupId.equals( activeGroupId ) )
					{
						this._adapter.expand( CRBOX_FOLDER_INFO );
					}

					// 過去のクラスボックス
					else
					{
						this._adapter.expand( CRBOXOLD_FOLDER_INFO );

						String groupName = manager.getGroupNameByGroupId( groupId ) ;
						item = CabinetTreeItem.createAsCRBoxYear( groupId, groupName ) ;
						this._adapter.expand( item );
					}
				}

			}

			else
			{
				this._adapter.expand( SHARED_DRIVE_PARENT_FOLDER_INFO ) ;
			}

			// The drive row and tag ancestors are expanded only when isOpen is true. For tags t0,
			// t1 and t2: i=0 expands the drive row, i=1 expands folder t0 and i=2 expands folder
			// t0/t1, so the folder itself stays collapsed.
			if ( isOpen )
			{
				List<String> tags = folderInfo.getTags() ;
				int size = tags.size() ;
				String driveId = folderInfo.getDriveId() ;
				String groupOfDriveId = manager.getGroupIdFromDriveId( driveId ) ;

				for(int i = 0; i < size ; i++)
				{
					// The first step expands the drive row, built as a class box drive when the
					// drive belongs to a group and as a shared drive otherwise.
					if ( i == 0 )
					{
						// クラスボックス
						if ( groupOfDriveId != null )
						{
							item = CabinetTreeItem.createAsCRBoxClass( driveId, groupOfDriveId ) ;
							this._adapter.expand( item ) ;
						}

						// 共有ドライブ
						else
						{
							item = CabinetTreeItem.createAsSharedDrive( driveId ) ;
							this._adapter.expand( item ) ;
						}

					}

					else
					{
						item = CabinetTreeItem.createAsFolder( SdUtils.pathFromTags( tags.subList( 0, i ) ), driveId ) ;
						this._adapter.expand( item ) ;
					}

				}

			}

		}
		break;

		default:
			break;

	} // switch

	// The folder is selected and the current folder updated before the adapter refreshes its state
	// for it.
	this.setSelectedFolder(folderInfo);
	this._adapter.updateState(folderInfo);

} // updateSelectedFolder()


/**
 * Reads the static current folder, which starts at the local root and is shared by all instances.
 */
public static CabinetTreeItem getCurrentFolder()
{
	return _currentItem;

} // getCurrentFolder()


/**
 * Does nothing without an activity, for a null folder, or for a folder equal to the current one.
 */
public static void setCurrentFolder( FragmentActivity activity, CabinetTreeItem folderInfo )
{
	if ( activity == null )
		return ;

	// A real change cancels any pending after-sync activation, lifts the search condition, and
	// records the new drive and tag path through CabinetUtils.
	if ( folderInfo != null && !folderInfo.equals(_currentItem))
	{
		setItemActivatingAfterSync( null );
		_currentItem = folderInfo;

		MainActivity.liftSearchCondition( activity ) ;

		CabinetUtils.setCurrentDrive(folderInfo.getDriveId());
		CabinetUtils.setCurrentFolder(folderInfo.getTags());
	}

} // setCurrentFolder()


/**
 * Returns to the local root unconditionally, clearing the pending activation and the recorded
 * drive and folder, and resets the adapter's map when an adapter exists.
 */
public static void resetCurrentFolder()
{
	setItemActivatingAfterSync( null );
	_currentItem = CABINET_ROOT_FOLDER_INFO;
	CabinetUtils.setCurrentDrive(null);
	CabinetUtils.setCurrentFolder(null);

	if ( _adapter != null )
		_adapter.resetMap() ;

} // resetCurrentFolder()


/**
 * Builds a local path from a set of folder tag ids by walking down from the local root; null or
 * empty input passes null to createAbsPath.
 */
public static String searchFolderPath( ArrayList<Object> folderIds )
{
	// The ids are copied before the walk removes matches, so the caller's list is left untouched.
	ArrayList<Object> tagIds = null;
	if (folderIds != null && !folderIds.isEmpty())
	{
		tagIds = new ArrayList<Object>();
		// ドライブ内のフォルダリストを作成する。
		searchFolderPathRecursively(new ArrayList<Object>(folderIds), CABINET_ROOT_FOLDER_INFO, tagIds);
	}

	return CabinetUtils.createAbsPath(tagIds);

} // searchFolderPath()


// 子フォルダのうち最初に見つかったIDのフォルダをたどってパスを作る
private static void searchFolderPathRecursively(ArrayList<Object> folderIds, CabinetTreeItem parentFolder, ArrayList<Object> tagNames)
{
	// At each level the first child, in child order, whose tag id is among the remaining ids is
	// taken: its id is recorded and removed, and the walk descends into it. For example, if the
	// root's children are P with id y and Q with id x, P is taken first and the search continues
	// for x among P's children.
	List<CabinetTreeItem> children = parentFolder.getChildren();
	childLoop:
	for (CabinetTreeItem folderInfo : children)
	{
		for(Object id : folderIds)
		{
			if (id.equals(folderInfo.getTagId()))
			{
				tagNames.add( id );
				// Removing from the list being iterated is followed at once by the recursive call
				// and a break out of both loops, so iteration over the changed list never resumes.
				folderIds.remove( id );

				searchFolderPathRecursively(folderIds, folderInfo, tagNames);
				break childLoop;
			}
		}
	}
} // searchFolderPathRecursively()


/**
 * Runs only when an adapter exists: it refreshes the adapter, moves to a drive waiting to be
 * activated after a sync, then makes sure the resulting folder is still present and scrolls the
 * tree to it.
 */
public static void correctCurrent( FragmentActivity activity, OnFolderClickListener folderClickListener, TreeView treeView )
{
	if ( _adapter != null )
	{
		// The adapter is reinitialized before any lookup below, so searches see the current data.
		_adapter.reinitialize() ;

		CabinetTreeItem targetItem = null;

		// A pending drive id is handled here but is cleared only through
		// setItemActivatingAfterSync, which setCurrentFolder calls when the folder actually
		// changes.
		if ( _driveIdActivatingAfterSync != null )
		{
			CabinetTreeItem item = getCurrentFolder() ;
			String activatingDriveId = _driveIdActivatingAfterSync ;

			// 共有ドライブ
			if ( DvmDriveManager.getInstance().getGroupIdFromDriveId( _driveIdActivatingAfterSync ) == null )
			{
				// For a drive with no group, the current folder is replaced by the drive's root
				// unless it is already a shared drive row; getShareDriveRoot returns the parent
				// root, not the drive row.
				if ( item.getType() != CabinetTreeItem.Type.SHARED_DRIVE &&
					 item.getType() != CabinetTreeItem.Type.SHARED_DRIVE_OWN )
				{
					// ドライブのルートに飛ぶ
					item = getShareDriveRoot( _driveIdActivatingAfterSync ) ;
					setCurrentFolder( activity, item ) ;
				}
			}

			// クラスボックス
			else
			{
				// For a class box drive, the same replacement happens unless the current folder is
				// already a class box drive row.
				if ( item.getType() != CabinetTreeItem.Type.CRBOX_CLASS )
				{
					item = getShareDriveRoot( _driveIdActivatingAfterSync ) ;
					setCurrentFolder( activity, item ) ;
				}
			}

			// The chosen root is expanded so that the drive's own row becomes an adapter item and
			// can be found by drive id below.
			if ( !_adapter.isExpanded(item) )
				_adapter.expand(item) ;

			// The target becomes the first adapter item carrying the pending drive id, if any.
			targetItem = findItemByDriveId( _adapter, activatingDriveId ) ;

			// The message is formatted with the drive's label, shown once and cleared; when no
			// item is found it is kept for a later call.
			if ( _messageAfterSync != null && targetItem != null )
			{
				String message = String.format( _messageAfterSync, targetItem.getLabelName() ) ;
				CmUtils.confirmDialog( activity, message, null, null );
				_messageAfterSync = null ;
			}

		}

		// Without an activated drive, the current folder is the one checked for existence.
		targetItem = ( targetItem == null ? _currentItem : targetItem ) ;
		correctCurrentIfNotExists( activity, targetItem, folderClickListener );

		// The tree is scrolled to the target's position after any reselection.
		if ( treeView != null )
			treeView.setSelection(_adapter.getPosition(targetItem));

		// The one-shot flag set in onResume expands the current item and is then cleared.
		if ( _isActivateAfterLoginAndSync )
		{
			_adapter.expand( _currentItem ) ;
			_isActivateAfterLoginAndSync = false ;
		}

	}

} // correctCurrent()


// アダプタに存在しないフォルダの場合は　存在するフォルダまでさかのぼって選択し直す
private static void correctCurrentIfNotExists(FragmentActivity activity, CabinetTreeItem item, OnFolderClickListener folderClickListener)
{
	// Walks upward until it reaches an item present in the adapter or an item whose data still
	// exists; a null item starts from the local root, and the local root itself ends the walk even
	// when it is not listed.
	if(item == null)
	{
		item = CABINET_ROOT_FOLDER_INFO;
	}

	int size = _adapter.getCount();
	CabinetTreeItem refrenceFolderItem = null;

	// adapterでみつかった
	for(int i = 0 ; i < size ; i++)
	{
		refrenceFolderItem = _adapter.getItem(i);
		if(refrenceFolderItem != null &&
		   refrenceFolderItem.equals(item))
		{
			// A found item is reselected only when it differs from the current folder; the
			// listener is told before the current folder and the adapter selection are updated.
			if (item.equals(_currentItem) == false)
			{
				folderClickListener.onFolderItemClick(item);
				setCurrentFolder( activity, item ) ;
				_adapter.setSelectedItem(item);
			}
			return;
		}
	}

	// adapterでみつからなかった
	if (item.equals(CABINET_ROOT_FOLDER_INFO))
	{
		return;
	}
	else if (item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED)
	{
		// 同じドライブの共有ドライブ項目があればそれを選択する
		int driveCount = _adapter.getCount() ;

		// An invited drive that is no longer listed is replaced by the shared drive row with the
		// same drive id, if one exists; otherwise the walk continues with the type checks.
		for(int i = 0 ; i < driveCount ; i++)
		{
			refrenceFolderItem = _adapter.getItem(i) ;
			if (refrenceFolderItem != null &&
				refrenceFolderItem.getType() == CabinetTreeItem.Type.SHARED_DRIVE &&
				refrenceFolderItem.getDriveId().equals(item.getDriveId()))
			{
				correctCurrentIfNotExists(activity, refrenceFolderItem, folderClickListener );
				return;
			}
		}
	}

	// The checks below stop the walk, leaving the current folder as it is, when the item's data
	// still exists even though its row is not listed, for example because its parent is collapsed.
	CabinetTreeItem.Type type = item.getType() ;

	// A local folder that still exists in local storage is kept.
	if ( type == CabinetTreeItem.Type.LOCAL_FOLDER )
	{
		SdDriveDocumentManager ddManager = DvmUtil.sdDocumentManager( null ) ;
		if ( ddManager != null &&
			 ddManager.existsFolder( item.getAbsPath() ) )
		{
			return ;
		}
	}
	else if ( type == CabinetTreeItem.Type.CRBOX_YEAR )
	{
		// A past year row is kept while its group still has a non-empty name.
		String groupId = item.getGroupId() ;
		String groupName = DvmDriveManager.getInstance().getGroupNameByGroupId( groupId ) ;

		if ( groupName != null && groupName.length() > 0 )
			return ;
	}
	else if ( type == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER ||
			  type == CabinetTreeItem.Type.CRBOX_CLASS ||
			  type == CabinetTreeItem.Type.SHARED_DRIVE ||
			  type == CabinetTreeItem.Type.SHARED_DRIVE_OWN )
	{
		// For drive rows and drive folders, the drive is first looked up among the drives of its
		// group.
		String driveId = item.getDriveId() ;
		DvmDriveManager manager = DvmDriveManager.getInstance() ;
		String groupId = manager.getGroupIdFromDriveId(driveId) ;

		DvmDriveBean currentDriveBean = null ;
		List<DvmDriveBean> allDrives = manager.getDrivesByGroupId( groupId, true, true ) ;
		for ( DvmDriveBean driveBean : allDrives )
		{
			if ( driveId.equals(driveBean.getDriveId()) )
			{
				currentDriveBean = manager.getDriveById(driveId) ;
				if ( currentDriveBean != null )
					break ;
			}

		}

		// ドライブが存在する場合
		if ( currentDriveBean != null )
		{
			// When the drive exists, a drive row is kept, and a drive folder is kept if it exists
			// or else replaced by its parent; without a document manager the code falls through to
			// reselecting the drive's root.
			if ( type != CabinetTreeItem.Type.SHARED_DRIVE_FOLDER )
				return ;

			SdDriveDocumentManager ddManager = DvmUtil.sdDocumentManager( driveId ) ;
			if ( ddManager != null )
			{
				if ( ddManager.existsFolder( item.getAbsPath() ) )
					return ;

				correctCurrentIfNotExists( activity, item.getParent(), folderClickListener );
				return ;
			}
		}

		// ドライブのルート項目を選択し直す
		CabinetTreeItem.Type rootType = CabinetTreeItem.Type.SHARED_DRIVE_PARENT ;
		// The root to fall back to is the shared-drive parent, the active class box, or a past
		// year row, depending on the drive's group and the active group.
		if ( groupId != null )
		{
			String activeGroupId = CabinetUtils.getActiveGroupId() ;
			if ( activeGroupId != null )
			{
				if ( groupId.equals( activeGroupId ) )
					rootType = CabinetTreeItem.Type.CRBOX ;
				else
					rootType = CabinetTreeItem.Type.CRBOX_YEAR ;
			}
		}

		// Only the first adapter item of the root type is considered: it is reselected when it is
		// the shared-drive parent or its group matches, and the method returns either way; when no
		// item of that type is listed, the walk continues with the item's parent.
		int rootCount = _adapter.getCount() ;
		for ( int i = 0 ; i < rootCount ; i++ )
		{
			refrenceFolderItem = _adapter.getItem(i) ;
			if ( refrenceFolderItem.getType() == rootType )
			{
				if ( rootType == CabinetTreeItem.Type.SHARED_DRIVE_PARENT ||
					 refrenceFolderItem.getGroupId() != null && groupId.equals( refrenceFolderItem.getGroupId() ) )
				{
					correctCurrentIfNotExists( activity, refrenceFolderItem, folderClickListener );
				}
				return ;
			}
		}
	}

	// 親フォルダで選択し直す
	correctCurrentIfNotExists( activity, item.getParent(), folderClickListener );

} // correctCurrentIfNotExists()


// 同期後に選択するドライブIDのセッティング
public static void setItemActivatingAfterSync( String itemId )
{
	// Stores the drive id that correctCurrent will move to; null cancels it.
	_driveIdActivatingAfterSync = itemId ;

} // setItemActivatingAfterSync()


/**
 * Returns the first item in the static _adapter whose drive id equals the target, or null for a
 * null target or no match.
 */
private static CabinetTreeItem findItemByDriveId( TreeAdapter<CabinetTreeItem> adapter, String targetDriveId )
{
	if ( targetDriveId == null )
		return null ;

	int size = _adapter.getCount();
	CabinetTreeItem refrenceFolderItem = null;

	for(int i = 0 ; i < size ; i++)
	{
		refrenceFolderItem = _adapter.getItem(i);
		if ( targetDriveId.equals(refrenceFolderItem.getDriveId()) )
		{
			return refrenceFolderItem ;
		}

	}

	return null ;

} // findItemByDriveId()


/**
 * Selects the item in the adapter and updates the static current folder through safeRunOnUIThread;
 * it returns false only when the adapter refuses the selection on a tablet-size screen.
 */
public boolean setSelectedFolder(final CabinetTreeItem selected)
{
	boolean isTablet = CmUtils.isTabletSize( this.getActivity() ) ;

	// On smaller screens a refused selection is ignored and the current folder is still updated,
	// so the note list can follow a folder that has no row.
	if (!_adapter.setSelectedItem(selected))
	{
		if ( isTablet )
			return false;
	}

	CmTaskManager.getInstance().safeRunOnUIThread( new Runnable()
	{
		@Override
		public void run()
		{
			setCurrentFolder( FolderTreeViewFragment.this._activity, selected ) ;
		}

	}) ;

	return true;

} // setSelectedFolder()

//----------

private void onClickArrowView( final CabinetTreeItem content )
{
	// Toggles the row's expansion; it does not change the current folder.
	this._adapter.toggleExpand( content ) ;

} // onClickArrow()

//----------

static boolean isTrashEmpty( String driveId )
{
	// Counts the documents in the drive's trash using a search condition limited to the trash
	// domain; true only when none are found.
	boolean trashEmpty = false;
	try {
		DvmDocumentManager dvmDocManager = DvmDriveManager.getInstance().getDvmDocumentManager( driveId ) ;
		DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions() ;
		conditions.setSearchDomainMask( DvmDocumentSearchConditions.SearchDomainMask.Trash ) ;
		trashEmpty = (dvmDocManager.getDocumentIDs( null, conditions ).size() == 0) ? true : false;
	}
	catch (Exception e)
	{
		CmLog.error( e, "[FolderTreeViewFragment] :: isTrashEmpty" ) ;
		// Any exception is logged and reported as a non-empty trash.
		return false;
	}

	return trashEmpty;

} // isTrashEmpty()

//----------

private void showItemContextMenu( View view, CabinetTreeItem item )
{
	// Builds the long-press menu for one item from its type, the user's role and the enabled
	// features, and shows it at the row's on-screen rectangle through MainActivity.
	final CabinetTreeItem.Type type = item.getType() ;

	// Types with these ordinals get no menu; ordinals 10 and 13 get only the display settings
	// entry, and only for teachers.
	switch ( type.ordinal() )
	{
		// コンテキストメニューを出さない種別
		case 1:
		case 2:
		case 3:
		case 5:
		case 9:
		case 12:
		case 15:
		{
			return ;
		}

		// 教師のみ表示設定メニューを出す
		case 10:
		case 13:
		{
			if ( ScSchoolManager.sharedInstance().isTeacher() )
			{
				ArrayList<UiMenuItem> uiMenuItems = new ArrayList<UiMenuItem>() ;
				uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_SHARE_DRIVE_DISPLAY_SETTINGS,
												  item, R.string.CABINET_VISIBLE_SELECT_CONTEXTMENU ) ) ;

				Rect rect = new Rect( 0, 0, 0, 0 ) ;
				view.getGlobalVisibleRect( rect );

				if (this._activity instanceof MainActivity)
				{
					((MainActivity)this._activity).ShowContextMenu( uiMenuItems, this, rect ) ;
				}
			}
			return ;
		}
	}

	// A non-null group id means the item lies in a class box drive; students may create or rename
	// folders only outside such drives.
	String itemGroupId = CabinetUtils.getDriveGroupId( item.getDriveId() ) ;
	ArrayList<UiMenuItem> uiMenuItems = new ArrayList<UiMenuItem>() ;

	// -----------
	// 生徒のときはクラスボックス内のフォルダなら 新規フォルダの作成を禁止
	if ( ( ScSchoolManager.sharedInstance().isTeacher() || itemGroupId == null ) &&
		 CabinetCommandManager.isEnableMakeFolder( item ) )
	{
		// Folder creation also needs CabinetCommandManager to allow it for this item.
		uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_CREATE_FOLDER,
										  item, R.string.Cabinet_ContextMenu_CreateFolder) ) ;
	}

	// -----------

	switch ( type )
	{
		// Drive rows always get the member list; drive rename and delete are gathered separately
		// and added as one submenu only when at least one applies.
		case CRBOX_CLASS:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		{
			uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_DRIVE_MEMBER,
												item, R.string.CabinetSdContextMenu_MemberList ) ) ;

			ArrayList<UiMenuItem> driveItems = new ArrayList<UiMenuItem>() ;
			DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById( item.getDriveId() ) ;
			// Rename and delete are offered on ordinary drives only to teachers who administer the
			// drive.
			if ( drive.isAdmin() && type != CabinetTreeItem.Type.CRBOX_CLASS && ScSchoolManager.sharedInstance().isTeacher() )
			{
				driveItems.add( new UiMenuItem( PopupCommand.CABINET_RENAME_DRIVE,
												 item, R.string.CabinetSdContextMenu_EditDriveName ) ) ;

				driveItems.add( new UiMenuItem( PopupCommand.CABINET_DELETE_DRIVE,
											    item, R.string.CabinetSdContextMenu_DeleteDrive ) ) ;
			}

			if ( type == CabinetTreeItem.Type.CRBOX_CLASS )
			{
				boolean isTeacher = false ;
				// For class box drives, rename depends on the admin flag in the stored user
				// settings instead of the school manager's teacher check; with no stored user info
				// it is not offered.
				CsDCUserInfoSettings userSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings() ;
				CsDCUserInfo userInfo = userSettings.getUserInfo() ;

				if ( userInfo != null )
					isTeacher = userInfo.isAdmin ;

				if ( isTeacher )
				{
					driveItems.add( new UiMenuItem( PopupCommand.CABINET_RENAME_DRIVE,
													 item, R.string.CabinetSdContextMenu_EditDriveName ) ) ;
				}

			}

			if ( !driveItems.isEmpty() )
			{
				uiMenuItems.add( new UiMenuItem( driveItems, R.string.CabinetSdContextMenu_DriveOperations, 0, 0 ) ) ;
			}

			break ;

		}
	}

	// -----------

	switch ( type )
	{
		// ドライブ内のフォルダとローカルフォルダ
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER:
		{
			// Folder rename follows the same rule as folder creation.
			if ( ( ScSchoolManager.sharedInstance().isTeacher() || itemGroupId == null ) &&
				 CabinetCommandManager.isEnableMakeFolder( item ) )
			{
			uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_FOLDER_NAME_SETTING,
												   item, R.string.Folder_Name_Setting_Menu ) ) ;
			}

			// 生徒はドライブ内のフォルダを削除できない
			if ( ScSchoolManager.sharedInstance().isTeacher() || item.getDriveId() == null )
			{
				// Teachers can delete any folder, and other users only folders outside any drive.
				uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_DELETE_FOLDER,
												  item, R.string.Cabinet_ContextMenu_Delete) ) ;
			}
		}

	} // switch()

	// --------

	switch ( type )
	{
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER:
		{
			// Export requires the export feature, requires that sending by file is not disabled,
			// and requires that the folder contains at least one note of the given MIME type.
			if ( NtFeatureManager.getInstance().isAvailable( NtFeature.CabinetExport ) &&
				!NtFeatureManager.getInstance().isAvailable( NtFeature.AppUnavailableSendByFile )  )
			{
				boolean isExist = item.existNote( "application/vnd.zenvitec.model.atdoc" ) ;
				if ( isExist )
				{
					uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_EXPORT_NOTES,
													  item, R.string.Menu_ExportNote ) ) ;
				}

			}

		}
	}

	// -----------

	switch ( type )
	{
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
		{
			// Import is offered only for local folders and the local root, and only with the
			// export feature available.
			if ( NtFeatureManager.getInstance().isAvailable( NtFeature.CabinetExport ) )
				uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_IMPORT_NOTES,
												  item, R.string.Menu_ImportNote ) ) ;

		}
	}

	// -----------

	if( ShortcutManager.isWidgetExist() )
	{
		// When a widget exists, the entry toggles: it offers removal if the folder's path is
		// already in the widget and adding otherwise.
		if( ShortcutManager.isInWidget( "Folder", item.getAbsPath() ) )
		{
			uiMenuItems.add( new UiMenuItem( PopupCommand.WIDGET_REMOVE, item, R.string.ContextMenu_RemoveFromWidget ) );
		}
		else
		{
			uiMenuItems.add( new UiMenuItem( PopupCommand.WIDGET_ADD, item, R.string.ContextMenu_AddToWidget ) );
		}
	}

	// -----------

	Rect rect = new Rect( 0, 0, 0, 0 ) ;
	// The menu is anchored to the row's visible rectangle in screen coordinates.
	view.getGlobalVisibleRect( rect );

	if (this._activity instanceof MainActivity)
	{
		((MainActivity)this._activity).ShowContextMenu( uiMenuItems, this, rect ) ;
	}

	return;

} // showItemContextMenu()


/**
 * Receives the command chosen from any menu this fragment opened; each case acts only when the
 * argument has the type that case expects and otherwise does nothing.
 */
@Override
public void onSelect(View parentView, Object command, Object arg)
{
	FragmentActivity activity = FolderTreeViewFragment.this._activity ;

	switch ((PopupCommand)command)
	{
		case CABINET_CREATE_FOLDER:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.createNewFolder( activity, (CabinetTreeItem)arg, this._folderChangeEventListener );
			}
			break;
		}

		case CABINET_FOLDER_NAME_SETTING:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.renameFolder( activity, (CabinetTreeItem)arg, this._folderChangeEventListener );
			}
			break;
		}

		case CABINET_DELETE_FOLDER:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.deleteFolder( activity, (CabinetTreeItem)arg, this._folderChangeEventListener ) ;
			}
			break;
		}

		case CABINET_MOVE_FOLDER:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.moveFolderForContextmenu( ((CabinetTreeItem)arg) );
			}
			break;
		}

		case CABINET_IMPORT_NOTES:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.importNotes( activity, (CabinetTreeItem)arg );
			}
			break;
		}

		case CABINET_EXPORT_NOTES:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.exportNotes( activity, (CabinetTreeItem)arg ) ;
			}
			break;
		}

		case TREE_MOVE_FOLDER:
		{
			if (arg instanceof DragContextMenuParam)
			{
				DragContextMenuParam parma = ((DragContextMenuParam)arg);
				// A dragged folder is marked for moving and then pasted into the target, with the
				// current folder passed as the third argument.
				MainActivity.moveFolderForContextmenu(parma._from );
				MainActivity.pasteForContextmenu( activity, parma._to, getCurrentFolder(), this._folderChangeEventListener );
			}
			break;
		}

		case CABINET_COPY_NOTE:
		{
			if (arg instanceof DragContextMenuParam2)
			{
				DragContextMenuParam2 param = ((DragContextMenuParam2)arg) ;

				// Notes are copied from the source folder's path and drive and then pasted into
				// the target; the move case below works the same way with a move in place of the
				// copy.
				NoteListViewFragment.copyNoteForContextmenu( param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId() );
				MainActivity.pasteForContextmenu( activity, param._to, param._from, this._folderChangeEventListener ) ;
			}
			break ;
		}

		case CABINET_DELIVER_NOTE:
		{
			if (arg instanceof DragContextMenuParam2)
			{
				DragContextMenuParam2 param = ((DragContextMenuParam2)arg) ;

				NoteListViewFragment frag = (NoteListViewFragment)this.getActivity().getSupportFragmentManager().findFragmentById( R.id.cabinet_node_view ) ;
				String fromDriveId = param._from.getDriveId() ;
				String toDriveId = param._to.getDriveId() ;
				List<String> tags = SdUtils.tagsFromPath( param._to.getAbsPath() ) ;
				// Delivery uses only the first note id; showDragContextMenuForNote offers delivery
				// only when a single note is dropped.
				String docId = param._fromDocIds.get(0);

				NoteListViewFragment.deliverNoteForContextmenu( activity, frag, fromDriveId, docId, toDriveId, tags );
			}
			break ;
		}

		case CABINET_MOVE_NOTE:
		{
			if (arg instanceof DragContextMenuParam2)
			{
				DragContextMenuParam2 param = ((DragContextMenuParam2)arg) ;

				NoteListViewFragment.moveNoteForContextmenu( param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId() );
				MainActivity.pasteForContextmenu( activity, param._to, param._from, this._folderChangeEventListener ) ;
			}
			break ;
		}

		case WIDGET_ADD:
		{
			if( arg instanceof CabinetTreeItem )
			{
				createShortcutInWidget( (CabinetTreeItem)arg );
			}
			break;
		}

		case WIDGET_REMOVE:
		{
			if( arg instanceof CabinetTreeItem )
			{
				removeShortcutFromWidget( (CabinetTreeItem)arg );
			}
			break ;
		}

		case CABINET_DRIVE_MEMBER:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.showDriveMember( activity, ((CabinetTreeItem)arg).getDriveId(), ((CabinetTreeItem)arg).getGroupId() ) ;
			}
			break ;
		}

		case CABINET_LEAVE_DRVIE:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.leaveDrive( activity, ((CabinetTreeItem)arg).getDriveId(), this._folderChangeEventListener ) ;
			}
			break ;
		}

		case CABINET_CHECK_DRIVE_USAGE:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.checkDriveUsage( activity, ((CabinetTreeItem)arg).getDriveId() ) ;
			}
			break ;
		}

		case CABINET_RENAME_DRIVE:
		{
			if (arg instanceof CabinetTreeItem)
			{
				CabinetTreeItem item = (CabinetTreeItem)arg ;

				// A drive with a group id is renamed as a class box, any other as an ordinary
				// drive.
				String groupId = item .getGroupId();
				String driveId = item .getDriveId();

				// クラスボックス
				if ( groupId != null )
					MainActivity.renameClassBox( activity, driveId, this._folderChangeEventListener );

				else
					MainActivity.renameDrive( activity, driveId, this._folderChangeEventListener ) ;
			}
			break ;
		}

		case CABINET_DELETE_DRIVE:
		{
			if (arg instanceof CabinetTreeItem)
			{
				MainActivity.deleteDrive( activity, ((CabinetTreeItem)arg).getDriveId(), this._folderChangeEventListener ) ;
			}
			break ;
		}

		case CABINET_SHARE_DRIVE_DISPLAY_SETTINGS:
		{
			if (arg instanceof CabinetTreeItem)
			{
				String groupId = ((CabinetTreeItem)arg ).getGroupId();
				MainActivity.driveDisplaySettings( activity, groupId ) ;
			}
			break ;
		}
		default:
			break;
	}
} // onSelect()

//----------

private void showDragContextMenuForFolder(View view, DragContextMenuParam parma)
{
	// ドロップ対象外の種別
	switch(parma._to.getType().ordinal())
	{
		// Rejects the same target ordinals as the folder drop handler.
		case 1:
		case 2:
		case 3:
		case 5:
		case 9:
		case 10:
		case 12:
		case 13:
			return ;
	}

	boolean isEnableMoveFolder = false ;
	// Teachers, and students with the class box editing feature, are governed by
	// CabinetCommandManager for the target; other students may move only between folders that are
	// both outside any drive.
	if ( ScSchoolManager.sharedInstance().isTeacher() || NtFeatureManager.getInstance().isAvailable( NtFeature.AppStudentEditClassboxNote ) )
		isEnableMoveFolder = CabinetCommandManager.isEnableMoveFolder( parma._to.getType(), parma._to.getDriveId() ) ;
	else
		isEnableMoveFolder = ( parma._to.getDriveId() == null && parma._from.getDriveId() == null ) ;

	// When the move is allowed, the menu holds the single move entry.
	if ( isEnableMoveFolder )
	{
		ArrayList<UiMenuItem> uiMenuItems = new ArrayList<UiMenuItem>();

		uiMenuItems.add(new UiMenuItem( PopupCommand.TREE_MOVE_FOLDER, parma, R.string.Cabinet_Folder_Move ));

		Rect rect = new Rect( 0, 0, 0, 0 ) ;
		view.getGlobalVisibleRect(rect) ;

		if (this._activity instanceof MainActivity)
		{
			((MainActivity)this._activity).ShowContextMenu( uiMenuItems, this, rect ) ;
		}
	}

} // showDragContextMenuForFolder()


//----------

private void showDragContextMenuForNote(View view, DragContextMenuParam2 parma, boolean isSameDrive )
{
	// ドロップ対象外の種別
	switch( parma._to.getType().ordinal() )
	{
		// Rejects the same target ordinals as the note drop handler, including 15.
		case 1:
		case 2:
		case 3:
		case 5:
		case 9:
		case 10:
		case 12:
		case 13:
		case 15:
			return ;
	}

	ArrayList<UiMenuItem> uiMenuItems = new ArrayList<UiMenuItem>();

	ScSchoolManager manager = ScSchoolManager.sharedInstance() ;
	// Students without the editing feature may copy only between local folders within the same
	// drive, or from a drive into a local folder across drives. For example, a note from drive d1
	// dropped on a local folder across drives can be copied, while one dropped from local into d1
	// cannot.
	boolean isEnableCopyNote = true ;

	// 機能のない生徒は　同一ドライブ内なら端末内フォルダ同士、別ドライブ間なら共有ドライブから端末内フォルダへのみコピー可能
	if ( !manager.isTeacher() && !NtFeatureManager.getInstance().isAvailable( NtFeature.AppStudentEditClassboxNote ) )
	{
		if ( isSameDrive )
			isEnableCopyNote = ( parma._to.getDriveId() == null && parma._from.getDriveId() == null ) ;
		else
			isEnableCopyNote = ( parma._to.getDriveId() == null && parma._from.getDriveId() != null ) ;
	}

		if ( isEnableCopyNote )
		{
			// Metadata is read for the first dragged note only, and it decides the copy and
			// deliver entries for all of them.
			DvmDocumentMetaDataBean md = DvmDriveManager.getInstance().getDvmDocumentManager( parma._from.getDriveId() ).getDocumentInfo( parma._fromDocIds.get(0) ) ;

			// 先生が1つのノートを別ドライブへドロップしたときは配付メニュー
			if ( manager.isTeacher() && parma._fromDocIds.size() == 1 && parma._to.getDriveId() != null && !isSameDrive && !md.isTemplate() )
			{
				// Teachers dropping a single non-template note onto a folder in another drive get
				// a deliver entry, labelled by whether the note has the share MIME type.
				if ( "application/vnd.zenvitec.model.atshare".equals( md.getContentsMimeType() ) )
				{
					uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_DELIVER_NOTE, parma,
													  R.string.MMJNT_LSTR_DELIVER_AS_ANOTHER_CLASS_NOTE ) );
				}
				else
				{
					uiMenuItems.add( new UiMenuItem( PopupCommand.CABINET_DELIVER_NOTE, parma,
													  R.string.MMJNT_LSTR_DELIVER_AS_CLASS_NOTE ) );
				}
			}

			// A note of the share MIME type can be copied, as a shortcut, only to another drive;
			// any other note gets a plain copy entry.
			if ( "application/vnd.zenvitec.model.atshare".equals( md.getContentsMimeType() ) )
			{
				// 異なるドライブへのみショートカットを作成できる
				if ( !isSameDrive )
				{
					uiMenuItems.add(new UiMenuItem( PopupCommand.CABINET_COPY_NOTE, parma,
													 R.string.MMJNT_LSTR_CREATE_SHORTCUT_FOR_SAME_CLASS_NOTE ));
				}
			}
			else
			{
				uiMenuItems.add(new UiMenuItem( PopupCommand.CABINET_COPY_NOTE, parma,
												 R.string.ContextMenu_Copy ));
			}

		} // if()

		// Moving is offered only within the same drive, and never from the ALL_NOTE view, which is
		// passed in as a different drive.
		if ( isSameDrive )
		{
			boolean isEnableMoveNote = true ;

			// Students without the feature may move only between local folders; students with it
			// may not move into a drive that belongs to a group.
			if ( !manager.isTeacher() && !NtFeatureManager.getInstance().isAvailable( NtFeature.AppStudentEditClassboxNote ) )
			{
				if ( parma._to.getDriveId() != null || parma._from.getDriveId() != null )
					isEnableMoveNote = false ;
			}
			else if ( !manager.isTeacher() )
			{
				// 生徒はクラスボックスへ移動できない
				DvmDriveBean driveBean = DvmDriveManager.getInstance().getDriveById( parma._to.getDriveId() ) ;
				if ( driveBean != null && driveBean.getGroupId() != null )
					isEnableMoveNote = false ;
			}

			if ( isEnableMoveNote )
				uiMenuItems.add(new UiMenuItem( PopupCommand.CABINET_MOVE_NOTE, parma, R.string.Cabinet_Folder_Move ));
		}

		// No menu is shown when no entry applies.
		if ( uiMenuItems.size() > 0 )
		{
			Rect rect = new Rect( 0, 0, 0, 0 ) ;
			view.getGlobalVisibleRect(rect) ;

			if (this._activity instanceof MainActivity)
			{
				((MainActivity)this._activity).ShowContextMenu( uiMenuItems, this, rect ) ;
			}
		}

} // showDragContextMenuForNote()

//----------

private static ArrayList<Object> getFoldersOrder(List<CabinetTreeItem> parentFolders, CabinetTreeItem fromFolder, CabinetTreeItem toFolder, int dropPosition)
{
	// Builds the sibling tag id order with the dragged folder inserted next to the target;
	// parentFolders must already exclude the dragged folder.
	ArrayList<Object> ret = new ArrayList<Object>();

	int siblingCount = parentFolders.size();
	for(int i = 0; i < siblingCount; i ++ )
	{
		CabinetTreeItem folder = parentFolders.get(i);
		if( folder.equals( toFolder ) )
		{
			// Zone 0 puts the dragged folder before the target and zone 2 after it. For example,
			// siblings A, B and C with D dropped in zone 2 of B give A, B, D, C.
			if (0 == dropPosition)
			{ // 上
				ret.add(fromFolder.getTagId());
				ret.add(folder.getTagId());
			}
			else if (2 == dropPosition)
			{ // 下
				ret.add(folder.getTagId());
				ret.add(fromFolder.getTagId());
			}
		}
		else
		{
			ret.add(folder.getTagId());
		}
	}

	return ret;

} // getFolderOrder();

// -----------

/**
 * フォルダの存在チェック
 */
public static boolean existsFolder(CabinetTreeItem item)
{
	// A null item counts as missing.
	if ( item == null )
		return false ;

	switch (item.getType()) {
	case LOCAL_FOLDER:
		return DvmUtil.sdDocumentManager( null ).existsFolder(item.getAbsPath());
	case SHARED_DRIVE_FOLDER:
	{
		// A drive folder exists only if its drive's document manager is found and reports the
		// path; with no manager the result is false.
		SdDriveDocumentManager manager = DvmDriveManager.getInstance().getDocumentManagerByDriveId(item.getDriveId());
		if ( manager != null )
			return manager.existsFolder(item.getAbsPath());
	}
	break;
	case SHARED_DRIVE:
	case SHARED_DRIVE_OWN:
	case SHARED_DRIVE_INVITED:
	{
		DvmDriveBean ret = DvmDriveManager.getInstance().getDriveById( item.getDriveId() );
		return (ret != null) ;
	}
	case ALL_NOTE:
	case LOCAL_ROOT:
	case SHARED_DRIVE_PARENT:
	case RECYCLE_BIN:
	case TEMPLATE:
	case CRBOX:
	case CRBOX_OLD:
	case CRBOX_YEAR:
	{
		// Fixed roots and past year rows always count as existing; any type not listed, such as a
		// class box drive, counts as missing.
		return true;
	}
	default:
		break;
	}

	return false;

} // existsFolder()

//----------

public static boolean hasShareDrive()
{
	// True when any of the three shared roots has at least one child; the class box check uses
	// whichever item initAdapter last assigned.
	if ( !SHARED_DRIVE_PARENT_FOLDER_INFO.getChildren().isEmpty() )
		return true;

	if ( !CRBOX_FOLDER_INFO.getChildren().isEmpty() )
		return true;

	if ( ! CRBOXOLD_FOLDER_INFO.getChildren().isEmpty() )
		return true;

	return false;

} // hasShareDrive()


/**
 * ドライブが属するルート項目を返す
 */
public static CabinetTreeItem getShareDriveRoot(String driveId)
{
	// A null drive id maps to the local root, and a drive without a group maps to the shared-drive
	// parent.
	if (driveId == null)
		return CABINET_ROOT_FOLDER_INFO;

	String groupId = CabinetUtils.getDriveGroupId(driveId);
	if (groupId != null)
	{
		DvmDriveManager manager = DvmDriveManager.getInstance() ;
		String groupName = manager.getGroupNameByGroupId(groupId);

		String activeGroupId = CabinetUtils.getActiveGroupId() ;
		// Without an active group, even a class box drive maps to the shared-drive parent;
		// otherwise the active group maps to a new class box item and any other group to a new
		// year item carrying the group's name.
		if ( activeGroupId == null )
		{
			return SHARED_DRIVE_PARENT_FOLDER_INFO;
		}
		else
		{
			CabinetTreeItem item ;

			// 現在のクラスボックス
			if ( groupId.equals( activeGroupId ) )
			{
				item = CabinetTreeItem.createAsCRBox(groupId);
			}

			// 過去のクラスボックス
			else
			{
				item = CabinetTreeItem.createAsCRBoxYear( groupId, groupName );
			}

			return item ;
		}
	}

	return SHARED_DRIVE_PARENT_FOLDER_INFO;

} // getshareDriverOot()

////////////////////////////////////////////////////////////////////
private void createShortcutInWidget( CabinetTreeItem item )
{
	// The widget shortcut is keyed by the folder's unique path and named with its tag id; removal
	// below uses the same unique path under the Folder kind.
	String folderPath = item.getUniquePath();
	String folderName = item.getTagId();
	ShortcutManager.createFolderShortcutInWidget( folderPath, folderName );

} // createshortcutinwidget()


private void removeShortcutFromWidget( CabinetTreeItem item )
{
	ShortcutManager.removeShortcutFromWidget( "Folder", item.getUniquePath() ) ;

} // removeShortcutFromWidget()

}
