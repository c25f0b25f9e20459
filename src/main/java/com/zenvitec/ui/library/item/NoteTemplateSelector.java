/*
 * A grid view that lists note templates for selection, with private templates first and, when a
 * drive is known, that drive's shared templates after them. The constructor builds the item and
 * header lists through getItemList, then wraps them in an adapter whose getView binds a title,
 * icons and a thumbnail for each item. Thumbnails come from a docId-keyed bitmap cache, from a
 * file decoded on the spot, or from an asynchronous loader. Each pending loader Future is keyed by
 * its row view, so a recycled row cancels the stale load before rebinding. Clicks are forwarded to
 * the Listener, and onDestroyViewFromFragment cancels the loads, unregisters the low-memory
 * listener and empties the cache.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdThumbnailLoader;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.ShareViewNormalGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * テンプレート選択のViewです。
 *
 */
public class NoteTemplateSelector extends ShareViewNormalGridView {

	/**
	 * Callback that receives the document and drive IDs of the tapped item; the drive ID is null
	 * for private templates.
	 */
	public interface Listener {
		public void onItemClicked(String docId, String driveId);
		public void onItemLongClicked(String docId, String driveId);
	}
	
	/**
	 * One entry of the header list that getItemList builds alongside the items; a SEPARATOR_TYPE
	 * entry carries count 0 and a null title.
	 */
	class SelectNoteHeader {
		/** ヘッダータイプ */
		public static final int HEADER_TYPE = 0;
		/** セパレータタイプ */
		public static final int SEPARATOR_TYPE = 1;

		/** ヘッダータイプ */
		private int _type;
		/** カウント数 */
		private int _count;
		/** タイトル */
		private String _title;
		
		/**
		 * 初期化します
		 * @param type ヘッダータイプ
		 * @param count カウント数
		 * @param title タイトル
		 */
		public SelectNoteHeader(int type, int count, String title){
			_type = type;
			_count = count;
			_title = title;
		}

		/**
		 * ヘッダータイプを取得します。
		 * @return ヘッダータイプ
		 */
		public int getType(){
			return _type;
		}

		/**
		 * カウント数を取得します。
		 * @return カウント数
		 */
		public int getCount(){
			return _count;
		}

		/** 
		 * タイトルを取得します。
		 * @return タイトル
		 */
		public String getTitle(){
			return _title;
		}
	}
	
	/**
	 * One selectable template row, holding its metadata together with the IDs reported to the
	 * Listener and an optional thumbnail file path.
	 */
	class SelectNoteItem {
		/** メタデータ */
		private Object _metadata;
		/** 選択時のDocID */
		private String _docId;
		/** DriveID */
		private String _driveId;
		/** サムネイル画像ファイルのパス */
		private String _thumbnailPath;
		
		
		/**
		 * コンストラクタ
		 * @param metadata
		 * @param docId
		 */
		public SelectNoteItem(Object metadata, String docId, String driveId, String thumbnailPath) {
			_metadata = metadata;
			_docId = docId;
			_driveId = driveId;
			_thumbnailPath = thumbnailPath;

		}
		
		/**
		 * Leaves the IDs and thumbnail path null, so setThumbnailImage takes its no-path branch
		 * and clicks report null IDs.
		 */
		public SelectNoteItem(Object metadata) {
			this(metadata, null, null, null);
		}
		
		/**
		 * DocIdを取得します。
		 * @return
		 */
		public String getDocId() {
			return _docId;
		}

		/**
		 * DriveIdを取得します。
		 * @return
		 */
		public String getDriveId() {
			return _driveId;
		}
		
		/**
		 * ファイル名を取得します.
		 * @return ファイル名
		 */
		private String getTitle(){
			// The metadata may be a DmDocumentMetaData, a DvmDocumentMetaDataBean or a plain
			// String; any other object yields a null title.
			if (_metadata instanceof DmDocumentMetaData){
				return ((DmDocumentMetaData) _metadata).getTitle();
			} else if (_metadata instanceof DvmDocumentMetaDataBean){
				return ((DvmDocumentMetaDataBean) _metadata).getTitle();
			} else if (_metadata instanceof String) {
				return ((String) _metadata);
			}
			return null;
		}

		/**
		 * テンプレートか？
		 * @return boolean
		 */
		public boolean isTemplate(){
			// Only the two metadata bean types can carry a template flag; a String or null
			// metadata counts as not a template.
			return _metadata instanceof DmDocumentMetaData ? ((DmDocumentMetaData) _metadata).getTemplateFlg() : _metadata instanceof DvmDocumentMetaDataBean ? ((DvmDocumentMetaDataBean) _metadata).isTemplate() : false;
		}

		/**
		 * 共有テンプレートか？
		 * @return boolean
		 */
		public boolean isShareTemplate(){
			// Only DvmDocumentMetaDataBean knows about shared templates, so every other metadata
			// type reports false.
			return _metadata instanceof DvmDocumentMetaDataBean ? ((DvmDocumentMetaDataBean) _metadata).isShareTemplate() : false;
		}
	}
	
	/**
	 * 画像キャッシュ
	 */
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
	
	
	/**
	 * アイテムリスト
	 */
	private ArrayList<SelectNoteItem> _itemList;

	/**
	 * ヘッダーリスト
	 */
	private ArrayList<SelectNoteHeader> _headerList;
	
	/**
	 * Listener
	 */
	private Listener _listener;
	
	/**
	 * TaskMap
	 */
	private ConcurrentHashMap<View,Future<?>> _thumbTaskMap = new ConcurrentHashMap<View, Future<?>>();

	/**
	 * DriveId
	 */
	private String _driveId = null;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public NoteTemplateSelector(Context context, final FragmentActivity activity) {
		super(context);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Stored before prepareNormalView, because the adapter is created with getActivity() and
		// the fallback rows in getView use _activity.
		_activity = activity;
		
		// Must run before prepareNormalView, since it fills _headerList and returns the item list
		// that the adapter is built on.
		_itemList = getItemList();
		cancelThumbTaskAll();
		prepareNormalView();
		
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SelectNoteItem item = getItem(position);
				// Opening a shared template while offline shows an alert on the UI thread instead
				// of notifying the listener.
				if (item.isShareTemplate() && !LbInAppPurchaseUtils.isNetworkAvailable()) {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						
						@Override
						public void run(){
							String message = CmUtils.getApplicationContext().getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline);
							CabinetUtils.showCabinetAlertDialog(_activity, message);
						}
					});
				} else {
					_listener.onItemClicked(item.getDocId(), item.getDriveId());
				}
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				SelectNoteItem item = getItem(position);
				_listener.onItemLongClicked(item.getDocId(), item.getDriveId());
				// Returning true marks the long click as handled.
				return true;
			}
		});
		
		// The listener holds only the cache map, so a memory warning empties _imageCache without
		// any reference to this view; onDestroyViewFromFragment removes it again.
		if(_lowMemoryListener == null){
			_lowMemoryListener = new NoteTemplateSelector.LowMemoryListener(_imageCache);
			CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(_lowMemoryListener);
		}
	}
	
	/**
	 * @param driveId the driveId to set
	 */
	public void setDriveId(String driveId) {
		// getItemList reads this value, but the constructor has already run getItemList before
		// this setter can be called.
		this._driveId = driveId;
	}

	/**
	 * OnNoteTemplateSelectorListenerを設定します。
	 * @param listener
	 */
	public void setOnNoteTemplateSelectorListener(Listener listener) {
		_listener = listener;
	}
	
	/**
	 * テンプレートアイテムを受け取ります。
	 * @param index
	 * @return
	 */
	private SelectNoteItem getItem(int index){
		// Out-of-range indexes return null rather than throwing.
		if (0 <= index && _itemList.size() > index){
			return _itemList.get(index);
		} else {
			return null;
		}
	}

	/**
	 * ヘッダー情報を返します。
	 * @param index
	 * @return ヘッダー情報
	 */
	private SelectNoteHeader getHeader(int index){
		if (0 <= index && _headerList.size() > index){
			return _headerList.get(index);
		} else {
			return null;
		}
	}

	/**
	 * テンプレートリスト
	 * @return
	 */
	private ArrayList<SelectNoteItem> getItemList() {
		// Items are appended in display order, private templates first and shared ones after, and
		// the header list gets a matching entry for each group.
		ArrayList<SelectNoteItem> itemlist = new ArrayList<SelectNoteItem>();
		
		try {

			// Reused across calls, so a rebuild replaces the old headers instead of adding to
			// them.
			if(_headerList != null){
				_headerList.clear();
			} else {
				_headerList = new ArrayList<SelectNoteHeader>();
			}
				
			Resources res = CmUtils.getApplicationContext().getResources();
			
			{
				// DM用を取得する
				List<String> doclist = CabinetUtils.getDocumentIDs(CabinetTreeItem.createAsTemplateFolder(null), "application/vnd.zenvitec.model.atdoc");
				
				int len = doclist.size();
				for (int i = 0 ; i < len ; i++){
					String docId = doclist.get(i);
					
					// The null drive ID selects the document manager for private templates, and
					// the items it yields carry a null driveId.
					DvmDocumentManager dvmDm = DvmDriveManager.getInstance().getDvmDocumentManager(null);
					DvmDocumentMetaDataBean metaData = dvmDm.getDocumentInfo(docId);
					String thumbnailPath = dvmDm.getDocumentIconImageFile(docId);
					itemlist.add(new SelectNoteItem(metaData, docId, null, thumbnailPath));
				}
				// The private header is added even when len is 0, so the header list always starts
				// with it unless an exception is thrown first.
				_headerList.add(new SelectNoteHeader(SelectNoteHeader.HEADER_TYPE, len, res.getString(R.string.NoteTemplate_Private))); // Private
			}

			// If no drive ID has been set, the current folder's drive is used; during construction
			// _driveId is still null, so the folder decides.
			String driveId = null != _driveId ? _driveId : FolderTreeViewFragment.getCurrentFolder().getDriveId();
			if(null == driveId){
				// Without a drive only private templates are listed, and the header list holds
				// just the private header.
				return itemlist;
			}

			{
				// DVM用を取得する

				List<String> sd_doclist = getSdTemplateDocumentList(CabinetTreeItem.createAsTemplateFolder(driveId), "application/vnd.zenvitec.model.atdoc");
				int sd_len = sd_doclist.size();
				for (int i = 0 ; i < sd_len ; i++){
					String docId = sd_doclist.get(i);
					
					DvmDocumentManager sd_docManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
					DvmDocumentMetaDataBean metaData = sd_docManager.getDocumentInfo(docId);
					String thumbnailPath = sd_docManager.getDocumentIconImageFile(docId);
					itemlist.add(new SelectNoteItem(metaData, docId, driveId, thumbnailPath));
				}

				// The separator goes before the share header; for example, 3 private and 2 shared
				// templates give 5 items and the headers [HEADER 3, SEPARATOR 0, HEADER 2].
				_headerList.add(new SelectNoteHeader(SelectNoteHeader.SEPARATOR_TYPE, 0 , null));
				_headerList.add(new SelectNoteHeader(SelectNoteHeader.HEADER_TYPE, sd_len, res.getString(R.string.NoteTemplate_Share))); // Share
			}
		} catch (CmException e){
			// On failure the caller gets an empty item list, while any headers added before the
			// exception stay in _headerList.
			CmLog.error(e, "[SelectNote] :: ERROR getItemList:");
			itemlist.clear();
		}

		return itemlist;
	}

	/**
	 * テンプレートIDのリストを取得します.
	 * @param parent フォルダ
	 * @param squeezeMimetype マイムタイプ
	 * @return ドキュメントIDのリスト
	 * @throws CmException
	 */
	public List<String> getSdTemplateDocumentList(CabinetTreeItem parent, String squeezeMimetype) throws CmException {
		// Only the listed folder types are searched, using conditions built from the folder and
		// the MIME filter; any other type returns null.
		switch (parent.getType()) {
		case ALL_NOTE:
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
		case COPIED_SHARE:
		case TEMPLATE:
		case RECYCLE_BIN:
		case CRBOX_CLASS:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
			DvmDocumentSearchConditions cond = CabinetUtils.getSearchConditions(parent, squeezeMimetype);
			return DvmDriveManager.getInstance().getDvmDocumentManager(parent.getDriveId()).getDocumentIDs(
					parent.getTagsObject(), cond, 0L, 1000L);
		default:
			return null;
		}
	}

	/**
	 * 通常のViewを構築します.
	 */
	private void prepareNormalView(){
		// Captured in a local so the anonymous adapter shares the same map that setThumbnailImage
		// writes to.
		final ConcurrentHashMap<View,Future<?>> thumbTaskMap = _thumbTaskMap;

		NoteTemplateSelectorAdapter adapter = new NoteTemplateSelectorAdapter(getActivity(), _headerList, _itemList){

			/**
			 * 通常時のViewを取得します。
			 * @param position ポジション
			 * @param convertView コンテンツViewを格納するView
			 * @param parent 親Viewグループ
			 * @return convertView コンテンツViewを格納するView
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				// バグ改善：View使いまわし→post実行→ポジション入れ替え→post実行のときに処理をキャンセルする
				if (null != convertView){
					// A recycled row may still have a thumbnail load queued for the item it showed
					// before; cancel(false) stops the load if it has not started yet and never
					// interrupts one that is running.
					Future<?> task = thumbTaskMap.get(convertView);
					if (null != task){
						task.cancel(false);
					}
				}

				
				// Positions outside the item list get an empty placeholder View instead of a bound
				// row.
				if (position >= 0 && _itemList.size() > position){
					// Inside the adapter subclass this resolves to the adapter's getItem, which
					// reads the same list that was passed in as _itemList.
					final SelectNoteItem currentItem = getItem(position);
	
					NormalViewHolder viewHolder = null;
					if(null == convertView){
						FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						// A new row is inflated with the current activity's inflater, and its
						// holder is kept in the view tag so later binds can skip findViewById.
						convertView = activity.getLayoutInflater().inflate(R.layout.item_notetemplateselector_doc, parent, false);
	
						NormalDocumentViewHolder folderViewHolder = new NormalDocumentViewHolder();
						viewHolder = folderViewHolder;
	
						folderViewHolder._thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
						folderViewHolder._mainText = (TextView)convertView.findViewById(R.id.mainText);
						folderViewHolder._templateIcon = (ImageView)convertView.findViewById(R.id.cabinetnotetemplateicon);
						folderViewHolder._shareIcon = (ImageView)convertView.findViewById(R.id.cabinetshareicon);
						
						convertView.setTag(viewHolder);
					} else {
						// Rows are only ever created with a NormalDocumentViewHolder, which makes
						// the cast on the next line valid for recycled views.
						viewHolder = (NormalViewHolder) convertView.getTag();
					}
					// Icon visibility is set on every bind, so a recycled view shows the icons of
					// the current item.
					NormalDocumentViewHolder docViewHolder = (NormalDocumentViewHolder) viewHolder;
					setTemplateIconVisibility(docViewHolder._templateIcon, currentItem.isTemplate());
					setShareIconVisibility(docViewHolder._shareIcon, currentItem.isShareTemplate());
					
					// サムネイルをインストールするViewにもアイテムをセットしておく
					viewHolder._thumbnail.setTag(currentItem);
					
					String mainText = getTitleString(currentItem);
					viewHolder._mainText.setText(mainText);
					
					// convertView is passed as the task key so that the next getView on this row
					// can cancel the load queued here.
					setThumbnailImage(currentItem, viewHolder._thumbnail, convertView);
				}else{
					
					// These placeholder views carry no holder tag and no task entry.
					convertView = new View(_activity);
					
				}
				return convertView;
			}
		};	
		
		// The adapter keeps references to the lists rather than copies, so later changes to
		// _itemList show after notifyDataSetChanged.
		setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	

	/**
	 * テンプレートアイコンの表示設定をします
	 * @param templateIcon テンプレートアイコンのImageViewオブジェクト
	 * @param templateFlg テンプレートフラグ
	 */
	private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg){
		if (templateFlg){
			templateIcon.setVisibility(View.VISIBLE);
		} else {
			templateIcon.setVisibility(View.GONE);
		}
	}
	
	private void setShareIconVisibility(ImageView shareIcon, boolean show){
        if(show) {
        	shareIcon.setVisibility(View.VISIBLE);
        } else {
        	shareIcon.setVisibility(View.GONE);
        }

	}
	
	/**
	 * タイトル文字列を取得します。
	 * @param item
	 * @return
	 */
	private String getTitleString(SelectNoteItem item){
			return item.getTitle();
	}



	/**
	 * 表示するFragmentActivityを取得します。
	 * @return
	 */
	private FragmentActivity getActivity(){
		return _activity;
	}
	private FragmentActivity _activity;
	


	/**
	 * onDestroyViewFromFragmentイベントが発生しました.
	 */
	public void onDestroyViewFromFragment() {
		// Cancels the pending thumbnail loads before the cache and listener are released.
		cancelThumbTaskAll();
		if(null != _lowMemoryListener){
			// The listener is removed from the manager before dispose nulls its cache reference.
			CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
			_lowMemoryListener.dispose();
			_lowMemoryListener = null;
		}
		_imageCache.clear();
	}
	
	/**
	 * Only tasks that have not started are stopped, because cancel(false) does not interrupt
	 * running ones; the map is then emptied.
	 */
	private void cancelThumbTaskAll(){
		for (Future<?> task : _thumbTaskMap.values()){
			task.cancel(false);
		}
		_thumbTaskMap.clear();
	}
	
	/**
	 * サムネイル画像を設定します。
	 * @param currentItem アイテム
	 * @param thumbnail サムネイルのImageView
	 * @param baseView タスクのキーとなるView
	 */
	private void setThumbnailImage(final SelectNoteItem currentItem, final ImageView thumbnail, final View baseView){
		// With a known path, the decoded bitmap is cached under its docId, so the file is decoded
		// again only after the cache drops the entry or a memory warning clears it.
		if (null != currentItem._thumbnailPath){
			Bitmap bitmap = null;
			
			final String docId = currentItem.getDocId();
			if(null != docId) {
				 bitmap = _imageCache.get(docId);
			}
			if(null == bitmap){
				// Decoded at the normal thumbnail size without the shadow area, which matches the
				// size used on the loader path.
				bitmap = ImageUtils.createBitmapFromFile2(
                    currentItem._thumbnailPath,
                    CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
                    CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW
                );
				// Items without a docId, or files that fail to decode, are never cached, so they
				// are decoded again on every bind.
				if(null != docId && null != bitmap){
					_imageCache.put(docId, bitmap);
				}
			}
			if(bitmap == null){
                // An unreadable or missing file falls back to the placeholder thumbnail.
                thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}
			else{
				final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                thumbnail.setImageDrawable(bitmapDrawable);
				// Called after the drawable is set on the view.
				bitmapDrawable.setCallback(null);
			}
		} else {
			// Without a thumbnail path, only DvmDocumentMetaDataBean items can be looked up
			// through the drive manager; all other metadata gets the placeholder.
			if ((currentItem._metadata instanceof DvmDocumentMetaDataBean)){
				// サムネイル取得は以下の順で判定・処理します。
				// 01. ロックマーク判定
				// 02. サムネイルファイルが存在する場合は、そのサムネイル画像を表示します。
				// 03. サムネイルファイルが存在しない場合は、はてなを表示します。
				// 04. サムネイル画像を非同期で作成し、指定したimageViewに表示します。
				
				Size thumbnailSize = new Size(
                    CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
                    CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW
				);

				String driveId = currentItem.getDriveId();
				String docId = currentItem.getDocId();
				DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
				// （１）ロックマーク判定
                if (((DvmDocumentMetaDataBean) currentItem._metadata).isProtected()) {
                    // 02-01. サムネイル
                    thumbnail.setImageResource(R.drawable.design1_lock_note);
				} else{
					// １）サムネイルファイルが存在する場合は、そのサムネイル画像を表示します。
	                DvmDocumentManager dvmDm = dvmDriveManager.getDvmDocumentManager(driveId);
					// The path is fetched again here, even though the item was created with one,
					// so a file that has appeared since the list was built is still shown.
					String thumbnailPath = dvmDm.getDocumentIconImageFile(docId);
					if ((null == thumbnailPath) || (thumbnailPath.isEmpty())) {
						// ２）サムネイルファイルが存在しない場合は、はてなを表示します。
                        thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
					} else {
						// Whatever is found now is shown at once, and the async task below then
						// loads the image into the same ImageView.
						Drawable drawable = getThumbnailDrawable(thumbnailPath, thumbnailSize);
						thumbnail.setImageDrawable(drawable);
					}

	                // 04. サムネイル画像を非同期で作成し、指定したimageViewに表示します。
					Future<?> task = SdThumbnailLoader.getInstance().addTask(driveId, docId, this.getActivity(), thumbnail, thumbnailSize);
					// バグ改善：View使いまわし→post実行→ポジション入れ替え→post実行のときに処理をキャンセルする
					if (null != baseView){
						// Protected items never reach this point, so their rows get no task entry
						// and nothing needs to be cancelled for them.
						_thumbTaskMap.put(baseView, task);
					}
				}
            } else{
                thumbnail.setImageResource(
                    R.drawable.cabinet_thumbnail_hatena
                );
            }
		}
		// Every branch ends here, so each thumbnail, the placeholder and the lock image included,
		// gets the drop-shadow background.
		thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}

	/**
	 * 指定したパスのサムネイルからDrawableを生成します。
	 * @param thumbnailPath サムネイルファイルのパス
	 * @param size サムネイルのサイズ
	 * @return 取得したDrawable
	 */
	private Drawable getThumbnailDrawable(String thumbnailPath, Size size){
		// Unlike the cached path, this decode is neither cached nor checked for null before it is
		// wrapped in a drawable.
		Bitmap bitmap = ImageUtils.createBitmapFromFile2(thumbnailPath, size.width, size.height);
        // Uses this view's resources, while the cached path uses the current activity's resources.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setCallback(null);
		return drawable;
	}
	
	/**
	 * LowMemoryListener
	 */
	LowMemoryListener _lowMemoryListener = null;
		
	/**
	 * LowMemoryListener
	 */
	static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {

		/**
		 * Holds the same map instance as _imageCache, so clearing it here clears the selector's
		 * cache.
		 */
		WeakHashMap<String, Bitmap> mCache = null;

		/**
		 * コンストラクタ
		 */
		LowMemoryListener(WeakHashMap<String, Bitmap> cache) {
			mCache = cache;
		}

		@Override
		public void didReceiveMemoryWarning() {
			// Drops every cached thumbnail; they are decoded again from their files on the next
			// bind.
			mCache.clear();
		}
		
		void dispose(){
			// Releases the map after the listener has been removed from the manager.
			mCache = null;
		}
	}
	


	/**
	 * Viewのクラス定義群
	 */
	static abstract class ViewHolder {
	}
	
	/**
	 * The fields every row holder binds: the title text and the thumbnail image.
	 */
	static abstract class NormalViewHolder extends ViewHolder {
		public TextView _mainText;
		public ImageView _thumbnail;
	}

	private static class NormalHeaderViewHolder extends NormalViewHolder {
	}
	
	private static class NormalSeparatorViewHolder extends NormalViewHolder {
	}
	
	/**
	 * The only holder getView creates; it adds the template and share icons whose visibility is
	 * set on every bind.
	 */
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _templateIcon;
		public ImageView _shareIcon;
	}
}
