/*
 * Builds display data for the user page and the share pages from documents of one data MIME type,
 * ordered by a stored index document, and writes such index documents back. A null drive ID means
 * the user page; a non-null one means that drive's share page. getSharePartsId lists the documents
 * and reorders them by the index, and getShareParts turns each ID into an item map. The save
 * methods write the page data to a temporary index.xml and register it through LbShareUtils.
 * Subclasses choose the MIME types, model type, version and title by overriding the getters at the
 * end.
 */
package com.zenvitec.lb;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.sd.SdDriveDocumentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LbMyPageでShareを担当するクラスのスーパークラス.
 * LbMyPageのpages/{type}/index.xml の作成はこのクラス(LbShareItem)を介して行う
 *
 */
public class LbShare {

	/**
	 * MyPageのための表示データ作成
	 * 
	 * @return ページデータ
	 */
	public Map<String, Object> createMyPageDataArray(){
		//MyPageデータの作成
		// [ "partsArray":{ "type": ,,, ,"title": ,,, } ]
		List<Map<String, Object>> myPageData = null; //{"partsArray" : Object[] }   
		// A null drive selects the user page's parts.
		myPageData = getShareParts(null);

		Map<String, Object> pdata = new HashMap<>();
		// Result keys are "type" and "partsArray".
		pdata.put("type", LbPageType.LbPageType_USER);
		pdata.put("partsArray", myPageData);
		return pdata;
	}
	/**
	 * SharePageのための表示データ作成
	 * 
	 * @param  pageId		SharePageのID (driveId) nullの場合は全Drive
	 * @return ページデータ
	 */
	public Map<String, Object> createSharePageDataArray(String pageId){
		//drivesArray を作成する。
		List<Map<String, Object>> drivesArray = new ArrayList<Map<String,Object>>(); //{"drivesArray" : Object[] } 
		{
			List<DvmDriveBean> shareDriveList = this.getShareDrives();
			for(DvmDriveBean shareDrive : shareDriveList){
				//Driveの無効チェック
				if( shareDrive.isHidden()){
					// Hidden drives are skipped even when their ID matches pageId.
					continue;
				}
				// ID が無指定or一致している場合のみ追加する.
				if(pageId == null || pageId.equals(shareDrive.getDriveId())){
					List<Map<String, Object>> sharePartsArray = getShareParts(shareDrive.getDriveId());
					// Drives without parts get no entry at all.
					if(sharePartsArray.size() > 0){
						Map<String, Object> drivesData = new HashMap<String, Object>();
						drivesData.put("driveId", shareDrive.getDriveId());
						drivesData.put("title", shareDrive.getName());
						drivesData.put("partsArray", sharePartsArray);
						drivesArray.add(drivesData);
					}
				}
			}
			//何もでてこない時は null を返す指定にする（０件返却すると表示されなくなる）
			if(drivesArray.size() == 0){
				return null;
			}					
		}	
		Map<String, Object> pagesArrayStore = new HashMap<String,Object>();
		pagesArrayStore.put("type", LbPageType.LbPageType_SHARE);
		// Drives go under "s_drivesArray", the key that saveDrivesIndex reads back.
		pagesArrayStore.put("s_drivesArray", drivesArray);
		return pagesArrayStore;
	}

	/**
	 ドライブの一覧を取得.
	 *
	 * @return  ドライブの一覧情報
	 */
	private List<DvmDriveBean>
	getShareDrives() {
		List<DvmDriveBean> driveList = new ArrayList<DvmDriveBean>();
		return driveList;
	}
	//
	//parts取得系
	//
	/**
	 *  drive内のパーツ一覧を取得.
	 *
	 *  @param driveId  ドライブ ID, ドライブ以下を指定しない場合はnil
	 *  @return ShareParts情報
	 */
	public List<Map<String, Object>> getShareParts(String driveId) {
		// The page type follows driveId: null gives USER, otherwise SHARE.
		List<String> partsIds = getSharePartsId(driveId, driveId == null ? LbPageType.LbPageType_USER : LbPageType.LbPageType_SHARE);
		return getShareParts(driveId,partsIds);		
	}
	/**
	 *  drive内のパーツ一覧を取得.
	 *
	 *  @param driveId  ドライブ ID, ドライブ以下を指定しない場合はnil
	 *  @return ShareParts情報
	 */
	public List<Map<String, Object>> getShareParts(String driveId, List<String> partsIds) {
		
		List<Map<String, Object>> retArray = new ArrayList<Map<String,Object>>();
		
		// Document details come from the drive's document manager, obtained with null for the user
		// page.
		final SdDriveDocumentManager sdDocManager = DvmUtil.sdDocumentManager(driveId);
		// docInfo情報取得
		LbPageType type = (driveId == null) ? LbPageType.LbPageType_USER : LbPageType.LbPageType_SHARE;
		for (String docId : partsIds) {
			final DvmDocumentMetaDataBean docMetaData = sdDocManager.getDocumentInfo(docId);
			
			// Imageデータ取得
			String img = sdDocManager.getDocumentIconImagePath(docId);
			// The icon image is preferred, with the cached thumbnail as fallback. If both are
			// null, the item has no "imagePath" key.
			if (img == null) {
				img = sdDocManager.getDocumentThumbnailCachePathWithDocId(docId);
			}
			
			// Item生成
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("entityId", docId);
			item.put("type", type);
			
			// "isTrial" is always false here.
			item.put("isTrial", false);
			if (img != null) {
				item.put("imagePath", img);
			}
			if (driveId != null) {
				item.put("driveId", driveId);
			}
			if (docMetaData.getTitle() != null) {
				item.put("title", docMetaData.getTitle());
			}
			retArray.add(item);
		}
		return retArray;
	}
	
	/**
	 * drive内のパーツIDを取得
	 * 
	 * @param driveId     dirveID
	 * @param pageType  page type(item/share)
	 * @return          IDの一覧を取得
	 */
	public List<String>
	getSharePartsId(String driveId, LbPageType pageType) {
		
		// This is null unless a subclass overrides it.
		final String dataMimeType = getDataMimeType();
		final DvmDriveManager driveManager = DvmDriveManager.getInstance();
		final DvmDocumentManager docManager = driveManager.getDvmDocumentManager(driveId);
		
		// フォルダ以下のドキュメント一覧取得
		List<String> docIds = docManager.getDocumentIDsInFolder(null, dataMimeType);
		
		// indexデータ取得
		List<Map<String, Object>> indexData = getIndexData(pageType, driveId);
		// Without a usable index, the listing is returned in the document manager's order.
		if (indexData == null || indexData.size() == 0) {
			// indexの取得に失敗した場合はそのまま一覧画面に表示
			return docIds;
		}
		
		List<String> ret = new ArrayList<String>();
		// Only the first page entry of the parsed index is used.
		Map<String, Object> pageData = indexData.get(0);
		
		List<Map<String, Object>> partsDataArray = (List<Map<String, Object>>)(pageData.get("partsArray"));
		// Index entries come first in index order, dropping IDs no longer present. For example,
		// index [B, X, A] with documents [A, B, C] gives [B, A], then C is appended to make [B, A,
		// C].
		for (Map<String, Object> partsData : partsDataArray) {
			String docId = (String)(partsData.get("entityId"));
			if (docId != null && docIds.contains(docId)) {
				ret.add(docId);
			}
		}
		
		// indexに入っていないデータを一覧の最後に追加
		for (String docId : docIds) {
			// Documents missing from the index are appended in listing order.
			if (ret.contains(docId) == false) {
				ret.add(docId);
			}
		}
		
		return ret;
	}
	//
	//indexFile保存
	//
	private List<Map<String, Object>>
	getIndexData(LbPageType type, String driveId) {
		// Resolves the drive's index document to a file, then parses it for the given page type.
		File indexFile = getIndexFile(driveId);
		return getIndexDatafromFile(indexFile, type);
	}
	
	private File
	getIndexFile(String driveId) {
		String indexMimeType = getIndexMimeType();
		// With no index MIME type there is no index to look up.
		if(indexMimeType == null)
			return null;
		
		// Null means no index document is stored for this drive.
		String entityId = LbShareUtils.getShareLibraryDocumentId(driveId,indexMimeType); 
		if (entityId == null) {
			return null;
		}
		File indexFile = LbShareUtils.getBody(driveId,entityId); 
		return indexFile;
	}
	
	private List<Map<String, Object>>
	getIndexDatafromFile(File indexFile, LbPageType pageType) {
		// A parse failure is logged and returns null, which callers treat like a missing index.
		if (indexFile == null) {
			return null;
		}
		List<Map<String, Object>> parseData = null;
		try {
			parseData = LbLibraryIndexParser.parse(pageType, indexFile);
		} catch (Exception e) {
			CmLog.error(e, "[MMJLbShare] :: ERROR parseIndexData");
		}
		return parseData;
	}
	
	/**
	 * LbLibraryItemManagerなどで作成されたPartsArrayからpages/{type}/index.xmlを作成
	 * @param pageId ページID
	 * @param partsArray ドキュメント情報の配列[{"entityId":"xxx-xx-xxx","type":"pages","isTrial":0,"title":"XXX"}]
	 * @return 成否
	 */
	public boolean saveIndexWithPartsArray(String pageId,  List<Map<String, Object>> partsArray) {
		LbPageType pageType = null;		
		// The page type mirrors getShareParts: null pageId gives USER, otherwise SHARE.
		if (pageId == null) {
			pageType = LbPageType.LbPageType_USER;
		}else{
			pageType = LbPageType.LbPageType_SHARE;
		}
		List<Map<String, Object>> shareArray = new ArrayList<Map<String, Object>>();
		Map<String, Object> pageData = new HashMap<String, Object>();
		pageData.put("type", pageType);
	
		pageData.put("partsArray", partsArray);
		shareArray.add(pageData);
		// The page is wrapped in a one-element list, matching what getSharePartsId reads at index
		// 0.
		return this.saveIndex(pageId,shareArray);
	}
	
	/**
	 * UserのIndexXmlを保存
	 * @param pageData PageLibrariesTypeのini表記に沿ったnestArray
	 * @return 成否
	 */
	public boolean saveUserIndex(List<Map<String, Object>> pageData) {
		// Null page ID marks the user index.
		return saveIndex(null, pageData);
	}

	/**
	 * DrivesのIndexXmlを保存
	 * @param pageData PageLibrariesTypeのini表記に沿ったnestArray
	 * @return 成否
	 */
	public boolean saveDrivesIndex(List<Map<String, Object>> pageData) {
		
		// [{"drivesArray":}]
		Map<String, Object> sharePageData = pageData.get(0);
		// Only the first element is read, and it must hold "s_drivesArray" as built by
		// createSharePageDataArray.
		if(sharePageData != null){
			List<Map<String, Object>> drivesData = (List<Map<String, Object>>)sharePageData.get("s_drivesArray");
			
			if(drivesData != null){
				// Each drive's parts are saved as that drive's own index. Individual save results
				// are ignored, and true is returned once the drive list exists.
				for (Map<String, Object> driveData : drivesData) {
					String pageId = (String)driveData.get("driveId");
					List<Map<String, Object>> partsArray = (List<Map<String, Object>>) driveData.get("partsArray");
					if(partsArray != null){
						this.saveIndexWithPartsArray(pageId, partsArray);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * PageのIndexXmlを保存
	 * @param pageId ページID
	 * @param array PageLibrariesTypeのini表記に沿ったnestArray
	 * @return 成否
	 */
	public boolean saveIndex(String pageId,  List<Map<String, Object>> array) {

		// Set to true only when putShareLibrary returns non-null.
		boolean ret = false;
		
		// 作業フォルダの作成
		File tmpDir = null;
		try {
			tmpDir = createTempDirectory();
			// When tmpDir is null, the method returns false and the finally block still runs with
			// null.
			if (tmpDir == null)
				return false;
			
			String title = getIndexTitle();
			String modelType = getIndexModelType();
			int modelVersion = getIndexModelVer();
			String mime =getIndexMimeType();
		
			// Indexファイルの作成
			File indexFile = CmUtils.safeCreateFile(tmpDir, "index.xml", CmUtils.CreationOption.REMOVE_EXISTING);						
			
			// ini形式の配列からindexFile(xml形式)の作成
			LbLibraryIndexParser.save(array, indexFile);

			// 共有ライブラリへの登録
			String file = LbShareUtils.putShareLibrary(indexFile, pageId, title, modelType, modelVersion, mime);		
			if(file != null){
				ret = true;
			}
			
		} catch (Exception e) {
			// Any exception while writing or registering yields false.
			CmLog.error(e,"[MMJLbShare] :: ERROR save PageUserIndex");
			return false;
			
		} finally {
			// 展開フォルダの削除
			try {
				// The work folder is removed whatever the outcome, and errors while deleting are
				// ignored.
				CmUtils.deleteDirOrFile(tmpDir);
			} catch (Exception e1) { }
		}
		return ret;
	}
	
	/**
	 * 作業用フォルダの作成
	 * @return 作成したフォルダ
	 */
	private File
	createTempDirectory() {
		File tmpDir = null;
		try {
			File parent = CmUtils.getTemporaryDataDirectory();
			// createTempFile only reserves a unique name: the file it makes is deleted and a
			// directory is created at the same path.
			tmpDir = File.createTempFile("lbShare", "", parent);
			// ファイルが作成されてしまうので、作成されたファイルを削除する
			try {
				CmUtils.deleteDirOrFile(tmpDir);
			} catch (Exception e) {}
			// フォルダ作成
			if (!tmpDir.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
				return null;
			}
		} catch (Exception e) {
			CmLog.warn("failed to create temporary directory. : " + e.toString());
			return null;
		}
		return tmpDir;
	}
	
	//
	//その他Util
	//
	public int getPartsCount(String driveId){
		// Counts every document of the data MIME type in the drive without consulting the index; a
		// null listing gives 0.
		int count = 0;
		final DvmDriveManager driveManager = DvmDriveManager.getInstance();
		final DvmDocumentManager docManager = driveManager.getDvmDocumentManager(driveId);
		
		// フォルダ以下のドキュメント一覧取得
		List<String> docIds = docManager.getDocumentIDsInFolder(null,this.getDataMimeType());
		if(docIds != null){
			count = docIds.size();
		}
		return count;
	}

	// メンバ変数をsubClassでoverrideで定義.
	public String getDataMimeType(){ return null;};
	/**
	 * With these defaults getIndexFile finds no index, so getSharePartsId returns the unordered
	 * listing; LbShareItem overrides them.
	 */
	public String getIndexMimeType(){ return null;};
	public String getIndexModelType(){ return null;};
	public int getIndexModelVer(){ return 0;};
	public String getIndexTitle(){return "LibIndex";};	
}
