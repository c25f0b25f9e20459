package com.zenvitec.media.voice;

import android.media.MediaMetadataRetriever;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtTagManager;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtTaggableObject;
import com.zenvitec.ctold.CtTaggedObjectFilter;
import com.zenvitec.ctold.CtUndoPerformer;
import com.zenvitec.ctold.object.CtObjectReference;
import com.zenvitec.ctold.object.CtObjectType;
import com.zenvitec.ctold.tag.CtSystemTagId;
import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for voice record functions<br>
 * <p>
 * 音声記録機能のためのユーティリティクラスです。<br>
 */
public final class VcUtil {

	/**
	 * Extension class for handling errors of MediaResult.
	 * MediaResultのエラーを処理するための拡張クラス
	 *
	 */
	public static class VcResultCheck extends MediaUtil.MediaResultCheck {

		@Override
		protected void onError(String errMessage) {
			// 再生状態を変える
			// Change of the playback state
			NtEditorWindowController windowController = NtEditorWindowController.getInstance();
			// The player bar is reset to its stopped state before the base class handles the
			// error.
			windowController.getPlayerBar().playerDidFinishToPlay(VcPlayer.VC_PLAYER_ERROR_STATUS.NONE);
			super.onError(errMessage);
		}

	}

	/**
	 * The tag property that has the Ticket ID<br>
	 * <p>
	 * Ticket ID の格納されたタグのプロパティです。<br>
	 */
	public static final String VOICE_TAG_PROPERTY_TICKET = "ticket";
	/**
	 * The tag property that has the Index ID<br>
	 * <p>
	 * Index ID の格納されたタグのプロパティです。<br>
	 */
	public static final String VOICE_TAG_PROPERTY_INDEX_ID = "indexId";

	/**
	 * Waiting time for confirmation after recording.<br>
	 * <p>
	 * 録音完了後の確認待ち時間です。<br>
	 */
	public static final double RECORDING_TIMEOUT_INTERVAL = 60.0;

	//==============================================================
	// Constants
	//==============================================================
	/**
	 * Maximum length of a file name<br>
	 * <p>
	 * ファイル名最大長<br>
	 */
	static final int FILENAME_MAX_LENGTH = 251;
	/**
	 * Recordings cache directory
	 * <p>
	 * 録音キャッシュディレクトリ
	 */
	public static final String RECORDINGS_CACHE_DIR = "recordings";

	//==============================================================
	// Static methods
	//==============================================================

	/**
	 * Create Index<br>
	 * <p>
	 * インデックスを生成<br>
	 *
	 * @param title
	 *          Title
	 *          タイトル
	 * @param startTime
	 *          Start time (seconds from the recording start time)
	 *          開始時間 (録音開始時からの秒)
	 * @param endTime
	 *          End time (seconds from the recording start time)
	 *          終了時間 (録音開始時からの秒)
	 * @param pageId
	 *          Page ID
	 *          ページID
	 * @return An index created
	 *         生成されたインデックス
	 */
	@SuppressWarnings("boxing")
	public static HashMap<String, Object> createIndex(String title, double startTime, double endTime, String pageId) {

		HashMap<String, Object> index = new HashMap<String, Object>();

		index.put("$title", title);
		index.put("$startTime", startTime);
		index.put("$endTime", endTime);
		index.put("$pageId", pageId);

		// Each index gets a fresh ticket as its "$id". Calling this twice with the same arguments
		// therefore gives two distinct indexes.
		index.put("$id", MediaUtil.makeTicket());

		return index;
	}

	/**
	 * Scans the cache directory; removal of old cache files is currently disabled.<br>
	 */
	@SuppressWarnings("unused")
	public static void clearOldCacheFiles() {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -90);

		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();

		// listFiles returns null if the directory cannot be read, and the loop would then throw.
		for (File file : files) {
			file.isDirectory();
		}
	}

	/**
	 * Gets the cache directory<br>
	 * <p>
	 * キャッシュディレクトリの取得<br>
	 *
	 * @return Cache directory　キャッシュディレクトリ
	 */
	public static File getCacheDir() {
		// This is the same path that clearCache deletes. Calling this method creates the directory
		// again afterwards.
		File dir = new File(CmUtils.getPrivateDataDirectory(), getCacheDirName());
		if (dir.exists() == false) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 日時で再生
	 *
	 * @param ticket
	 * @param date
	 * @param pageId
	 */
	public static void playFromDate(String ticket, Date date, String pageId) {
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = windowController.getPlayerBar();

		CmContext cmContext = new CmContext();
		cmContext.setExtData("ticket", ticket);
		cmContext.setExtData("date", date);
		// The "pageId" key is left unset when no page is given, so the command can tell it apart
		// from one that was supplied.
		if(pageId != null) {
			cmContext.setExtData("pageId", pageId);
		}
		cmContext.setExtData("delegate", playerBar);

		execCommand(NtCommand.CMD_VC_PLAY_FROM_DATE, cmContext);
	}

	/**
	 * 時間で再生
	 *
	 * @param ticket
	 * @param startTime
	 * @param endTime
	 */
	public static void playTicket(String ticket, double startTime, double endTime) {
		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = windowController.getPlayerBar();

		CmContext cmContext = new CmContext();
		cmContext.setExtData("ticket", ticket);
		cmContext.setExtData("startTime", Double.valueOf(startTime));
		cmContext.setExtData("endTime", Double.valueOf(endTime));
		cmContext.setExtData("delegate", playerBar);

		execCommand(NtCommand.CMD_VC_PLAY_FROM_TIME_TO_TIME, cmContext);
	}

	/**
	 * Play from the voice tag instance<br>
	 * <p>
	 * ボイスタグインスタンスからの再生<br>
	 *
	 * @param tagInstance
	 *          Voice tag instance
	 *          ボイスタグのインスタンス
	 *
	 * @return Return 'true' if successful
	 *         成功した場合はtrueを返す
	 */
	@SuppressWarnings("boxing")
	public static boolean playFromVoiceTagInstance(CtTagInstance tagInstance) {

		// When the tag has no index ID, this returns false and nothing is played.
		String indexId = tagInstance.getProperty(VOICE_TAG_PROPERTY_INDEX_ID).getStringValue();
		if (indexId == null) {
			return false;
		}

		playLabel(indexId);

		return true;
	}

	/**
	 * Play by specifying an Index ID<br>
	 * <p>
	 * インデックスIDを指定して再生する<br>
	 *
	 * @param indexId
	 *            Index ID<br>インデックスID
	 */
	public static void playLabel(final String indexId) {

		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();

		// The player bar is shown before the seek so that playLabel acts on a visible bar.
		editorWindowController.showPlayerBar(false);

		// シークと再生開始
		// Seek and Play
		editorWindowController.getPlayerBar().playLabel(indexId);
	}

	/**
	 * Play from the voice tag instances that belongs to the notebook<br>
	 * <p>
	 * ノートに存在するボイスタグのインスタンスを指定した再生<br>
	 *
	 * @param voiceTagInstances
	 *            List of tag instances<br>タグのインスタンスのリスト
	 *
	 * @return Return 'true' if successful<br>成功した場合はtrueを返す
	 */
	@SuppressWarnings("null")
	public static boolean playFromVoiceTagInstances(List<CtTagInstance> voiceTagInstances) {

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		VcRecordingsManager recordingsManager = windowController.getMainSheet().getRecordingsManager();

		String firstIndexId = null;
		// This starts at the largest double so that the first tag with an index always wins the
		// comparison below. Absolute times are seconds since the epoch.
		double firstAbsoluteTime = Double.MAX_VALUE; // 1970年1月1日からの秒

		for (CtTagInstance tagInstance : voiceTagInstances) {

			String ticket = tagInstance.getProperty(VOICE_TAG_PROPERTY_TICKET).getStringValue();
			String indexId = tagInstance.getProperty(VOICE_TAG_PROPERTY_INDEX_ID).getStringValue();

			// The index must exist for every tag, because its "$startTime" is read without a null
			// check.
			Map<String, Object> index = recordingsManager.getIndex(ticket, indexId);
			Date startDate = recordingsManager.getStartDate(ticket);

			// The recording's start date plus the offset of the index within that recording gives
			// a point in time that can be compared across different recordings. For example, a
			// start of 1000 s plus an offset of 12.5 s gives 1012.5.
			double absoluteIndexTime = TimeUtils.date2unixtime(startDate) + CmUtils.toDouble(index.get("$startTime"));

			// With a strict comparison, a tie keeps the earlier tag in list order.
			if (absoluteIndexTime < firstAbsoluteTime) {
				firstIndexId = indexId;
				firstAbsoluteTime = absoluteIndexTime;
			}
		}

		// This stays null only when the list is empty. In that case nothing is played and the
		// method returns false.
		if (firstIndexId != null) {

			playLabel(firstIndexId);
			return true;
		}

		return false;
	}

	/**
	 * Export recording file<br>
	 *
	 * 録音ファイルの外部出力<br>
	 *
	 * @param command コマンド
	 * @param ticket チケットID
	 */
	public static void exportRecordingFile(NtCommand command, String ticket) {

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = windowController.getPlayerBar();

		CmContext cmContext = new CmContext();
		cmContext.setExtData("ticket", ticket);
		cmContext.setExtData("delegate", playerBar);

		execCommand(command, cmContext);
	}

	/**
	 * Remove recording<br>
	 *
	 * 録音の削除<br>
	 *
	 * @param ticket チケットID
	 */
	public static void removeRecording(String ticket) {

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = windowController.getPlayerBar();

		CmContext cmContext = new CmContext();
		// This command reads the ticket under "removeTicket" rather than "ticket".
		cmContext.setExtData("removeTicket", ticket);
		cmContext.setExtData("delegate", playerBar);

		execCommand(NtCommand.CMD_VC_REMOVE_RECORDING, cmContext);
	}

	/**
	 * Remove index of recording<br>
	 *
	 * 録音のインデックス削除<br>
	 *
	 * @param ticket チケットID
	 * @param indexId インデックスID
	 */
	public static void removeIndex(String ticket, String indexId) {
		removeIndex(ticket, indexId, false);
	}

	/**
	 * Remove index of recording<br>
	 *
	 * 録音のインデックス削除<br>
	 *
	 * @param ticket チケットID
	 * @param indexId インデックスID
	 * @param fromPlayerBar プレイヤーバーからの呼び出し
	 */
	public static void removeIndex(String ticket, String indexId, boolean fromPlayerBar) {

		// If either ID is null, the method returns without running a command.
		if(ticket == null || indexId == null) {
			return;
		}

		CmContext cmContext = new CmContext();
		cmContext.setExtData("ticket", ticket);
		cmContext.setExtData("indexId", indexId);

		if(fromPlayerBar) {

			// プレイヤーバーから呼ばれてcurrentを削除の場合
			execCommand(NtCommand.CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR, cmContext);

		}else {

			// 通常の削除
			execCommand(NtCommand.CMD_VC_REMOVE_INDEX, cmContext);
		}
	}

	/**
	 * 指定したオブジェクトにボイスタグインスタンスが存在するか？<br>
	 *
	 * @param objects
	 *            タグ付けができるオブジェクトのリスト
	 * @param docTagManager
	 * @param pageController
	 * @return
	 */
	@SuppressWarnings("unused")
	public static boolean voiceTagExistsInObjects(List<CtTaggableObject> objects, CtDocTagManager docTagManager, NtPageController pageController) {

		for (CtTaggableObject taggableObject : objects) {

			if(docTagManager.getSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, taggableObject) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 *   Detach voice tag.
	 *
	 *   ボイスタグの切り離し<br>
	 * @param tagInstance ボイスタグのインスタンス
	 */
	public static void detachVoiceTag(CtTagInstance tagInstance) {

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		CmContext cmContext = new CmContext();

		cmContext.setExtData("tagInstance", tagInstance);
		cmContext.setExtData("delegate", windowController.getPlayerBar());

		execCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG, cmContext);
	}

	/**
	 * 　ボイスタグの切り離し
	 *
	 * @param tagInstance
	 * @param noteController
	 * @param editContext
	 */
	public static void detachVoiceTag(CtTagInstance tagInstance, NtNoteController noteController, EditContext editContext) {

		CtObjectReference objRefer = tagInstance.getObjectReference();

		IModel undoModel = null;
		// A null editContext means the removal is done without undo. In that case no undo model is
		// created and none is registered.
		if(editContext != null) {
			undoModel = CtUndoPerformer.createUndoModel(noteController.getModelManager());
		}

		// ドキュメントタグからのボイスタグの削除
		int pageIndex = noteController.pageIndexFromPageId(objRefer.getPageId());
		NtPageController pageController = noteController.getPage(pageIndex);
		CtDocTagManager docTagManager = pageController.getDocTagManager();

		docTagManager.removeTagInstance(tagInstance, undoModel);

		if(editContext != null) {
			editContext.addUndo(undoModel, true);
		}
	}

	/**
	 * 録音IDが ticket で索引IDが indexID のタグを返す。<br />
	 *
	 * @param ticket
	 * @param indexId
	 * @return tag instance / タグのインスタンス
	 */
	public static CtTagInstance getVoiceTagInstance(String ticket, String indexId) {

		NtEditorWindowController windowController = NtEditorWindowController.getInstance();
		CtDocTagManager docTagManager = windowController.getDocTagManager();

		List<CtTagInstance> tagInstances = getVoiceTagInstances(docTagManager);

		tagInstances = getTagInstances(ticket, tagInstances);

		for (CtTagInstance tagInstance : tagInstances) {

			String currentIndexId = tagInstance.getProperty(VcUtil.VOICE_TAG_PROPERTY_INDEX_ID).getStringValue();

			// Here indexId must not be null. The result is the first matching tag, or null when
			// there is none.
			if(indexId.equals(currentIndexId)) {
				return tagInstance;
			}

		}

		return null;
	}

	/**
	 * 録音IDが ticket のボイスタグをすべて返す。<br />
	 *
	 * @param ticket
	 * @param tagInstances
	 * @return voice instances
	 */
	public static List<CtTagInstance> getTagInstances(String ticket, List<CtTagInstance> tagInstances) {

		List<CtTagInstance> voiceInstances = new ArrayList<CtTagInstance>(tagInstances.size());

		for (CtTagInstance tagInstance : tagInstances) {

			// Here ticket must not be null, while tags that have no ticket property value are
			// simply skipped.
			if (ticket.equals(tagInstance.getProperty(VcUtil.VOICE_TAG_PROPERTY_TICKET).getStringValue())) {
				voiceInstances.add(tagInstance);
			}
		}

		return voiceInstances;
	}

	/**
	 * すべてのボイスタグのインタンスを返す。<br />
	 *
	 * @param tagManager
	 * @return voice instances
	 */
	public static List<CtTagInstance> getVoiceTagInstances(CtTagManager tagManager) {

		List<CtTagInstance> voiceInstances = new ArrayList<CtTagInstance>();
		List<CtTagInstance> tagInstances = ((CtDocTagManager)tagManager).getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE);

		// If the manager returns no list, the result is an empty list, not null.
		if (tagInstances != null) {

			for (CtTagInstance tagInstance : tagInstances) {

				CtObjectReference ref = tagInstance.getObjectReference();

				// Tags whose object reference is itself a voice object are left out. Only tags
				// attached to other objects count as voice tags here.
				if (ref.getObjectType() != CtObjectType.CT_OBJTYPE_VOICE) {
					voiceInstances.add(tagInstance);
				}
			}
		}

		return voiceInstances;
	}

	/**
	 * ボイスタグの再生のためのオブジェクトのフィルタ<br>
	 *
	 * ・指定されたオブジェクトのコンテキストで再生指示する<br>
	 *
	 * @param tagManager
	 * @return
	 */
	public static CtTaggedObjectFilter createTaggedObjectFilterForPlayVoiceTag(final CtDocTagManager tagManager) {

		CtTaggedObjectFilter voicePlayFilter = new CtTaggedObjectFilter() {
			@Override
			public boolean select(CtObject object, String unitId, String objectId) {

				CtObjectType objectType = CtTagUtil.getObjectType(object);

				// Unit objects are checked for a voice tag anywhere in the unit. All other types
				// are matched by object type, object ID and unit together.
				switch (objectType) {
				case CT_OBJTYPE_UNIT:
					// 部品タグの場合
					return tagManager.hasSystemTagInstanceInUnit(CtSystemTagId.CT_TAGID_VOICE, unitId);

				default:
					//それ以外の対象の場合
					return tagManager.hasSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, objectType, objectId, unitId);
				}
			}
		};

		return voicePlayFilter;
	}

	/**
	 * コンマ付き文字列の取得
	 *
	 * @param number
	 * @return コンマ付き文字列
	 */
	public static String stringFromIntegerAddedComma(long number) {

		NumberFormat Num;
		String s;

		// This uses the default locale, so both the grouping separator and the grouping size
		// follow the device settings.
		Num = NumberFormat.getNumberInstance();
		s = Num.format(number);

		return s;
	}

	//==============================================================
	// Helper methods
	//==============================================================

	/**
	 * コマンド実行処理<br />
	 *
	 * @param command
	 * @param cmContext
	 */
	static void execCommand(final NtCommand command, final CmContext cmContext) {

		CmTaskManager taskManager = CmTaskManager.getInstance();

		// Every command built by the methods above runs through this path, off the calling thread.
		// The caller returns before the command has finished, and the outcome is never reported
		// back.
		taskManager.ensureRunOnBackground(new Runnable() {

			@Override
			public void run() {

				try {
					NtEditorWindowController windowController = NtEditorWindowController.getInstance();
					NtCommandManager commandManager = windowController.getCommandManager();

					// When the window has no command manager, the command is dropped without any
					// trace.
					if (commandManager != null) {

						commandManager.execCommand(command, cmContext);
					}
				}
				catch (Exception e) {

					CmLog.error(e);
				}
			}
		}, null, null);
	}

	/**
	 * キャッシュディレクトリ名の取得
	 *
	 * @return キャッシュディレクトリ名
	 */
	public static String getCacheDirName() {

		return ".recordings";
	}

	/**
	 * 指定された音声ファイルの録音時間の取得<br>
	 * <p>
	 * Get duration of the specified audio file<br>
	 *
	 * @param file
	 *          音声ファイル<br>Audio file
	 *
	 * @return This method returns the duration (second) of the specified file, or 0 on failure<br>
	 * このメソッドは指定されたファイルの録音時間（秒）を返します。失敗時は0
	 */
	public static double getDuration (File file) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream fis = null;

        try {

        	fis = new FileInputStream(file);
        	retriever.setDataSource(fis.getFD());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The retriever reports the duration in milliseconds as a string. If that metadata is
            // absent, parseLong throws, and the catch below turns this into a return of 0.
            long timeInMilisec = Long.parseLong( time );

            // The value is divided as a double so fractions of a second survive, for example 1500
            // ms gives 1.5 seconds.
            return (double)timeInMilisec / 1000;
		}
        catch (Exception e) {

        	CmLog.error(e);
		}
        finally{

        	// The stream is closed on both success and failure. A failure to close is only logged
        	// and does not change the returned duration.
        	if(fis != null) {
        		try {
					fis.close();
				}
        		catch (IOException e) {

        			CmLog.error(e);
				}
        	}
        }

		// This is reached only when opening, reading or parsing failed. A return of 0 therefore
		// cannot tell a failure apart from an empty recording.
		return 0;
	}

	/**
	 * 　キャッシュを削除
	 */
	public static void clearCache() {

		File dir = new File(CmUtils.getPrivateDataDirectory(), getCacheDirName());
		if (dir.exists()) {
			CmUtils.deleteDirOrFile(dir);
		}
	}

	/**
	 * 時間 + hh:mm:ss 統一の文字列<br />
	 *
	 * @param item
	 * @return 「hh:mm:ss」方式の文字列
	 */
	public static String getDurationString(Map<String, Object> item) {

		// "$duration" must hold a Number. A missing key throws NullPointerException, and a value
		// of another type throws ClassCastException.
		double duration = ((Number) item.get("$duration")).doubleValue();
		// Whole hours are taken off first, then whole minutes, so 3725.6 s gives 1 hour, 2 minutes
		// and 5.6 s. The seconds are then rounded to 6, giving " 1:02:06".
		long hour = (long)(duration / 3600);
		duration -= hour * 3600;
		long minute = (long)(duration / 60);
		duration -= minute * 60;
		// Seconds are rounded, not truncated, so 59.6 s left after the minutes prints as 60, as in
		// " 0:60". The hour and minute fields are not carried.
		long second = Math.round(duration);

		// The hour field appears only when the duration is at least one hour. Either form starts
		// with a space, so callers can append it straight after a label.
		String stringValue = hour  > 0 ?
					String.format(" %d:%02d:%02d", hour, minute, second) :
					String.format(" %d:%02d", minute, second);

		return stringValue;
	}

}
