/*
 * Keeps each recording as a child model of the owner's "recordings" model, keyed by a ticket
 * string, and answers queries, edits and downloads against it. Construction attaches an empty
 * "recordings" model when absent and turns recognised $unknownProperties entries into typed
 * properties, so creating a manager may modify the document. New recordings enter hidden through
 * registerRecording, with their audio copied into the cache directory, and become visible later
 * through setHiddenRecording or importRecordingFromServer. Cache file names are used only if they
 * resolve inside VcUtil.getCacheDir, and missing files are fetched from the server by $mediaId
 * when set, otherwise by $fileId. Upload bookkeeping goes to MediaUploadManager2, and add or
 * remove direction data is built from and applied to the recordings map.
 */
package com.zenvitec.media.voice.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.cv.xml.voice.CvRecordingsIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.ModelProperty;
import com.zenvitec.df.model.ModelUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForGetMediaFile;
import com.zenvitec.media.service.MediaGetMediaFile;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.direction.VcAddRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveRecordingsDirectionData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.sound.UnSoundUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//
//録音データを管理するクラス。
//"recordings" モデルにチケットをキーとして録音ごとのモデルを保持する。
//録音モデルは主に以下のプロパティを持つ。
//	$title			文字列　録音のタイトル
//	$mimeType		文字列
//	$cacheFilename	文字列　ローカル・キャッシュのファイル名
//	$startDate		UNIX時刻
//	$duration		録音時間
//	$roomId			文字列
//	$userId			文字列
//	$pageId			文字列
//	$indexes		インデックスの辞書
//	$nickname		文字列　録音した人
//
//このクラスは音声ファイルのローカル・キャッシュも管理する。
//
public class VcRecordingsManager
{
	/**
	 * Values stored in a recording's $serverType. getServerType returns USE_SERVER_NONE when the
	 * recording or the property is absent, and the import and upload-notification paths store
	 * USE_MEDIA_SERVER.
	 */
	static final int USE_DROPBOX_SERVER = 1;
	static final int USE_GOOGLE_DRIVE_SERVER = 2;
	static final int USE_MEDIA_SERVER = 0;
	static final int USE_SERVER_NONE = -1;

	IModel	_model;					// "recordings" を所持する親モデル
	IModel	_mapModel;				// _model の "recordings" プロパティを保持

	// ダウンロード結果を保持する
	public static class VC_DOWNLOAD_STATUS {
		/**
		 * One instance is shared by every download started in a batch. Each completion overwrites
		 * it, so after the batch it holds whichever result was reported last.
		 */
		public int _status;
		public VC_DOWNLOAD_STATUS(int status) { _status = status; }
	}
	/**
	 * Result codes written into VC_DOWNLOAD_STATUS._status by the completion action built in
	 * downloadRecording.
	 */
	public static int VC_DOWNLOAD_CANCELED = -1;	// ダウンロードを中止した
	public static int VC_DOWNLOAD_FAILED  = -2;		// ダウンロードに失敗
	public static int VC_DOWNLOAD_SUCCESS = 0;		// ダウンロードに成功
	
	// 録音を管理するモデルを所有するモデルを渡して、VcRecordingsManagerのインスタンスを返す。
	// Azami以外でそのモデルが該当するモデルを所有していないときは、nullを返す。
	public static VcRecordingsManager create( IModel anyModelOwner, NtEditorWindowController.EditOperation operation )
	{
		// Outside Azami, a missing "recordings" model means no manager at all. In Azami the
		// constructor creates the model, so a manager is always returned there.
		if ( NtDocument.isAzami() == false ) {
			if ( anyModelOwner.getPropertyAsModel("recordings") == null )
				return null;
		}
		
		return new VcRecordingsManager(anyModelOwner, operation);
	}

	// コンストラクタ。"recordings"がなければ作成する。
	public VcRecordingsManager( IModel anyModelOwner, NtEditorWindowController.EditOperation operation )
	{
		_model = anyModelOwner;
		// When the owner lacks "recordings", a new version-1 model is created and attached at
		// once. Even read-only callers such as hasRecordings therefore leave an empty recordings
		// model in the owner.
		_mapModel = _model.getPropertyAsModel("recordings");
		if ( _mapModel == null ) {
			_mapModel = _model.getModelManager().newModel("recordings");
			_mapModel.setVersion(1);
			_model.setProperty("recordings", _mapModel);
		}
		
		// Runs on every construction. Recordings without leftover $unknownProperties are left
		// untouched.
		convertUnknownProperties();
	}
	
	void convertUnknownProperties()
	{
		// Preload entries share the map with tickets and are not recordings, so they are skipped,
		// as in the other ticket scans; entries that are not models are skipped too.
		for ( String ticket : _mapModel.getAllPropertyNames() ) {
			if(ModelProperty.isPreloadProperty(ticket)) {
				continue;
			}
			IModel recordModel = _mapModel.getPropertyAsModel(ticket);
			if(recordModel == null) {
				continue;
			}
			convertUnknownRecordProperties(recordModel);
			convertUnknownIndexProperties(recordModel);
		}
	}
	
	void convertUnknownRecordProperties(IModel model) {
		// $unknownProperties の回収
		Map<String,Object> unknownProperties = model.getPropertyAsDictionary("$unknownProperties");
		if(unknownProperties == null) {
			return;
		}
		// Maps a raw key found in $unknownProperties to the recording property name it becomes.
		// Keys missing from this dictionary stay unknown.
		final Map<String,Object> knownRecordingAttributeAndPropertyDictionary = CvRecordingsIncomingSubconverter.knownRecordingAttributeAndPropertyDictionary();
		// Converted keys are collected here and removed after the loop, because removing from
		// unknownProperties while iterating its keySet would break the iteration.
		ArrayList<String> $unknownPropertyKeys = new ArrayList<String>(unknownProperties.size());
		for(String key : unknownProperties.keySet())
		{
			if(knownRecordingAttributeAndPropertyDictionary.containsKey(key)==false) {
				continue;
			}
			String value =(String) unknownProperties.get(key);
			// Example: if the dictionary maps a key to "$duration" and its raw value is "12.5",
			// the recording gets the Double 12.5. Every raw value is cast to String. The key is
			// queued for removal even when convertUnknownProperty ignores the target name.
			VcRecordingsManager.this.convertUnknownProperty(value, model, (String) knownRecordingAttributeAndPropertyDictionary.get(key));
			$unknownPropertyKeys.add(key);
		}

		// Nothing is written when no key matched, so a recording with only foreign keys keeps its
		// dictionary as is. Otherwise the trimmed dictionary is stored again, or the property is
		// deleted once nothing is left.
		if($unknownPropertyKeys.isEmpty() == false) {
			for(String key : $unknownPropertyKeys){
				unknownProperties.remove(key);
			}
			if(!unknownProperties.isEmpty()) {
				model.setProperty("$unknownProperties", unknownProperties);
			}
			else {
				model.deleteProperty("$unknownProperties");
			}
		}
	}
	
	void convertUnknownIndexProperties(IModel model) {
		// Index-level counterpart of the record conversion. Each entry of $indexes is a dictionary
		// that may carry its own $unknownProperties.
		final Map<String,Object> knownRecordingIndexAttributeAndPropertyDictionary = CvRecordingsIncomingSubconverter.knownRecordingIndexAttributeAndPropertyDictionary();
		
		Map<String,Object> $indexes = model.getPropertyAsDictionary("$indexes");
		if($indexes == null) {
			return;
		}
		boolean needsSetProperty = false;
		for(String indexId : $indexes.keySet())
		{
    		// Each index value is cast to Map, so any other value type fails here at runtime.
    		Map<String,Object> index = (Map<String,Object>)$indexes.get(indexId);
    		
    		Map<String,Object> unknownProperties = (Map<String,Object>) index.get("$unknownProperties");
    		if(unknownProperties == null) {
    			continue;
    		}

    		List<String> $unknownPropertyKeys = new ArrayList<String>(unknownProperties.size());
    		for(String key : unknownProperties.keySet())
    		{
    			if(knownRecordingIndexAttributeAndPropertyDictionary.containsKey(key)==false) {
    				continue;
    			}

				String value = (String) unknownProperties.get(key);
    			convertUnknownIndexProperty(value, index, (String) knownRecordingIndexAttributeAndPropertyDictionary.get(key));
    			$unknownPropertyKeys.add(key);
    		}
    		
			if($unknownPropertyKeys.isEmpty() == false) {
    			for(String key : $unknownPropertyKeys){
    				unknownProperties.remove(key);
    			}
    			if(!unknownProperties.isEmpty()) {
    				index.put("$unknownProperties", unknownProperties);
    			}
    			else {
    				index.remove("$unknownProperties");
    			}
    			// The edited index is put back under its existing id. This replaces a value
    			// without adding a key, so the keySet iteration is not disturbed.
    			$indexes.put(indexId, index);
    			needsSetProperty = true;
    		}
		}
		// $indexes is written back once, after all indexes are processed, and only when at least
		// one index changed.
		if(needsSetProperty)
		{
			model.setProperty("$indexes",$indexes);
		}
	}
	
	void convertUnknownProperty(String value, IModel model, String name){
		// Parses the raw string by target name: this first group stays a string, and the later
		// groups become Integer, Double or boolean. Integer.valueOf and Double.valueOf throw
		// NumberFormatException on non-numeric text, which propagates out of the constructor. A
		// name that matches no branch is dropped without being set.
		if(name.equals("$mimeType") || name.equals("$title") || name.equals("$fileId") || name.equals("$url")
	    || name.equals("$roomId") || name.equals("$userId") || name.equals("$pageId") || name.equals("$nickname")
	    || name.equals("$cacheFilename") || name.equals("$mediaId")) {
			model.setProperty(name, value);
		}
		else if(name.equals("$ticketType") || name.equals("$serverType")) {
			model.setProperty(name, Integer.valueOf(value));
		}
		else if(name.equals("$startDate") || name.equals("$duration")) {
			model.setProperty(name, Double.valueOf(value));
		}
		else if(name.equals("$needUploadTitle") || name.equals("$mediaId")) {
			model.setProperty(name, CmUtils.toBool(value));
		}
		else if(name.equals("$addedToUploadManager")) {
			model.setProperty(name, CmUtils.toBool(value));
		}
	}
	
	void convertUnknownIndexProperty(String value, Map<String, Object> index, String name){
		// Same parsing for index dictionaries. String, Integer and Double targets are stored with
		// put, and any other name is ignored.
		if(name.equals("$id") || name.equals("$title") || name.equals("$pageId") || name.equals("unknownStringProperty")){
			index.put(name, value);
		}
		else if(name.equals("unknownIntegerProperty")) {
			index.put(name, Integer.valueOf(value));
		}
		else if(name.equals("$startTime") || name.equals("$endTime") || name.equals("unknownDoubleProperty")) {
			index.put(name, Double.valueOf(value));
		}
	}

	public boolean registerRecording( String ticket
									, File tmpFile
									, String title
									, Date startDate
									, double duration
									, String roomId
									, String userId
									, String pageId
									, Map<String,Object> indexes
									, boolean isImport )
	{
		// TicketIdは新規で、まだ登録されていないこと。
		IModel mdata = getModel(ticket);
		// A duplicate ticket fails before anything is touched, so an existing recording and its
		// cache file are never overwritten here.
		if ( mdata != null ) {
			return false;
		}

		// MIMEタイプは拡張子から取得する
		String mimeType = MediaUtil.mimeTypeFromFileExtension( CmUtils.getExtension(tmpFile.getPath()) );
		// A file extension that MediaUtil cannot map to a MIME type rejects the recording.
		if ( mimeType == null ) {
			return false;
		}

		// The recorder name is stored as $nickname. The cache name always uses the .m4a extension,
		// whatever the source file's extension is.
		final String g_appRecorderName = MediaUtil.makeRecorderName(); // == nickname
		final String g_appRecordExt = ".m4a";
		// A null or empty title becomes the localized initial title, numbered by the current
		// ticket count (see makeNewTicketTitle).
		if ( title == null || title.length() == 0 ) {
			title = makeNewTicketTitle(isImport);
		}
		
		// A null index dictionary is replaced by an empty one, so a freshly registered recording
		// always has a $indexes dictionary.
		if ( indexes == null ) {
			indexes = new HashMap<String,Object>();
		}
		
		String cacheFilename = MediaUtil.createCacheFileName( ticket, g_appRecordExt );
		String		nickname = g_appRecorderName;
		
		mdata = _model.getModelManager().newModel("recording");
		mdata.setVersion(1);
		mdata.setProperty("$title", title);
		mdata.setProperty("$mimeType", mimeType);
		mdata.setProperty("$cacheFilename", cacheFilename);
		// Stored as UNIX time in a double. getStartDate converts it back with
		// TimeUtils.unixtime2datetime.
		mdata.setProperty("$startDate", TimeUtils.date2unixtime(startDate));
		mdata.setProperty("$duration", duration);
		mdata.setProperty("$roomId", roomId);
		mdata.setProperty("$userId", userId);
		mdata.setProperty("$pageId", pageId);
		mdata.setProperty("$nickname", nickname);
	
		// index json
		mdata.setProperty("$indexes", indexes);
		// New recordings start as ticket type 0, already flagged as added to the upload manager,
		// and use the ticket as their media id. isNewMediaServerRecord is therefore true for them,
		// and downloads go by media id. They are also marked $hidden, so list queries skip them
		// until made visible.
		mdata.setProperty("$ticketType", 0);
		mdata.setProperty("$addedToUploadManager", true);
		mdata.setProperty("$mediaId", ticket);
		mdata.setProperty("$url", MediaGetMediaFile.urlForGetMediaFileForMediaId(ticket));
	
		// 登録直後は隠し録音として一覧に表示しない
		mdata.setProperty("$hidden", true);

				// 録音ファイルをキャッシュへ配置
				File cacheDir = VcUtil.getCacheDir();
				// An old file with the same name is removed first. A false result, which also
				// covers a name resolving outside the cache directory, aborts registration.
				boolean ok = deleteCacheFile( cacheDir, cacheFilename );
				if ( ! ok ) {
					return false;
				}
				File cf_path = new File(cacheDir, cacheFilename);
				// The temporary file is copied, not moved, so tmpFile stays with the caller;
				// importRecordingFromServer deletes its copy afterwards.
				ok = CmUtils.copyFile( tmpFile, cf_path );
				// A failed copy returns before the model is put into the map, so the map never
				// gets a recording whose file was not placed.
				if ( ! ok ) {
					CmLog.debug("failed to copy recording file.");
					return false;
				}
		
		// ここまで来れば書き込みOKとなる
		_mapModel.setProperty(ticket, mdata);
		return true;
	}

	public boolean registerRecording( String ticket, IModel model )
	{
		// Adds a ready-made recording model as is. Unlike the file-based overload it touches no
		// cache file and sets no properties. A duplicate ticket is still rejected.
		if(_mapModel.hasProperty(ticket)) {
			return false;
		}
		
		_mapModel.setProperty(ticket, model);
		
		return true;
	}

	String makeNewTicketTitle(boolean isImport)
	{	
		// Counts every recording, hidden ones included. Example: with two recordings present, the
		// new title is the localized label followed by " 3". Locale.US keeps the number in Western
		// digits.
		int count = getTicketCount();
		if(isImport) {
			return String.format(Locale.US, "%s %d", CmUtils.loadString(R.string.Voice_ImportRecordInitialTitle), count+1);
		}
		return String.format(Locale.US, "%s %d", CmUtils.loadString(R.string.Voice_RecordInitialTitle), count+1);
	}

	public boolean removeRecording( String ticket )
	{
		// Only entries holding a model count as recordings. Deleting one removes just the map
		// entry, not its cache file or its tags.
		IModel mdata = _mapModel.getPropertyAsModel(ticket);
		if ( mdata == null ) {
			return false;
		}
		
		_mapModel.deleteProperty(ticket);

		return true;
	}

	int getTicketCount()
	{
		// Counts map entries other than preload properties. Unlike hasVisibleTicket, it does not
		// check that each entry holds a model.
		List<String> list = _mapModel.getAllPropertyNames();
		if(list == null) {
			return 0;
		}
		int result = 0;
		for(String re : list) {
			if(ModelProperty.isPreloadProperty(re)) {
				// 録音のmodelname以外の要素
				continue;
			}
			result++;
		}
		return result;
	}
	public boolean hasTicket( String ticket )
	{
		// True only when the entry exists and is a model.
		return _mapModel.getPropertyAsModel(ticket) != null;
	}
	public boolean hasTicket()
	{
		// True as soon as one non-preload entry is found. Hidden recordings count.
		List<String> list = _mapModel.getAllPropertyNames();
		if(list == null) {
			return false;
		}
		boolean result = false;
		for(String re : list) {
			if(ModelProperty.isPreloadProperty(re)) {
				// 録音のmodelname以外の要素
				continue;
			}
			result = true;
			break;
		}
		return result;
	}
	public boolean hasVisibleTicket()
	{
		// Works like hasTicket but ignores entries that are not models and recordings whose
		// $hidden is true. A missing $hidden counts as visible.
		List<String> list = _mapModel.getAllPropertyNames();
		if(list == null) {
			return false;
		}
		boolean result = false;
		for(String re : list) {
			if(ModelProperty.isPreloadProperty(re)) {
				// 録音のmodelname以外の要素
				continue;
			}
			IModel rModel = _mapModel.getPropertyAsModel(re);
			if(rModel == null) {
				continue;
			}
			boolean hidden = rModel.getPropertyAsBool("$hidden", false);
			if(hidden==false) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean hasIndexes(String ticket) {
		
		// False for an unknown ticket, for a recording without $indexes, and for an empty
		// dictionary.
		Map<String, Object> indexes = getIndexes(ticket);
		if(indexes == null || indexes.size()==0) {
			return false;
		}
		return true;
	}
	
	public List<String> getAllTickets()
	{
		// Keeps map order and includes hidden recordings. Entries that are not models are not
		// filtered out here.
		List<String> tickets = _mapModel.getAllPropertyNames();
		List<String> result = new ArrayList<String>(tickets.size());
		for(String ticket : tickets) {
			if(ModelProperty.isPreloadProperty(ticket)) {
				// 録音のmodelname以外の要素
				continue;
			}
			result.add(ticket);
		}
		return result;
	}
	
	/*
	 * @details
	 * 録音データをstartDate順にソートしたチケットのリストを返す。
	 */
	public List<String> getSortedAllTickets()
	{
		// Unlike getSortedTicketData, hidden recordings are kept. A missing $startDate sorts as 0,
		// so such recordings come first.
		List<String> tickets = _mapModel.getAllPropertyNames();
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>(tickets.size());
		for(String re : tickets) {
			if(ModelProperty.isPreloadProperty(re)) {
				// 録音のmodelname以外の要素
				continue;
			}
			IModel rModel = _mapModel.getPropertyAsModel(re);
			if(rModel == null) {
				continue;
			}
        	double startDate = rModel.getPropertyAsDouble("$startDate", 0.0);
        	Map<String,Object> item = new HashMap<String,Object>();
        	item.put("$ticket",re);
        	item.put("$startDate",startDate);
        	result.add(item);
		}
        // Sorts ascending by start time. Collections.sort is stable, so recordings with equal
        // start times keep the order of getAllPropertyNames.
        Collections.sort(result, new Comparator<Map<String,Object>>(){
            public int compare(Map<String,Object> a, Map<String,Object> b) {
                double dateA = CmUtils.toDouble(a.get("$startDate"));
                double dateB = CmUtils.toDouble(b.get("$startDate"));
                if (dateA > dateB) {
                    return 1;
                } else if (dateA < dateB) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        // Logs each ticket's start time and title in sorted order. The logging does not change the
        // result.
        CmLog.debug("sort tickets");
        List<String> tsresult = new ArrayList<String>(result.size());
		for(Map<String,Object> tdata : result) {
        	String ticket = (String) tdata.get("$ticket");
        	tsresult.add(ticket);
        	CmLog.debug(" %f %s", CmUtils.toDouble(tdata.get("$startDate")), getTitle(ticket));
        }
		return tsresult;
		
	}
	
	public List<Map<String,Object>> getSortedTicketData()
	{
		// Builds a display dictionary for each visible recording via makeTicketData and sorts them
		// by $startDate ascending. getNextTicket, getForwardTicket and getBackwardTicket walk this
		// list.
		List<String> tickets = _mapModel.getAllPropertyNames();
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>(tickets.size());
		for(String re : tickets) {
			if(ModelProperty.isPreloadProperty(re)){
				// 録音のmodelname以外の要素
				continue;
			}
			IModel rModel = _mapModel.getPropertyAsModel(re);
			if(rModel == null) {
				continue;
			}
			boolean hidden = rModel.getPropertyAsBool("$hidden", false);
			if(hidden) {
				continue;
			}
        	Map<String, Object> tdata = makeTicketData(rModel, re);
        	result.add(tdata);
		}
        Collections.sort(result, new Comparator<Map<String,Object>>(){
            public int compare(Map<String,Object> a, Map<String,Object> b) {
                double dateA = CmUtils.toDouble(a.get("$startDate"));
                double dateB = CmUtils.toDouble(b.get("$startDate"));
                if (dateA > dateB) {
                    return 1;
                } else if (dateA < dateB) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
		return result;
	}

	public Map<String,Object> getTicketData( final String ticket )
	{
		// Returns null for an unknown ticket and also for a hidden one, so the result does not
		// tell the two apart.
		IModel rModel = _mapModel.getPropertyAsModel(ticket);
		if( rModel == null ) {
			return null;
		}
		boolean hidden = rModel.getPropertyAsBool("$hidden", false);
		if(hidden) {
			return null;
		}
		return makeTicketData(rModel, ticket);
	}



	public static double durationTicketDatas(List<Map<String,Object>> ticketDatas) {
		// Sums $duration over the given dictionaries, skipping those without the key. An empty
		// list gives 0.
		double result = 0;
        for (Map<String,Object> item : ticketDatas) {
            if(item.containsKey("$duration") == false){
                continue;
            }
            result += CmUtils.toDouble(item.get("$duration"), 0.0);
        }
		return result;
	}
	
	public IModel cloneModel(String ticket) {
		// Copies the stored recording within its own model manager through ModelUtils.
		return ModelUtils.cloneModel(_mapModel.getPropertyAsModel(ticket));
	}

	public IModel cloneModel(String ticket, IModelManager modelManager) {
		IModel srcModel = _mapModel.getPropertyAsModel(ticket);
		
		// Imports the recording into another model manager, with a context naming the source and
		// destination managers, so the copy can live in a different document.
		IModel model = modelManager.importModel(srcModel, true, 
				new ModelManagerImportContext(srcModel.getModelManager(), modelManager));
		return model;
	}
	
	Map<String,Object> makeTicketData( IModel rModel , String ticket )
	{
		String userId = rModel.getPropertyAsString("$userId");
        String roomId = rModel.getPropertyAsString("$roomId");
        String pageId = rModel.getPropertyAsString("$pageId");
        String nickname = rModel.getPropertyAsString("$nickname");
        String title = rModel.getPropertyAsString("$title");
        // A missing $startDate reads as 0 and a missing $duration as -1. Both keys are always
        // present in the result.
        double startDate = rModel.getPropertyAsDouble("$startDate", 0);
		double duration = rModel.getPropertyAsDouble("$duration", -1);
		// Indexes go out as a list sorted by $startTime, not as the stored dictionary.
		List<Object> indexes= getSortedIndexes(ticket); // nullの可能性もある。
    	String mediaId = rModel.getPropertyAsString("$mediaId"); 	
		
		Map<String,Object> tdata = new HashMap<String,Object>();
		tdata.put("$ticket", ticket);
		tdata.put("$title", title);
		tdata.put("$startDate", startDate);
		tdata.put("$duration", duration);
		
    	// Optional fields are added only when present, so callers must test for the key rather
    	// than for a null value.
    	if (indexes != null) {
    		tdata.put("$indexes", indexes);
    	}
        if (roomId != null) {
            tdata.put("$roomId", roomId);
        }
        if (userId != null) {
            tdata.put("$userId", userId);
        }
        if (pageId != null) {
            tdata.put("$pageId", pageId);
        }
        if (nickname != null) {
            tdata.put("$nickname", nickname);
        }
        if (mediaId != null) {
            tdata.put("$mediaId", mediaId);
        }
		return tdata;
	}

	/*
	 * inDate 検索対象の時刻。
	 * 戻り値	指定した時刻を含む、非表示でない録音データのリスト。該当がない場合は空のリストを返す。
	 */
	public List<Map<String,Object>> getTicketDataAt( Date inDate ) 
	{
		// Scans tickets in map order, so the result is not sorted by start time.
		List<String> tickets = getAllTickets();
		double indate = TimeUtils.date2unixtime(inDate);
		
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		for(String ticket : tickets) {
			IModel rModel = _mapModel.getPropertyAsModel(ticket);
			boolean hidden = rModel.getPropertyAsBool("$hidden", false);
			if(hidden) {
				continue;
			}
            double startDate = rModel.getPropertyAsDouble("$startDate", 0);
            double duration = rModel.getPropertyAsDouble("$duration", 0);
			// Both ends of the range are inclusive. Example: a recording starting at 1000.0 with
			// duration 60.0 matches any time from 1000.0 to 1060.0. Hidden recordings never match.
			if(startDate <= indate && indate <= startDate+duration){
	        	result.add(makeTicketData(rModel, ticket));
			}
		}
		return result;
	}
	public boolean isExistTicketAt( Date inDate ) 
	{
		// Uses the same inclusive, hidden-excluding test as getTicketDataAt, but stops at the
		// first match instead of building dictionaries.
		List<String> tickets = getAllTickets();
		double indate = TimeUtils.date2unixtime(inDate);
		for(String ticket : tickets) {
			IModel rModel = _mapModel.getPropertyAsModel(ticket);
			boolean hidden = rModel.getPropertyAsBool("$hidden", false);
			if(hidden) {
				continue;
			}
            double startDate = rModel.getPropertyAsDouble("$startDate", 0);
            double duration = rModel.getPropertyAsDouble("$duration", 0);
			if(startDate <= indate && indate <= startDate+duration){
                return true;
			}
		}
		return false;
	}
	
	public String getNextTicket(String ticket) {
		
		String result = null;
		
		boolean get = false;
		// Finds the ticket in the visible, start-ordered list and returns the one after it. Null
		// when the ticket is last, hidden or unknown.
		List<Map<String,Object>> ticketDatas = getSortedTicketData();
        for (Map<String,Object> item : ticketDatas) {
        	String ticket2 = (String) item.get("$ticket");
        	if(get) {
        		result = ticket2;
        		break;
        	} else if(ticket.equals(ticket2)) {
        		get = true;
        	}
        }
        
		return result;
	}
	public String getForwardTicket(String ticket) {
		
		String result = null;
		
		boolean get = false;
		// Same walk as getNextTicket: the visible recording that follows the given one in start
		// order, or null.
		List<Map<String,Object>> ticketDatas = getSortedTicketData();
        for (Map<String,Object> item : ticketDatas) {
        	String ticket2 = (String) item.get("$ticket");
        	if(get) {
        		result = ticket2;
        		break;
        	} else if(ticket.equals(ticket2)) {
        		get = true;
        	}
        }
        
		return result;
	}
	public String getBackwardTicket(String ticket) {
		
		String result = null;
		
		boolean get = false;
		List<Map<String,Object>> ticketDatas = getSortedTicketData();
		// Reversing the ascending list turns the same forward walk into a search for the visible
		// recording that starts just before the given one.
		Collections.reverse(ticketDatas);
        for (Map<String,Object> item : ticketDatas) {
        	String ticket2 = (String) item.get("$ticket");
        	if(get) {
        		result = ticket2;
        		break;
        	} else if(ticket.equals(ticket2)) {
        		get = true;
        	}
        }
        
		return result;
	}

	public String getPrevTicket(String ticket) {

		// An unknown ticket gives null.
		IModel model = _mapModel.getPropertyAsModel(ticket);
		if(model == null) {
			return null;
		}
		
		double startDate = model.getPropertyAsDouble("$startDate", 0);
		
		// 開始時刻より前に終了する録音のうち、最も遅く終了するものを選ぶ
		double diff = 0;
		String result = null;

		// All tickets are candidates, hidden ones included, unlike the sorted-list walks.
		List<String> ticketList = getAllTickets();
        for (String ticket2 : ticketList) {
			IModel rModel = _mapModel.getPropertyAsModel(ticket2);

			double startDate2 = rModel.getPropertyAsDouble("$startDate", 0);
			double duration2 = rModel.getPropertyAsDouble("$duration", 0);
            
            double endTime2 = startDate2 + duration2;

            // Example: if this recording starts at 100, candidates ending at 40, 90 and 110 yield
            // the one ending at 90, because 110 does not end before 100. Since diff starts at 0, a
            // candidate ending at or before time 0 is never chosen.
            if(endTime2 < startDate) {
				if(diff < endTime2){
					diff = endTime2;
					result = ticket2;
            	}
            }
        }

		return result;
	}
	
	public void addIndex(String ticket, Map<String,Object> index)
	{
		// The index is keyed by its own $id, so an existing index with the same id is replaced.
		String key = (String) index.get("$id");
        Map<String,Object> indexes = getIndexes(ticket);
        // Nothing is added when the ticket is unknown or has no $indexes dictionary.
        // registerRecording with a file always stores one.
        if(indexes == null)
        {
        	CmLog.debug("Voice: ticket %s にインデックスは付与されませんでした。", ticket);
        	return;
        }
        indexes.put(key,index);
        setIndexes(ticket, indexes);
    }

	public void removeIndex(String ticket, String indexId)
	{
		Map<String, Object> indexes = getIndexes(ticket);
		if(indexes == null)
		{
			return;
		}
		// Removing an absent id changes nothing, but the dictionary is still stored back.
		indexes.remove(indexId);
		setIndexes(ticket, indexes);
	}
	
	public void setIndexTitle(String ticket, String indexId, String title)
	{
        Map<String,Object> indexes = getIndexes(ticket);
        if(indexes == null) {
        	return;
        }
        // Edits the index dictionary in place and then stores the whole $indexes dictionary again
        // through setIndexes. An unknown ticket or index id changes nothing.
        Map<String,Object> index = getIndex(indexes, indexId);
        if(index == null) {
        	return;
        }
        index.put("$title", title);
        setIndexes(ticket, indexes);
    }
	
    public void setIndexTime(String ticket, String indexId, double startTime, double endTime) {
    	Map<String,Object> indexes = getIndexes(ticket);
        if(indexes == null) {
        	return;
        }
        Map<String,Object> index = getIndex(indexes, indexId);
        if(index == null) {
        	return;
        }


        // Both times are stored as given. getSortedIndexes orders indexes by $startTime.
        index.put("$startTime",startTime);
        index.put("$endTime",endTime);
        
        indexes.put(indexId,index);
        setIndexes(ticket, indexes);
    }

    private Map<String,Object> getIndex(Map<String,Object> indexes, String indexId) {
    	// Unchecked cast, so a non-Map value under indexId fails here.
    	return (Map<String,Object>)indexes.get(indexId);
    }

	public Map<String,Object> getIndex(String ticket, String indexId) {
        Map<String,Object> indexes = getIndexes(ticket);
        if(indexes == null) {
        	return null;
        }
        return getIndex(indexes, indexId);
    }

    // インデックスを$startTime順にソートしたリストを返す。
    List<Object> getSortedIndexes( String ticket )
    {
        // Null when there are no indexes; otherwise a new list of the index dictionaries ascending
        // by $startTime. Example: indexes starting at 12.0 and 5.0 come out as 5.0 then 12.0. Ties
        // keep the dictionary's iteration order because the sort is stable.
        Map<String,Object> indexes = getIndexes(ticket);
        if(indexes == null) {
        	return null;
        }

        ArrayList<Object> tmpIndexes = new ArrayList<Object>(indexes.values());
        
        Collections.sort(tmpIndexes, new Comparator<Object>(){
            public int compare(Object a, Object b) {
            	Map<String,Object> ma = (Map<String,Object>)a;
            	Map<String,Object> mb = (Map<String,Object>)b;

                double dateA = CmUtils.toDouble(ma.get("$startTime"));
                double dateB = CmUtils.toDouble(mb.get("$startTime"));
                if (dateA > dateB) {
                    return 1;
                } else if (dateA < dateB) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        
        return tmpIndexes;
    }
    
    public void setIndexes(String ticket, Map<String,Object> indexes) {
        // An unknown ticket is ignored without notice. The dictionary passed in is what gets
        // stored as $indexes.
        IModel tModel = _mapModel.getPropertyAsModel(ticket);
        if(tModel != null){
        	tModel.setProperty("$indexes",indexes);
        }
    }

	IModel getModel( String ticket )
	{
		// A null ticket stops here, so each getter built on getModel returns its default for null
		// and each setter does nothing.
		if ( ticket == null ) return null;
		return _mapModel.getPropertyAsModel(ticket);
	}
	String getStringProperty( String ticket, String propName )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return null;
		return mdata.getPropertyAsString(propName);
	}

	int getServerType( String ticket )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return USE_SERVER_NONE;
		// A recording that never had a server type reports USE_SERVER_NONE.
		return mdata.getPropertyAsInt("$serverType", USE_SERVER_NONE);
	}

	void setServerType( String ticket, int serverType )
	{
		IModel mdata = getModel(ticket);
		if ( mdata != null )
		{
			mdata.setProperty("$serverType", serverType);
		}
	}

	public String getTitle( String ticket )
	{
		return getStringProperty(ticket, "$title");
	}
	public String getMimeType( String ticket )
	{
		return getStringProperty(ticket, "$mimeType");
	}
	public String getFileId( String ticket )
	{
		return getStringProperty(ticket, "$fileId");
	}
	public String getUrl( String ticket )
	{
		return getStringProperty(ticket, "$url");
	}
	public String getRoomId( String ticket )
	{
		return getStringProperty(ticket, "$roomId");
	}
	public String getUserId( String ticket )
	{
		return getStringProperty(ticket, "$userId");
	}
	public String getNickname( String ticket )
	{
		return getStringProperty(ticket, "$nickname");
	}

	// $startDate はUNIX時刻で保持している
	public Date getStartDate( String ticket )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return null;
		// A missing $startDate becomes the date for UNIX time 0.
		double nd = mdata.getPropertyAsDouble("$startDate", 0);
		return TimeUtils.unixtime2datetime(nd);
	}
	public double getDuration( String ticket )
	{
		IModel mdata = getModel(ticket);
		// Returns 0 for an unknown ticket, whereas makeTicketData reports -1 for a missing
		// duration.
		if ( mdata == null ) return 0;
		return mdata.getPropertyAsDouble("$duration", 0);
	}
	public void setDuration( String ticket, double duration )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;
		mdata.setProperty("$duration", duration);
	}

	public Map<String,Object> getIndexes( String ticket )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return null;
		// The index editors above start from this dictionary, change it, and store it back through
		// setIndexes.
		return mdata.getPropertyAsDictionary("$indexes");
	} 

	public void setTitle( String ticket, String title, NtDocument noteDocument )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;

		// The title changes locally even when there is no server id. The upload manager is told
		// only when an id and a note document are both available, and the media id wins over the
		// file id.
		mdata.setProperty("$title", title);

		boolean isNewMediaServerRecord = isNewMediaServerRecord(ticket);
		String targetId = isNewMediaServerRecord ? getMediaId(ticket) : getFileId(ticket);
		if ( targetId == null ) {
			return;
		}
		if(noteDocument != null) {
			MediaUploadManager2.SharedInstance().registTitle(title, noteDocument.getDocumentTitle(), targetId, isNewMediaServerRecord, false);
		}
	}
	void setFileId( String ticket, String fileId )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;
		mdata.setProperty("$fileId", fileId);
	}
	void deleteFileId( String ticket )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;
		mdata.deleteProperty("$fileId");
	}
	void setUrl( String ticket, String url )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;
		mdata.setProperty("$url", url);
	}

	/*
	 *  summary
	 *  一覧表示に影響しないようにするためのフラグ
	 */

	public void setHiddenRecording(String ticket, boolean flag)
	{
		// Null or unknown tickets are ignored. Hidden recordings are skipped by hasVisibleTicket,
		// getSortedTicketData, getTicketData, getTicketDataAt and isExistTicketAt, but are still
		// counted by hasTicket and getTicketCount.
		if(ticket == null) {
			return;
		}
		IModel rmodel = getModel(ticket);
		if(rmodel == null) {
			return;
		}
		rmodel.setProperty("$hidden", flag);
	
	}
	
	public boolean isHiddenRecording(String ticket)
	{
		// Null or unknown tickets read as not hidden.
		if(ticket == null) {
			return false;
		}
		IModel rmodel = getModel(ticket);
		if(rmodel == null) {
			return false;
		}
		return rmodel.getPropertyAsBool("$hidden", false);
	}
			
	public String getCacheFilename(String ticket )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return null;
		String cacheFilename = mdata.getPropertyAsString("$cacheFilename");
		// A stored name that resolves outside the cache directory, for example through "../", is
		// treated as absent, so callers do not build a path from it.
		if ( cacheFilename == null || ! isInCacheDir(VcUtil.getCacheDir(), cacheFilename) ) return null;
		return cacheFilename;
	}

	private static boolean isInCacheDir( File cacheDir, String cacheFilename )
	{
		if ( cacheFilename == null ) return false;
		try {
			// Compares canonical paths, which resolves ".." segments and symbolic links. With no
			// cache directory, both sides resolve against the working directory, because new
			// File((File) null, name) behaves like new File(name).
			String base = (cacheDir != null ? cacheDir : new File("")).getCanonicalPath();
			// The trailing separator stops a sibling such as "/cache2/x" from passing as inside
			// "/cache". Example: base "/data/cache/" and name "../x.m4a" give "/data/x.m4a", which
			// does not start with the base, so the result is false.
			if ( ! base.endsWith(File.separator) ) {
				base = base + File.separator;
			}
			String target = new File(cacheDir, cacheFilename).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			// An I/O error while resolving counts as outside.
			return false;
		}
	}

	void setCacheFilename( String ticket, String cacheFilename )
	{
		IModel mdata = getModel(ticket);
		if ( mdata == null ) return;
		mdata.setProperty("$cacheFilename", cacheFilename);
	}

	// キャッシュファイル名を返す。キャッシュファイルがなければサーバーからダウンロードし、結果をcompletionActionに通知する。
	// キャッシュファイル名を新たに設定した場合は、needNoteSaveをtrueとして通知する。
	public String getCacheFilename( String ticket, IVcDownloadCompletionAction completionAction )
	{
		// Each early exit calls completionAction synchronously before returning. The cache name is
		// returned only when the file already exists; when a download is started, the method
		// returns null and the file arrives through the callback.
		if ( ticket == null ) {
			completionAction.onCompletion( null, false, false );
			return null;
		}

		boolean needNoteSave = false;
		String cacheFilename = getCacheFilename(ticket);
		// A missing or out-of-directory name is replaced with a fresh one and written to the
		// model. This is why needNoteSave becomes true: the model now differs from the saved
		// document.
		if ( cacheFilename == null ) {
			cacheFilename = MediaUtil.createCacheFileName( ticket, ".m4a" );
			setCacheFilename(ticket, cacheFilename);
			needNoteSave = true;
		}

		File cacheDir = VcUtil.getCacheDir();
		File filePath = new File(cacheDir, cacheFilename);
		boolean exist = filePath.exists();
		if ( exist ) {
			completionAction.onCompletion( filePath, needNoteSave, false );
			return cacheFilename;
		}

		// Server lookup prefers $mediaId. A recording with neither id cannot be downloaded, so the
		// callback gets a null file.
		boolean isNewMediaServerRecord = isNewMediaServerRecord(ticket);
		final String targetId = isNewMediaServerRecord ? getMediaId(ticket) : getFileId(ticket);
		if ( targetId == null ) {
			completionAction.onCompletion( null, needNoteSave, false );
			return null;
		}
		
		// The download callback always reports needNoteSave as false, even when a new cache name
		// was assigned above.
		downloadRecordingFromServer(targetId, isNewMediaServerRecord, cacheFilename, completionAction);
		
		return null;
	}
	
	void downloadRecordingFromServer(final String targetId, final boolean isNewMediaServerRecord, final String cacheFilename, final IVcDownloadCompletionAction completionAction) {
		
		MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction action = 
				new MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction() {
			@Override
			public void action(File filePath, boolean isCanceled) {
				// A null file means the server task produced nothing. isCanceled is passed on so
				// callers can tell cancellation from failure.
				if ( filePath == null ) {
					completionAction.onCompletion( null, false, isCanceled );
					return;
				}
				
				final File cacheDir = VcUtil.getCacheDir();
				if ( cacheDir == null ) {
					completionAction.onCompletion( null, false, isCanceled );
					return;
				}
				try {
					File ca_path = new File(cacheDir, cacheFilename);
					// Any earlier cache file is deleted and the downloaded file is moved into
					// place. renameTo's result is not used; success is judged below by whether the
					// cache file exists.
					ca_path.delete();
					filePath.renameTo(ca_path);
				} catch (Exception e) {
					String msg = "failed to copy recording file. message:" + e.toString();
					CmLog.debug(msg);
					return;
				}

				File cacheFile = new File(cacheDir, cacheFilename);
				if ( cacheFile.exists() == false ) {
					completionAction.onCompletion( null, false, isCanceled );
					return;
				}
				completionAction.onCompletion( cacheFile, false, isCanceled );
			}
		};

        // The task is given its target id and id kind, then run by calling doInBackground
        // directly. The action receives the downloaded file or null.
        MediaBgTaskForGetMediaFile bgTaskFGMF = new MediaBgTaskForGetMediaFile( MediaBgTask.IMediaAction.NOP, action );
        bgTaskFGMF.targetId = targetId;
        bgTaskFGMF.isMediaId = isNewMediaServerRecord;
        bgTaskFGMF.doInBackground();
	}

	public void importRecordingFromServer(final String url, final String targetId, boolean isNewMediaServerRecord, final String ticket, File downloadFilePath, final String title, final Date startDate, double duration, final String docId, IVcImportFromServerCompletionAction completionAction) {

		// Registers the downloaded file as a new recording, which starts hidden with $mediaId
		// equal to the ticket; the steps below then set the real server identity. A duplicate
		// ticket or unknown extension reports null to the callback.
		boolean registRecording = registerRecording(ticket, downloadFilePath, title, startDate, duration, null, null, docId, null, true);
		if(! registRecording) {
			completionAction.onCompletion( null );
			return;
		}
		// The file was copied into the cache, so the downloaded copy is no longer needed.
		downloadFilePath.delete();

		setUrl( ticket, url );
		// Exactly one of $mediaId and $fileId is kept. isNewMediaServerRecord later tests this to
		// choose the download id.
		if(isNewMediaServerRecord) {
			setMediaId(ticket, targetId);
			deleteFileId(ticket);
		} else {
			setFileId(ticket, targetId);
			deleteMediaId(ticket);
		}
		setServerType( ticket, USE_MEDIA_SERVER );
		// The recording is made visible only after its ids are set, and then the new ticket is
		// reported.
		setHiddenRecording(ticket, false);

        completionAction.onCompletion( ticket );
	}
	
	
	public long getFileSizeOfTickets( List<String> ticketList ) {

		// Adds the sizes of cache files that exist as regular files. Tickets without a valid cache
		// name, or whose file is absent, add nothing. Example: files of 1000 and 2500 bytes plus
		// one missing file give 3500.
		File cacheDir = VcUtil.getCacheDir();
		long fileSize = 0;
		for(String ticket : ticketList) {
			String cacheFilename = getCacheFilename( ticket );
				if(cacheFilename == null) {
					continue;
				}
				File filePath = new File(cacheDir, cacheFilename);
				if(filePath.isFile()){
					fileSize += filePath.length();
				}
		}
		return fileSize;
	}
	public VcAddRecordingsDirectionData createAddRecordingsDirectionData(List<String> ticketList) {
		
		// Puts each existing recording model into new direction data under its ticket and skips
		// unknown tickets. If none matched, the empty data is destroyed and null is returned.
		VcAddRecordingsDirectionData directionData = VcAddRecordingsDirectionData.newDirectionData(_model.getModelManager());
		
		boolean exist = false;
		for(String ticket : ticketList) {
			IModel rModel = _mapModel.getPropertyAsModel(ticket);
			if(rModel != null) {
				directionData.addModel(ticket, rModel);
				exist = true;
			}
		}
		if(exist == false) {
			directionData.destroy();
			directionData = null;
		}
		return directionData;
	}
	
	public VcRemoveRecordingsDirectionData createRemoveRecordingsDirectionData(List<String> ticketList) {
		
		// An empty list yields no direction data. Otherwise only the ticket list is recorded,
		// without checking that the tickets exist.
		if (ticketList.isEmpty()) {
			return null;
		}
		VcRemoveRecordingsDirectionData directionData = VcRemoveRecordingsDirectionData.newDirectionData(_model.getModelManager());
		directionData.setRemoveTickets(ticketList);
		
		return directionData;
	}
	
	public boolean handleAddRecordingsDirection( VcAddRecordingsDirectionData directionData, final INsDirectionObserver observer ) {
		
		// Each model from the direction data is stored under its ticket, replacing any recording
		// already there, and flagged as added to the upload manager. The observer is told the
		// document changed only when forEachModel reports success.
		boolean result = directionData.forEachModel(new VcAddRecordingsDirectionData.IForEachBlock(){

			@Override
			public boolean block(String ticket, IModel recordingModel) {

				// 録音を管理する _mapModel に録音データを追加
				IModel mapModel = recordingModel;
				mapModel.setProperty("$addedToUploadManager", true);
				_mapModel.setProperty(ticket, mapModel);
				
				return true;
			}
			
		});
		if(result) {
			observer.documentModified();
		}
		
		return result;
	}
			
	public static boolean downloadDownloadableRecordings( IModel model ) {
		// The constructor may add an empty recordings model to the given model. The result is
		// false when the network is unavailable, or when the last reported download failed or was
		// cancelled.
		VcRecordingsManager recordingsManager = new VcRecordingsManager(model, NtEditorWindowController.EditOperation.Edit);
		HashSet<String> downloadableTicket = new HashSet<String>();
		if(recordingsManager.downloadableTickets(downloadableTicket) == false) {
			return false;
		}
		if(recordingsManager.downloadTickets(downloadableTicket) == false) {
			return false;
		}
		return true;
	}
	
	private boolean downloadTickets(HashSet<String> downloadableTicket ) {
		
		// Starts as success, so a run with nothing to download returns true.
		VC_DOWNLOAD_STATUS downloadstatus = new VC_DOWNLOAD_STATUS(VC_DOWNLOAD_SUCCESS);
		final File cacheDir = VcUtil.getCacheDir();
		
		List<String> allTickets = _mapModel.getAllPropertyNames();
		for ( String ticket : allTickets ) {
			
			if(ModelProperty.isPreloadProperty(ticket)){
				continue;
			}
			
			if(downloadableTicket.contains(ticket) == false) {
				continue;
			}
			
			// Uses the same per-ticket steps as downloadAllRecordingsIfNeeded, limited to tickets
			// in downloadableTicket: assign a cache name if needed, skip files already cached and
			// recordings without an id, and download the rest.
			String cacheFilename = getCacheFilename( ticket );
			if ( cacheFilename == null ) {
				cacheFilename = MediaUtil.createCacheFileName( ticket, ".m4a" );
				if ( cacheFilename == null ) {
					continue;
				}
				setCacheFilename(ticket, cacheFilename);
			}
			
			File filePath = new File(cacheDir, cacheFilename);
			if ( filePath.exists() ) {
				continue;
			}
			boolean isNewMediaServerRecord = isNewMediaServerRecord(ticket);
			final String targetId = isNewMediaServerRecord ? getMediaId(ticket) : getFileId(ticket);
			if ( targetId == null ) {
				continue;
			}
			downloadRecording(targetId, isNewMediaServerRecord, cacheFilename, downloadstatus);
		}
		
		// The shared status is read only after MediaUtil.waitOperationQueue returns.
		MediaUtil.waitOperationQueue();
		
		return downloadstatus._status == VC_DOWNLOAD_SUCCESS;
	}

	boolean downloadableTickets( HashSet<String> downloadableTicket ) {
		
		// Returns false only when there is no network. Otherwise, if at least one recording has
		// the id its kind needs ($mediaId or $fileId), every ticket is added to the set, including
		// those without an id; downloadTickets skips those.
		boolean isNetworkAvailable = LbInAppPurchaseUtils.isNetworkAvailable();
		if(isNetworkAvailable == false) {
			return false;
		}
		
		boolean exist = false;
		List<String> legacyRecordingFileIDs= new ArrayList<String>();
		List<String> mediaRecordingIDs= new ArrayList<String>();
		List<List<String>> legacyRecordingIDsList = new ArrayList<List<String>>();
		List<List<String>> mediaRecordingIDsList = new ArrayList<List<String>>();
		
		legacyRecordingIDsList.add(legacyRecordingFileIDs);
		mediaRecordingIDsList.add(mediaRecordingIDs);
		List<String> allTickets = getAllTickets();
		for (String ticket : allTickets ) {
			if ( isNewMediaServerRecord(ticket) ) {
				String mediaID = getMediaId(ticket);
				if(mediaID != null){
					mediaRecordingIDs.add(mediaID);
					exist = true;
				}
				if(mediaRecordingIDs.size() == 50) {
					mediaRecordingIDs = new ArrayList<String>();
					mediaRecordingIDsList.add(mediaRecordingIDs);
				}
			} else {
				String fileID = getFileId(ticket);
				if(fileID != null){
					legacyRecordingFileIDs.add(fileID);
					exist = true;
				}
				if(legacyRecordingFileIDs.size() == 50) {
					legacyRecordingFileIDs = new ArrayList<String>();
					legacyRecordingIDsList.add(legacyRecordingFileIDs);
				}
			}
		}
		
		// When no recording is downloadable, the set stays empty but the result is still true.
		if(exist == false) {
			return true;
		}
		
		for (String ticket : allTickets ) {
			downloadableTicket.add(ticket);
		}
		return true;
	}

	public boolean downloadAllRecordingsIfNeeded( VC_DOWNLOAD_STATUS downloadstatus ) {
		
		// Returns true when at least one cache name was newly assigned, meaning the model changed.
		// Download failures are reported through downloadstatus, not through the return value.
		final File cacheDir = VcUtil.getCacheDir();
		boolean result = false;
		List<String> allTickets = _mapModel.getAllPropertyNames();
		for ( String ticket : allTickets ) {
			if(ModelProperty.isPreloadProperty(ticket)){
				continue;
			}
			String cacheFilename = getCacheFilename( ticket );
			if ( cacheFilename == null ) {
				cacheFilename = MediaUtil.createCacheFileName( ticket, ".m4a" );
				if ( cacheFilename == null ) {
					continue;
				}
				setCacheFilename(ticket, cacheFilename);
				result = true;
			}
			
			File filePath = new File(cacheDir, cacheFilename);
			if ( filePath.exists() ) {
				continue;
			}
			boolean isNewMediaServerRecord = isNewMediaServerRecord(ticket);
			final String targetId = isNewMediaServerRecord ? getMediaId(ticket) : getFileId(ticket);
			if ( targetId == null ) {
				continue;
			}
			// downloadstatus may be null, as downloadAllRecordings passes; the completion action
			// then ignores results.
			downloadRecording(targetId, isNewMediaServerRecord, cacheFilename, downloadstatus);
		}
		
		MediaUtil.waitOperationQueue();
		
		return result;
	}
	
	void downloadRecording(final String targetId, boolean isNewMediaServerRecord, String cacheFilename, VC_DOWNLOAD_STATUS downloadstatus) {
		IVcDownloadCompletionAction action = new VcDownloadCompletionActionWithStatus(downloadstatus){
			@Override
			public void onCompletion(File cacheFilePath, boolean needNoteSave, boolean isCanceled) {
				
				// A null shared status turns the callback into a no-op.
				if(_status == null){
					return;
				}
				// Cancellation wins over the file result. Otherwise a file means success and null
				// means failure. Each call overwrites the shared status.
				if(isCanceled){
					_status._status = VC_DOWNLOAD_CANCELED;
					return;
				}
				
				if(cacheFilePath != null) {
					_status._status = VC_DOWNLOAD_SUCCESS;
				}
				else {
					_status._status = VC_DOWNLOAD_FAILED;
				}

				return;
			}
		};
		downloadRecordingFromServer(targetId, isNewMediaServerRecord, cacheFilename, action);
	}
	
	public static interface IVcDownloadCompletionAction {
		public void onCompletion( File cacheFilePath, boolean needNoteSave, boolean isCanceled );
	}

	/**
	 * An inner class, so each instance also refers to the enclosing manager. _status may be shared
	 * by many actions.
	 */
	public abstract class VcDownloadCompletionActionWithStatus implements IVcDownloadCompletionAction {
		VC_DOWNLOAD_STATUS _status;
		VcDownloadCompletionActionWithStatus(VC_DOWNLOAD_STATUS status) {
			_status = status;
		}
	}
	
	/*
	 * ドキュメント内の録音タイトルを、ノートタイトルとともにアップロード対象として登録し、
	 * 別スレッドでアップロードを開始する。
	 */
	public static boolean uploadTitlesForNoteTitle(String noteTitle, IDvmDocumentEditor documentEditor) {
		
		// A manager is built on the editor's root model, and the work is delegated to the instance
		// method of the same name.
		IModel rootModel = documentEditor.getModelManager().getRootModel();
		VcRecordingsManager recordingsManager = new VcRecordingsManager(rootModel, NtEditorWindowController.EditOperation.Edit);
		return recordingsManager.uploadTitlesForNoteTitle( noteTitle );
	}

	public boolean uploadTitlesForNoteTitle(String noteTitle) {
		
		MediaUploadManager2 uploadManager = MediaUploadManager2.SharedInstance();
		
		// Each recording with a server id has its title registered together with the note title.
		// The mediaId is used when present, otherwise the fileId, and recordings with neither are
		// skipped.
		List<String> ticketList = _mapModel.getAllPropertyNames();
		for( String ticket : ticketList ) {
			if(ModelProperty.isPreloadProperty(ticket)){
				// 録音のmodelname以外の要素
				continue;
			}
			IModel rModel = _mapModel.getPropertyAsModel(ticket);
			if(rModel == null) {
				continue;
			}
			boolean isNewMediaServerRecord = isNewMediaServerRecord(ticket);
			String targetId = isNewMediaServerRecord ? rModel.getPropertyAsString("$mediaId"):rModel.getPropertyAsString("$fileId");
			if ( targetId == null ) {
				continue;
			}
			String recordTitle = rModel.getPropertyAsString("$title");
			uploadManager.registTitle(recordTitle, noteTitle, targetId, isNewMediaServerRecord, false);
		}
		
		// Pending titles are saved before the upload starts. uploadTitles then runs on a new
		// thread, and the method returns without waiting for it.
		uploadManager.saveNeedsUploadTitles();
		Thread titleUpload = new Thread( new Runnable() {

			@Override
			public void run() {

				uploadManager.uploadTitles(false);
			}
		});
		titleUpload.start();
		
		return false;
	}

	public interface IVcImportFromServerCompletionAction {
		public void onCompletion( String ticket );
	}

	public interface IVcUploadTitlesCompletionAction {
		public void onCompletion( boolean result );
	}

	public interface IVcUploadCompletionAction {
		public void onCompletion( String ticket );
	}
	
	public static void deleteRecordingsForDocumentId(String azamiId, String docId, boolean removeRecordingModel)
	{
		// When only cache files are deleted, the document is opened with suspendDocument true and
		// closed with Discard, so nothing is saved. When models are removed, it is closed with
		// Save so the deletions persist.
		boolean suspendDocument = ! removeRecordingModel;

		IDvmDocumentEditor documentEditor;
		try{
			documentEditor = DvmUtil.editDocument( azamiId, docId, suspendDocument );
		}
		catch(Exception e) {
			// An open failure is only logged, and nothing is deleted.
			CmLog.debug("failed to open document. message:"+e );
			return;
		}

		if(documentEditor == null) {
			return;
		}
		
		deleteRecordingsForDocumentEditor(documentEditor, removeRecordingModel);

		DmDocumentManagerCloseMode closeMode = DmDocumentManagerCloseMode.Discard;
		if(removeRecordingModel) {
			closeMode = DmDocumentManagerCloseMode.Save;
		}
		DvmUtil.closeDocument( documentEditor, closeMode );
	}
	
	public static void deleteRecordingsForDocumentEditor(IDvmDocumentEditor documentEditor, boolean removeRecordingModel)
	{
		if(documentEditor == null) {
			return;
		}
		
		IModel rootModel = documentEditor.getModelManager().getRootModel();
		
		IModel recordingsModel= rootModel.getPropertyAsModel("recordings");
		
		// Checking before constructing the manager keeps a document without recordings unchanged;
		// the constructor would otherwise add an empty recordings model.
		if(recordingsModel == null)
			return;
		
		// 録音の削除。
		VcRecordingsManager recordingsManager = new VcRecordingsManager(rootModel, NtEditorWindowController.EditOperation.Edit);
		
		CtDocTagManager docTagManager = null;
		// 録音モデルを削除する場合のみタグマネージャーを生成する
		try {
			if (removeRecordingModel) {
				// The tag manager is created only when models are removed. It is closed in the
				// finally block even if a deletion throws.
				docTagManager = CtFactory.instance().createDocTagManager(rootModel, documentEditor.getDocumentID());
			}
			
			List<CtTagInstance> voiceTagInstances = null;
			
			if(removeRecordingModel) {
				voiceTagInstances = VcUtil.getVoiceTagInstances(docTagManager);
			}
			
			List<String> tickets = recordingsModel.getAllPropertyNames();
			for(String ticket : tickets) {
				if(ModelProperty.isPreloadProperty(ticket)){
					continue;
				}
				IModel recordingModel = recordingsModel.getPropertyAsModel(ticket);
				if(recordingModel == null) {
					continue;
				}

				// $fileId を持つ録音のキャッシュファイルを削除する
				deleteRecordingCacheFile(recordingModel);
				// Cache deletion happens for every recording in both modes. With
				// removeRecordingModel, the recording's voice tag instances are removed before the
				// recording itself.
				if(removeRecordingModel) {
					// 録音タグを削除する
					if(docTagManager != null && voiceTagInstances != null && voiceTagInstances.size()>0) {
						List<CtTagInstance> tickerTagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
						for(CtTagInstance tagInstance : tickerTagInstances) {
							docTagManager.removeTagInstance(tagInstance, null);
						}
					}
					recordingsManager.removeRecording(ticket);
				}
			}

		}
		finally {
			if ( docTagManager != null ) docTagManager.close();
		}		
	}

	
	
	/**
	 * Deletes the cache file only for recordings with a $fileId; recordings identified by $mediaId
	 * alone keep their cached audio. deleteCacheFile leaves alone any name outside the cache
	 * directory.
	 */
	static void deleteRecordingCacheFile(IModel recordingModel) {
		// $fileId を持つ録音ファイルだけを削除する
		String fileId = recordingModel.getPropertyAsString("$fileId");
		if(fileId == null) {
			return;
		}
		String cacheFilename = recordingModel.getPropertyAsString("$cacheFilename");
		if(cacheFilename == null) {
			return;
		}
		File cacheDir = VcUtil.getCacheDir();
		
		deleteCacheFile(cacheDir, cacheFilename);
		
	}
			
	

	public static boolean hasRecordings( IModel model )
	{
		// Constructing the manager may add an empty recordings model. True when any recording
		// exists, hidden ones included, or when UnSoundUtil finds a sound unit.
		VcRecordingsManager recordingsManager = new VcRecordingsManager(model, NtEditorWindowController.EditOperation.Edit);
		boolean hasRecoding = recordingsManager.hasTicket();
		boolean hasSoundUnit = UnSoundUtil.hasSoundUnit(model);
		{
			if(hasRecoding)
			{
				return true;
			}
		}
		{
			if(hasSoundUnit)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static void downloadAllRecordings( IModel model )
	{
		VcRecordingsManager recordingsManager = new VcRecordingsManager(model, NtEditorWindowController.EditOperation.Edit);
		// Passes a null status, so download results are ignored. Only cache-name assignment and
		// the downloads themselves take effect.
		recordingsManager.downloadAllRecordingsIfNeeded(null);
	}
	
	public void destroy()
	{
		// 処理なし
	}

	
	// utilities ----------------------------------------------------------------------

	static boolean deleteCacheFile( File cacheDir, String cacheFilename )
	{
		// 古い音声ファイルを削除する
		if ( ! isInCacheDir(cacheDir, cacheFilename) ) {
			// Names outside the cache directory are refused with false, which makes
			// registerRecording fail.
			return false;
		}
		try
		{
			File oldFile = new File(cacheDir, cacheFilename);
			// An absent file counts as success. After a delete attempt the method returns true
			// without checking File.delete's result; only an exception yields false.
			if ( ! oldFile.exists() ) {
				return true;
			}
			oldFile.delete();
			return true;
		} catch (Exception e) {
			CmLog.debug("failed to delete cache file. message:"+e);
			return false;
		}
	}

	// アップロードが開始された（mediaIdが発行された）ことに伴う通知
	public boolean notifyUploadingFile(String ticket, String mediaId, boolean isNewMediaServerRecord, String url) {

		// Linear search over tickets; an unknown ticket returns false and changes nothing. The id
		// goes to $mediaId or $fileId depending on the server kind, and the other id is left as it
		// was.
		List<String> tList = getAllTickets();
		for( String t : tList ) {
			if (t.equals(ticket)) {
				setUrl(ticket, url);
				if(isNewMediaServerRecord) {
					setMediaId(ticket, mediaId);
				} else {
					setFileId(ticket, mediaId);
				}
				setServerType( ticket, USE_MEDIA_SERVER );
				return true;
			}
		}
		return false;
	}

	public boolean notifyUploadedFile(String ticket) {

		// Clears the finished upload's log entry in MediaUploadManager only when the ticket
		// belongs to this recordings map.
		List<String> tList = getAllTickets();
		for( String t : tList ) {
			if (t.equals(ticket)) {
				// 端末からのアップロードファイル（録音）ログを削除
				MediaUploadManager.SharedInstance().removeUploadFileDataForTicket(ticket);
				return true;
			}
		}
		return false;
	}

	public void registRecordingToUploadManager(String ticket, String tempPath, String title, NtDocument noteDocument, boolean isImport) {

		// A null title falls back to the stored $title. An empty title is passed on as is.
		if(title == null) {
			title = getTitle(ticket);
		}
		MediaUploadManager2.SharedInstance().registFile(tempPath, ticket, title, noteDocument, isImport);
	}

	public void registRecordingToUploadManager(String ticket, String tempPath, String title, String ownerDisplayName, String docId, boolean isImport) {

		// Same fallback. This overload names the note by owner display name and document id
		// instead of an NtDocument, and passes fixed false and null for the remaining registFile
		// arguments.
		if(title == null) {
			title = getTitle(ticket);
		}
		MediaUploadManager2.SharedInstance().registFile(tempPath, ticket, title, null, ownerDisplayName, docId, false, null, isImport);
	}

	public void migrationFromOldVersion(final NtDocument noteDocument) {

		// Targets recordings that are neither flagged $addedToUploadManager nor carry a $url. Each
		// one with a valid cache name is queued to the UI thread, which registers the file, sets
		// the flag and asks the main sheet to save on end.
		List<String> ticketList = getAllTickets();
		for ( String tKey : ticketList ) {
			final IModel model = _mapModel.getPropertyAsModel(tKey);
			if(model.getPropertyAsBool("$addedToUploadManager",false) || model.getPropertyAsString("$url")!= null) {
				continue;
			}
			final String ticket = tKey;
			final String cacheFilename = getCacheFilename(tKey);
			if(cacheFilename != null){
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						File cacheDir = VcUtil.getCacheDir();
						File filePath = new File(cacheDir, cacheFilename);
						// The file is checked when the queued task runs. A file missing at that
						// point is skipped, and its recording stays unflagged for a later
						// migration.
						if ( filePath.exists() ) {
							String title = model.getPropertyAsString("$title");
							registRecordingToUploadManager(ticket, filePath.getPath(), title, noteDocument, false);
							
							model.setProperty("$addedToUploadManager",true);
							noteDocument.getMainSheet().setSaveOnEnd();
						}
					}
				});
			}
		}
	}

	public boolean isNewMediaServerRecord(String ticket) {
		
		String mediaId = getMediaId(ticket);
		// A $mediaId alone decides the server kind. A recording carrying both ids still counts as
		// new-server, since notifyUploadingFile sets $fileId without removing $mediaId.
		return mediaId!=null; 
	}
	
	public String getMediaId(String ticket) {
		
		// Null or unknown tickets give null, which isNewMediaServerRecord reads as a legacy
		// recording.
		if(ticket == null) {
			return null;
		}
		IModel rmodel = getModel(ticket);
		if(rmodel != null) {
			return rmodel.getPropertyAsString("$mediaId");
		}
		return null;
	}
	
	public void setMediaId(String ticket, String mediaId) {
		
		IModel rmodel = getModel(ticket);
		if(rmodel != null) {
			rmodel.setProperty("$mediaId", mediaId);
		}
	}
	
	public void deleteMediaId( String ticket ) 
	{
		// Removing $mediaId switches the recording to $fileId lookups in the download and title
		// paths.
		IModel rmodel = getModel(ticket);
		if(rmodel != null) {
			rmodel.deleteProperty("$mediaId");
		}
	}

}
