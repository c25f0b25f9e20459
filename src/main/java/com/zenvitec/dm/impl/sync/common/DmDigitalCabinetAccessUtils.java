/*
 * Wraps WebDAV access to the sync server, using credentials and URLs that init copies from a
 * DmSyncUserInfoBean. Each operation configures one reused NwWebDAVRequest through prepareRequest
 * and then issues HEAD, GET, PUT, PROPFIND, PROPPATCH, MOVE or DELETE. Most network methods first
 * check DmDCSyncManager's network permission and throw CmException SY0001 when it is denied.
 * Resource IDs are full URLs, and server IDs are what remains after the server URL. Temporary IDs
 * carry the tempdata- prefix and the user lock token, so the device that uploaded them can
 * recognise its own leftovers and delete them. init must run before the other methods, because
 * both URL building and prepareRequest read the fields it sets.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.Config;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.network.NwWebDAVFileResult;
import com.zenvitec.network.NwWebDAVPropResult;
import com.zenvitec.network.NwWebDAVRequest;
import com.zenvitec.network.NwWebDAVResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DmDigitalCabinetAccessUtils {

	/**
	 * Passed to every NwWebDAVRequest this class constructs; clear() empties it together with the
	 * credentials.
	 */
	private HashMap<String,String> _lockTable = new HashMap<String,String>();
	/**
	 * One request object serves every call; init creates a new one only when this is null.
	 */
	private NwWebDAVRequest request= new NwWebDAVRequest(_lockTable);

	/**
	 * All six values are overwritten on each call, so a second init switches the user without
	 * reallocating the request.
	 */
	public void init(DmSyncUserInfoBean userInfo) {
		if (request == null) {
			request = new NwWebDAVRequest(_lockTable);
		}
		_userId = userInfo.getUserId();
		_password = userInfo.getPassword();
		_serverUrl = userInfo.getServerUrl();
		_userHomeUrl = userInfo.getUserHomeUrl();
		_applicationAuthKey = userInfo.getApplicationAuthKey();
		_userLockToken = userInfo.getUserLockToken();
	}

	/**
	 * Fields are reset to empty strings rather than null, so the null check in
	 * checkHomeCollectionExists does not treat a cleared instance as unset.
	 */
	protected void clear() {
		_userId = "";
		_password = "";
		_serverUrl = "";
		_userHomeUrl = "";
		_applicationAuthKey = "";
		_userLockToken = "";
		_lockTable.clear();
	}


	public DmDigitalCabinetAccessUtils() {
		super();
	}


	/**
	 * Name parts for the local temporary file that receives a downloaded body.
	 */
	private static final String SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_PREFIX = "server.contents";
	private static final String SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_EXTENTOIN = "tmp";
	private static final String URL_PATH_SEPARATOR = "/";
	/**
	 * Marks IDs built by generateTemporaryResourceId; both isTemporaryServerId overloads test for
	 * it in the last path segment.
	 */
	private static final String TEMPORARY_SERVER_ID_PREFIX = "tempdata-";


	private String _userId;
	private String _password;
	private String _serverUrl;
	private String _userHomeUrl;
	private String _applicationAuthKey;
	private String _userLockToken;

	public String getUserId() {
		return _userId;
	}

	public String getPassword() {
		return _password;
	}

	public String getServerUrl() {
		return _serverUrl;
	}

	public String getUserHomeUrl() {
		return _userHomeUrl;
	}

	public String getApplicationAuthKey() {
		return _applicationAuthKey;
	}

	public String getUserLockToken() {
		return _userLockToken;
	}


	/**
	 * The same object is returned on every call, with the current credentials reapplied, so a
	 * later init's user applies to requests made afterwards.
	 */
	public NwWebDAVRequest prepareRequest() {
		NwWebDAVRequest req = request;
		req.setUsername(_userId);
		req.setPassword(_password);
		req.setAppAuthKey(_applicationAuthKey);
		return req;
	}


	public boolean validateMultiStatus(NwWebDAVPropResult result) {

		return result.isValidMultiResponse();
	}

	/**
	 * Digital-Cabinetサーバ上にて未使用の、テンポラリなＩＤを生成します。
	 * @return 生成したリソースＩＤ
	 */
	public String generateTemporaryResourceId() {
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		NwWebDAVRequest request = prepareRequest();

		// A random ID is drawn until HEAD stops answering 200, and the attempts are unbounded. Any
		// other status, errors included, counts as free. The URL has the form home URL + tempdata-
		// + lock token + - + random ID.
		while(true) {
			String tempResourceId = TEMPORARY_SERVER_ID_PREFIX + _userLockToken + "-" + CmLocalIdManager.generateRandomId();
			String url = _userHomeUrl + tempResourceId;
			boolean alreadyExists = (request.head(url).getResponseStatusCode() == 200);
			if (!alreadyExists) {
				return url;
			}
		}
	}

	/**
	 * Digital-Cabinetサーバ上にて未使用の、正式なリソースＩＤ (ユーザホーム下のＵＲＬ) を生成します。
	 * @return 生成したリソースＩＤ
	 */
	public String generateResourceIdOnServer() {
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		NwWebDAVRequest request = prepareRequest();

		while(true) {
			// Like generateTemporaryResourceId, but without the temporary prefix, so the id is
			// never taken for a temporary one.
			String url = _userHomeUrl + CmLocalIdManager.generateRandomId();
			// As above, only a 200 reply marks the ID as taken.
			boolean alreadyExists = (request.head(url).getResponseStatusCode() == 200);
			if (!alreadyExists) {
				return url;
			}
		}
	}

	/**
	 * Digital-Cabinetサーバの指定されたResource IDのリソースをクライアント上にダウンロードし、
	 * その際、各メンバを以下とする ContentsBean インスタンスを生成して返します。
	 * <ol>
	 * <li>contentsFile: ダウンロードした内容のローカルファイル。不要になり次第、削除してください。</li>
	 * <li>deadProps: サーバ要求 ? デッドプロパティーの取得を行う : デッドプロパティー無し</li>
	 * </ol>
	 * @param resourceId
	 * @param needToGetDeadProperties
	 * @return
	 */
	public ContentsBean downloadFromServer(String resourceId, boolean needToGetDeadProperties) {
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		NwWebDAVRequest request = prepareRequest();

		//--- コンテンツのダウンロード

		NwWebDAVFileResult getResult = request.get(DmUtils.getUrlEncodedString(resourceId));
		if (getResult.getResponseStatusCode() == 200) {
			File tempFile = DmUtils.createTempFileWithPrefix(SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_PREFIX, SERVER_DOWNLOAD_CONTENTS_TEMP_FILE_EXTENTOIN);
			// NwWebDAVRequest(通信ライブラリ)によってテンポラリ領域に作られたダウンロード用ファイルを、こちらで処理するためのファイルにリネーム
			File respFile = getResult.getResponseFile();
			// File.renameTo can fail, for example across file systems, so the body is copied
			// instead to keep the bean's file valid either way.
			boolean isRenamed = respFile.renameTo(tempFile);
			if (isRenamed == false) {
				// 何らかの理由で rename 出来なかったらコピーする
				CmUtils.copyFileByBuffer(respFile,tempFile);
			}
			ContentsBean bean = new ContentsBean();
			bean.contentsFile = tempFile;

			//--- デッドプロパティーの取得

			if (needToGetDeadProperties == true) {
				// When dead properties are requested, a failed PROPFIND makes the whole download
				// return null even though the body was fetched.
				NwWebDAVPropResult propResult = request.propfind(DmUtils.getUrlEncodedString(resourceId));
				if (validateMultiStatus(propResult) == false) {
					CmLog.error("PROPFIND message failed for new-download : status code=%s, response=%s", String.valueOf(getResult.getResponseStatusCode()), getResult.getErrorString());
					// デッドプロパティは取得できなかったので不備なコンテントとさせてもらう
					return null;
				}

				Map<String, Map<String, String>> deadMaps = propResult.getDeadProperties();
				// When the PROPFIND returned no dead properties the key is null and deadProps
				// stays unset.
				Iterator<String> keyIterator = deadMaps.keySet().iterator();
				// Only the first resource's property map is used, because PROPFIND on a single
				// resource is expected to return one entry.
				String firstKey = keyIterator.hasNext() ? keyIterator.next() : null;
				if (firstKey != null) {
					bean.deadProps = deadMaps.get(firstKey);
				}
			}
			// deadProps stays null when properties were not requested or none came back.
			return bean;
		} else {
			CmLog.error( "GET message failed for new-download : status code=%s, response=%s", String.valueOf(getResult.getResponseStatusCode()), getResult.getErrorString());
			return null;
		}
	}

	/**
	 * Digital-Cabinetサーバに contentsBean にあるファイルをテンポラリなリソースＩＤでアップロードする。
	 * デッドプロパティーがあれば PROPPATCH で反映させる。
	 *
	 * @param bean アップロードするコンテントと、そのプロパティー群
	 * @return アップロードされた先のリソースＩＤ。NULLの場合は失敗。
	 */
	public String uploadToServer(ContentsBean bean) {
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		File uploadFile = bean.contentsFile;
		if (uploadFile == null) {
			CmLog.warn("contents file path is null !!!...");
			return null;
		}

		// The body always goes to a new temporary ID, which is also the value returned on success.
		String newResourceId = generateTemporaryResourceId();
		NwWebDAVRequest request = prepareRequest();

		NwWebDAVResult putResponse = request.put(newResourceId, uploadFile);

		// Only 200, 201 and 204 count as success; 401, 402 and every other status are logged the
		// same way and return null.
		switch(putResponse.getResponseStatusCode()) {
		case 200 :
		case 201 :
		case 204 :
			break;

		case 401 :	// ： 401 認証失敗
			CmLog.error("PUT message failed : status code=%s, response=%s", String.valueOf(putResponse.getResponseStatusCode()), putResponse.getErrorString());
			return null;

		case 402 :	// ： 402 容量オーバー
			CmLog.error("PUT message failed : status code=%s, response=%s", String.valueOf(putResponse.getResponseStatusCode()), putResponse.getErrorString());
			return null;

		default :
			CmLog.error( "PUT message failed : status code=%s, response=%s", String.valueOf(putResponse.getResponseStatusCode()), putResponse.getErrorString());
			return null;
		}

		//--- デッドプロパティー指定があれば付与

		Map<String,String> deadProps = bean.deadProps;
		if (deadProps != null) {
			// An empty header list is passed with the PROPPATCH.
			ArrayList<String> deligiateHeader = new ArrayList<String>();
			final NwWebDAVPropResult propResult = request.proppatch(newResourceId, deadProps, deligiateHeader);
			// A PROPPATCH failure returns null even though the PUT has already stored the body
			// under the temporary ID.
			if (validateMultiStatus(propResult) == false) {
				CmLog.error("PROPPATCH message failed : status code=%s, response=%s", String.valueOf(putResponse.getResponseStatusCode()), putResponse.getErrorString());
				return null;
			}
		}
		return newResourceId;
	}

	/**
	 * 指定されたリソースＩＤを、指定された新しいリソースＩＤに移動させる。
	 * @param resuorceId
	 * @param newResuorceId
	 * @return
	 */
	public boolean moveServerResource(String resuorceId, String newResuorceId ) {

		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		NwWebDAVRequest request = prepareRequest();

		// The source ID is passed as given, while the destination is URL-encoded.
		NwWebDAVResult result = request.moveToDestinationURL(resuorceId, DmUtils.getUrlEncodedString(newResuorceId), true);

		// 200, 201 and 204 are treated as a completed move; any other status logs and returns
		// false.
		switch ( result.getResponseStatusCode() ) {
		case 201 :
		case 204 :
		case 200 :
			return true;
		default :
			CmLog.error( "MOVE message failed : status code=%s, response=%s", Integer.valueOf(result.getResponseStatusCode()), result.getErrorString());
			return false;
		}

	}

	/**
	 * 指定されたリソースＩＤをサーバより削除する。
	 * @param resuorceId
	 * @return
	 */
	public boolean deleteFromServer(String resuorceId) {

		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		NwWebDAVRequest request = prepareRequest();

		// A HEAD runs before the DELETE, and only 200, 204 or 207 lets it proceed, so a resource
		// that is already missing yields false with no DELETE sent.
		NwWebDAVResult headStResult = request.head(DmUtils.getUrlEncodedString(resuorceId));
		switch(headStResult.getResponseStatusCode()) {
		case 200:
		case 204:
		case 207:
			break;

		default:
			CmLog.error( "DELETE message failed : status code=%s, response=%s", Integer.valueOf(headStResult.getResponseStatusCode()), headStResult.getErrorString());
			return false;
		}


		NwWebDAVResult result = request.delete(DmUtils.getUrlEncodedString(resuorceId));

		// Only 200 or 204 from the DELETE counts as success.
		switch ( result.getResponseStatusCode() ) {
		case 204 :
		case 200 :
			return true;
		default :
			CmLog.error( "DELETE message failed : status code=%s, response=%s", Integer.valueOf(result.getResponseStatusCode()), result.getErrorString());
			return false;
		}
	}


	/**
	 * serverIdが一時的なIdかどうかを調べます.<br>
	 * どのユーザーが作成したIdかは問いません。
	 * @param serverId
	 * @return
	 */
	public boolean isTemporaryServerId( String serverId ) {
		if( serverId == null )
		{

			return false;
		}
			
		// Only the last path segment is tested, for example a URL ending in /tempdata-T1-42 gives
		// tempdata-T1-42, which matches; the segment is cut only when the separator lies past
		// index 0.
		int startPos = serverId.lastIndexOf( URL_PATH_SEPARATOR );
		if (startPos > 0) {
			serverId = serverId.substring(startPos + 1);
		}
		if (serverId == null) {
			return false;
		}
		return serverId.startsWith(TEMPORARY_SERVER_ID_PREFIX);

	}

	/**
	 * 一時的なIDかどうかを返します。
	 * @param serverId
	 * @param checkDfLockToken 自分のlockTokenで作られたテンポラリかどうかも調べる。
	 * @return
	 */
	public boolean isTemporaryServerId( String serverId, boolean checkDfLockToken ) {
		
		// With checkDfLockToken set, the segment must also begin with tempdata- plus this user's
		// lock token and a dash, for example tempdata-T1- for token T1, so other devices'
		// temporary IDs return false.
		if ( isTemporaryServerId(serverId) ) {
		// userLockToken と UserIdとは別物です。
			if ( checkDfLockToken == true ) {

				int startPos = serverId.lastIndexOf( URL_PATH_SEPARATOR );
				if (startPos > 0) {
					serverId = serverId.substring(startPos + 1);
				}
				if (serverId == null) {
					return false;
				}
				return serverId.startsWith(TEMPORARY_SERVER_ID_PREFIX + _userLockToken + "-");
			} else {
				return true;
			}
		} else {
			return false;
		}

	}

	/**
	 * Client-id をロックします
	 * @param clientid
	 * @return
	 */
	public boolean lockClientId(String clientid) {
		// The result of CmLocalIdManager is returned unchanged; a true result must be paired with
		// unlockClientId, as processOne does in its finally block.
		boolean lockStatus = CmLocalIdManager.getInstance().lockId(clientid);

		return lockStatus;
	}

	/**
	 * Client-id のロックを解除します
	 * @param clientId
	 */
	public void unlockClientId(String clientId) {
		CmLocalIdManager.getInstance().unlockId(clientId);
	}

	/**
	 *	指定リソースＩＤのサーバ上デッドプロパティーを取得します。
	 *	@param resourceId	取得対象となるリソースのＩＤ。
	 * @return デッドプロパティー群を集約したＭａｐ。取得できない場合は NULL。
	 */
	public Map<String, String> getDeadPropertiesFromServer(String resourceId) {
		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		// On success the first resource's property map is returned; null comes back both when
		// PROPFIND fails and when it lists no resources.
		NwWebDAVPropResult result = prepareRequest().propfind(DmUtils.getUrlEncodedString(resourceId));
		if (validateMultiStatus(result)) {
			Map<String, Map<String, String>> deadMaps = result.getDeadProperties();
			Iterator<String> iterator = deadMaps.keySet().iterator();
			if (iterator.hasNext()) {
				String resId = iterator.next();
				return deadMaps.get(resId);
			} else {
				return null;
			}
		} else {
			CmLog.error("PROPFIND message failed : status code=%s, response=%s", Integer.valueOf(result.getResponseStatusCode()), result.getErrorString());
			return null;
		}
	}

	/**
	 * サーバリソースＩＤから、サーバ内でのＩＤに変換します。
	 * @param resourceId
	 * @return
	 */
	public String getServerIdForResourceId(String resourceId) {
		CmLog.debug("serverUrl:%s",_serverUrl);
		CmLog.debug("userHomeUrl:%s",_userHomeUrl);
		CmLog.debug("resourceId:%s",resourceId);
		return resourceId.substring(_serverUrl.length());
	}

	/**
	 * サーバ内ＩＤをサーバリソースのＵＲＩに変換します。
	 * @param serverId
	 * @return
	 */
	public String getResourceIdFromServerId(String serverId) {
		CmLog.debug("serverUrl:%s",_serverUrl);
		CmLog.debug("userHomeUrl:%s",_userHomeUrl);
		CmLog.debug("serverId:%s",serverId);
		return _serverUrl + serverId;
	}

	/**
	 * サーバに書き込んだ時のlastsync用のタイムスタンプを、クライアント内の現在時刻から作成します。
	 * @return
	 */
	public String generateLastSyncedRevision(String localuserId, String userLockToken) {
		// The value depends only on the current time, formatted with exactly three decimals, so
		// 1234.5 becomes 1234.500.
		double localTime = DmUtils.nowDateAsNumber();
		return DmUtils.getDecimalFormatForSync("#.000").format( localTime );
	}

	/**
	 * コンテント１件のファイルと、それに対応したデッドプロパティーの Bean です。
	 */
	public static class ContentsBean {
		/**
		 * The file is a local temporary copy that the caller owns and must delete.
		 */
		public File contentsFile;
		public Map<String,String> deadProps;
	}

	/**
	 * 指定コレクション配下のリソースを、デッドプロパティー付きで取得します。
	 * <p>
	 * コレクション自身と serverId のデッドプロパティーを持たないリソースは除外し、
	 * この端末が作ったテンポラリなリソースはサーバから削除します。
	 * </p>
	 *
	 * @return Key がサーバリソースＩＤ、Value がリソースのデッドプロパティー集約。
	 */
	public Map<String,Map<String,String>> getServerResourceDeadProperties(String collectionUri) {

		if (!DmDCSyncManager.getInstance().isPermittedNetwork()) {
			CmLog.warn("network is not permitted state. ");
			throw new CmException("SY0001", "network is not permitted state. ", 1);
		}

		// One PROPFIND covers every descendant; only a 207 reply is processed, and anything else
		// yields an empty map.
		NwWebDAVPropResult propResult = prepareRequest().propfind(collectionUri , NwWebDAVRequest.Depth.AllDescendants );
		if (propResult.getResponseStatusCode() == 207) {
			Map<String,Map<String,String>> allMultiStatuses = propResult.getDeadProperties();
			Map<String,Map<String,String>> collectedDeadProps = new HashMap<String, Map<String,String>>();

			for(Map.Entry<String, Map<String, String>>e : allMultiStatuses.entrySet()) {
				String origResourceId = e.getKey();
				String dirtyDeadProp = null;
				Map<String,String> deadProps = e.getValue();

				// IDs ending in a slash are collections, including the requested collection
				// itself, and are skipped.
				if (origResourceId.endsWith("/")) {
					continue;
				}

				// Temporary resources are never collected; only those carrying this device's lock
				// token are also deleted from the server.
				if ( isTemporaryServerId(origResourceId) ) {
					// この端末が作ったテンポラリなリソースは削除する
					if ( isTemporaryServerId(origResourceId, true) ) {
						CmLog.warn("%s is temporary Id delete.", origResourceId );
						// The DELETE URL is rebuilt as home URL plus the last segment, so it
						// assumes the temporary resource lives directly under the user home.
						int startPos = origResourceId.lastIndexOf( URL_PATH_SEPARATOR );
						if ( startPos >= 0 ) {
							origResourceId = origResourceId.substring( startPos + 1 );
						}
						deleteFromServer( _userHomeUrl + origResourceId );
					}
					continue;
				}

				// serverId のデッドプロパティを持たないリソースは無視する
				dirtyDeadProp = deadProps.get( "serverId" );	// serverid
				if (dirtyDeadProp == null) {
					continue;
				}
				String convertedResourceId = _serverUrl + dirtyDeadProp;

				collectedDeadProps.put(convertedResourceId, deadProps);
			}

			return collectedDeadProps;

		}

		return new HashMap<String, Map<String,String>>();
	}

	/**
	 * Digital-Cabinetサーバにホーム用URLがある場合は true、無い場合は false を返します。
	 * <p>ホーム用URLが無い場合は、設定によってはサーバに作成を試みます。</p>
	 * @return Digital-Cabinetサーバにホーム用URLがある場合は true、無い場合は false を返します。
	 */
	public boolean checkHomeCollectionExists() {
		// A home URL never set by init returns false without any request.
		if ( this._userHomeUrl == null ) {
			return false;
		}
		NwWebDAVRequest request = prepareRequest();
		NwWebDAVResult hresult = request.head(_userHomeUrl);
		int responseStatusCode = hresult.getResponseStatusCode();

		// 200 means the home exists, any status other than 404 is a failure, and only 404 goes on
		// to creation.
		if (responseStatusCode == 200) {
			// 該当する自分のホームが存在した
			return true;
		}
		else if ( responseStatusCode != 404 ) {
			return false;
		}

		// 無ければ作成を試みます
		if ( Config.isLibraryDm3Enabled() ) {
			// この設定ではディレクトリの作成を行わない
			return true;
		}
		else {
			// The home collection is created, and 200, 201 or 204 counts as success; when
			// Config.isLibraryDm3Enabled is set, the method instead returns true without creating
			// anything.
			NwWebDAVResult cresult = request.createDirectory(this._userHomeUrl);
			responseStatusCode = cresult.getResponseStatusCode();

			if ( responseStatusCode == 200 || responseStatusCode == 201 || responseStatusCode == 204 ) {
				// 作成できました！
				return true;
			}
			else {
				// 作成できませんでした・・・
				return false;
			}
		}
	}
}
