/*
 * Sends two kinds of requests to a remote REST service and turns the JSON replies into result
 * objects. The distribution request uploads a packed document archive as a multipart form, with an
 * auth JSON and a distribution-settings JSON beside it. The status request posts a JSON body
 * holding auth info and paging values. Both calls read the user info from system settings and
 * build the same auth map from it. Each runs its HTTP call on one static single-thread executor
 * and blocks the caller on the result. A missing archive, an empty or non-JSON reply, or any
 * exception gives null.
 */
package com.zenvitec.dvm.cs;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.CsHttpClient;
import com.zenvitec.cs.CsHttpClientMethod;
import com.zenvitec.cs.HttpClientResponseBean;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.result.DvmDMResultWithArchiveFile;
import com.zenvitec.ns.NsShareViewCommand;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ドリルサービス クラウドサービス
 *
 */
public class DvmCloudService {

    /**
     * async-task を実行するスレッドプール
     */
    private static final ExecutorService m_pool = Executors.newSingleThreadExecutor();

    /**
     * cloud-service に HTTP でアクセスするための client
     */
    private static final CsHttpClient m_client = new CsHttpClient();

    /**
     * 文書配信
     * @param params 配信パラメータ
     * @return 結果
     */
    public DvmDistributeClassResult executeDistributeClassWithParams(final DvmDistributeClassParams params) {
        // データを抽出
        final CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // The auth map and settings are serialized here, on the caller's thread, so the task only
        // captures final strings; prepareJsonString yields null if conversion fails.
        final String authinfoStr = prepareJsonString(prepareAuthInfoWithUserInfo(userInfo));
        // The settings go out as {"fileSetList":[{...}]}, a one-element list built by
        // prepareConvertParam.
        final String convertParam = prepareConvertParam(params);

        // 配信用ファイルの準備
        final DvmDMResultWithArchiveFile archive_result = DvmUtil.makeDocumentArchiveFile(params.driveId, params.docId);
        // Without an archive file nothing is uploaded and no task is queued; the caller gets null,
        // just as with a failed request.
        if (archive_result == null || archive_result.getArchiveFile() == null) {
            return null;
        }
        final File archive_file = archive_result.getArchiveFile();

        // 非同期処理
        final Callable<DvmDistributeClassResult> task = new Callable<DvmDistributeClassResult>() {
            @Override
            public DvmDistributeClassResult call() throws URISyntaxException {
                // The archive is sent as generic binary, under its own file name in the fileEntity
                // part.
                final MediaType media_type = MediaType.parse("application/octet-stream");
                final MultipartBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("authInfo", authinfoStr)
                        .addFormDataPart("convertParam", convertParam)
                        .addFormDataPart("fileEntity", archive_file.getName(), RequestBody.create(archive_file, media_type))
                        .build();
                // restHost is joined with no separator added, so it must end with "/" for the path
                // to come out right. A malformed result throws URISyntaxException inside the task,
                // which surfaces through future.get.
                final URI uri = new URI(userInfo.restHost + "convert/DistributeClass");
                HttpClientResponseBean response = m_client.sendRequestWithBody(uri, CsHttpClientMethod.POST, body);

                // A null map means the reply was absent, empty or not a JSON object, and the
                // method then returns null.
                Map<String, Object> resultMap = prepareResultDictionaryWithResponse(response);
                if (resultMap != null) {
                    DvmDistributeClassResult result = new DvmDistributeClassResult();
                    // An errorCode of 0 equals DvmCloudServiceErrorCode.SC_SUCCESS, which
                    // showDvmCsAlertDialog treats as no error.
                    result.responseCode = CmUtils.toInt(resultMap.get("responseCode"), 0);
                    result.errorCode = CmUtils.toInt(resultMap.get("errorCode"), 0);
                    // A direct cast: a non-string errorMessage in the JSON throws
                    // ClassCastException in the task, and the caller then gets null.
                    result.errorMessage = (String)resultMap.get("errorMessage");
                    return result;
                }
                return null;
            }
        };

        // 非同期処理を開始
        final Future<DvmDistributeClassResult> future = m_pool.submit(task);
        try {
            return future.get();
        } catch (final Exception e) {
            // Interruption, a failed task and a thrown exception all end here, logged and returned
            // as null, so callers cannot tell them apart from an unparseable reply.
            CmLog.error(e);
        }
        return null;
    }

    /**
     * 配信ステータス取得
     * @param params 配信ステータス取得パラメータ
     * @return 結果
     */
    public DvmGetDistributeStatusResult executeGetDistributeStatusWithParams(final DvmGetDistributeStatusParams params) {
        // データを抽出
        final CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Here authInfo is nested as a JSON object. In the distribution call it is sent as a
        // separate form-field string.
        final HashMap<String, Object> fixes = new HashMap<String, Object>();
        fixes.put("authInfo", prepareAuthInfoWithUserInfo(userInfo));
        fixes.put("offset", params.offset);     // 必須項目 先頭項目のindex
        fixes.put("limit", params.limit);       // 必須項目 取得する項目数
        final String param = prepareJsonString(fixes);

        // 非同期処理
        final Callable<DvmGetDistributeStatusResult> task = new Callable<DvmGetDistributeStatusResult>() {
            @Override
            public DvmGetDistributeStatusResult call() throws Exception {
                final URI uri = new URI(userInfo.restHost + "convert/GetDistributeStatus");
                // This call posts the JSON string through sendRequestWithURL rather than as a
                // multipart body.
                final HttpClientResponseBean response = m_client.sendRequestWithURL(uri, CsHttpClientMethod.POST, param);

                Map<String, Object> resultMap = prepareResultDictionaryWithResponse(response);
                if (resultMap != null) {
                    DvmGetDistributeStatusResult result = new DvmGetDistributeStatusResult();
                    result.responseCode = CmUtils.toInt(resultMap.get("responseCode"), 0);
                    result.errorCode = CmUtils.toInt(resultMap.get("errorCode"), 0);
                    result.errorMessage = (String)resultMap.get("errorMessage");
                    // Unchecked cast: statusList is null when the key is absent from the reply
                    // map.
                    result.statusList = (List<Object>)resultMap.get("statusList");
                    return result;
                }
                return null;
            }
        };

        // 非同期処理を開始
        final Future<DvmGetDistributeStatusResult> future = m_pool.submit(task);
        try {
            return future.get();
        } catch (final Exception e) {
            CmLog.error(e);
        }
        return null;
    }

    /**
     * HTTP レスポンスから、パース可能な Map を抽出します。
     *
     * @param response HTTP レスポンス。null 可。
     * @return パース済みの Map<String, Object> 。パースに失敗した時は null を返す。
     */
    private static Map<String, Object> prepareResultDictionaryWithResponse(final HttpClientResponseBean response) {
        // A null response, a null body or a zero-length body returns null without attempting to
        // parse.
        if (response == null || response.body == null || response.body.length() == 0) {
            return null;
        }
        final String body = response.body;
        final Map<String, Object> returnValue;
        try {
            // Text that is not a JSON object, such as an array or plain text, throws JSONException
            // here and gives null.
            final JSONObject json = new JSONObject(body);
            returnValue = CmJson.createMapFromJson(json);
        } catch (JSONException e) {
            return null;
        }
        return returnValue;
    }

    /**
     * ユーザ情報を認証情報に変換します。
     * @param userInfo ユーザ情報
     * @return 認証情報
     */
    private static Map<String, Object> prepareAuthInfoWithUserInfo(final CsDCUserInfo userInfo) {
        // Only non-null user fields are added, so absent values are left out of the JSON rather
        // than sent as null.
        final HashMap<String, Object> author = new HashMap<String, Object>();

        // This fixed authType value is sent with every request from this class.
        author.put("authType", "cabinet");
        if (userInfo.coLoginId != null) {
            author.put("companyLoginName", userInfo.coLoginId);
        }
        if (userInfo.companyId != null) {
            author.put("companyId", userInfo.companyId);
        }
        if (userInfo.loginName != null) {
            author.put("loginName", userInfo.loginName);
        }
        if (userInfo.userId != null) {
            author.put("userId", userInfo.userId);
        }
        if (userInfo.password != null) {
            author.put("password", userInfo.password);
        }
        if (userInfo.qwd != null) {
            author.put("qwd", userInfo.qwd);
        }
        // Product name, version and locale come from the shared context and are added even when
        // they are null.
        final CsCloudServiceContext context = CsCloudServiceContext.getInstance();
        author.put("productName", context.getProductName());
        author.put("productVersion", context.getProductVersion());
        author.put("locale", context.getLocale());

        return author;
    }

    /**
     * 配信パラメータを変換します。
     * @param param 配信パラメータ
     * @return 変換後の配信パラメータ
     */
    private static String prepareConvertParam(final DvmDistributeClassParams param) {
        // Object fields are added only when non-null, but the int fields are always sent, so any
        // the caller never set go out as 0.
        final Map<String, Object> distributeParams = new HashMap<String, Object>();
        if (param.title != null) {
            distributeParams.put("title", param.title);                     // 必須項目 タイトル
        }
        if (param.secureRoom != null) {
            distributeParams.put("secureRoom", param.secureRoom);           // 指定なし
        }
        if (param.secureRoomPassword != null) {
            distributeParams.put("secureRoomPassword", param.secureRoomPassword); // 指定なし
        }
        distributeParams.put("validFlag", param.validFlag);                 // 必須 有効/無効
        if (param.startTime != null) {
            // Dates are converted with NsShareViewCommand.convertDateFromDate before JSON
            // serialization, not sent as Date objects.
            distributeParams.put("startTime", NsShareViewCommand.convertDateFromDate(param.startTime)); // 配信有効期限From
        }
        if (param.endTime != null) {
            distributeParams.put("endTime", NsShareViewCommand.convertDateFromDate(param.endTime)); // 配信有効期限To
        }
        distributeParams.put("beforeMode2", param.beforeMode2);         // 必須 回答実施(前)許可/禁止
        distributeParams.put("testingMode2", param.testingMode2);       // 必須 回答実施(中)許可/禁止
        distributeParams.put("afterMode2", param.afterMode2);           // 必須 回答実施(後)許可/禁止
        distributeParams.put("reportMode2", param.reportMode2);         // 必須 レポート提出 許可/禁止
        distributeParams.put("endReportMode2", param.endReportMode2);   // 修了レポート提出 許可/禁止
        distributeParams.put("remandMode2", param.remandMode2);         // 差し戻し許可
        distributeParams.put("lockMode2", param.lockMode2);             // 編集不可許可
        if (param.settingList != null) {
            distributeParams.put("settingList", param.settingList);
        }
        if (param.driveInfoList != null) {
            distributeParams.put("driveInfoList", param.driveInfoList);
        }

        final List<Map<String, Object>> fileSetList = new ArrayList<Map<String, Object>>();
        fileSetList.add(distributeParams);

        final Map<String, Object> fixes = new HashMap<String, Object>();
        fixes.put("fileSetList", fileSetList);

        return prepareJsonString(fixes);
    }

    /**
     * 辞書型から JSON 文字列を生成します。
     * @param dic Map 型のパラメータ
     * @return JSON 文字列
     */
    private static String prepareJsonString(final Map<String, Object> dic) {
        final JSONObject json;
        try {
            json = CmJson.createJsonFromMap(dic);
        } catch (final JSONException e) {
            // The failure is logged and null is returned; callers pass that null on into the
            // request unchanged.
            CmLog.error(e);
            return null;
        }
        return json.toString();
    }
}
