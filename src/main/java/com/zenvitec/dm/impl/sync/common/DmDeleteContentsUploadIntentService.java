/*
 * Reflects one client-side deletion on the server for each processOne call; the subclass supplies
 * the conflict hook and the start, end and skip notices, while the entity ID, proxy, access
 * utilities, locking and uploadDelete come from the superclass. processOne locks the client ID and
 * reads the server ID recorded for the deleted entry. A PROPFIND, with a HEAD when it fails,
 * checks that the server resource still exists. The server's last-synced revision, read from the
 * resource's dead properties, is then compared with the client's. Equal revisions lead to the
 * server delete and to ending the delete sync status, unequal ones go to onConflict, and the lock
 * is released in finally on every path after it was taken.
 */
package com.zenvitec.dm.impl.sync.common;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.network.NwWebDAVPropResult;
import com.zenvitec.network.NwWebDAVRequest;
import com.zenvitec.network.NwWebDAVResult;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 *	クライアント上でEntryが削除されたとき、その削除の結果をサーバに反映させるためのIntentService。
 *
 *	<p>
 *	<ol>
 *		<li>削除するリソースがサーバに存在しないなら削除同期ステータスを終了にして次へ。</li>
 *		<li>前回同期リビジョンをサーバ＆クライアントそれぞれ調べて一致していないなら onConflict() を呼び出す。</li>
 *		<li>サーバ上のリソースを削除する。ダメなら次のエントリへ。</li>
 *		<li>リソースの全削除に成功したら、コンテントの削除同期ステータスを終了にして次へ。</li>
 *	</ol>
 * </p>
 */
public abstract class DmDeleteContentsUploadIntentService extends DmDigitalCabinetSyncIntentService {

	/**
	 * Nothing needs to happen before the per-entry loop, so this always reports Success.
	 */
	@Override
	public StatusCode beforeProcess() {
		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne() {
		final String clientId = getEntityId();
		final DmDigitalCabinetAccessUtils accessUtils = getAccessUtils();
		final IDmSyncClientContentsCproxy contentsProxy = getContentsProxy();

		// The start notice goes out before the target check and the lock, so the non-target return
		// below sends no end or skip notice.
		sendDeleteContentUploadStartMessage(clientId );	// コンテント単位のミニ同期始まるよ
		if ( isSyncTargetClient( clientId ) == false ) {
			CmLog.warn("client id:%s is not target. skip next...", clientId );
			return StatusCode.FailSkipNext;
		}

		// client-id のロック取得
		boolean idLocked = lockClientId(clientId);
		// When another holder has the ID, the entry is reported as skipped and left for a later
		// pass.
		if (idLocked == false) {
			CmLog.warn("Unable to lock client ID");
			// not success --> コンテント単位のミニ同期終わったよ(Skipped)
			sendDeleteContentUploadSkippedMessage(clientId);
			return StatusCode.FailSkipNext;
		}
		// Every return from here on passes through the finally block, so the lock taken above is
		// always released.
		try {

			// Without a delete-sync record there is nothing to upload, so the mini sync is closed
			// with an end notice and the entry is skipped.
			if (contentsProxy.containsDeleteSyncInfo(clientId) == false) {
				// コンテント単位のミニ同期終わったよ
				sendDeleteContentUploadEndMessage(clientId);
				return StatusCode.FailSkipNext;
			}

			//--- 前回同期リビジョンをサーバ＆クライアント双方チェック

			String serverDeletedId = contentsProxy.getDeleteSyncServerId(clientId);
			// The stored value is a server-relative ID, and prefixing the server URL turns it into
			// the full resource URL used by PROPFIND, HEAD and the delete.
			String serverResourceId = accessUtils.getResourceIdFromServerId(serverDeletedId);
			NwWebDAVRequest request = accessUtils.prepareRequest();
			final NwWebDAVPropResult propResult = request.propfind(DmUtils
					.getUrlEncodedString(serverResourceId));
			// A failed PROPFIND is ambiguous, so a HEAD separates a resource that is already gone
			// from a server problem.
			if (accessUtils.validateMultiStatus(propResult) == false) {
				// リソースがサーバから見つからなかった場合は「404」という「異常」ステータスとなるので、それをチェックする
				final NwWebDAVResult headStatResult = request.head(DmUtils.getUrlEncodedString(serverResourceId));
				if (headStatResult.getResponseStatusCode() == 404) {
					// ここに来るのは正常。サーバ側では削除済みなのでサートラ削除レコードも状態を進めてよろしくてよ。
					contentsProxy.setEndToDeleteSyncStatus(clientId);
					// コンテント単位のミニ同期終わったよ（多分同期した感じ）
					sendDeleteContentUploadEndMessage(clientId);
					return StatusCode.Success;
				}

				// Any HEAD status other than 404 returns FatalStopError, which stops processing
				// instead of moving to the next entry.
				CmLog.error("server maybe down... : status code=%s, response=%s",
						Integer.valueOf(headStatResult.getResponseStatusCode()), headStatResult.getErrorString());
				return StatusCode.FatalStopError;
			}

			// リソースのデッドプロパティー群からサーバ側同期日時を取得する
			Map<String, String> serverDeadProps = null;
			String svrLastSyncedRevision = null;
			Iterator<Map<String, String>> propMapsIterator = propResult.getDeadProperties().values().iterator();
			// Only the first property map is read; when PROPFIND returned none, both the props and
			// the revision stay null.
			if (propMapsIterator.hasNext()) {
				Map<String, String> propMap = propMapsIterator.next(); // サーバから当該リソースに対しては1件しか取得してないはず
				serverDeadProps = propMap;
				svrLastSyncedRevision = contentsProxy.getLastSyncedRevisionFromServerDeadProperties(propMap);
			}
			// The revision is null either when there were no dead properties or when the proxy
			// could not find a revision in them; this branch then tries to disconnect the entry
			// from the server.
			if (svrLastSyncedRevision == null) {
				String errString = "Not deleted because server resource's sync-time is not available";
				CmLog.error(errString);
				// DCに接続できなと見なす。
				final Callable<StatusCode> command = new Callable<StatusCode>() {
					@Override
					public StatusCode call() throws Exception {
						if (contentsProxy.disconnectFromServer(clientId) == false ) {
							return StatusCode.FailSkipNext;
						} else {
							return StatusCode.Success;
						}
					}
				};
				StatusCode status = StatusCode.FailSkipNext;
				// A non-Success status is returned as is, and an exception is logged and reported
				// as a skip.
				try {
					status = contentsProxy.executeTrans(command);
					if (status != StatusCode.Success) {
						return status;
					}
				} catch (Exception ex) {
					CmLog.error("Unable to disconnect client id:%s : %s", clientId, ex.getMessage());
					// コンテント単位のミニ同期終わったよ(Skipped)
					sendDeleteContentUploadSkippedMessage(clientId);
					return StatusCode.FailSkipNext;
				}

				if (status == StatusCode.Success) {
					// コンテント単位のミニ同期終わったよ（多分同期した感じ）
					sendDeleteContentUploadEndMessage(clientId);
				} else {
					// コンテント単位のミニ同期終わったよ(Skipped)
					sendDeleteContentUploadSkippedMessage(clientId);
				}
				// コンテント単位のミニ同期終わったよ（多分同期した感じ）
				sendDeleteContentUploadEndMessage(clientId);
				return StatusCode.Success;
			}

			// クライアント側リソースの同期日時を取得する
			String clientLastSyncedRevision = contentsProxy.getLastSyncedRevisionFromClient(clientId);
			// A missing client revision means the two revisions cannot be compared, so the entry
			// is skipped and its delete record is left in place.
			if (clientLastSyncedRevision == null) {
				String errString = "Not deleted because client resource's sync-time is not available";
				CmLog.error(errString);
				// コンテント単位のミニ同期終わったよ(Skipped)
				sendDeleteContentUploadSkippedMessage(clientId);
				return StatusCode.FailSkipNext;
			}

			// サーバ＆クライアントのリビジョン不一致なら、リソース更新または削除の同期を考慮すべき。
			// リカバリ中でサーバ側リビジョンが新しくない場合は何もせずに終える。
			StatusCode disconnectStatus = StatusCode.Success;
			// Revisions are compared as strings first and parsed as doubles only when they differ.
			// For example, during recovery with server 100.000 and client 120.000, no conflict is
			// raised, Success is returned, and the delete record stays open.
			if ( svrLastSyncedRevision.equals(clientLastSyncedRevision) == false ) {
				double svr_rev = Double.parseDouble( svrLastSyncedRevision );
				double cli_rev = Double.parseDouble( clientLastSyncedRevision );
				if ( !DmDigitalCabinetSyncIntentService.isRecovery() || svr_rev > cli_rev ) {
					// serverDeadProps is not null here, because a non-null server revision could
					// only have been read from it; parseDouble throws if the syncUpdate property
					// is absent or not numeric.
					double update = Double.parseDouble( serverDeadProps.get("syncUpdate") );
					disconnectStatus = onConflict(clientId,contentsProxy.getLastupdateTime(clientId),serverResourceId,update);
					return disconnectStatus;
				} else {
					return disconnectStatus;
				}
			}
			//--- 削除処理

			disconnectStatus = uploadDelete(clientId,serverResourceId);
			if (disconnectStatus == StatusCode.Success) {
				contentsProxy.setEndToDeleteSyncStatus(clientId);
				// コンテント単位のミニ同期終わったよ
				sendDeleteContentUploadEndMessage(clientId);
			}

			return disconnectStatus;

		} finally {
			unlockClientId(clientId);
		}

	}

	@Override
	public StatusCode afterProcess() {
		return StatusCode.Success;
	}

	//============================================================
	//	以降、継承先で実装すべきメソッド群。
	//============================================================

	/**
	 * 指定されたクライアントＩＤ(＝ Entry Id )はこの同期端末の対象か
	 * @param clientId
	 */
	protected boolean isSyncTargetClient(String clientId) {
		// The default treats every ID as a target; a subclass can override this to skip entries
		// that belong to other devices.
		return true;
	}
	/**
	 * Generates the client ID for a server resource taken over on a conflict.
	 * @param resourceId resource ID
	 * @return Client ID
	 */
	protected String generateClientId(String resourceId) {
		// By default this delegates to the contents proxy's ID generator.
		return this.getContentsProxy().generateClientId();
	}

	/**
	 *	コンフリクト発生時のターミネートイベント
	 *	@param entryId			エントリID
	 *	@param lastUpdateTime	最終ローカルアップデート日時
	 *	@param resourceId		削除対象のサーバ上リソースＩＤ
	 *	@param serverupdate		サーバ側の更新日時
	 */
	protected abstract StatusCode onConflict( String entryId, double lastUpdateTime, String resourceId , double serverupdate);

	/**
	 * コンテントの削除アップロード開始を通知する
	 * @param clientId
	 */
	protected abstract void sendDeleteContentUploadStartMessage( String clientId );

	/**
	 * コンテントの削除アップロード終了を通知する
	 * @param clientId
	 */
	protected abstract void sendDeleteContentUploadEndMessage( String clientId );

	/**
	 * コンテントの削除アップロードがスキップされたことを通知する
	 * @param clientId
	 */
	protected abstract void sendDeleteContentUploadSkippedMessage( String clientId );


}
