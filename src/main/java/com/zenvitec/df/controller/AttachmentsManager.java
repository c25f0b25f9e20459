/*
 * Stores the files attached to a model in an "attachments" child model, keyed by a ticket derived
 * from each file's content, and keeps decoded forms of them in a cache. Attachments can be
 * registered, imported from other models, pruned and read back as blobs. getData checks the cache
 * first; on a miss it decodes the blob through the caller's function and stores the result with
 * setCache. Cache types named by holdCache keep an extra reference until releaseAllHoldCache. Once
 * made directable, it sends attachment models as share directions and adds any received ones that
 * are missing.
 */
package com.zenvitec.df.controller;

import androidx.arch.core.util.Function;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.ISharedResource;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SharedCloseable;
import com.zenvitec.cm.SharedCloseableBase;
import com.zenvitec.cm.SharedReference;
import com.zenvitec.df.controller.AttachmentsModelVisitContext.VisitorCommand;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtUserDefaults;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * モデルに添付されたファイルを扱うためのクラス。
 * データの実体はBlobとして保持しているが、キャッシュとしてそれぞれのデータ形式にデコードされたものも保持する。
 *
 */
public class AttachmentsManager
	implements INsDirectionHandler
{
	/**
	 * Cache type used by getBitmapAttachment, so decoded bitmaps sit in _cache under keys of the
	 * form "ticket:bitmaex".
	 */
	private final static String BITMAPEX_CACHE_TYPE = "bitmaex"; 

	/**
	 * Versions stamped on the ticket table model and on each attachment model when they are
	 * created here.
	 */
	public final static int VERSION_ATTACHMENTS = 1;
	public final static int VERSION_ATTACHMENT = 1;
	
	/**
	 * Target sizes for decoded bitmaps, passed to ImageUtils as short side then long side: 540x720
	 * normally, 1080x1440 in HD mode.
	 */
	public static final int MMJNT_IMAGE_SIZE_SHORT_SIDE = 540;
	public static final int MMJNT_IMAGE_SIZE_LONG_SIDE = 720;
    public static final int MMJNT_IMAGE_SIZE_SHORT_SIDE_HD = 1080;
    public static final int MMJNT_IMAGE_SIZE_LONG_SIDE_HD = 1440;
    
    
	/**
	 * Extra references to the bitmaps handed out while locked; the list exists only between the
	 * first lockBitmaps and the unlockBitmaps call that brings the count back to zero.
	 */
	private List<SharedReference<BitmapEx>> _lockedBitmaps;
	/**
	 * Cache types registered by holdCache; for each of them _hold keeps one extra reference, to
	 * the cache most recently set for that type.
	 */
	private HashSet<String> _holdTypes = new HashSet<String>();
	private Map<String, ISharedResource> _hold = new HashMap<String, ISharedResource>();
	/**
	 * Decoded caches keyed by keyForCache; the map is created lazily by setCache and dropped by
	 * destroy.
	 */
	private Map<String, SharedCloseableBase> _cache;
	/**
	 * Nesting count for lockBitmaps and unlockBitmaps.
	 */
	private int _bmpLock = 0;

	public final static String MODELTYPE_ATTACHMENTS = "attachments";
	public final static String MODELTYPE_ATTACHMENT = "attachment";
	/**
	 * Model type and "t" table property that identify and carry a share direction; see
	 * AttachmentsShareDirectionData.
	 */
	final static String MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION = "attachsharedirection";
	final static int MMJDF_MODELPROPVALUE_ATTACHMENTSSHAREDIRECTION_VERSION_LATEST = 1;
    final static String MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE = "t";

	//for directable delegation
	NsDirectionManager m_directionManager = null;

	/**
	 * Handler ID reported to the direction manager and sent with each direction; it is null while
	 * sharing is off.
	 */
	String m_directionHandlerID = null;
	
	// -------------------------------------------------------
	/**
	 * Model property definitions.<br>
	 * 
	 * <pre>
	 * ○ Attachments Model(添付ファイルが登録されるModel)
	 *   "attachments"  - (If)AttachmentModel
	 *     ...
	 * </pre>
	 *
	 */
	public class ModelDef {
		/**
		 * Property of the owner model that holds the ticket table model.
		 */
		public static final String OWNER_ATTACHMENTS = "attachments";
		
		public static final String BLOB = "$blob";
		public static final String MIMETYPE = "$mimetype";
		/**
		 * Alternate key "$mimeType"; getMimeTypeFromModel reads it only when "$mimetype" is
		 * absent.
		 */
		public static final String MIMETYPE_TYPO = "$mimeType";
		public static final String FILENAME = "$filename";
		
	} // model def
	
	
	// 添付ファイルを保存するモデル
	private IModel _model;
	
	// 添付リスト保存のためのモデル
	private IModel _mapModel;
	
	
	// -------------------------------------------------------
	
	public static boolean isHighResolution()
	{
	    // Passes true as the default for "GenerateHDImage", so HD decoding is on unless the
	    // setting says otherwise.
	    NtUserDefaults userDefault = NtUserDefaults.getInstance();
	    return userDefault.getBoolValue("GenerateHDImage", true);
	}
	static public int getBitmapLongSideSize(boolean isHdMode)
	{
	    // Returns 1440 in HD mode and 720 otherwise; the short-side method below gives 1080 or
	    // 540.
	    if( isHdMode == true ){
	        return MMJNT_IMAGE_SIZE_LONG_SIDE_HD;
	    }
		return MMJNT_IMAGE_SIZE_LONG_SIDE;
	}

    static public int getBitmapShortSideSize(boolean isHdMode)
    {
        if( isHdMode == true ){
            return MMJNT_IMAGE_SIZE_SHORT_SIDE_HD;
        }
        return MMJNT_IMAGE_SIZE_SHORT_SIDE;
    }
	
	/**
	 * コンストラクタ。
	 * @param model AttachmentsListが埋め込まれたModel
	 */
	public AttachmentsManager(IModel model) {
		_model = model;
		
		// Attachmentsの管理テーブルは、同じモデルにまとまるようにModelとして管理している。
		_mapModel = model.getPropertyAsModel(ModelDef.OWNER_ATTACHMENTS);
		// An existing "attachments" child is reused so that all tickets live in one model. Only
		// when it is absent is a new table created, versioned and stored on the owner model.
		if (_mapModel == null) {
			IModelManager modelManager = _model.getModelManager();
			_mapModel = modelManager.newModel(MODELTYPE_ATTACHMENTS);
			_mapModel.setVersion(VERSION_ATTACHMENTS);
			_model.setProperty(ModelDef.OWNER_ATTACHMENTS, _mapModel);
		}
		
		m_directionManager = null;
		m_directionHandlerID = null;
	}
	
	/**
	 * リソースの解放。
	 */
	public void destroy() {
		
		// 添付ファイル自体モデルにあるので、リスト以外はクリアする必要はない。CacheMapのみをクリアする
		this._cache = null;
		// Releases the extra references kept for held cache types; hold registrations stay in
		// _holdTypes. Unregistering from the direction manager follows.
		releaseAllHoldCache();
		
		// ディレクション自動反映の登録を解除
		unmakeDirectable();
	}

	
	/**
	 * The ticket depends only on the blob bytes, so identical content always maps to the same
	 * entry; 73 is the capacity for the 32 + 1 + 40 characters.
	 */
	private String _makeTicket(Blob data) {
		// MD5(32文字) + "+" + SHA1(40文字)
		StringBuilder sb = new StringBuilder( 73 );
		
		HashGenerator.createHashString(data.getData(), HashGenerator.Algorithm.MD5, sb);
		sb.append("+");
		HashGenerator.createHashString(data.getData(), HashGenerator.Algorithm.SHA1, sb);
		
		return sb.toString();
	}
	
	/*====================================================================*/
	/** @name 添付ファイル登録・削除 */
	/*====================================================================*/
	//@{
	
	
	public String registerAttachment(Blob data, String mimetype, String filename) {
		// チケットを生成
		String ticket = this._makeTicket(data);
		// If this content is already registered, the existing model is kept and the new mimetype
		// and filename are ignored; the ticket is stored again either way.
		IModel attachment = _mapModel.getPropertyAsModel(ticket);
		if (attachment == null) {
			IModelManager modelManager = _model.getModelManager();
			attachment = modelManager.newModel(MODELTYPE_ATTACHMENT);
			attachment.setVersion(VERSION_ATTACHMENT);
			attachment.setProperty(ModelDef.BLOB, data);
			if (mimetype != null) {
				attachment.setProperty(ModelDef.MIMETYPE, mimetype);
			}
			if (filename != null) {
				attachment.setProperty(ModelDef.FILENAME, filename);
			}
		}
		_mapModel.setProperty(ticket, attachment);
		return ticket;
	}
	
	/**
	 * 添付ファイルを最適化する。
	 * @param ticket 対象添付ファイルのTicket
	 */
	public void purgeAttachment(String ticket) {
		IModel attachment = _mapModel.getPropertyAsModel(ticket);
		// An unknown ticket is ignored.
		if (attachment != null) {
			attachment.purgeMemory(true);
		}
	}

	/**
	 * 使われていない添付ファイルを削除する。
	 * @param usedAttachTicket 使われている添付ファイルのTicket
	 */
	public void removeUnusedAttachments(HashSet<String> usedAttachTicket) {
		// 使われていない添付ファイルを削除する
		List<String> allPropNames = _mapModel.getAllPropertyNames();
		int length = allPropNames.size();
		for (int i=0; i<length; i++) {
			String prop = allPropNames.get(i);
			
			// 内部保持データは残す
			boolean internalData = (prop.charAt(0)=='!');
			// Names starting with '!' are internal entries of the table model, not tickets, so
			// they are never deleted here and never listed by getAllTickets.
			if (internalData) {
				continue;
			}
			
			// Example: with tickets A and B stored and usedAttachTicket {A}, B is deleted while A
			// and every '!' entry stay.
			boolean found = usedAttachTicket.contains(prop);
			if (found) {
				continue;
			}
			
			// 未使用のデータを削除
			_mapModel.deleteProperty(prop);
		}
		
	}
	
	/**
	 * 添付ファイルのTicketのリストを取得する。
	 */
	public List<String> getAllTickets() {
		List<String> allPropNames = _mapModel.getAllPropertyNames();
		List<String> allTickets = new ArrayList<String>( allPropNames.size() );
		
		for (String prop : allPropNames) {
			// 内部保持データは除外
			boolean internalData = (prop.charAt(0)=='!');
			if (internalData) {
				continue;
			}
			
			allTickets.add(prop);
		}
		
		return allTickets;
	}

	/**
	 * 添付ファイルのデータを取得する。
	 * @param ticket 取得したい添付ファイルのTicket
	 * @return 添付ファイルのデータ
	 */
	public Blob getAttachment(String ticket) {
		IModel attachment = this._mapModel.getPropertyAsModel(ticket);
		// An unknown ticket returns null; otherwise the result is whatever the attachment model
		// holds under "$blob".
		if (attachment == null) {
			return null;
		}
		return attachment.getPropertyAsBlob(ModelDef.BLOB);
	}
	
	/**
	 * 添付ファイルのMimetypeを取得する。
	 * @param ticket 取得したい添付ファイルのTicket
	 * @return 添付ファイルのMIMEタイプ
	 */
	public String getMimetype(String ticket) {
		IModel attachment = this._mapModel.getPropertyAsModel(ticket);
		if (attachment != null) {
			return getMimeTypeFromModel(attachment);
		}
		return null;
	}
	
	/**
	 * 添付ファイルのファイル名を取得する。
	 * @param ticket 取得したい添付ファイルのTicket
	 * @return 添付ファイルのファイル名
	 */
	public String getFilename(String ticket) {
		IModel attachment = this._mapModel.getPropertyAsModel(ticket);
		if (attachment != null) {
			return attachment.getPropertyAsString(ModelDef.FILENAME);
		}
		return null;
	}
	
	/**
	 * 添付ファイルの一括Import機能。
	 * ImportしたデータのTicketのリストを返す。内部で使用されているTicketと同じ値が使われるため、値自体は変化しない。
	 * @param tickets Importしたい元データのTicketのリスト
	 * @param importFrom Importしたい添付ファイルを保持しているModel
	 * @param importContext importするモデルがすでにimportされている場合、それを引き継ぐためのコンテキスト
	 * @return Importしたデータの元Ticket、新Ticketを混ぜたMap。例 <oldTicket, newTicket>
	 */
	public Map<String,String> importAttachments(HashSet<String> tickets, IModel importFrom, ModelManagerImportContext importContext) {
		// Each new ticket is recomputed from the source blob, so the map pairs old with new. When
		// the content is already present here, the existing model is reused and no import happens.
		Map<String, String> ticketMap = new HashMap<String, String>();
		IModelManager modelManager = _model.getModelManager();
		
		// One context is shared by the whole loop, and a caller can pass its own so that models it
		// has already imported are reused instead of copied again.
		if (importContext == null) {
			// 同じ添付ファイルのimport先に複数のattachmentモデルが作成されないようにするために、ModelManagerのimport機能を使用する
			ModelManagerImportContext ctx = new ModelManagerImportContext(importFrom.getModelManager(), modelManager);
			importContext = ctx;
		}
		
		for (String ticket : tickets) {
			IModel attachObj = importFrom.getPropertyAsModel(ticket);
			// Records whether the source model was in memory so it can be purged again after its
			// blob has been read, leaving the source as it was found.
			boolean onMemory = attachObj.isOnMemory();
			
			Blob data = attachObj.getPropertyAsBlob(ModelDef.BLOB);
			// A source attachment without a blob is logged and left out of the returned map, so
			// callers replacing tickets keep the old one for it.
			if (data == null) {
				CmLog.warn("blob not found in attachment model on import");
			} else {
				String newTicket = _makeTicket(data);
				IModel importedModel = _mapModel.getPropertyAsModel(newTicket);
				if (importedModel == null) {
					
					// すでにimportされている場合、それを引き継ぐためのcontextを渡す
					importedModel = modelManager.importModel(attachObj, true, importContext);
					_mapModel.setProperty(newTicket, importedModel);
					
				}
				
				// 置き換え用テーブル
				ticketMap.put(ticket, newTicket);
			}
			
			if (!onMemory) {
				attachObj.purgeMemory(false);
			}
		}
		
		return ticketMap;
	}
	

	
	//@}
	
	
	/*====================================================================*/
	/** @name modelの探索操作 */
	/*====================================================================*/
	//@{
	/**
	 * modelの探索で使用するTicketの収集のためのメソッド
	 * @return 見つかったTicketのリスト
	 */
	public static HashSet<String> collectTicket(IModel model, ModelTraverser traverser, IModelVisitor visitor, HashSet<String> tickets) {
		// A non-null set is filled in place, so several calls can add to one set; the visitor adds
		// tickets through the CollectTicket context.
		if (tickets == null) {
			tickets = new HashSet<String>();
		}
		traverser.traverse(model, new AttachmentsModelVisitContext(visitor, VisitorCommand.CollectTicket, tickets));
		return tickets;
	}
	public static HashSet<String> collectTicket(List<IModel> modelList, ModelTraverser traverser, IModelVisitor visitor, HashSet<String> tickets) {
		if (tickets == null) {
			tickets = new HashSet<String>();
		}
		AttachmentsModelVisitContext ctx = new AttachmentsModelVisitContext(visitor, VisitorCommand.CollectTicket, tickets); //forEach内で使い回しても問題ないため生成はループ外
		int size = modelList.size();
		for (int i=0; i<size; i++) {
			traverser.traverse(modelList.get(i), ctx);
		}
		return tickets;
	}
	
	/**
	 * modelの探索で使用するTicketのreplaceのためのメソッド
	 */
	public static void replaceTicket(IModel model, ModelTraverser traverser, IModelVisitor visitor, Map<String, String> replaceTable) {
		traverser.traverse(model, new AttachmentsModelVisitContext(visitor, VisitorCommand.ReplaceTicket, replaceTable));
	}
	public static void replaceTicket(List<IModel> modelList, ModelTraverser traverser, IModelVisitor visitor, Map<String, String> replaceTable) {
		AttachmentsModelVisitContext ctx = new AttachmentsModelVisitContext(visitor, VisitorCommand.ReplaceTicket, replaceTable); //forEach内で使い回しても問題ないため生成はループ外
		// A null list does nothing.
		if(modelList != null){
			for (IModel model : modelList) {
				traverser.traverse(model, ctx);
			}
		}
	}
	//@}
	
	
	/*====================================================================*/
	/** @name キャッシュ操作 */
	/*====================================================================*/
	//@{

	public String keyForCache(String ticket, String type) {
		// Example: ticket "abc" with type "bitmaex" gives the key "abc:bitmaex".
		return ticket + ":" + type;
	}
	@SuppressWarnings("unchecked")
	public <T extends Closeable> SharedReference<T> getCache(String ticket, String type) {
		// Returns null when no cache map exists, when the key is absent or when the stored entry
		// is already closed; each hit is wrapped in a new SharedReference.
		if (_cache == null) {
			return null;
		}
	
		String key = keyForCache(ticket, type);
		SharedCloseable<T> ref = (SharedCloseable<T>)_cache.get(key);
		if (ref == null || ref.isClosed()) {
			return null;
		}
		
		// SharedReferenceでラップして返す
		return new SharedReference<T>(ref);
	}
	
	/**
	 * @param ticket
	 * @param type
	 * @param newCache
	 * @return キャッシュしたもの
	 */
	public <T extends Closeable> SharedReference<T> setCache(String ticket, String type, T newCache) {
		String key = keyForCache(ticket, type);
		
		// Any old entry is only taken out of the map here, not released, so passing null simply
		// clears the key and returns null.
		if (_cache != null) {
			_cache.remove(key);
		}
		
		if (newCache == null) {
			return null;
		}
		
		if (_cache == null) {
			_cache = new HashMap<String, SharedCloseableBase>();
		}
		SharedCloseable<T> ref = new SharedCloseable<T>(newCache);
		_cache.put(key, ref);
		
		// For held types, the previously held reference is released and the new entry gets an
		// extra addRef, keeping it alive after callers close theirs until it is replaced or
		// releaseAllHoldCache runs.
		if (_holdTypes.contains(type)) {
			ISharedResource old = _hold.get(type);
			if (old != null) {
				old.release();
			}
			ref.addRef();
			_hold.put(type, ref);
		}

		return new SharedReference<T>(ref, false);
	}
	
	/**
	 * Removes the entry only while the map still holds this exact object, so a newer cache stored
	 * under the same key is left alone.
	 */
	private void removeCache(String key, SharedCloseableBase cache) {
		if (_cache == null) {
			return;
		}
		ISharedResource oldData = _cache.get(key);
		if (oldData != null && oldData == cache) {
			_cache.remove(key);
		}
	}
	

	
	public <T extends Closeable> SharedReference<T> getData(String ticket, String type, Function<Blob, T> creater) {
		// On a cache hit the result returns at once. Otherwise the blob is decoded with creater
		// and cached; the result is null for an unknown ticket or when creater returns null.
		SharedReference<T> cache = this.getCache(ticket, type);
		if (cache != null) {
			return cache;
		}
		
		Blob data = this.getAttachment(ticket);
		if (data == null) {
			return null;
		}
		T newCache = creater.apply(data);
		return setCache(ticket, type, newCache);
	}
	


	/**
	 * 指定タイプのキャッシュは、参照が切れても解放せずに保持する。
	 */
	public void holdCache(String cacheType) {
		// Only caches set after this call are held; entries already in the cache are not.
		_holdTypes.add(cacheType);
	}
	public void releaseAllHoldCache() {
		// Releases every held reference and empties _hold.
		for (ISharedResource res : _hold.values()) {
			res.release();
		}
		_hold.clear();
	}
	//@}

	
	

	/*====================================================================*/
	/** @name typed get */
	/*====================================================================*/
	//@{
	public SharedReference<BitmapEx> getBitmapAttachment(String ticket) {
		// A null ticket returns null before the cache is touched.
		if (ticket == null) {
			return null;
		}
		
		// The HD setting is read when decoding, but the cache key does not include it, so a cached
		// bitmap keeps the size it was decoded at.
		SharedReference<BitmapEx> ref = getData(ticket, BITMAPEX_CACHE_TYPE,
				new Function<Blob, BitmapEx>() {
			@Override
			public BitmapEx apply(Blob input) {
                final int LONGSIDE;
                final int SHORTSIDE;
                
                if(isHighResolution()){
                    SHORTSIDE = AttachmentsManager.MMJNT_IMAGE_SIZE_SHORT_SIDE_HD;
                    LONGSIDE = AttachmentsManager.MMJNT_IMAGE_SIZE_LONG_SIDE_HD;
                }else{
                    SHORTSIDE = AttachmentsManager.MMJNT_IMAGE_SIZE_SHORT_SIDE;
                    LONGSIDE = AttachmentsManager.MMJNT_IMAGE_SIZE_LONG_SIDE;
                }
                return ImageUtils.createBitmapExFromBlob(input, SHORTSIDE, LONGSIDE);
			}
		});
		
		if (ref == null) {
			return null;
		}
		// While locked, each returned bitmap also gets a reference in _lockedBitmaps, which the
		// final unlockBitmaps closes.
		if (_lockedBitmaps != null) {
			_lockedBitmaps.add(ref.newRef());
		}
		return ref;
	}
	
	public void lockBitmaps() {
		// Calls nest: each lockBitmaps needs one matching unlockBitmaps, and the first call
		// creates the list.
		if (_lockedBitmaps == null) {
			_lockedBitmaps = new ArrayList<SharedReference<BitmapEx>>();
		}
		_bmpLock++;
	}
	public void unlockBitmaps() {
		_bmpLock--;
		// Example: lock, lock, unlock keeps the references; the second unlock brings the count to
		// zero, closes them and drops the list.
		if (_bmpLock == 0) {
			//全てのBitmapは回収
			for (SharedReference<BitmapEx> ref : _lockedBitmaps) {
				ref.close();
			}
			_lockedBitmaps.clear();
			_lockedBitmaps = null;
		}
	}
	
	
	//@}
	
	

	/*====================================================================*/
	/** @name 共有システム */
	/*====================================================================*/
	//@{
	
	/**
	 * 追加時の自動共有を有効にする
	 * @param directionManager ディレクションマネージャ
	 * @param id ディレクションID
	 */
	public void makeDirectableWithDirectionManager(NsDirectionManager directionManager, String id )
	{
		// Any earlier registration is undone first, so at most one manager holds this handler. The
		// ID is assigned before registerHandler, so getDirectionHandlerID returns it from then on.
		if( m_directionManager != null ){
			unmakeDirectable();
		}
		m_directionManager = directionManager;
		m_directionHandlerID = id;
		
		m_directionManager.registerHandler(this );
	}
	
	/**
	 * 追加時の自動共有を無効にする
	 */
	public void unmakeDirectable()
	{
		// Both fields are cleared even when no manager was registered.
		if(m_directionManager != null){
			m_directionManager.unregisterHandler(this);
		}
		m_directionManager = null;
		m_directionHandlerID = null;
	}
	
	/**
	 * 指定Ticketの添付ファイルを共有用ディレクションとして送り出す。
	 * @param tickets
	 * @param boothID
	 */
	public void sendSharingDirectionOfTickets(Collection<String> tickets, String boothID )
	{
		// Requires makeDirectableWithDirectionManager to have been called; otherwise this logs and
		// throws IllegalStateException.
		if( m_directionManager == null ){
			CmLog.error("AttachmentsManager.sendSharingDirectionOfTickets: should be directable.");
			throw new IllegalStateException("m_directionManager==null");
		}
		boolean exist=false;
		AttachmentsShareDirectionData directionData = AttachmentsShareDirectionData.newDirectionDataWithModelManager(_model.getModelManager());
		
		// Unknown tickets are skipped; each model that is found goes into the direction under its
		// own ticket.
		for(String ticket : tickets){
			IModel model = _mapModel.getPropertyAsModel(ticket);
			if(model != null){
				directionData.addAttachmentModel(model,ticket);
				exist = true;
			}
		}
		
		if(exist){//1つも送れない可能性あるので
			// The direction is sent under this manager's handler ID, with boothID passed on to the
			// direction manager.
			m_directionManager.sendDirection( directionData.getDirection(), m_directionHandlerID, false, false, boothID );
		}
	}
	
	
	/**
	 * 受け取った共有ディレクションにもとづいて、自分の共有リストへ追加する。
	 * @param receivedDirection 受け取ったディレクション
	 * @param caller コールしたディレクション集Source
	 */
	private void handleSharingDirection( NsReceivedDirection receivedDirection, INsDirectionObserver caller)
	{
		// Reads the ticket table from the received direction and adds each ticket not yet in
		// _mapModel. If any ticket was added, the caller is told the document changed.
		AttachmentsShareDirectionData directionData = new AttachmentsShareDirectionData( CmUtils.as(receivedDirection.direction(), IModel.class) );
		AttachmentCollector collector = new AttachmentCollector();
		directionData.forEachAttachmentModel(collector);
		if(collector.isAdded()){
			caller.documentModified();//Document dirty => document will save by caller
		}
	}
	//@}
	
	private class AttachmentCollector implements IForeachAttachmentModelDelegate
	{
		private boolean isAdded = false;
		
		@Override
		public void action(String ticket, IModel model) {
			// An existing entry for the ticket is kept even if the received model differs, and it
			// does not set isAdded.
			if(_mapModel.getPropertyAsObject(ticket) == null){
				isAdded = true;
				_mapModel.setProperty(ticket, model);
			}
		}
		public boolean isAdded(){
			return isAdded;
		}

	}
	
	
	/*====================================================================*/
	/** 共有用ディレクションハンドラ */
	/*====================================================================*/
	/**
	 * Implements of {@link INsDirectionHandler}.
	 */
	@Override
	public String getDirectionHandlerID()
	{
		return m_directionHandlerID;
	}

	@Override
	public void handleDirections( List<NsReceivedDirection> directions, INsDirectionObserver observer,
			Runnable onCompleted )
	{
		// Stops before the next direction once the observer has recorded unknown data, including
		// data reported earlier in this loop; onCompleted runs after the loop either way.
		for (NsReceivedDirection receivedDirection : directions) {
			if(observer.isUnknownDataFound()){
				break;
			}
			if(AttachmentsShareDirectionData.isTargetDirection(receivedDirection.direction())){
				handleSharingDirection(receivedDirection, observer);
			}else{
				CmLog.warn("attachments manager received unknown direction");
				observer.unknownDataFound(receivedDirection);
			}
		}
		onCompleted.run();
	}
	
	private interface IForeachAttachmentModelDelegate
	{
		public void action(String ticket, IModel model);
	}
	
	/**
	 * Wraps a share direction model whose "t" dictionary maps tickets to attachment models,
	 * working on a copy of that dictionary in m_ticketModelMap.
	 */
	private static class AttachmentsShareDirectionData extends NsDirectionData
	{
		HashMap<String, Object> m_ticketModelMap;

		public AttachmentsShareDirectionData(IModel sharingDirection) {
			super(sharingDirection);
			Map<String, Object> tempMap = null;
			if(sharingDirection!= null){
				tempMap = sharingDirection.getPropertyAsDictionary(MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE );
			}
			// A null direction, or one without the table, starts with an empty map.
			if(tempMap == null){
				m_ticketModelMap = new HashMap<String, Object>();
			}
			else{
				m_ticketModelMap = new HashMap<String, Object>(tempMap);
			}
		}
		/**
		 * 共有ディレクションを生成する
		 * @param modelManager
		 * @return
		 */
		public static AttachmentsShareDirectionData newDirectionDataWithModelManager(IModelManager modelManager)
		{
			IModel model = modelManager.newModel(MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION);
			model.setVersion(MMJDF_MODELPROPVALUE_ATTACHMENTSSHAREDIRECTION_VERSION_LATEST);
			return new AttachmentsShareDirectionData(model);
		}
		/**
		 * 指定ticketを共有リストへ追加する
		 * @param model 共有する添付ファイルModel
		 * @param ticket 共有する添付ファイルticket
		 */
		public void addAttachmentModel(IModel model,String ticket)
		{
			// Each add writes the whole map back to the direction's "t" property, so the direction
			// model carries the full table after every addition.
			m_ticketModelMap.put(ticket, model);
			
			IModel direction = CmUtils.as( this.getDirection(), IModel.class);
			if( direction != null ){
				direction.setProperty( MMJDF_MODELPROP_ATTACHMENTSSHAREDIRECTION_TABLE, m_ticketModelMap );
			}
			return;
		}
		
		/**
		 *対象の共有ディレクションか否かを取得する
		 * @param directionCand
		 * @return
		 */
		public static boolean isTargetDirection(Object directionCand)
		{
			// Matches on the share direction model type through the NsDirectionData helper.
			return isModelDirection(directionCand, MMJDF_MODELTYPE_ATTACHMENTSSHAREDIRECTION);
		}
		
		public void forEachAttachmentModel( IForeachAttachmentModelDelegate callback )
		{

			Set<Entry<String, Object>> set = m_ticketModelMap.entrySet();
			Iterator<Entry<String, Object>> iterator = set.iterator();
			
			while(iterator.hasNext()){  
				Entry<String, Object> entry = iterator.next();
				IModel attachmentModel = (IModel)entry.getValue();
				String ticket = entry.getKey();

				// Puts each entry back under its own existing key, which replaces the value
				// without a structural change to the HashMap, so the iterator stays valid.
				m_ticketModelMap.put(ticket, attachmentModel);
				callback.action(ticket,attachmentModel);
			}
		}
		
	}

	public static String getMimeTypeFromModel(IModel targetModel){
		// Prefers "$mimetype" and falls back to "$mimeType"; the result is null when neither
		// property is set.
		String mimeType = targetModel.getPropertyAsString(ModelDef.MIMETYPE);
		if (mimeType == null) {
			mimeType = targetModel.getPropertyAsString(ModelDef.MIMETYPE_TYPO);
		}
		return mimeType;
	}

	
}
