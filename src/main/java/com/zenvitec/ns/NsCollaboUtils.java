/*
 * Stateless static helpers for collaboration: map lookups that tolerate null, alerts posted to the
 * UI thread with an optional callback, mapping of server error codes to string resources, UTC
 * server timestamp parsing and local display formatting, booth ID selection from page and layer,
 * and share template creation and checks. The error-code methods all end in showAlertMessage.
 * Share template validation instead returns a resource ID for the caller to show.
 */
package com.zenvitec.ns;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboServiceConstants;
import com.zenvitec.ns.service.NsCollaboServiceErrorConstants;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.socket.NsCollaboSocketConstants;
import com.zenvitec.ns.socket.NsCollaboSocketErrorConstants;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * コラボ 共通の小物．
 * 辞書の値取得、アラート表示、日時の文字列化、ブース ID、共有雛形の検査など。
 ******************************************************************/
public class NsCollaboUtils {

	/** 共有雛形のバージョン */
	public static final int SHARE_TEMPLATE_VERSION_LATEST = 1;

	/** サーバ（コラボソケット）の日時の書式．UTC */
	public static final String SERVER_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private NsCollaboUtils() {
	}

	// ==============================================
	// 辞書
	// ==============================================

	/**
	 * 辞書から値を取り出します．辞書が null かキーが無い場合は null。
	 ************************************************************/
	public static Object GetValue(Map<?, ?> dic, String key) {
		// A key mapped to null and a missing key both give null. A null map or null key returns
		// null without touching the map.
		if (dic != null && key != null && dic.containsKey(key)) {
			return dic.get(key);
		}
		return null;
	}

	/**
	 * 辞書から文字列を取り出します．文字列でない値は文字列にして返します。
	 ************************************************************/
	public static String GetStringValue(Map<?, ?> dic, String key) {
		Object value = GetValue(dic, key);
		if (value == null) {
			return null;
		}
		// Other value types go through toString, so an Integer 3 becomes "3".
		return (value instanceof String) ? (String) value : value.toString();
	}

	/**
	 * 文字列を ", " でつなぎます．useBracket が true なら全体を [ ] で囲みます。
	 ************************************************************/
	public static String jointString(List<String> list, boolean useBracket) {
		StringBuilder builder = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				// Null items leave no empty slot, so ["a", null, "b"] gives "a, b", or "[a, b]"
				// with brackets.
				if (item == null) {
					continue;
				}
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(item);
			}
		}
		// A null or empty list gives "" or "[]".
		return useBracket ? "[" + builder + "]" : builder.toString();
	}

	/**
	 * 参加者の配列（"type", "address", "userId" を持つ辞書）をルーム情報用の JSON 断片にします．
	 * 例: { "type":"dcUser", "address":"a@b", "userId":"u1" }, { ... }
	 ************************************************************/
	public static String createRoleParamString(List<Map<String, Object>> roleArray) {
		List<String> list = new ArrayList<String>();
		if (roleArray != null) {
			for (Map<String, Object> info : roleArray) {
				if (info == null) {
					continue;
				}
				String type = GetStringValue(info, "type");
				String address = GetStringValue(info, "address");
				String userId = GetStringValue(info, "userId");
				// Missing fields are given defaults before JSON encoding: type falls back to the
				// dcUser type constant, and address and userId fall back to empty strings. Each
				// entry is formatted with VALUE_ROOMINFO_USER_FORMAT, and the entries are joined
				// without brackets.
				list.add(String.format(NsCollaboServiceConstants.VALUE_ROOMINFO_USER_FORMAT,
						NsCollaboURLConnection.encodeJsonValue(type != null ? type : NsCollaboServiceConstants.VALUE_USER_TYPE_DCUSER),
						NsCollaboURLConnection.encodeJsonValue(address != null ? address : ""),
						NsCollaboURLConnection.encodeJsonValue(userId != null ? userId : "")));
			}
		}
		return jointString(list, false);
	}

	// ==============================================
	// アラート
	// ==============================================

	public static void showAlertMessage(int messageId) {
		showAlertMessage(CmUtils.loadString(messageId), null, null);
	}

	public static void showAlertMessage(int messageId, INsCollaboAction afterAction) {
		showAlertMessage(CmUtils.loadString(messageId), null, afterAction);
	}

	public static void showAlertMessage(String message) {
		showAlertMessage(message, null, null);
	}

	public static void showAlertMessage(String message, INsCollaboAction afterAction) {
		showAlertMessage(message, null, afterAction);
	}

	public static void showAlertMessage(String message, String title) {
		showAlertMessage(message, title, null);
	}

	/**
	 * OK ボタンだけのアラートを UI スレッドで表示します．どのスレッドからでも呼べます。
	 * 閉じたとき（表示できなかったときはすぐ）に afterAction を false で呼びます。
	 ************************************************************/
	public static void showAlertMessage(final String message, final String title, final INsCollaboAction afterAction) {
		CmLog.debug("[NsCollaboUtils] alert: %s", message);
		// The returned flag, kept as posted, decides the fallback below. The activity is looked up
		// when the runnable runs, not when the alert is requested.
		boolean posted = CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
				// With no activity there is nowhere to show the dialog, so the callback still
				// fires with false and the caller's follow-up step is not lost.
				if (activity == null) {
					CmLog.warn("[NsCollaboUtils] no activity to show the alert: %s", message);
					if (afterAction != null) {
						afterAction.action(false);
					}
					return;
				}
				DialogInterface.OnClickListener listener = null;
				// afterAction is run from the button's click listener, so it waits until the user
				// presses the button.
				if (afterAction != null) {
					listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							afterAction.action(false);
						}
					};
				}
				try {
					CmUtils.confirmDialog(activity, message, title, listener);
				} catch (Throwable e) {
					CmLog.error(e, "NsCollaboUtils.showAlertMessage");
					if (afterAction != null) {
						afterAction.action(false);
					}
				}
			}
		});
		// When posting failed the runnable never runs, so the callback fires here on the calling
		// thread instead.
		if (!posted && afterAction != null) {
			afterAction.action(false);
		}
	}

	/**
	 * キャビネットユーザでないとできない操作のときに、登録（ログイン）を促します．
	 * 「OK」でログイン画面を表示します。
	 ************************************************************/
	public static void showCabinetUserRegistrationMessage(final int messageId) {
		// Unlike showAlertMessage, this ignores the posting result and takes no callback.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
				if (activity == null) {
					CmLog.warn("[NsCollaboUtils] no activity to show the registration message.");
					return;
				}
				CmUtils.yesNoDialog(activity, messageId, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button opens the login page; other buttons do nothing
						// here.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							LoginPageActivity.showLoginPage();
						}
					}
				}, false);
			}
		});
	}

	/**
	 * ルーム作成エラーのうち専用のメッセージがあるものを表示します．
	 * @return 表示した場合 true（呼び出し側は汎用メッセージを出さずにダイアログを閉じる）
	 ************************************************************/
	public static boolean showCreateRoomErrorMessage(Exception e) {
		// Errors that are not lobby 4xx errors give code 0, which falls to default and returns
		// false, so the caller shows its generic message.
		int errorCode = lobbyErrorCode(e);
		int messageId;
		switch (errorCode) {
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_201:
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_202:
			// 作成できるルーム数の上限
			messageId = R.string.CreateRoom_Error_Lobby_Room_Limit;
			break;
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_296:
			// ライセンスが無い、または期限切れ
			messageId = R.string.CreateRoom_Error_Lobby_License;
			break;
		default:
			return false;
		}
		showAlertMessage(messageId);
		return true;
	}

	/**
	 * ルームへのログイン（ロビー）エラーのうち専用のメッセージがあるものを表示します．
	 * @return 表示した場合 true
	 ************************************************************/
	public static boolean showLoginRoomErrorMessage(Exception e, INsCollaboAction afterAction) {
		// Uses the same code lookup as room creation. afterAction is passed on and runs when the
		// alert closes; it is not called when this method returns false.
		int errorCode = lobbyErrorCode(e);
		int messageId;
		switch (errorCode) {
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_304:
			messageId = R.string.LoginRoom_Error_Lobby_304;
			break;
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_301:
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_303:
			// ルームが無い、または削除された
			messageId = R.string.LoginRoom_Error_Lobby_Room_Not_Found;
			break;
		case NsCollaboServiceErrorConstants.LOBBY_SV_ERRORCODE_305:
			// ルームに参加する権限が無い
			messageId = R.string.LoginRoom_Error_Lobby_Not_Member;
			break;
		default:
			return false;
		}
		showAlertMessage(messageId, afterAction);
		return true;
	}

	/**
	 * コラボサーバ（ソケット）の LoginRoom の結果 status に専用のメッセージがあれば表示します．
	 * @return 表示した場合 true
	 ************************************************************/
	public static boolean showLoginRoomErrorMessageForSocket(String status) {
		// The status text is converted with CmUtils.toInt with 0 as the default. A value matching
		// none of the listed status constants returns false and shows nothing.
		int code = CmUtils.toInt(status, 0);
		int messageId;
		switch (code) {
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS1:
			messageId = R.string.LoginRoom_Error_Status_Version;
			break;
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS2:
			messageId = R.string.LoginRoom_Error_Status_Client;
			break;
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS3:
			messageId = R.string.LoginRoom_Error_Status_Member_Limit;
			break;
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS4:
			messageId = R.string.LoginRoom_Error_Status_Locked;
			break;
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS6:
			messageId = R.string.LoginRoom_Error_Status_Other_Room;
			break;
		case NsCollaboSocketErrorConstants.COLLABO_SV_LOGINROOM_STATUS_MINUS10:
			messageId = R.string.LoginRoom_Error_Status_School_Only;
			break;
		default:
			return false;
		}
		showAlertMessage(messageId);
		return true;
	}

	/** ロビーサーバの 4xx エラーならエラーコードを、それ以外は 0 を返す */
	static int lobbyErrorCode(Exception e) {
		// Only NsCollaboServiceException carries server codes; anything else, including null,
		// returns 0.
		if (!(e instanceof NsCollaboServiceException)) {
			return 0;
		}
		NsCollaboServiceException exception = (NsCollaboServiceException) e;
		// The error code is read only when checkResponseCode accepts the response code against the
		// 400 constant; otherwise the result is 0.
		if (!NsCollaboServiceException.checkResponseCode(exception.getResponseCode(), NsCollaboServiceErrorConstants.LOBBY_SV_RESPONSECODE_400)) {
			return 0;
		}
		return NsCollaboServiceException.errorCode(exception.getErrorCode());
	}

	// ==============================================
	// アドオンストア
	// ==============================================

	/** アドオンストアを開きます． */
	public static void jumpAddOnStore() {
		// Does nothing when there is no current activity.
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
		if (activity != null) {
			NtAnytimeNotifyButton.handleAddonStore(activity);
		}
	}

	/** コラボ（Anytime サービス）を購入できるアドオンストアを開きます． */
	public static void jumpAddOnStoreToAnytimeService() {
		jumpAddOnStore();
	}

	// ==============================================
	// 日時
	// ==============================================

	/**
	 * サーバの日時文字列を Date にします．"yyyy-MM-dd HH:mm:ss"（UTC）、ISO 8601 の "T" 区切り、
	 * 数字だけ（UNIX 時刻．ミリ秒か秒）を受け付けます。読めない場合は null。
	 ************************************************************/
	public static Date parseTimestampString(String timestamp) {
		// Null and blank input return null before any parsing.
		if (timestamp == null) {
			return null;
		}
		String text = timestamp.trim();
		if (text.length() == 0) {
			return null;
		}
		// All-digit text is taken as UNIX time. For example, 1700000000 is not above 1e11, so it
		// is read as seconds and becomes 1700000000000 ms, while a 13-digit value is used
		// unchanged as milliseconds.
		if (text.matches("\\d+")) {
			try {
				long value = Long.parseLong(text);
				// 秒とミリ秒の区別: 1e11 を超えればミリ秒
				return new Date((value > 100000000000L) ? value : value * 1000);
			} catch (NumberFormatException e) {
				// Reached when the digits overflow a long, for example with 20 or more digits.
				return null;
			}
		}
		// The text is reduced to the server pattern: the ISO "T" becomes a space, a trailing "Z"
		// is dropped, fractional seconds are cut and slashes become dashes.
		String normalized = text.replace('T', ' ');
		if (normalized.endsWith("Z")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		// The search for '.' starts at index 10, past the date part, so only a dot in the time
		// part is taken as the start of fractional seconds.
		int dot = normalized.indexOf('.', 10);
		if (dot > 0) {
			normalized = normalized.substring(0, dot);
		}
		normalized = normalized.replace('/', '-');
		SimpleDateFormat format = new SimpleDateFormat(SERVER_TIMESTAMP_FORMAT, Locale.US);
		// The fixed UTC zone and Locale.US make the result independent of the device's time zone
		// and locale.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(normalized);
		} catch (ParseException e) {
			CmLog.warn("[NsCollaboUtils] invalid timestamp: %s", timestamp);
			return null;
		}
	}

	/** Date をサーバの日時文字列にします（parseTimestampString の逆）． */
	public static String serverTimestampString(Date date) {
		if (date == null) {
			return null;
		}
		// Uses the same pattern, zone and locale as parsing, so the output parses back to the same
		// second; milliseconds are dropped.
		SimpleDateFormat format = new SimpleDateFormat(SERVER_TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * 画面に出す時刻．今日なら "HH:mm"、それ以外は "yyyy/MM/dd HH:mm"．null は空文字。
	 ************************************************************/
	public static String timestampString(Date date) {
		if (date == null) {
			return "";
		}
		// Both calendars use the default zone, so "today" is judged by the local date of a UTC
		// instant.
		Calendar now = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		boolean today = (now.get(Calendar.YEAR) == target.get(Calendar.YEAR))
				&& (now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR));
		String pattern = today ? "HH:mm" : "yyyy/MM/dd HH:mm";
		// Unlike the server format, display strings use the device's default zone and locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** 曜日つきの日時 "yyyy/MM/dd (EEE) HH:mm"．null は空文字。 */
	public static String dateTimeString(Date date) {
		if (date == null) {
			return "";
		}
		// EEE gives the short weekday name in the default locale.
		return new SimpleDateFormat("yyyy/MM/dd (EEE) HH:mm", Locale.getDefault()).format(date);
	}

	/** 曜日なしの日時 "yyyy/MM/dd HH:mm"．null は空文字。 */
	public static String dateTimeStringWithoutWeek(Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(date);
	}

	// ==============================================
	// ブース
	// ==============================================

	/**
	 * レイヤーの指示を送るブースの ID．
	 * 学校用のレイヤー（共有・個人・教員個人・個人の雛形）はレイヤー ID、それ以外はページ ID。
	 ************************************************************/
	public static String boothIdWithPageId(String pageId, String layerType, String layerId) {
		// A null or empty layer ID falls back to the page ID even for a school layer type.
		if (layerId != null && layerId.length() > 0 && isSchoolLayerType(layerType)) {
			return layerId;
		}
		return pageId;
	}

	static boolean isSchoolLayerType(String layerType) {
		// Exact, case-sensitive matches; null matches nothing.
		return "system:common".equals(layerType)
				|| "system:personal".equals(layerType)
				|| "system:teacher_personal".equals(layerType)
				|| "system:personal_template".equals(layerType);
	}

	/** ページの現在のレイヤーに対応するブースの ID．ページが無ければ "ROOM"。 */
	public static String currentBoothId(NtPageController page) {
		// With no page, the room-wide booth is used.
		if (page == null) {
			return NsCollaboSocketConstants.BOOTHID_ROOM;
		}
		NtLayerController layer = page.getCurrentLayer();
		// A page with no current layer uses its page ID.
		if (layer == null) {
			return page.getPageId();
		}
		return boothIdWithPageId(page.getPageId(), layer.getLayerType(), layer.getLayerId());
	}

	/**
	 * 指定のハンドラ宛ての指示を送るブースの ID．
	 * ノート全体のハンドラ（"TheNote"）はルーム、それ以外はページの現在のレイヤー。
	 ************************************************************/
	public static String currentBoothId(NtPageController page, String targetHandlerID) {
		// "TheNote" is compared literally and ignores the page. Any other handler ID, including
		// null, goes to the page's current booth.
		if ("TheNote".equals(targetHandlerID)) {
			return NsCollaboSocketConstants.BOOTHID_ROOM;
		}
		return currentBoothId(page);
	}

	/**
	 * モデルが置かれているレイヤーのブースの ID．どのレイヤーにも属さなければページの現在のレイヤー。
	 ************************************************************/
	public static String currentBoothIdForModels(NtPageController page, List<IModel> models) {
		if (page != null && models != null) {
			for (IModel model : models) {
				// Each model's parent chain is walked upward, starting with the model itself, to
				// its nearest "$layer" model. The first model in the list that has one decides the
				// booth, and later models are not examined.
				for (IModel m = model; m != null; m = m.getParent()) {
					if ("$layer".equals(m.getModelType())) {
						return boothIdWithPageId(page.getPageId(),
								m.getPropertyAsString(NtLayerController.ModelDef.LAYER_TYPE),
								m.getPropertyAsString(NtLayerController.ModelDef.LAYER_ID));
					}
				}
			}
		}
		// Reached with a null page or list, or when no model is inside a layer.
		return currentBoothId(page);
	}

	// ==============================================
	// 共有雛形
	// ==============================================

	/**
	 * 参加者を決めていない共有雛形．現在のユーザの組織で、正式な会議として作る。
	 ************************************************************/
	public static Map<String, Object> createDummyShareTemplateDic() {
		Map<String, Object> dic = new HashMap<String, Object>();
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		dic.put("version", SHARE_TEMPLATE_VERSION_LATEST);
		// companyId is stored even when null, so the key is always present.
		dic.put("companyId", (userInfo != null) ? userInfo.companyId : null);
		dic.put("roomType", NsCollaboServiceConstants.VALUE_ROOMTYPE_FORMAL);
		// The three participant lists start empty, which getShareTemplateInfoString counts as 0.
		dic.put("presenterArray", new ArrayList<Map<String, Object>>());
		dic.put("speakerArray", new ArrayList<Map<String, Object>>());
		dic.put("visitorArray", new ArrayList<Map<String, Object>>());
		return dic;
	}

	/**
	 * 共有雛形を使えるか調べます．
	 * @return 使える（または雛形なし）なら 0、使えなければ表示するメッセージの文字列リソース ID
	 ************************************************************/
	public static int validateShareTemplateDic(Map<String, Object> shareTemplateDic) {
		if (shareTemplateDic == null) {
			return 0;
		}
		// Checks stop at the first failure, in the order version, room type, company. A version
		// above SHARE_TEMPLATE_VERSION_LATEST, for example 2 while it is 1, is rejected; lower or
		// default versions pass.
		int version = CmUtils.toInt(shareTemplateDic.get("version"), 0);
		if (version > SHARE_TEMPLATE_VERSION_LATEST) {
			return R.string.ShareTemplate_Msg_Error_Version;
		}
		String roomType = GetStringValue(shareTemplateDic, "roomType");
		// A missing roomType is null and fails this check.
		if (!NsCollaboServiceConstants.VALUE_ROOMTYPE_FORMAL.equals(roomType)
				&& !NsCollaboServiceConstants.VALUE_ROOMTYPE_CASUAL.equals(roomType)
				&& !NsCollaboServiceConstants.VALUE_ROOMTYPE_LIMITED.equals(roomType)) {
			return R.string.ShareTemplate_Msg_Error_RoomType;
		}
		String companyId = GetStringValue(shareTemplateDic, "companyId");
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		String myCompanyId = (userInfo != null) ? userInfo.companyId : null;
		// The company check is skipped when either side is unknown, so a template without
		// companyId passes for any user.
		if (companyId != null && myCompanyId != null && !companyId.equals(myCompanyId)) {
			return R.string.ShareTemplate_Msg_Error_Company;
		}
		return 0;
	}

	/**
	 * 共有雛形の内容を一行で説明します．例: "正式な会議 (3)"
	 ************************************************************/
	public static String getShareTemplateInfoString(Map<String, Object> shareTemplateDic) {
		if (shareTemplateDic == null) {
			return "";
		}
		String roomType = GetStringValue(shareTemplateDic, "roomType");
		int roomTypeId;
		// Unknown or missing room types are described as formal.
		if (NsCollaboServiceConstants.VALUE_ROOMTYPE_CASUAL.equals(roomType)) {
			roomTypeId = R.string.ManageParticipantsDlg_RoomType_Casual;
		} else if (NsCollaboServiceConstants.VALUE_ROOMTYPE_LIMITED.equals(roomType)) {
			roomTypeId = R.string.ManageParticipantsDlg_RoomType_Limited;
		} else {
			roomTypeId = R.string.ManageParticipantsDlg_RoomType_Formal;
		}
		int count = 0;
		// Counts from all three lists are summed. Keys that are missing or hold non-List values
		// add nothing, so lists of 2, 1 and 0 give "(3)".
		for (String key : new String[] { "presenterArray", "speakerArray", "visitorArray" }) {
			Object list = shareTemplateDic.get(key);
			if (list instanceof List) {
				count += ((List<?>) list).size();
			}
		}
		return String.format(Locale.getDefault(), "%s (%d)", CmUtils.loadString(roomTypeId), count);
	}
}
