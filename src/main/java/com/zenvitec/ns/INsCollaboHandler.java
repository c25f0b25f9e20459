package com.zenvitec.ns;

import com.zenvitec.ns.direction.NsDirectionReceiveInfo;

import java.util.Date;

/**
 * コラボ
 * 主に NsCollaboManager から発せられる新しい情報を処理するためのインターフェイス．
 ******************************************************************/
public interface INsCollaboHandler {
	/**
	 * {@category 公開}
	 * エラー，受信モード，データ送受信進捗などのイベントが発生したことを通知します．
	 * @param mode  新しい受信モード
	 ************************************************************/
	public void collaboModeChanged(NsCollaboManager.CollaboMode mode);
	/**
	 * {@category 公開}
	 * コンテンツが更新されたことを通知します．
	 * @param boothId   更新が発生したコンテンツの ID
	 ************************************************************/
	public void boothUpdated(String boothId);
	/**
	 * {@category 公開}
	 * 指定のブースがページに割り当てられたことを通知します．
	 * @param boothId 割り当てられたブースの ID
	 * @param pageId 割り当て先のページの ID
	 ************************************************************/
	public void collaboBoothAttached(String boothId, String pageId);
	
	/**
	 * <p>ネットワークの状態が変化したことを通知します。
	 * @param status 新しい接続ステータス
	 ************************************************************/
	public void connectStatusChanged(NsCollaboManager.ConnectStatus status);
	/**
	 * <p>ユーザのプロパティ情報を受信したことを通知します。
	 * @param userInfo ユーザのプロパティ情報
	 ************************************************************/
	public void userPropertyChanged(NsCollaboUserInfo userInfo,String nickName,String userId);
    /**
     * <p>ユーザのプロパティ情報を受信したことを通知します。
     * ユーザ一覧のクリアタイミングを通知して、古いユーザ情報を再生成します。
     * userPropertyChangedは同時に複数回動いているのでタイミングが取れない
     * @param userInfo ユーザのプロパティ情報
     ************************************************************/
    public void userPropertyInitialized(NsCollaboUserInfo userInfo);
    /**
    * {@category 公開}
    * デバイスIDが生成されたことを通知します
    * @param deviceId   生成されたデバイスID
    ************************************************************/
    public void deviceIdInitialized(String deviceId);

	/**
	 * <p>振り分けデータの送信結果を通知します。
	 * @param success 送信に成功した場合 true
	 * @param deviceID デバイスID
	 * @param strMessageFromSV サーバからのメッセージ
	 ************************************************************/
	public void collaboPostDirectionResult(boolean success, String deviceID, String strMessageFromSV);

	/**
	 * <p>振り分けデータを受信したことを通知します。
	 * @param resultPost 受信したデータ
	 * @param info 受信に関する情報
	 ************************************************************/
	public void collaboDirectionReceived(byte[] resultPost, NsDirectionReceiveInfo info);

	/**
	 * <p>サーバから振り分けの分析リクエストがあったことを通知します。
	 * @param eNsDirectionAnalysisType 分析の種類
	 * @param fromDate 対象期間の開始日時
	 * @param endDate 対象期間の終了日時
	 ************************************************************/
	public void postDirectionAnalysis(int eNsDirectionAnalysisType, Date fromDate, Date endDate);

	/**
	 * <p>サーバから振り分け受信のモードが変更された事を通知します。
	 * @param deviceId デバイスID
	 * @param logMode 現在リクエストされているモード
	 ************************************************************/
	public void logModeChanged(String deviceId, CollaboLogModeStatus logMode);

	/**
	 * <p>コラボ授業結合関係返答から授業モード状態更新があった事を通知します。
	 * @param userType 現在リクエストされているユーザータイプ
	 * @param isClassMode なし)通常モード、あり)授業モード
	 ************************************************************/
	public void userModeChanged(final int userType, final boolean isClassMode);

	/**
	 * <p>個別授業モード、ギャラリーモード遷移からの通知をする。
	 * @param userType 現在リクエストされているユーザータイプ
	 * @param isGalleryMode なし)個別授業機能、あり)ギャラリーモード
	 ************************************************************/
	public void schoolUserModeChanged(final int userType, final boolean isGalleryMode);

	/** ログモード */
	public enum CollaboLogModeStatus {
		/** ログモード開始 */
		LOGMODE_START,
		/** ログモード終了 */
		LOGMODE_END,
		/** ログモードなし */
		LOGMODE_NONE
	}
}
