/*
 * Shows a dialog that lists uploaded audio recordings grouped into sections by drive, plays them
 * with a single MediaPlayer, and lets the user download or delete entries. init() packs a copy of
 * the media maps into the fragment arguments, and onCreateDialog() reads them back and builds the
 * adapter rows: section Header rows followed by Media rows. Tapping a row or using prev/next calls
 * prepareToPlay(), which plays from a cached file or remembers the item in _delayDownload so that
 * play fetches it first. _audioState, the play/pause button visibility and a 40 ms UiTimer
 * together keep the slider and buttons in step with the player. Delete runs DeleteLoop, which
 * removes the checked items from the server one at a time and then rebuilds the list.
 */
package com.zenvitec.media.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmDriveGroupBean;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForDelete;
import com.zenvitec.media.service.MediaBgTaskForGetMediaFile;
import com.zenvitec.media.service.MediaGetMediaFile;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *
 * アップロードファイル一覧
 *
 */
public class MediaUploadedListDialog extends UiDialog
implements AdapterView.OnItemClickListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener,
		SeekBar.OnSeekBarChangeListener
{

	//**************************************************
	// 定数(const)宣言
	//**************************************************

	// 画面プロパティ
	private static final int SLIDER_UPDATE_SPAN = 40; // ms

	/**
	 * Bundle keys shared by init(), getData() and onSaveInstanceState(); the stored current index
	 * is an adapter position, which counts header rows.
	 */
	private static final String KEY_FROMDOCUMENT = "fromDocument";
	private static final String KEY_MEDIALIST = "mediaList";
	private static final String KEY_CURRENTINDEX = "currentIndex";

	/**
	 * Keys read from each media map by Media.setInfo(); the start time and file size values are
	 * parsed as numbers there, so they must hold numeric text.
	 */
	private static final String MEDIA_DATA_KEY_TITLE = "title";
	private static final String MEDIA_DATA_KEY_RECORD_ID = "recordId";
	private static final String MEDIA_DATA_KEY_MEDIA_ID = "clientMediaId";
	private static final String MEDIA_DATA_KEY_START_DATE = "createMediaTime";
	private static final String MEDIA_DATA_KEY_URL = "url";
	private static final String MEDIA_DATA_KEY_FILE_SIZE = "fileSize";
	private static final String MEDIA_DATA_KEY_DRIVE_ID = "driveId";
	private static final String MEDIA_DATA_KEY_REGIST_NAME = "registUserName";
	private static final String MEDIA_DATA_KEY_ORIGINAL_NAME = "originalName";
	/**
	 * The ticket is the original file name with its extension removed by CmUtils.stripExtension.
	 * It is the identity used to match an item against the recordings manager's tickets, to name
	 * cache files, and to group rows in disableDownload().
	 */
	public static String ticketForMediaData( Map<String,String> item )
	{
		return CmUtils.stripExtension( item.get( MEDIA_DATA_KEY_ORIGINAL_NAME ) );
	}

	// 前の曲へジャンプする際、現在の再生位置を見て動作を変える閾値(ms)
	private static final int SEEK_TO_PREV = 1000;

	// セクションのソート用
	static final String SORTKEY_LOCAL = "0";
	/**
	 * Sort keys are compared as strings, so the first character fixes the section group: local
	 * "0", shared "1"+driveId, current class box "2"+index, past class box "3"+index, deleted "4".
	 * For example, "20003" sorts before "30004", and both sort after any "1..." key.
	 */
	static final String SORTKEY_SHARED = "1";
	static final String SORTKEY_CLASSBOX = "2";
	static final String SORTKEY_PAST_CLASSBOX = "3";
	static final String SORTKEY_DELETED = "4";

	//**************************************************
	// 変数(var)宣言
	//**************************************************

	// 各コンポーネントの実オブジェクト保持
	private VcRecordingsManager _recordingsManager;
	/**
	 * Raw media maps taken from the arguments; only its size is checked later, to tell whether
	 * anything can be played.
	 */
	private List<Object> _mediaList;

	private UiButtonHeader _rightButton;
	private UiButton _deleteButton;
	/**
	 * Edit mode shows the row checkboxes and the delete button; _checked holds the Media rows
	 * ticked in that mode and is emptied whenever the mode changes.
	 */
	private boolean _isEditable = false;
	private Set<Media> _checked = new HashSet<Media>();
	private ListView _list;
	private View _playButton;
	private View _pauseButton;
	private SeekBar _slider;
	private View _prevButton;
	private View _nextButton;
	/**
	 * Created only once per dialog instance, so a recreated dialog view reuses the same rows
	 * instead of rebuilding them from _mediaList.
	 */
	private MediaItemAdapter _items;

	private MediaPlayer _audio;
	private UiTimer _timer;
	private Runnable _timerJob;

	/**
	 * _audioState mirrors the MediaPlayer's state, so methods can tell whether
	 * getCurrentPosition(), pause() or getDuration() are meaningful; _tracking is true while the
	 * user drags the slider.
	 */
	private AudioState _audioState = AudioState.RESET;
	private boolean _tracking = false;

	// 後でダウンロードするのにとっておくデータ
	Media _delayDownload = null;
	/**
	 * Files fetched by playWithDownload() for this dialog, keyed by ticket; getCacheFile() checks
	 * here first and onDismiss() deletes them all.
	 */
	Map<String,File> _tempCache = new HashMap<String,File>();

	// 再生状態
	private enum AudioState {
		/**
		 * RESET means no data source; PREPARING means a source is set and not yet prepared; PAUSED
		 * and PLAYING mean the player is ready, so position and duration can be read.
		 */
		RESET, PREPARING, PAUSED, PLAYING
	}

	//**************************************************
	// メソッド(method)宣言
	//**************************************************

	/**
	 * 開始前の準備
	 * @param mediaList
	 * @param fromDocument
	 */
	public void init( List<Object> mediaList, boolean fromDocument )
	{
		// A fresh Bundle replaces any earlier arguments, so init() has to run before the dialog is
		// shown.
		Bundle args = new Bundle();
		args.putBoolean( KEY_FROMDOCUMENT, fromDocument );
		// Each map is copied into a new HashMap so the list can be stored as Serializable and
		// later edits to the caller's maps do not reach the dialog.
		ArrayList<Object> copy = new ArrayList<Object>();
		for ( Map item: (List<Map>)(List)mediaList )
		{
			copy.add( new HashMap( item ) );
		}
		args.putSerializable( KEY_MEDIALIST, copy );
		setArguments( args );
	}

	/**
	 * 前フラグメントで指定されたメディアデータリスト
	 * @param arguments
	 */
	private void getData( Bundle arguments )
	{
		// The document's recordings manager is looked up only when the dialog was opened from a
		// document; otherwise it stays null and no download state is computed.
		_mediaList = (List<Object>)arguments.getSerializable( KEY_MEDIALIST );
		if ( arguments.getBoolean( KEY_FROMDOCUMENT ) )
		{
			_recordingsManager =
					NtEditorWindowController.getInstance().getDocument().getRecordingsManager();
		}
	}

	/**************************************************
	 * （オーバーライド） Dialog の生成
	 * @param savedInstanceState
	 * @return 生成したダイアログ
	 **************************************************/
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		mViewId  = R.layout.dialog_media_uploaded_list;
		mTitleId = R.string.Voice_UploadedFiles_Title;
		mClose   = false;
		mDone    = false;
		mBack    = true;
		mCancel  = false;

		getData( getArguments() );

		// manager ends up non-null only when opened from a document where recording is enabled; a
		// null manager later means no row is marked as downloadable.
		VcRecordingsManager manager = _recordingsManager;
		boolean fromDocument = false;
		if ( manager == null ) {
			fromDocument = false;
		} else if ( !NtEditorWindowController.getInstance().getCommandManager().isCommandEnabled( NtCommand.CMD_VC_START_RECORDING ) ) {
			fromDocument = true;
			// 録音できない場合はダウンロード済みの判定を行わない
			manager = null;
		} else {
			fromDocument = true;
		}
		Dialog dlg = super.onCreateDialog( savedInstanceState );

		// Player and timer are created only when missing, because onDismiss() releases and nulls
		// them and a recreated view must not leak a second player.
		if ( _audio == null ) {
			_audio = new MediaPlayer();
			_audio.setOnCompletionListener( this );
			_audio.setOnSeekCompleteListener( this );
			_audio.setOnPreparedListener( this );
			_audio.setOnVideoSizeChangedListener( this );
			_audio.setOnErrorListener( this );
			_audio.setOnBufferingUpdateListener( this );
			_audio.setVolume( 1.0f, 1.0f );
		}
		if ( _timer == null ) {
			_timer = new UiTimer();
			_timerJob = new Runnable() {
				@Override
				public void run() {
					updatePosition();
				}
			};
		}

		_rightButton = (UiButtonHeader)dlg.findViewById( R.id.dlg_right_button );
		_rightButton.setVisibility( View.VISIBLE );
		_rightButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				// Toggles edit mode; setEditable() also clears the checked set and redraws every
				// row.
				setEditable( ! _isEditable );
			}
		});

		if ( !fromDocument ) {
			// ドキュメント以外から開いた場合は左ボタンを「閉じる」にする
			UiButtonHeader dlg_left_button = (UiButtonHeader)dlg.findViewById( R.id.dlg_left_button );
			dlg_left_button.setTitle( R.string.Msg_CLOSE );
		}

		_deleteButton = (UiButton)dlg.findViewById( R.id.medialist_delete );
		_deleteButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// Deletion runs only after the user confirms with the positive button.
				int messageId = MediaUtil.isOnPremise() ? R.string.Voice_Msg_DeleteFile_Message_OnPremise : R.string.Voice_Msg_DeleteFile_Message;
				CmUtils.selectDialog( 
						getActivity(),
						messageId,
						0,
						R.string.Voice_DeleteOk,
						R.string.Msg_CANCEL,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								if ( which == DialogInterface.BUTTON_POSITIVE ) {
									deleteItems();
								}
							}
						},
						true );
			}
		});
		// Sets the delete button visibility and the header button label before the list exists;
		// _items may still be null here, which updateEditable() handles.
		updateEditable();

		// リストセットアップ
		_list = (ListView)dlg.findViewById( R.id.medialist_list );
		_list.setOnItemClickListener( this );
		// The list is made non-focusable, and rows are selected only through setItemChecked() and
		// item clicks.
		_list.setFocusable( false );

		// プレイヤーセットアップ
		_playButton = dlg.findViewById( R.id.medialist_play );
		_playButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				CmLog.debug( "medialist : start" );
				// When the current item has no local file (_delayDownload set), play first fetches
				// it; otherwise the player was already prepared by prepareToPlay().
				if ( _delayDownload == null ) {
					_audio.start();
					_audioState = AudioState.PLAYING;
					setPlaying( true );
				} else {
					playWithDownload();
				}
			}
		});
		_pauseButton = dlg.findViewById( R.id.medialist_pause );
		_pauseButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				pause();
			}
		});
		_prevButton = dlg.findViewById( R.id.medialist_prev );
		_prevButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				prevTrack();
			}
		});
		_nextButton = dlg.findViewById( R.id.medialist_next );
		_nextButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				nextTrack();
			}
		});
		_slider = (SeekBar)dlg.findViewById( R.id.medialist_slider );
		_slider.setOnSeekBarChangeListener( this );
		// The slider stays disabled until onPrepared() or initButtonStates() learns the track
		// duration.
		_slider.setEnabled( false );

		if ( _items == null ) {
			_items = new MediaItemAdapter( getActivity(), new ArrayList<MediaItem>() );

			Set<String> downloadedTickets = null;
			if ( manager != null ) {
				// Tickets already held by the recordings manager; any listed item whose ticket is
				// not among them gets a download button.
				downloadedTickets = new HashSet( manager.getAllTickets() );
			}
			setMediaList( _mediaList, downloadedTickets );
		}
		_list.setAdapter( _items );

		// 以前に保存している場合は保存された状態に戻す。
		restoreInstanceStateIfAvailable( dlg );

		// 再生可能なアイテムがなければボタンを無効化
		if ( _items.getCount() < 2 || _mediaList.size() == 0 ) {
			initButtonStates();
		}
		else
		{
			// Position 0 is always a header when the list is not empty, so 1 is the first playable
			// row and the default selection.
			int currentIndex = 1;
			if ( savedInstanceState == null ) {
				currentIndex = 1;
			} else {
				currentIndex = savedInstanceState.getInt( KEY_CURRENTINDEX, 1 );
			}

			// Only a player with no source is primed here; if the retained player is already
			// loaded, just the buttons are refreshed to match it.
			if ( _audioState == AudioState.RESET ) {
				// 未再生項目を選択
				_list.setItemChecked( currentIndex, true );
				prepareToPlay( currentIndex );
			} else {
				initButtonStates();
			}
		}

		return dlg;
	}

	/**
	 * Groups the media of one drive under a display name. A null name marks a drive that could not
	 * be resolved, and such sections are merged into the deleted bucket. The no-argument
	 * constructor makes that bucket with sort key "4".
	 */
	private static class Section
	{
		private String _name;
		private String _sortKey = "4";
		private List<Media> _items = new ArrayList<Media>();
		public Section() {
		}
		/**
		 * Drive "-1" is the local cabinet; any other drive keeps a name only if DvmDriveManager
		 * knows it and its name is not empty.
		 */
		public Section( String driveId, String sortKey ) {
			this._sortKey = sortKey;
			if ( driveId.equals( "-1" ) ) {
				_name = CmUtils.loadString( R.string.Voice_LocalCabinet );
			} else {
				DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById( driveId );
				if ( drive != null && drive.getName().length() > 0 ) {
					_name = String.format( "%s > %s", CmUtils.loadString( R.string.CabinetSdRootLabel_Text ), drive.getName() );
				}
			}
		}
		/**
		 * Used for class box drives, whose label is built by the caller; the label is kept only
		 * when the drive still resolves to a non-empty name.
		 */
		public Section( String driveId, String sharedGroupName, String sortKey ) {
			this._sortKey = sortKey;
			if ( driveId.equals( "-1" ) ) {
				_name = CmUtils.loadString( R.string.Voice_LocalCabinet );
			} else {
				DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById( driveId );
				if ( drive != null && drive.getName().length() > 0 ) {
					_name = sharedGroupName;
				}
			}
		}
		public boolean isDeleted() {
			return _name == null;
		}
		public void add( Media media ) {
			_items.add( media );
		}
		public String getName() {
			return _name;
		}
		public List<Media> items() {
			return _items;
		}
		public void sort() {
			Collections.sort( _items, new OrderByStartTime() );
		}
		public String getSortKey() {
			return _sortKey;
		}
	}

	/**
	 * Orders map keys (drive ids) by their section's sort key instead of by the id. Each sort key
	 * must be unique, because a TreeMap treats two keys that compare as equal as one key and keeps
	 * only one of them. The constructor copies the map so lookups do not depend on later changes
	 * to the caller's map.
	 */
	private class ValueComparator implements Comparator<String>
	{
		Map<String,Section> map;

		public ValueComparator( Map<String,Section> base ) {
			map = new HashMap<String,Section>();
			map.putAll( base );
		}

		@Override
		public int compare( String lhs, String rhs )
		{
			Section a = map.get( lhs );
			Section b = map.get( rhs );
			return a.getSortKey().compareTo( b.getSortKey() );
		}
	}
	/**
	 * Builds a TreeMap with that comparator and refills it, giving sections in sort-key order
	 * rather than drive-id order.
	 */
	TreeMap<String,Section> sortSections( Map<String,Section> sections )
	{
		ValueComparator c = new ValueComparator( sections );
		TreeMap<String,Section> sorted = new TreeMap<String,Section>( c );
		sorted.putAll( sections );
		return sorted;
	}

	/**
	 * Sorts media inside a section by start time, oldest first.
	 */
	private static class OrderByStartTime implements Comparator<Media>
	{
		@Override
		public int compare( Media a, Media b )
		{
			return a.getStartTime().compareTo( b.getStartTime() );
		}
	};

	/**
	 * Turns the raw maps into adapter rows: one header per non-empty section, then its media
	 * sorted by start time. Sections are created on demand for drives not set up by
	 * initSectionsForSchool(), and unresolved drives all go into the deleted bucket, which is
	 * appended last under its own header.
	 */
	private void setMediaList( List<Object> source, Set<String> downloadedTickets ) 
	{
		Map<String,Section> sections = new TreeMap<String,Section>();
		Section deleted = new Section();

		initSectionsForSchool( sections );

		for ( Object item: source )
		{
			Media media = new Media(item);
			// With no manager, downloadedTickets is null and every item keeps the default of not
			// downloadable.
			if ( downloadedTickets != null && !downloadedTickets.contains( media.getTicket() ) ) {
				media.setDownloadable( true );
			}
			String driveId = media.getDriveId();
			Section section = sections.get( driveId );
			if ( section == null ) {
				// A shared drive's sort key is "1" followed by its id, for example "1abc" for
				// drive "abc", which places it after the local section.
				section = new Section( driveId, String.format( "%s%s", SORTKEY_SHARED, driveId ) );
				if ( section.isDeleted() ) {
					section = deleted;
				}
				// The deleted bucket is stored under each unresolved drive id so later items from
				// the same drive skip the lookup; the loop below skips it because its name is
				// null.
				sections.put( driveId, section );
			}
			section.add( media );
		}

		for ( Map.Entry<String,Section> entry: sortSections( sections ).entrySet() )
		{
			Section section = entry.getValue();
			if ( section.isDeleted() ) continue;
			if ( section.items().size() == 0 ) continue;
			section.sort();
			_items.add( new Header( section.getName() ) );
			for ( Media item: section.items() ) _items.add( item );
		}
		if ( !deleted.items().isEmpty() ) {
			deleted.sort();
			_items.add( new Header( CmUtils.loadString( R.string.Voice_DeletedShareDrive ) ) );
			for ( Media item: deleted.items() ) _items.add( item );
		}
		// Play stays disabled until prepareToPlay() finds a file or marks the item for delayed
		// download.
		enableButton( _playButton, false );
	}

	// 学校
	private void initSectionsForSchool( Map<String,Section> sections )
	{
		// ローカル
		sections.put( "-1", new Section( "-1", SORTKEY_LOCAL ) );

		// 「クラスボックス」
		String CLASS_BOX_LABEL = CmUtils.loadString( R.string.UI_Cabinet_ClassBox );
		// 「過去のクラスボックス」
		String PAST_CLASS_BOX_LABEL = CmUtils.loadString( R.string.UI_Cabinet_PastClassBox );

		// Group id of the user's current group; drives in that group are labelled as the current
		// class box, and drives in other groups as past class boxes.
		String managedGroupID =
				CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo( ).currentGroupId;

		DvmDriveManager driveDataManager = DvmDriveManager.getInstance();
		List<DvmDriveGroupBean> managedGroups =
				driveDataManager.getDriveGroupAllWithOrderAscending( true, false ) ;

		// A single counter spans both kinds, so class box sections keep the order returned by the
		// drive manager. For example, the third drive overall gets "20002" or "30002" depending on
		// its group.
		int orderIndex = 0;
		for ( DvmDriveGroupBean group: managedGroups )
		{
			String groupID = group.getGroupId( );

			List<DvmDriveBean> driveList =
					driveDataManager.getDrivesByGroupId( groupID, true, false ) ;

			for ( DvmDriveBean drive: driveList )
			{
				// セクション名を組み立てる
				String buffer;
				Section s;
				if ( groupID.equals( managedGroupID ) )
				{
					// クラスボックス > 「ドライブ名」
					buffer = String.format( "%s > %s", CLASS_BOX_LABEL, drive.getName( ) );
					s = new Section(drive.getDriveId(), buffer, String.format( "%s%04d", SORTKEY_CLASSBOX, orderIndex++ ) );
				}
				else
				{
					// 過去のクラスボックス > 「グループ名」 > 「ドライブ名」
					buffer = String.format( "%s > %s > %s", PAST_CLASS_BOX_LABEL,	  
								 group.getName( ), drive.getName() );
					s = new Section(drive.getDriveId(), buffer, String.format( "%s%04d", SORTKEY_PAST_CLASSBOX, orderIndex++ ) );
				}

				sections.put( drive.getDriveId( ), s );
			}
		}
	}

  	/**
  	 * Leaving or entering edit mode drops every check and rebinds all rows so their checkboxes
  	 * appear or hide.
  	 */
  	private void setEditable( boolean isEditable )
	{
		_isEditable = isEditable;
		_checked.clear();
		_items.notifyDataSetChanged();
		updateEditable();
	}

	private void updateEditable()
	{
		_deleteButton.setVisibility( _isEditable ? View.VISIBLE : View.GONE );
		// Delete is enabled only when the list has rows and at least one item is checked.
		if ( _items != null && _items.getCount() > 0 &&
				! _checked.isEmpty() ) {
			_deleteButton.setEnabled( true );
		} else {
			_deleteButton.setEnabled( false );
		}
		_rightButton.setTitle( _isEditable ? R.string.Button_Done_J : R.string.Button_Edit );
		_rightButton.setImageResource(
				_isEditable ? R.drawable.control_button_header_purple : R.drawable.control_button_header_blue );
	}

	/**
	 * Removes the local recording for a ticket, but only when an editor with a main sheet is open
	 * and its document is not read-only.
	 */
	private void removeRecordFromRecordingsManager( String ticket )
	{
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if ( controller == null ) return;
		
		NtNoteController mainSheet = controller.getMainSheet();
		if ( mainSheet == null ) return;

		if ( mainSheet.getDocument().isReadOnly() ) return;

		VcUtil.removeRecording( ticket );
	}
	
	private void deleteItems()
	{
		new DeleteLoop( _checked );
	}

	/**
	 * The delete button is enabled when the first item is checked and disabled when the last one
	 * is unchecked; adding or removing an item twice has no further effect.
	 */
	private void selectItem( Media selected, boolean yesno )
	{
		if ( yesno ) {
			if ( _checked.isEmpty() ) {
				_deleteButton.setEnabled( true );
			}
			_checked.add( selected );
		} else {
			_checked.remove( selected );
			if ( _checked.isEmpty() ) {
				_deleteButton.setEnabled( false );
			}
		}
	}

	/**
	 * Downloads one item into the current document through the main sheet's recordings controller.
	 * The record id is used when present; otherwise the media id is used and byMediaId is set. On
	 * failure the item becomes downloadable again and its row is refreshed on the UI thread.
	 */
	private void download( final Media media, final MediaViewHolder holder )
	{
		VcRecordingsController controller =
				NtEditorWindowController.getInstance().getMainSheet().getRecordingsController();

		String id = null;
		if ( media.getRecordId() != null ) {
			id = media.getRecordId();
		} else if ( media.getMediaId() != null ) {
			id = media.getMediaId();
		}
		boolean byMediaId = media.getRecordId() == null && media.getMediaId() != null;
		if ( byMediaId ) {
			MediaGetMediaFile.urlForGetMediaFileForMediaId( id );
		} else {
			MediaGetMediaFile.urlForGetMediaFileForRecordId( id );
		}
		controller.importRecordingFromServer( media.getUrl(), id, byMediaId,
				media.getTicket(), media.getTitle(), media.getStartTime(),
				new VcRecordingsManager.IVcImportFromServerCompletionAction() {
					@Override
					public void onCompletion( String ticket )
					{
						if ( ticket == null ) {
							VcUtil.VcResultCheck.showError( CmUtils.loadString( R.string.Voice_Msg_Error_FailedToDownload_Message ) );
							media.setDownloadable( true );
							CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
								@Override public void run() {
									// update() rebinds only if the holder still shows this media,
									// because list views recycle holders while the download runs.
									holder.update( media );
								}
							});
						}
					}
				} );
	}

	/**
	 * Looks in the session download cache first, then for a file named from the ticket with ".m4a"
	 * in VcUtil's cache directory, and returns null if neither exists.
	 */
	private File getCacheFile( String ticket )
	{
		File cache = _tempCache.get( ticket );
		if ( cache != null ) return cache;
		
		String name = MediaUtil.createCacheFileName( ticket, ".m4a" );
		cache = new File( VcUtil.getCacheDir(), name );
		if ( !cache.exists() ) cache = null;
		return cache;
	}

	/**
	 * Swaps the play and pause buttons and starts or stops the slider timer every 40 ms. On stop,
	 * the position is refreshed once so the slider shows where playback halted.
	 */
	private void setPlaying( boolean playing )
	{
		_playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		_pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		if ( playing ) {
			_timer.schedule( _timerJob, SLIDER_UPDATE_SPAN, SLIDER_UPDATE_SPAN );
		} else {
			_timer.cancel();
			updatePosition();
		}
	}

	/**
	 * Moves the selection to the next media row, stepping over headers; it does nothing at the
	 * last row.
	 */
	private void nextTrack()
	{
		int count = _list.getCount();
		int current = _list.getCheckedItemPosition();
		int next = current + 1;
		if ( next >= count ) return;

		while ( _items.getItem( next ).isHeader() ) ++next;

		_list.setItemChecked( next, true );
		_list.smoothScrollToPosition( next );
		prepareToPlay( next );
	}

	private void prevTrack()
	{
		int current = _list.getCheckedItemPosition();
		int next = current - 1;

		// While a track is loaded, prev first rewinds: past 1000 ms it seeks to the start (at 2500
		// ms, back to 0). Within the first second it goes to the previous row, unless that row is
		// the top header, in which case it only rewinds.
		if ( _audioState == AudioState.PAUSED || _audioState == AudioState.PLAYING ) {
			int position = _audio.getCurrentPosition();
			if ( position > SEEK_TO_PREV ) {
				_audio.seekTo( 0 );
				_slider.setProgress( 0 );
				return;
			} else if ( next <= 0 ) {
				if ( position > 0 ) {
					_audio.seekTo( 0 );
					_slider.setProgress( 0 );
				}
				return;
			}
		}
		while ( _items.getItem( next ).isHeader() ) --next;

		_list.setItemChecked( next, true );
		_list.smoothScrollToPosition( next );
		prepareToPlay( next );
	}

	/**
	 * Derives every control from _audioState and the checked row. Prev is enabled when the track
	 * has advanced or when a media row sits above (index > 1); next is enabled unless the last row
	 * is checked; play is enabled only when the player is ready. A zero duration leaves the slider
	 * disabled.
	 */
	private void initButtonStates()
	{
		boolean ready = _audioState == AudioState.PAUSED || _audioState == AudioState.PLAYING;
		boolean playing = _audioState == AudioState.PLAYING;
		boolean playButton = ! playing;

		int count = _list.getCount();
		int index = _list.getCheckedItemPosition();

		_playButton.setVisibility( playButton ? View.VISIBLE : View.GONE );
		_pauseButton.setVisibility( playButton ? View.GONE : View.VISIBLE );

		boolean prev = false;
		if ( ready ) {
			int duration = _audio.getDuration();
			if ( duration != 0 ) {
				_slider.setMax( duration );
				int current = _audio.getCurrentPosition();
				prev = current > 0;
				_slider.setProgress( current );
				_slider.setEnabled( true );
			} else {
				_slider.setProgress( 0 );
				_slider.setEnabled( false );
			}
		} else {
			_slider.setProgress( 0 );
			_slider.setEnabled( false );
		}
		enableButton( _prevButton, prev || index > 1 );
		enableButton( _nextButton, index < (count-1) );
		enableButton( _playButton, ready );
	}

	/**
	 * Selecting a row always resets the player and controls first, so a new source never mixes
	 * with the old one. Header rows are ignored. An item with a local file is loaded at once;
	 * otherwise it is kept in _delayDownload and play is enabled so that pressing play fetches it.
	 */
	private void prepareToPlay( int position )
	{
		CmLog.debug( "medialist : prepareToPlay %d", position );
		MediaItem item = _items.getItem( position );

		if ( item.isHeader() ) return;
		if ( item instanceof Media ) {
			Media media = (Media)item;
			_audioState = AudioState.RESET;
			setPlaying( false );
			_audio.reset();
			initButtonStates();

			_delayDownload = null;

			File cache = getCacheFile( media.getTicket() );
			if ( cache != null ) {
				CmLog.debug( "medialist : cache exists " + media.getUrl() );
				_audioState = AudioState.PREPARING;
				setDataSource( cache );
			} else {
				_delayDownload = media;
				enableButton( _playButton, true );
			}
		}
	}

	/**
	 * Opens the file, passes its descriptor to the player and prepares synchronously; errors are
	 * only logged, and the stream is closed afterwards either way.
	 */
	private void setDataSource( File file )
	{
		FileInputStream stream = null;
		try {
			stream = new FileInputStream( file );
			_audio.setDataSource( stream.getFD() );
			_audio.prepare();
		} catch ( Exception e ) {
			CmLog.error( e );
		} finally {
			if ( stream != null ) {
				try { stream.close(); } catch ( IOException e ) { CmLog.error( e ); }
			}
		}
	}

	/**
	 * Fetches the pending item with MediaBgTaskForGetMediaFile, preferring the media id over the
	 * record id, which is the opposite of download(). The finished file is cached under the item's
	 * ticket and then loaded and played on the UI thread. If another row was chosen or the fetch
	 * gave no file, the result is ignored.
	 */
	private void playWithDownload()
	{
		if ( _delayDownload == null ) return;
		final MediaBgTaskForGetMediaFile task = new MediaBgTaskForGetMediaFile(
				MediaBgTask.IMediaAction.NOP,
				new MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction() {
					@Override public void action( final File file, boolean canceled )
					{
						// prepareToPlay() clears _delayDownload when the selection changes, so a
						// late result for an old item is dropped here.
						if ( _delayDownload == null ) return;
						
						final String ticket = _delayDownload.getTicket();
						_delayDownload = null;
						if ( file == null ) return;
						
						_tempCache.put( ticket, file );
						CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
							@Override public void run() {
								setDataSource( file );
								setPlaying( true );
							}
						});
					}
				});
		String recordId = _delayDownload.getRecordId();
		String mediaId  = _delayDownload.getMediaId();
		task.url = _delayDownload.getUrl();
		task.targetId = mediaId != null ? mediaId : recordId;
		task.isMediaId = mediaId != null;
		task.doInBackground();
	}

	/**
	 * Called by the timer; it skips updates while the user drags the slider and reads the position
	 * only in PAUSED or PLAYING, using 0 otherwise.
	 */
	private void updatePosition()
	{
		if ( _tracking ) return;
		int position = 0;
		if ( _audioState != AudioState.RESET && _audioState != AudioState.PREPARING ) {
			position = _audio.getCurrentPosition();
		}
		_slider.setProgress( position );
		if ( position > 0 ) {
			enableButton( _prevButton, true );
		}
	}

	/**
	 * The visible pause button doubles as the "user wants playback" flag that onPrepared() checks
	 * before starting.
	 */
	private boolean isPlaying()
	{
		return _pauseButton.getVisibility() == View.VISIBLE;
	}

	private void pause()
	{
		// While preparing, only the buttons flip back to play; with the pause button hidden,
		// onPrepared() will not start playback.
		if ( _audioState == AudioState.PREPARING ) {
			setPlaying( false );
			return;
		}
		CmLog.debug( "medialist : pause" );
		_audio.pause();
		_audioState = AudioState.PAUSED;

		setPlaying( false );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putBoolean( Key_ReconstructDialogFlag, true );

		if ( _list != null ) {
			// The checked row is saved so onCreateDialog() can restore the selection;
			// INVALID_POSITION is not stored, and then the default of 1 applies.
			int checked = _list.getCheckedItemPosition();
			if ( checked != ListView.INVALID_POSITION ) {
				outState.putInt( KEY_CURRENTINDEX, checked );
			}
		}
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onDismiss( DialogInterface dialog )
	{
		super.onDismiss( dialog );

		// Stops the timer, releases the player and deletes the session's downloaded files. A
		// dialog created afterwards builds a new player, because _audio is null again.
		if ( _timer != null ) {
			_timer.cancel();
			_timer = null;
		}
		if ( _audio != null ) {
			_audio.release();
			_audio = null;
			_audioState = AudioState.RESET;
		}
		for ( File file: _tempCache.values() ) file.delete();
		_tempCache.clear();
	}

	/**
	 * Changes enablement and dims a disabled view to half opacity. It returns early when the state
	 * is unchanged, so alpha changes only on transitions.
	 */
	private static void enableButton( View button, boolean enabled )
	{
		if ( button.isEnabled() == enabled ) return;
		button.setEnabled( enabled );
		button.setAlpha( enabled ? 1.0f : 0.5f );
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// Header rows are disabled in the adapter, and prepareToPlay() ignores them anyway.
		prepareToPlay( position );
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		CmLog.debug( "medialist : completion" );
		// After the end of a track the player counts as paused with the slider at 0, and the user
		// starts the next track by hand.
		_audioState = AudioState.PAUSED;
		setPlaying( false );
		_slider.setProgress( 0 );
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		CmLog.debug( "medialist : prepared" );
		// Once prepared, the slider range is set from the duration, and playback starts at once if
		// play was pressed before preparation finished.
		_audioState = AudioState.PAUSED;
		enableButton( _playButton, true );
		
		int duration = _audio.getDuration();
		if ( duration > 0 ) {
			_slider.setMax( duration );
			_slider.setEnabled( true );
		}

		if ( isPlaying() ) {
			_audio.start();
			_audioState = AudioState.PLAYING;
		}
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
	{
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		CmLog.debug( "medialist : error %d %d", what, extra );
		// Returning false lets MediaPlayer go on to call onCompletion(), after the controls have
		// been reset to the no-source state.
		_audioState = AudioState.RESET;
		initButtonStates();
		setPlaying( false );
		return false;
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onBufferingUpdate( MediaPlayer mp, int percent )
	{
	}

	/**************************************************
	 * (SeekBar.OnSeekBarChangeListener)
	 **************************************************/
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar )
	{
		// Set so the timer stops moving the thumb while the user drags it.
		_tracking = true;
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{
		_tracking = false;

		// Seeks to the dropped position; prev stays enabled for a non-zero position, and otherwise
		// only when a media row sits above the current one.
		int position = _slider.getProgress();
		_audio.seekTo( position );

		if ( position > 0 ) {
			enableButton( _prevButton, true );
		} else {
			int index = _list.getCheckedItemPosition();
			enableButton( _prevButton, index > 1 );
		}
	}

	/**************************************************
	 * 
	 **************************************************/
	@Override
	public void onSeekComplete( MediaPlayer mp )
	{
	}

	/**
	 * Row holders stored as view tags; bindView() refreshes a recycled row for its new item.
	 */
	private static abstract class ViewHolder
	{
		public abstract void bindView( MediaItem item );
	}

	private static class HeaderViewHolder extends ViewHolder
	{
		TextView _titleView;

		public HeaderViewHolder( View view )
		{
			_titleView = (TextView)view.findViewById( R.id.medialist_header_title );
		}

		@Override
		public void bindView( MediaItem item )
		{
			_titleView.setText( ((Header)item).getName() );
		}
	};


	/**
	 * Holds the widgets of a media row and the Media currently bound to it, which the checkbox and
	 * download handlers read when clicked. _showCheckbox and _showDownload remember the last
	 * visibility so repeated binds skip unchanged views.
	 */
	private class MediaViewHolder extends ViewHolder
	{
		boolean _showCheckbox = false;
		boolean _showDownload = false;
		TextView _titleView;
		TextView _dateAndAuthorView;
		TextView _fileSizeView;
		ToggleButton _checkbox;
		View _download;
		View _margin;
		Media _media;

		public MediaViewHolder( View view )
		{
			_titleView = (TextView)view.findViewById( R.id.medialist_item_title );
			_dateAndAuthorView = (TextView)view.findViewById( R.id.medialist_item_date_and_author );
			_fileSizeView = (TextView)view.findViewById( R.id.medialist_item_filesize );
			_margin = view.findViewById( R.id.medialist_item_margin );
			_checkbox = (ToggleButton)view.findViewById( R.id.medialist_item_check );
			// Also fires when bindView() sets the checked state, which calls selectItem() with the
			// value already in _checked, so nothing changes.
			_checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					selectItem( _media, isChecked );
				}
			});
			_checkbox.setOnClickListener( new View.OnClickListener() {
				@Override public void onClick( View v )
				{
				}
			});
			_download = view.findViewById( R.id.medialist_item_download );
			_download.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v )
				{
					// The media is captured now, because the holder may be rebound to another row
					// before the dialog answers.
					final Media media = _media;
					int messageId = MediaUtil.isOnPremise() ? R.string.Voice_Msg_ConfirmDownload_Message_OnPremise : R.string.Voice_Msg_ConfirmDownload_Message;
					CmUtils.yesNoDialog(
							getActivity(),
							messageId,
							0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									if ( which == Dialog.BUTTON_POSITIVE ) {
										disableDownload( media.getTicket() );
										showDownload( false );
										download( media, MediaViewHolder.this );
									}
								}
							},
							true );
				}
			});
		}

		/**
		 * Marks every row that shares the ticket as no longer downloadable and rebinds each
		 * through getView(), passing the on-screen child at i minus the first visible position.
		 */
		void disableDownload( String ticket )
		{
			for ( int i = 0; i < _items.getCount(); ++i ) {
				MediaItem item = _items.getItem(i);
				if ( item.isHeader() ) continue;
				if ( !(item instanceof Media) ) continue;
				Media media = (Media)item;
				if ( !media.getTicket().equals( ticket ) ) continue;
				media.setDownloadable( false );
				int firstVisible = _list.getFirstVisiblePosition();
				View view = _list.getChildAt( i - firstVisible );
				_items.getView( i, view, _list );
			}
		}

		@Override
		public void bindView( MediaItem item )
		{
			_media = (Media)item;
			_titleView.setText( _media.getDisplayName() );
			_dateAndAuthorView.setText( _media.getDateAndAuthor() );
			_fileSizeView.setText( _media.getFormattedFileSize() );

			// Checkbox visibility follows edit mode and its state follows _checked, so recycled
			// rows never carry over another item's check.
			showCheckbox( _isEditable );
			_checkbox.setChecked( _checked.contains( item ) );
			showDownload( _media.isDownloadable() );
		}

		private void showCheckbox( boolean visible )
		{
			if ( _showCheckbox == visible ) return;

			// The margin view fills the checkbox's place when the checkbox is hidden.
			_margin.setVisibility( visible ? View.GONE : View.VISIBLE );
			_checkbox.setVisibility( visible ? View.VISIBLE : View.GONE );
			_showCheckbox = visible;
		}

		private void showDownload( boolean visible )
		{
			if ( _showDownload == visible ) return;
			_download.setVisibility( visible ? View.VISIBLE : View.GONE );
			_showDownload = visible;
		}

		public void update( MediaItem item )
		{
			// Uses Media.equals(), so a holder reused for a different item is left untouched.
			if ( _media.equals( item ) ) {
				bindView( item );
			}
		}
	}

	/**
	 * 選択されたメディアを1件ずつ順にサーバーから削除する
	 */
	private class DeleteLoop implements MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction
	{
		/**
		 * _removing is the item whose server delete is in flight; _removedList collects the items
		 * the server confirmed, and only these leave the list in allDone().
		 */
		private Media _removing;
		private boolean _failed = false;
		private List<Media> _removeList;
		private List<Media> _removedList;

		public DeleteLoop( Set<Media> items )
		{
			_removeList = new ArrayList<Media>( items );
			_removedList = new ArrayList<Media>();
			// Starting the loop from the constructor sends the first request right away; each
			// later request is sent from action() after the previous one reports back.
			next();
		}

		@Override
		public void action( boolean success )
		{
			if ( success ) {
				_removedList.add( _removing );
			}
			next();
		}

		private void next()
		{
			if ( _removeList.isEmpty() ) {
				allDone();
				return;
			}
			// Items are taken from the front of a copy of the checked set, so later changes to
			// _checked do not affect the loop.
			_removing = _removeList.remove( 0 );
			List<String> ids = new ArrayList<String>();
			if ( _removing.getRecordId() != null ) {
				ids.add( _removing.getRecordId() );
				// The second argument tells removeMedia whether the id is a media id; record ids
				// go first, matching download().
				MediaUtil.removeMedia( ids, false, true, this );
			} else if ( _removing.getMediaId() != null ) {
				ids.add( _removing.getMediaId() );
				MediaUtil.removeMedia( ids, true, true, this );
			}
			String ticket = _removing.getTicket();
			// The local recording is removed right after the request is sent, before the server
			// result is known.
			removeRecordFromRecordingsManager( ticket );
		}

		/**
		 * Runs on the UI thread after every item has been tried. It drops the deleted rows, then
		 * removes any header left with no media below it. For example, [H1, A, H2, B] with B
		 * deleted becomes [H1, A, H2], and H2 is then removed because it is last.
		 */
		private void allDone()
		{
			CmTaskManager.getInstance().runOnUIThreadAsync( new Runnable() {
				@Override public void run()
				{
					for ( Media media: _removedList ) {
						_checked.remove( media );
						_items.remove( media );
					}
					// Scans backwards so removing a header does not shift rows that have not been
					// checked yet.
					for ( int i = _items.getCount() - 1; i >= 0; --i ) {
						if ( _items.getItem( i ).isHeader() &&
								( i == _items.getCount() - 1 || _items.getItem( i + 1 ).isHeader() ) ) {
							_items.remove( _items.getItem( i ) );
						}
					}
					_items.notifyDataSetChanged();
					// The dialog may have been dismissed while deleting, which nulls the player.
					if ( _audio == null ) return;
					if ( _items.getCount() >= 2 && _mediaList.size() != 0 ) {
						_audio.stop();
						int index = _list.getCheckedItemPosition();
						// Clamps the old selection into the shorter list, then steps back over
						// headers so a media row is selected where one exists.
						if ( _items.getCount() <= index ) {
							index = _items.getCount() - 1;
						}
						// ヘッダーを飛ばして直前のメディアを選択する
						while ( index > 0 && _items.getItem( index ) instanceof Header ) --index;
						_list.setItemChecked( index, true );
						_list.smoothScrollToPosition( index );
						prepareToPlay( index );
					} else {
						_audio.stop();
						// With no playable rows left, the list is emptied, edit mode ends, and the
						// controls return to the no-source state.
						_items.clear();
						setEditable( false );
						_audioState = AudioState.RESET;
						initButtonStates();
					}
				}
			});
		}
	}

	private static abstract class MediaItem
	{
		public abstract boolean isHeader();
	}

	private static class Header extends MediaItem
	{
		private String _name;

		public Header( String name )
		{
			_name = name;
		}

		public String getName()
		{
			return _name;
		}

		@Override
		public boolean isHeader()
		{
			return true;
		}
	}

	/**
	 * One uploaded recording parsed from its map. Equality and hashing use the record id, or the
	 * media id when there is no record id, so rows built from different maps for the same upload
	 * match in _checked and in update().
	 */
	private static class Media extends MediaItem
	{
		private String _driveId;
		private boolean _downloadable = false;
		private String _title;
		private String _noteTitle;
		private String _recordId;
		private String _mediaId;
		private String _ticket;
		private Date _startTime;
		private String _url;
		private long _fileSize;
		private String _author;

		public Media( Object info )
		{
			setInfo( (Map<String,String>)info );
		}

		private void setInfo( Map<String,String> info )
		{
			_driveId = info.get( MEDIA_DATA_KEY_DRIVE_ID );

			_author = info.get( MEDIA_DATA_KEY_REGIST_NAME );
			if ( info.containsKey( MEDIA_DATA_KEY_RECORD_ID ) ) {
				_recordId = info.get( MEDIA_DATA_KEY_RECORD_ID );
			}
			if ( info.containsKey( MEDIA_DATA_KEY_MEDIA_ID ) ) {
				_mediaId = info.get( MEDIA_DATA_KEY_MEDIA_ID );
			}
			// The start time is read in milliseconds and divided by 1000 before conversion; for
			// example, "1500" becomes 1.5.
			_startTime = TimeUtils.unixtime2datetime(
					Double.parseDouble( info.get( MEDIA_DATA_KEY_START_DATE ) ) / (double)1000.0f );

			_fileSize = Long.parseLong( info.get( MEDIA_DATA_KEY_FILE_SIZE ) );
			_url = info.get( MEDIA_DATA_KEY_URL );
			// When an id is present, the URL is rebuilt from it and replaces the map's url value.
			if ( _recordId != null ) {
				_url = MediaGetMediaFile.urlForGetMediaFileForRecordId( _recordId );
			} else if ( _mediaId != null ) {
				_url = MediaGetMediaFile.urlForGetMediaFileForMediaId( _mediaId );
			}

			String title = info.get( MEDIA_DATA_KEY_TITLE );
			int index;
			// A tab splits the title from the note title ("Talk\tMath" gives "Talk" and "Math").
			// Otherwise " [" starts the note title, and text after the first ']' is dropped ("Talk
			// [Math]" gives "Talk" and "Math"). A title with neither stays whole.
			if ( title.indexOf( '\t' ) >= 0 ) {
				String[] items = title.split( "\t", -1 );
				_title = items[0];
				_noteTitle = items[1];
			} else if ( (index = title.indexOf( " [" )) < 0 ) {
				_title = title;
			} else {
				_title = title.substring( 0, index );
				_noteTitle = title.substring( index + 2 );
				index = _noteTitle.indexOf( ']' );
				if ( index > 0 ) _noteTitle = _noteTitle.substring( 0, index );
			}

			_ticket = ticketForMediaData( info );
		}

		public String getDriveId() {
			return _driveId;
		}

		public Date getStartTime()
		{
			return _startTime;
		}

		public String getTitle()
		{
			return _title;
		}

		public String getUrl()
		{
			return _url;
		}

		public String getTicket()
		{
			return _ticket;
		}

		public String getRecordId() {
			return _recordId;
		}

		public String getMediaId()
		{
			return _mediaId;
		}

		public void setDownloadable( boolean yesno )
		{
			_downloadable = yesno;
		}

		public boolean isDownloadable()
		{
			return _downloadable;
		}

		public String getDisplayName()
		{
			// Adds the note title in brackets only when it is not empty, matching the " [" form
			// parsed in setInfo().
			if ( _noteTitle == null || _noteTitle.length() == 0 ) return _title;
			return _title + " [" + _noteTitle + "]";
		}

		public String getDateAndAuthor()
		{
			String dateAndAuthor = MediaUtil.formattedDateStringFromDate(_startTime);
			if ( _author != null && _author.length() > 0 ) dateAndAuthor += " " + _author;
			return dateAndAuthor;
		}

		public String getFormattedFileSize()
		{
			String unit = CmUtils.loadString( R.string.Voice_UploadedFilesSizeUnitLabel );
			// Integer division by 1000 truncates, so 1234567 bytes shows as 1234 units, and
			// anything under 1000 bytes shows as 0.
			return VcUtil.stringFromIntegerAddedComma( _fileSize / 1000 ) + " " + unit;
		}

		public boolean equals( Object o )
		{
			if ( o == this ) return true;
			if ( o == null || o.getClass() != getClass() ) return false;

			// Two items are equal only when both have a record id, or both lack it, with the same
			// rule for media ids; then the record id decides, or else the media id. Two distinct
			// objects with neither id are never equal.
			if ( _recordId != null && ((Media)o)._recordId == null ) return false;
			if ( _recordId == null && ((Media)o)._recordId != null ) return false;
			if ( _mediaId != null && ((Media)o)._mediaId == null ) return false;
			if ( _mediaId == null && ((Media)o)._mediaId != null ) return false;

			if ( _recordId != null && ((Media)o)._recordId != null ) {
				return _recordId.equals( ((Media)o)._recordId );
			}
			if ( _mediaId != null && ((Media)o)._mediaId != null ) {
				return _mediaId.equals( ((Media)o)._mediaId );
			}
			return false;
		}

		/**
		 * Hashes the same id that equals() compares, so Media can be used in the _checked HashSet.
		 */
		public int hashCode()
		{
			if ( _recordId != null ) return _recordId.hashCode();
			return _mediaId.hashCode();
		}

		@Override
		public boolean isHeader()
		{
			return false;
		}
	};

	/**
	 * Adapter 実装
	 */
	private class MediaItemAdapter extends ArrayAdapter<MediaItem>
	{
		/**
		 * Two view types keep header and media rows from being recycled into each other's layout;
		 * getViewTypeCount() must stay at 2 to match.
		 */
		private int VIEWTYPE_HEADER = 0;
		private int VIEWTYPE_MEDIA = 1;

		public MediaItemAdapter( Context context, List<MediaItem> items )
		{
			super( context, 0, items );
		}

		@Override
		public int getItemViewType( int position )
		{
			return getItem(position).isHeader() ? VIEWTYPE_HEADER : VIEWTYPE_MEDIA;
		}

		@Override
		public boolean isEnabled( int position )
		{
			// Headers report as disabled, so the list neither clicks nor checks them.
			return ! getItem(position).isHeader();
		}

		/**************************************************
		 * 
		 **************************************************/
		public View getView( int position, View view, ViewGroup parent )
		{
			Context context = getContext();
			MediaItem item = getItem( position );
			ViewHolder holder;
			// A new row view is inflated only when none is recycled; otherwise the holder saved in
			// its tag is reused.
			if ( view == null ) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				if ( item.isHeader() ) {
					view = inflater.inflate( R.layout.item_medialist_header, parent, false );
					holder = new HeaderViewHolder( view );
				} else {
					view = inflater.inflate( R.layout.item_medialist, parent, false );
					holder = new MediaViewHolder( view );
				}
				view.setTag( holder );
			} else {
				holder = (ViewHolder)view.getTag();
			}
			holder.bindView( item );
			return view;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
	}
}
