/*
 * Wraps cloud-service REST endpoints in static methods. Each method turns a parameter object into
 * a request, sends it through a client, and returns a typed response. Most requests run as a
 * Callable on a single-thread executor while the calling thread blocks on the Future. Requests
 * therefore go out one at a time, and an exception inside a task becomes a null return.
 * putResponseDataFromNewBean decodes every reply into httpStatusCode, errorCode and bodyMessage,
 * and each method copies its own fields from bodyMessage only when errorCode is 0. The login paths
 * first run a maintenance check and a server-URL lookup that updates the shared service context;
 * executeWithAutoLoginFor calls any of these methods by name and, on a session-style error code,
 * logs in again under a shared lock and retries once.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.EncryptUtil;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.CsHttpClient;
import com.zenvitec.cs.CsHttpClientMethod;
import com.zenvitec.cs.HttpClientResponseBean;
import com.zenvitec.cs.dc.params.CsAddApiLogParam;
import com.zenvitec.cs.dc.params.CsAgreeEulaParam;
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsClassRoomLoginParam;
import com.zenvitec.cs.dc.params.CsCreateClassBoxParam;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDirectMessageParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetAllGroupsParam;
import com.zenvitec.cs.dc.params.CsGetAllUsersParam;
import com.zenvitec.cs.dc.params.CsGetClassCodeParam;
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam;
import com.zenvitec.cs.dc.params.CsGetClientFileParam;
import com.zenvitec.cs.dc.params.CsGetClientSettingsParam;
import com.zenvitec.cs.dc.params.CsGetDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetDriveEntryInfoParam;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.params.CsGetDriveHomeParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.params.CsGetPrivateDriveHomeParam;
import com.zenvitec.cs.dc.params.CsGetProvDriveEntryParam;
import com.zenvitec.cs.dc.params.CsGetServerUrlParam;
import com.zenvitec.cs.dc.params.CsGetShareInfoParam;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.params.CsGetUserAndSystemInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserNamesParam;
import com.zenvitec.cs.dc.params.CsInkAmountSyncParams;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsJoinClassBoxParam;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsLogoutParam;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.params.CsProductLicenseSyncParam;
import com.zenvitec.cs.dc.params.CsPurchaseParam;
import com.zenvitec.cs.dc.params.CsReInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.params.CsSetClientFileParam;
import com.zenvitec.cs.dc.params.CsSetClientSettingsParam;
import com.zenvitec.cs.dc.params.CsSimulationPurchaseParam;
import com.zenvitec.cs.dc.params.CsUnlockUserParam;
import com.zenvitec.cs.dc.params.CsUpdateClassBoxParam;
import com.zenvitec.cs.dc.params.CsUpdateEntryHiddenParam;
import com.zenvitec.cs.dc.params.CsUpdateMemberTypeParams;
import com.zenvitec.cs.dc.params.CsUpdateUserInfoParam;
import com.zenvitec.cs.dc.params.CsWithdrawParam;
import com.zenvitec.cs.dc.response.CsAddApiLogResponse;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsChangePasswordResponse;
import com.zenvitec.cs.dc.response.CsCreateClassBoxResponse;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteMemberToDriveResponse;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetAllGroupsResponse;
import com.zenvitec.cs.dc.response.CsGetAllUsersResponse;
import com.zenvitec.cs.dc.response.CsGetClassCodeResponse;
import com.zenvitec.cs.dc.response.CsGetClassRoomLoginInfoResponse;
import com.zenvitec.cs.dc.response.CsGetClientFileResponse;
import com.zenvitec.cs.dc.response.CsGetClientSettingsResponse;
import com.zenvitec.cs.dc.response.CsGetDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsGetDriveEntryInfoResponse;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsGetDriveHomeResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsGetLoginInfoResponse;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsGetPrivateDriveHomeResponse;
import com.zenvitec.cs.dc.response.CsGetProvDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsGetServerUrlResponse;
import com.zenvitec.cs.dc.response.CsGetShareInfoResponse;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsGetUserAndSystemInfo2Response;
import com.zenvitec.cs.dc.response.CsGetUserAndSystemInfoResopnse;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsGetUserNamesResponse;
import com.zenvitec.cs.dc.response.CsInkAmountSyncResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsJoinClassBoxResponse;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsLogoutResponse;
import com.zenvitec.cs.dc.response.CsProductLicenseSyncResponse;
import com.zenvitec.cs.dc.response.CsPurchaseResponse;
import com.zenvitec.cs.dc.response.CsReInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsSetClientFileResponse;
import com.zenvitec.cs.dc.response.CsSetClientSettingsResponse;
import com.zenvitec.cs.dc.response.CsSimulationPurchaseResponse;
import com.zenvitec.cs.dc.response.CsUnlockUserResponse;
import com.zenvitec.cs.dc.response.CsUpdateClassBoxResponse;
import com.zenvitec.cs.dc.response.CsUpdateEntryHiddenResponse;
import com.zenvitec.cs.dc.response.CsUpdateMemberTypeResponse;
import com.zenvitec.cs.dc.response.CsUpdateUserInfoResponse;
import com.zenvitec.cs.dc.response.CsWithdrawResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cs.dc.user.CsLoginInfo;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtMazecManager;
import com.zenvitec.sd.cs.SdHttpClient;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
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
 * All state is static. The one exception is the instance method ExecuteGetServerUrlWithParams,
 * which callers reach through a throwaway instance created with new CsCloudService().
 */
public class CsCloudService {
    /**
     * 汎用実行Pool
     */
    private static ExecutorService m_pool = Executors.newSingleThreadExecutor();

    /**
     * HTTP通信クライアント
     */
    private static CsHttpClient m_client;

    /**
     * Monitor handed out by getDisconnectLockObject. executeWithAutoLoginFor holds it while it
     * decides whether and how to log in again, so other code that synchronizes on the same object
     * cannot interleave with a re-login. It is created once in the static block and never
     * replaced.
     */
    private static Object m_disconnectLockObject;

    static {
        // Every pooled request in this class goes through this single client.
        // ExecuteGetServerUrlWithParams, executeGetLoginInfoCore and the maintenance check each
        // build a new CsHttpClient instead, so they do not share this instance.
        m_client = new CsHttpClient();
        m_disconnectLockObject = new Object();
    }

    /**
     * Returns the same object on every call, so synchronizing on the result is how callers share
     * the re-login lock with executeWithAutoLoginFor.
     */
    public static Object getDisconnectLockObject() {
        return m_disconnectLockObject;
    }

    /**
     * ログイン処理
     */
    public static CsLoginResponse executeLoginWithParam(final CsLoginParam param) {

        // A null param returns null before any network call. The failure paths further down return
        // a response carrying an errorCode instead.
        if (param == null) {
            return null;
        }

        // メンテナンス中かどうかチェックする
        CsGetMaintenanceInfoParam tmp = new CsGetMaintenanceInfoParam(true);
        // executeGetMaitenanceInfoWitParams returns null when it throws. A null response is
        // treated as not under maintenance.
        CsGetMaintenanceInfoResponse mres = executeGetMaitenanceInfoWitParams(tmp);
        // Under maintenance, neither the server-URL lookup nor the login is attempted. The caller
        // gets a fresh login response with errorCode -102 and the maintenance message copied over.
        if (mres != null && mres.isUnderMaintenance) {

            CsLoginResponse res = new CsLoginResponse();
            res.isUnderMaintenance = true;
            res.maintMessage = mres.maintMessage;
            res.errorCode = -102;
            return res;
        }

        // ログインサーバのRESTRootURLを取得する
        CsGetServerUrlParam serverParam = new CsGetServerUrlParam();
        // Only coLoginId is needed to find the login server. The lookup runs on this calling
        // thread, not on m_pool.
        serverParam.coLoginId = param.coLoginId;

        // Besides returning the URL, a successful lookup stores it as the context's REST host. It
        // therefore has to finish before executeLogin submits its request.
        CsGetServerUrlResponse serverResp = new CsCloudService().ExecuteGetServerUrlWithParams(serverParam);
        // A null lookup result maps to errorCode -100, and a lookup error code is passed through
        // unchanged. For example, a lookup body whose errorCode is 5 yields a login response with
        // errorCode 5 and no other fields set.
        if (serverResp == null) {
            CsLoginResponse response = new CsLoginResponse();
            response.errorCode = -100;
            return response;
        } else if (serverResp.errorCode != 0) {
            CsLoginResponse response = new CsLoginResponse();
            response.errorCode = serverResp.errorCode;
            return response;
        }

        String serverUrl = serverResp.serverUrl;
        boolean onpremise = serverResp.isOnPremise;
        boolean classroom = serverResp.isClassRoom;

        // The server URL and the two flags are not sent with the login. They are handed on so that
        // prepareLoginResponse can record them on a successful response.
        return executeLogin(param, serverUrl, onpremise, classroom);
    }

    /**
     * Fills the typed login fields from bodyMessage only for a response that decoded with
     * errorCode 0 and has a body; any other response is left exactly as putResponseDataFromNewBean
     * made it. The caller-side values (server URL, flags, coLoginId, qwd) are copied in verbatim
     * rather than read from the reply.
     */
    private static void prepareLoginResponse(CsLoginResponse resp, String serverUrl, boolean onpremise, boolean classroom, String coLoginId, String qwd) {

        if (resp == null) {
            return;
        } else if (resp.errorCode != 0) {
            return;
        } else if (resp.bodyMessage == null) {
            return;
        }

        // Values are cast straight from the parsed body map. A field whose JSON type differs from
        // the cast throws inside the pooled task, and the login caller then receives null.
        String compayid = (String)resp.bodyMessage.get("companyId");
        String loginname = (String)resp.bodyMessage.get("loginName");

        resp.companyId = compayid;
        resp.loginName = loginname;
        resp.restHost = serverUrl;

        resp.companyName = (String)resp.bodyMessage.get("companyName");
        // companyVersion is cast to Integer and serverVersion to Double, so the reply must carry
        // each as that number type for the casts to succeed.
        resp.companyVersion = (Integer) resp.bodyMessage.get("companyVersion");
        resp.isOnPremise = onpremise;

        resp.isClassRoom = classroom;

        resp.serverDeviceId = (String)resp.bodyMessage.get("serverDeviceId");

        resp.coLoginId = coLoginId;
        resp.qwd = qwd;

        // uuid goes through toString, so a numeric id becomes its decimal text: 42 becomes "42".
        // The key must be present for the toString call.
        resp.userId = resp.bodyMessage.get("uuid").toString();
        resp.name = (String)resp.bodyMessage.get("name");
        resp.email = (String)resp.bodyMessage.get("email");


        // maintchkurl is optional. When it is absent, maintCheckURL keeps the value the new
        // response started with.
        if (resp.bodyMessage.containsKey("maintchkurl")) {
            resp.maintCheckURL = (String)resp.bodyMessage.get("maintchkurl");
        }
        resp.serverVersion = (Double)resp.bodyMessage.get("serverVersion");
    }
    /**
     * Final step of executeLoginWithParam. It posts the stringified param to the login command on
     * m_pool and then decorates the result with the looked-up server data.
     */
    private static CsLoginResponse executeLogin(final CsLoginParam param, final String serverUrl, final boolean isOnPremise, final boolean isClassroom) {

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/login";
        // The param is serialized here on the caller's thread, so the body is fixed at this point.
        // coLoginId and qwd, however, are read from param again later, inside the task.
        final String paramString = param.stringify();
        Callable<CsLoginResponse> task = new Callable<CsLoginResponse>() {

            // Runs on the m_pool thread. Decoding and post-processing also happen there, so each
            // request is fully handled before the next queued task starts.
            public CsLoginResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsLoginResponse res = new CsLoginResponse();
                // Decoding fills res in place; the returned reference is the same object and is
                // not needed.
                putResponseDataFromNewBean(message, res);

                // PostSend Data
                prepareLoginResponse(res, serverUrl, isOnPremise, isClassroom, param.coLoginId, param.qwd);
                return res;
            }
        };

        // submit
        Future<CsLoginResponse> future = m_pool.submit(task);
        // wait async process
        try {
            // Blocks the caller until the single pool thread has run this task and every task
            // queued ahead of it.
            return future.get();
        }
        catch (Exception e) {
            // An exception thrown inside call() arrives here wrapped by the Future, as does an
            // interruption of the waiting thread. Both are logged and reported as null rather than
            // as a response with an errorCode.
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Logs in with a record produced by executeGetLoginInfoCore. The server-URL lookup is skipped
     * because the record already carries the server URL and flags.
     */
    public static CsLoginResponse executeLoginWithLoginInfo(final CsLoginInfo loginInfo) {

        if (loginInfo == null) {

            return null;
        }

        CsCloudServiceContext context = CsCloudServiceContext.getInstance();

        // A null or empty serverUrl leaves the context's REST host as it was, so the login then
        // goes to whichever host was set last.
        if (loginInfo.serverUrl != null && loginInfo.serverUrl.length() > 0) {

            context.setRestHost(loginInfo.serverUrl);
        }

        // メンテナンス中かどうかチェックする
        CsGetMaintenanceInfoParam tmp = new CsGetMaintenanceInfoParam(true);
        // As in executeLoginWithParam, a null response is treated as not under maintenance.
        CsGetMaintenanceInfoResponse mres = executeGetMaitenanceInfoWitParams(tmp);
        // Same maintenance short-cut as the other login paths: errorCode -102 with the maintenance
        // message, and no login request is sent.
        if (mres != null && mres.isUnderMaintenance) {

            CsLoginResponse res = new CsLoginResponse();
            res.isUnderMaintenance = true;
            res.maintMessage = mres.maintMessage;
            res.errorCode = -102;
            return res;
        }

        // Only coLoginId, userId and qwd are copied from the record; this method sets no password
        // on the login param.
        final CsLoginParam param = new CsLoginParam();
        param.coLoginId = loginInfo.coLoginId;
        param.userId = loginInfo.userId;
        param.qwd = loginInfo.qwd;

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/login";
        final String paramString = param.stringify();
        Callable<CsLoginResponse> task = new Callable<CsLoginResponse>() {

            public CsLoginResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsLoginResponse res = new CsLoginResponse();
                putResponseDataFromNewBean(message, res);

                // Post-processing uses the record's own values, including its serverUrl even when
                // that was empty and was not applied to the context above.
                prepareLoginResponse(res, loginInfo.serverUrl, loginInfo.isOnPremise, loginInfo.isClassRoom, loginInfo.coLoginId, loginInfo.qwd);

                return res;
            }
        };

        // submit
        Future<CsLoginResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    /**
     * Runs the same maintenance check and server lookup as executeLoginWithParam, but posts to the
     * classroom login command with the classroom param's own serialization.
     */
    public static CsLoginResponse executeClassRoomLoginWithParam(final CsClassRoomLoginParam param) {

        if (param == null) {

            CmLog.warn("executeGetClassRoomLoginInfoWithParam invalid parameter null...");
            return null;
        }

        // メンテナンス中かどうかチェックする
        CsGetMaintenanceInfoParam tmp = new CsGetMaintenanceInfoParam(true);
        // A null maintenance response is treated as not under maintenance, as in the other login paths.
        CsGetMaintenanceInfoResponse mres = executeGetMaitenanceInfoWitParams(tmp);
        // A maintenance hit returns errorCode -102 before the server lookup.
        if (mres != null && mres.isUnderMaintenance) {

            CsLoginResponse res = new CsLoginResponse();
            res.isUnderMaintenance = true;
            res.maintMessage = mres.maintMessage;
            res.errorCode = -102;
            return res;
        }

        // ログインサーバのRESTRootURLを取得する

        CsGetServerUrlParam serverParam = new CsGetServerUrlParam();
        serverParam.coLoginId = param.coLoginId;

        // A successful lookup points the context's REST host at the classroom server before the
        // request is queued.
        CsGetServerUrlResponse serverResp = new CsCloudService().ExecuteGetServerUrlWithParams(serverParam);
        if (serverResp == null) {

            CsLoginResponse response = new CsLoginResponse();
            response.errorCode = -100;
            return response;
        }
        else if (serverResp.errorCode != 0) {

            CsLoginResponse response = new CsLoginResponse();
            response.errorCode = serverResp.errorCode;
            return response;
        }

        // Copied into final locals because the anonymous Callable below captures them.
        final String serverUrl = serverResp.serverUrl;
        final boolean onpremise = serverResp.isOnPremise;
        final boolean classroom = serverResp.isClassRoom;
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/classroomlogin";
        final String paramString = param.stringify();

        Callable<CsLoginResponse> task = new Callable<CsLoginResponse>() {

            @Override
            public CsLoginResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsLoginResponse res = new CsLoginResponse();
                // prepareLoginResponse below is given null for coLoginId and qwd. A successful
                // classroom login response therefore has both of those fields null.
                putResponseDataFromNewBean(message, res);

                // PostSend Data
                prepareLoginResponse(res, serverUrl, onpremise, classroom, null, null);
                return res;
            }
        };

        // submit
        Future<CsLoginResponse> future = m_pool.submit(task);
        // wait async process

        try {

            return future.get();
        }
        catch (Exception e) {

            CmLog.error(e);
            return null;
        }
    }

    /**
     * Fetches classroom information without logging in. The server-URL lookup is still run so that
     * the context's REST host targets the right server before the request.
     */
    public static CsGetClassRoomLoginInfoResponse executeGetClassRoomLoginInfoWithParam(final CsGetClassRoomLoginInfoParam param) {

        if (param == null) {

            CmLog.warn("executeGetClassRoomLoginInfoWithParam invalid parameter null...");
            return null;
        }

        // メンテナンス中かどうかチェックする
        CsGetMaintenanceInfoParam tmp = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mres = executeGetMaitenanceInfoWitParams(tmp);
        // A null maintenance response is treated as not under maintenance here too.
        if (mres != null && mres.isUnderMaintenance) {

            CsGetClassRoomLoginInfoResponse res = new CsGetClassRoomLoginInfoResponse();
            res.isUnderMaintenance = true;
            res.maintMessage = mres.maintMessage;
            res.errorCode = -102;
            return res;
        }

        // ログインサーバのRESTRootURLを取得する
        CsGetServerUrlParam serverParam = new CsGetServerUrlParam();
        serverParam.coLoginId = param.coLoginId;

        // Only the error outcome of the lookup is used in this method. The URL itself reaches the
        // request solely through the context update.
        CsGetServerUrlResponse serverResp = new CsCloudService().ExecuteGetServerUrlWithParams(serverParam);
        if (serverResp == null) {

            CsGetClassRoomLoginInfoResponse response = new CsGetClassRoomLoginInfoResponse();
            response.errorCode = -100;
            return response;
        }
        else if (serverResp.errorCode != 0) {

            CsGetClassRoomLoginInfoResponse response = new CsGetClassRoomLoginInfoResponse();
            response.errorCode = serverResp.errorCode;
            return response;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/getclassroominfo";
        final String paramString = param.stringify();

        Callable<CsGetClassRoomLoginInfoResponse> task = new Callable<CsGetClassRoomLoginInfoResponse>() {

            @Override
            public CsGetClassRoomLoginInfoResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetClassRoomLoginInfoResponse res = new CsGetClassRoomLoginInfoResponse();
                putResponseDataFromNewBean(message, res);

                // PostSend Data
                if (res.errorCode == 0) {

                    // alllist is the only body field read, cast to a raw Map. On any non-zero
                    // errorCode, allList keeps its initial value.
                    res.allList = (Map)res.bodyMessage.get("alllist");
                }

                return res;
            }
        };

        // submit
        Future<CsGetClassRoomLoginInfoResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Posts the stringified logout param. Unlike executeWithdrawWithParams, this method does not
     * clear the client session itself.
     */
    public static CsLogoutResponse executeLogoutWithParams(final CsLogoutParam logoutParam) {

        if (logoutParam == null) {

            CmLog.warn("executeLogoutWithParams invalid parameter null...");
            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/logout";
        final String paramString = logoutParam.stringify();

        Callable<CsLogoutResponse> task = new Callable<CsLogoutResponse>() {

            public CsLogoutResponse call() throws Exception {

                // Same decode path as every other pooled request; only the decoded status and
                // error fields are returned.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsLogoutResponse res = new CsLogoutResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsLogoutResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * GET of the logged-in user's details. The typed fields are copied only when decoding reported
     * errorCode 0.
     */
    public static CsGetUserInfoResponse executeGetUserInfoWithParams(final CsGetUserInfoParam getUserInfoParam) {

        if (getUserInfoParam == null) {

            CmLog.warn("executeGetUserInfoWithParams invalid parameter null...");
            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String commandString = "/users2/login/user";
        final String paramString = getUserInfoParam.stringify();

        Callable<CsGetUserInfoResponse> task = new Callable<CsGetUserInfoResponse>() {

            public CsGetUserInfoResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetUserInfoResponse res = new CsGetUserInfoResponse();
                putResponseDataFromNewBean(message, res);
                // Set User Info
                if (res.errorCode == 0) {

                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    // userId is converted with toString and key is accepted as any Number. The
                    // String fields, by contrast, must be JSON strings for their casts to succeed.
                    res.userId = bodyMap.get("userId").toString();
                    res.email = (String)bodyMap.get("email");
                    res.name = (String)bodyMap.get("name");
                    res.appAuthKey = (String)bodyMap.get("appAuthKey");
                    res.locale = (String)bodyMap.get("locale");
                    res.timezone = (String)bodyMap.get("timeZone");
                    res.homeDir = (String)bodyMap.get("homeDir");
                    res.key = (Number)bodyMap.get("key");
                    // CmUtils.toBool receives false as its fallback value for isAdmin.
                    res.isAdmin = CmUtils.toBool(bodyMap.get("isAdmin"), false);
                }
                return res;
            }
        };

        // submit
        Future<CsGetUserInfoResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Posts the registration param. On success only email, name and locale are copied back from
     * the body, and every other field stays at its default.
     */
    public static CsRegisterResponse executeRegisterWithParams(final CsRegisterParam registerParam) {

        if (registerParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/register";
        final String paramString = registerParam.stringify();
        Callable<CsRegisterResponse> task = new Callable<CsRegisterResponse>() {

            public CsRegisterResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsRegisterResponse res = new CsRegisterResponse();
                putResponseDataFromNewBean(message, res);
                // Set User Info
                if (res.errorCode == 0) {

                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    // bodyMessage is set whenever the success body parsed, so these lookups return
                    // null for keys the server omits.
                    res.email = (String)bodyMap.get("email");
                    res.name = (String)bodyMap.get("name");
                    res.locale = (String)bodyMap.get("locale");
                }
                return res;
            }
        };

        // submit
        Future<CsRegisterResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Posts the withdraw param. After a successful withdrawal, the shared client's session is
     * cleared inside the same task, so no other pooled request can run between the reply and the
     * clear.
     */
    public static CsWithdrawResponse executeWithdrawWithParams(final CsWithdrawParam withdrawParam) {

        if (withdrawParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/withdraw/";
        final String paramString = withdrawParam.stringify();
        Callable<CsWithdrawResponse> task = new Callable<CsWithdrawResponse>() {

            public CsWithdrawResponse call() throws Exception {

                CsHttpClient client;
                client = CsCloudService.m_client;

                HttpClientResponseBean message = client.sendRequestWithCommand(commandString, method, paramString);
                CsWithdrawResponse res = new CsWithdrawResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // Only the CsHttpClient session is cleared here. The static clearSession also
                    // clears SdHttpClient cookies; this path does not.
                    client.clearSession();
                }
                return res;
            }
        };

        // submit
        Future<CsWithdrawResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * clear session info
     */
    public static void clearSession() {

        // Clears both clients' stored state. This call is not submitted to m_pool, so it can run
        // while a pooled request is in progress.
        m_client.clearSession();
        SdHttpClient.clearCookies();
    }

    /**
     * PUT to the same path that executeGetUserInfoWithParams reads with GET. On success the
     * profile fields are copied back from the reply.
     */
    public static CsUpdateUserInfoResponse executeUpdateUserInfoWithParams(final CsUpdateUserInfoParam updateUserInfoParam) {

        if (updateUserInfoParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.PUT;
        final String commandString = "/users2/login/user";
        final String paramString = updateUserInfoParam.stringify();
        Callable<CsUpdateUserInfoResponse> task = new Callable<CsUpdateUserInfoResponse>() {

            public CsUpdateUserInfoResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsUpdateUserInfoResponse res = new CsUpdateUserInfoResponse();
                putResponseDataFromNewBean(message, res);
                // Set User Info
                if (res.errorCode == 0) {

                    // timeZone is stored in the lowercase-z timezone field, matching the naming
                    // used by executeGetUserInfoWithParams.
                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    res.email = (String)bodyMap.get("email");
                    res.name = (String)bodyMap.get("name");
                    res.locale = (String)bodyMap.get("locale");
                    res.timezone = (String)bodyMap.get("timeZone");
                }
                return res;
            }
        };

        // submit
        Future<CsUpdateUserInfoResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Fetches user and system information with one GET and splits the body into two sub-responses.
     */
    public static CsGetUserAndSystemInfo2Response executeGetUserAndSystemInfo2WithParams(final CsGetUserAndSystemInfoParam getUserAndSystemInfoParam) {

        if (getUserAndSystemInfoParam == null) {

            CmLog.warn("executeGetUserAndSystemInfo2WithParams invalid parameter null...");
            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String commandString = "/system2/user2";
        final String paramString = getUserAndSystemInfoParam.stringify();
        Callable<CsGetUserAndSystemInfo2Response> task = new Callable<CsGetUserAndSystemInfo2Response>() {

            public CsGetUserAndSystemInfo2Response call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetUserAndSystemInfo2Response res = new CsGetUserAndSystemInfo2Response();
                putResponseDataFromNewBean(message, res);
                // Set User Info
                if (res.errorCode == 0) {

                    // On errorCode 0, userInfo and systemInfo are always assigned, even when
                    // bodyMap or either sub-map is missing. In that case they are empty objects
                    // rather than null.
                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    CsGetUserInfoResponse userInfo = new CsGetUserInfoResponse();
                    CsGetUserAndSystemInfoResopnse systemInfo = new CsGetUserAndSystemInfoResopnse();

                    if (bodyMap != null) {

                        Map<String, Object> userInfoMap = (Map<String, Object>)bodyMap.get("userInfo");

                        if (userInfoMap != null) {

                            userInfo.locale = (String)userInfoMap.get("locale");
                            // userId uses toString, so this key must be present whenever the
                            // userInfo map exists. The other fields are plain casts that allow
                            // absence.
                            userInfo.userId = userInfoMap.get("userId").toString();
                            userInfo.name = (String)userInfoMap.get("name");
                            userInfo.email = (String)userInfoMap.get("email");
                            userInfo.appAuthKey = (String)userInfoMap.get("appAuthKey");
                            userInfo.homeDir = (String)userInfoMap.get("homeDir");
                            userInfo.key = (Number)userInfoMap.get("key");
                            userInfo.isAdmin = CmUtils.toBool(userInfoMap.get("isAdmin"), false);
                        }

                        Map<String, Object> systemInfoMap = (Map<String, Object>)bodyMap.get("systemInfo");

                        if (systemInfoMap != null) {

                            systemInfo.userUsageDiskSpace = (String)systemInfoMap.get("userUsageDiskSpace");
                            systemInfo.userTransfer = (String)systemInfoMap.get("userTransfer");
                            systemInfo.dcplan = (String)systemInfoMap.get("dcplan");

                            // licenseInfo and userActionInfo are cast to HashMap with no default.
                            // An absent key leaves null on the response.
                            systemInfo.licenseInfo = (HashMap)systemInfoMap.get("userLicenseInfo");
                            systemInfo.userActionInfo = (HashMap)systemInfoMap.get("userActionInfo");
                            systemInfo.serverTime = (Number)systemInfoMap.get("serverTime");
                            systemInfo.hasCRLicense = CmUtils.toBool(systemInfoMap.get("hasCRLicense"), false);
                            // serviceSettings is never left null on a parsed systemInfo map: an
                            // absent key is replaced by a new empty map.
                            HashMap settings = (HashMap)systemInfoMap.get("serviceSettings");
                            if (settings != null) {

                                systemInfo.serviceSettings = settings;
                            }
                            else {
                                systemInfo.serviceSettings = new HashMap<>();
                            }
                            // currentYearGroupId is optional and is stored as text whatever its
                            // JSON type: the number 17 becomes "17". When it is absent,
                            // currentGroupId keeps its default.
                            Object val = systemInfoMap.get("currentYearGroupId");
                            if (val != null) {

                                systemInfo.currentGroupId = val.toString();
                            }
                        }
                    }

                    res.userInfo = userInfo;
                    res.systemInfo = systemInfo;
                }
                return res;
            }
        };

        // submit
        Future<CsGetUserAndSystemInfo2Response> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * PUT of the stringified change-password param. Only the decoded status and error fields are
     * returned.
     */
    public static CsChangePasswordResponse executeChangePasswordWithParams(final CsChangePasswordParam changePasswordParam) {

        if (changePasswordParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.PUT;
        final String commandString = "/users2/change/password";
        final String paramString = changePasswordParam.stringify();
        Callable<CsChangePasswordResponse> task = new Callable<CsChangePasswordResponse>() {

            public CsChangePasswordResponse call() throws Exception {

                // No body fields are read. A non-zero errorCode from the body's data object is the
                // only failure signal beyond the HTTP status.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsChangePasswordResponse res = new CsChangePasswordResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsChangePasswordResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * POST to the reissue-password command. No body fields are read.
     */
    public static CsResetPasswordResponse executeResetPasswordWithParams(final CsResetPasswordParam resetPasswordParam) {

        if (resetPasswordParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/reissue/password";
        final String paramString = resetPasswordParam.stringify();
        Callable<CsResetPasswordResponse> task = new Callable<CsResetPasswordResponse>() {

            public CsResetPasswordResponse call() throws Exception {

                // Runs on m_pool like the rest, so a reset request waits behind any request
                // already queued.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsResetPasswordResponse res = new CsResetPasswordResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsResetPasswordResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * After a successful lock, needRecovery records whether the body asked for recovery.
     */
    public static CsLockUserResponse executeLockUserWithParams(final CsLockUserParam lockUserParam) {

        if (lockUserParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/lock";
        final String paramString = lockUserParam.stringify();
        Callable<CsLockUserResponse> task = new Callable<CsLockUserResponse>() {

            public CsLockUserResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsLockUserResponse res = new CsLockUserResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    Object checkNeedRecovery = res.bodyMessage.get("needRecovery");
                    // needRecovery is true only when the key is present and CmUtils.toInt gives 1.
                    // The number 1 gives true; 0 or 2 gives false; a missing key also gives false.
                    if (checkNeedRecovery != null && CmUtils.toInt(checkNeedRecovery) == 1) {
                        res.needRecovery = true;
                    }
                    else {
                        res.needRecovery = false;
                    }


                }
                return res;
            }
        };

        // submit
        Future<CsLockUserResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * POST to the unlock command. Unlike the lock call, no body fields are read.
     */
    public static CsUnlockUserResponse executeUnlockUserWithParams(final CsUnlockUserParam unlockUserParam) {

        if (unlockUserParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/unlock";
        final String paramString = unlockUserParam.stringify();
        Callable<CsUnlockUserResponse> task = new Callable<CsUnlockUserResponse>() {

            public CsUnlockUserResponse call() throws Exception {

                // The decoded errorCode is the only result this caller can inspect.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsUnlockUserResponse res = new CsUnlockUserResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsUnlockUserResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * GET to the direct-message command with the stringified param. message is the only body field
     * copied on success.
     */
    public static CsGetDirectMessageResponse executeGetDirectMessageWithParams(final CsGetDirectMessageParam getDirectMessageParam) {

        if (getDirectMessageParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String commandString = "/system2/user/directmessage2/";
        final String paramString = getDirectMessageParam.stringify();
        Callable<CsGetDirectMessageResponse> task = new Callable<CsGetDirectMessageResponse>() {

            public CsGetDirectMessageResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetDirectMessageResponse res = new CsGetDirectMessageResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    // message is cast to String, so an absent key stores null.
                    res.message = (String)res.bodyMessage.get("message");
                }
                return res;
            }
        };

        // submit
        Future<CsGetDirectMessageResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Sends the stringified param with DELETE. Only the decoded status is returned.
     */
    public static CsDeleteDirectMessageResponse executeDeleteDirectMessageWithParams(final CsDeleteDirectMessageParam deleteDirectMessageParam) {

        if (deleteDirectMessageParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        final String commandString = "/system2/user/directmessage/";
        final String paramString = deleteDirectMessageParam.stringify();
        Callable<CsDeleteDirectMessageResponse> task = new Callable<CsDeleteDirectMessageResponse>() {

            public CsDeleteDirectMessageResponse call() throws Exception {

                // The reply body is parsed but none of its fields are copied.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsDeleteDirectMessageResponse res = new CsDeleteDirectMessageResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsDeleteDirectMessageResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * POST to the EULA-agree command. The decoder also fills the EULA version fields when the
     * body's data carries the EULA error code.
     */
    public static CsAgreeEulaResponse executeAgreeEULAWithParams(final CsAgreeEulaParam agreeEulaParam) {

        if (agreeEulaParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users2/eula/agree";
        final String paramString = agreeEulaParam.stringify();
        Callable<CsAgreeEulaResponse> task = new Callable<CsAgreeEulaResponse>() {

            public CsAgreeEulaResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsAgreeEulaResponse res = new CsAgreeEulaResponse();
                // Nothing beyond the decoded status is copied on success.
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsAgreeEulaResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Uses the sendRequestWithCommand overload that takes the extra leading "mmjeditor2" argument
     * before the command. The purchase, product-license and share-info methods below use the same
     * overload.
     */
    public static CsInkAmountSyncResponse executeInkAmountSyncWithParams(CsInkAmountSyncParams inkAmountParam) {

        if (inkAmountParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = inkAmountParam.stringify();
        Callable<CsInkAmountSyncResponse> task = new Callable<CsInkAmountSyncResponse>() {

            public CsInkAmountSyncResponse call() throws Exception {

                // The command path is passed as a separate argument from "mmjeditor2", not joined
                // into one string.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/License",
                        method,
                        paramString);
                CsInkAmountSyncResponse res = new CsInkAmountSyncResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                    // licenselist is cast to a raw ArrayList. Its element types are not checked
                    // here.
                    res.licenseList = (ArrayList)res.bodyMessage.get("licenselist");
                }
                return res;
            }
        };

        // submit
        Future<CsInkAmountSyncResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Purchase License
     */
    public static CsPurchaseResponse executePurchaseLicenseWithParams(CsPurchaseParam purchaseParam) {

        // The body is the ArrayList returned by getParamDic rather than a stringified JSON string,
        // which selects the list-taking overload of sendRequestWithCommand.
        if (purchaseParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Taken on the caller's thread, so the list reference is fixed before the task is queued.
        final ArrayList paramDic = purchaseParam.getParamDic();
        Callable<CsPurchaseResponse> task = new Callable<CsPurchaseResponse>() {

            public CsPurchaseResponse call() throws Exception {

                // On success only version and result are copied; no license list is read for
                // purchases.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/Purchase",
                        method,
                        paramDic);

                CsPurchaseResponse res = new CsPurchaseResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {
                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                }
                return res;
            }
        };

        // submit
        Future<CsPurchaseResponse> future = m_pool.submit(task);
        // wait async process
        try {
            CsPurchaseResponse response = future.get();
            return response;
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * for Dummy Purchase
     */
    public static CsPurchaseResponse executeDummyPurchaseLicenseWithParams(CsPurchaseParam purchaseParam) {

        // Same as executePurchaseLicenseWithParams except that it posts to /DummyPurchase. It
        // returns the same response type and reads the same two fields.
        if (purchaseParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final ArrayList paramDic = purchaseParam.getParamDic();
        Callable<CsPurchaseResponse> task = new Callable<CsPurchaseResponse>() {

            public CsPurchaseResponse call() throws Exception {

                // Only the command path differs from the purchase call above.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/DummyPurchase",
                        method,
                        paramDic);
                CsPurchaseResponse res = new CsPurchaseResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {
                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                }
                return res;
            }
        };

        // submit
        Future<CsPurchaseResponse> future = m_pool.submit(task);
        // wait async process
        try {
            CsPurchaseResponse response = future.get();
            return response;
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Sync Product License
     */
    public static CsProductLicenseSyncResponse executeProductLicenseSyncWithParams(CsProductLicenseSyncParam productLicenseParam) {

        // Same request and body handling as executeInkAmountSyncWithParams, but against
        // /ProductLicense.
        if (productLicenseParam == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = productLicenseParam.stringify();
        Callable<CsProductLicenseSyncResponse> task = new Callable<CsProductLicenseSyncResponse>() {

            public CsProductLicenseSyncResponse call() throws Exception {

                // A stringified JSON body, unlike the list-based purchase calls.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/ProductLicense",
                        method,
                        paramString);

                CsProductLicenseSyncResponse res = new CsProductLicenseSyncResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                    res.licenseList = (ArrayList)res.bodyMessage.get("licenselist");
                }

                return res;
            }
        };

        // submit
        Future<CsProductLicenseSyncResponse> future = m_pool.submit(task);
        // wait async process
        try {
            CsProductLicenseSyncResponse response = future.get();

            return response;
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Posts the stringified param to /GetShareInfo. On success it copies version, result, message
     * and hasBaseLicense.
     */
    public static CsGetShareInfoResponse executeGetShareInfoWithParams(CsGetShareInfoParam shareInfoparam) {

        if (shareInfoparam == null) {

            return null;
        }
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = shareInfoparam.stringify();
        Callable<CsGetShareInfoResponse> task = new Callable<CsGetShareInfoResponse>() {

            public CsGetShareInfoResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/GetShareInfo",
                        method,
                        paramString);
                CsGetShareInfoResponse res = new CsGetShareInfoResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                    res.message = (String)res.bodyMessage.get("message");
                    // hasBaseLicense is cast to Boolean, so it must arrive as a JSON boolean. An
                    // absent key stores null.
                    res.hasBaseLicense = (Boolean)res.bodyMessage.get("hasBaseLicense");
                }
                return res;
            }
        };

        // submit
        Future<CsGetShareInfoResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Try SimulationPurchase
     */
    public static CsSimulationPurchaseResponse executeSimulationPurchaseWithParams(CsSimulationPurchaseParam param) {

        // Posts the getParamDic list to /SimPurchase and reads the same four fields as
        // executeGetShareInfoWithParams.
        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The list-based body selects the same overload as the purchase calls.
        final ArrayList paramDic = param.getParamDic();
        Callable<CsSimulationPurchaseResponse> task = new Callable<CsSimulationPurchaseResponse>() {

            public CsSimulationPurchaseResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("mmjeditor2",
                        "/SimPurchase",
                        method,
                        paramDic);

                CsSimulationPurchaseResponse res = new CsSimulationPurchaseResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    res.version = (String)res.bodyMessage.get("version");
                    res.result = (String)res.bodyMessage.get("result");
                    res.message = (String)res.bodyMessage.get("message");
                    // As in share info, hasBaseLicense must be a JSON boolean or absent.
                    res.hasBaseLicense = (Boolean)res.bodyMessage.get("hasBaseLicense");
                }
                return res;
            }
        };

        // submit
        Future<CsSimulationPurchaseResponse> future = m_pool.submit(task);
        // wait async process
        try {
            CsSimulationPurchaseResponse response = future.get();
            return response;
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    /**
     * Single decoder for every reply in this class. It sets the HTTP status and a status-based
     * errorCode, parses the body into bodyMessage, and lets a data.errorCode in the body override
     * the status-based code. It returns the same object it was given.
     */
    private static CsResponseBaseAbstract putResponseDataFromNewBean(HttpClientResponseBean message, CsResponseBaseAbstract responseInfo) {
        // Default
        String responseBody;
        // A null bean means no reply at all. The decoder sets errorCode -100, the network-error
        // message and httpStatusCode 500, and parses no body.
        if (message == null) {

            responseInfo.errorCode = -100; // Networks の場合は-100で固定
            responseInfo.errorMessage = CmUtils.loadString(R.string.Cabinet_User_Msg_Network_Error);
            responseInfo.httpStatusCode = 500;
            return responseInfo;
        }
        else {
            // Response Success / Failed
            if (message.isSuccessStatusCode()) {

                // Any success status is normalized to httpStatusCode 200 with errorCode 0. Either
                // result can still be overridden below by data.errorCode.
                responseInfo.httpStatusCode = 200;
                responseInfo.errorCode = 0;// input success error code
            }
            else {

                // A failed status keeps its real HTTP code, with errorCode -100 and the
                // network-error message as defaults.
                responseInfo.httpStatusCode = message.httpStatusCode;
                responseInfo.errorCode = -100;// input failed error code by default
                responseInfo.errorMessage = CmUtils.loadString(R.string.Cabinet_User_Msg_Network_Error);
            }
            // Response body
            responseBody = message.body;
            // A null body returns here with only the status-based fields set, leaving bodyMessage
            // as it was.
            if (responseBody == null) {

                return responseInfo;
            }
        }

        // body
        Map<String, Object> object = null;
        try {
            // An empty body is parsed as "{}", so bodyMessage becomes an empty map instead of
            // staying unset.
            String ml = responseBody.equals("") ? "{}" : responseBody;
            object = CmJson.createMapFromJson(new JSONObject(ml));
        }
        catch (JSONException e) {

            // A body that is not a JSON object returns with bodyMessage untouched and the
            // status-based errorCode kept.
            return responseInfo;
        }
        // Response Body Data
        responseInfo.bodyMessage = new HashMap<String, Object>(object);
        // Detail Info
        if (object != null && object.containsKey("data")) {

            // When the body holds a data object with errorCode, that code replaces the
            // status-based one, and errorName and errorMessage come from the top-level name and
            // message. Example: HTTP 400 with {"name":"N","message":"M","data":{"errorCode":106}}
            // ends as httpStatusCode 400, errorCode 106, errorName "N". HTTP 200 with the same
            // body gives errorCode 106 too.
            Map<String, Object> message1 = (Map<String, Object>)object.get("data");
            if (message1.containsKey("errorCode")) {

                // data.errorCode is cast to Integer, so it must be a JSON integer for the cast to
                // succeed.
                int errorCode = ((Integer)message1.get("errorCode")).intValue();
                responseInfo.errorName = (String)object.get("name");
                responseInfo.errorMessage = (String)object.get("message");
                responseInfo.errorCode = errorCode;

                // EULAのバージョンを取得する
                if (errorCode == 0x0083) {

                    // For this one error code, the current and required EULA versions are also
                    // copied from data.
                    responseInfo.currentEULAVersion = (Integer)message1.get("currentVersion");
                    responseInfo.requiredEULAVersion = (Integer)message1.get("requiredVersion");
                }
            }
        }

        return responseInfo;
    }

    /**
     * Decides maintenance state from a plain-text file fetched by a dedicated client on the
     * caller's thread; it never goes through m_pool. The login paths call it first.
     */
    public static CsGetMaintenanceInfoResponse executeGetMaitenanceInfoWitParams(CsGetMaintenanceInfoParam getMaintenanceParam) {

        CsGetMaintenanceInfoResponse retRes;
        // 通信設定を取得する
        CsCloudServiceContext context = CsCloudServiceContext.getInstance();
        // チェックしない設定の場合はここでチェックを終了する
        if (context.isCheckMaint() == false) {

            // With checking disabled, the answer is "not under maintenance". It is marked with
            // httpStatusCode 404 and errorCode 111, values this method sets on no other path.
            retRes = new CsGetMaintenanceInfoResponse(false, null);
            retRes.httpStatusCode = 404;
            retRes.errorCode = 111;
            return retRes;
        }

        try {

            // A null settings object or null user info is tolerated, and both lead to the
            // root-server fallback below.
            CsDCUserInfoSettings dcuser = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            String url = null;
            if (dcuser != null) {

                CsDCUserInfo data = dcuser.getUserInfo();
                // The user's own check URL is used only when the param asks for it and user info
                // exists. executeGetPrivateDriveHomeWithParam passes false and so always gets the
                // root-server file.
                if (getMaintenanceParam.isForDCUser() && data != null) {

                    url = data.maintenanceCheckURL;
                }
            }
            // A URL shorter than 7 characters, such as "" or "http:/", is not used, and the fixed
            // file under the root server is fetched instead.
            if (url == null || url.length() < 7) {

                String rootServer = context.getRootServer();
                url = rootServer + "maintenance2_common.txt";
            }

            URI requestURI = new URI(url);
            // A separate client constructed with 5000, so this check neither uses nor waits on
            // m_client or m_pool.
            CsHttpClient client = new CsHttpClient(5000);

            HttpClientResponseBean message = client.sendRequestWithURL(requestURI, CsHttpClientMethod.GET, null);
            // No reply at all gives errorCode -100 with the network-error message. The response is
            // constructed with true as its first argument, the same argument that carries isMaint
            // on the success path.
            if (message == null) {

                CmLog.warn("network error...");
                String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
                retRes = new CsGetMaintenanceInfoResponse(true, msg);
                retRes.errorCode = -100; // Networks の場合は-100で固定
                retRes.errorMessage = msg;
                return retRes;
            }
            else if (message.httpStatusCode == 407 || message.httpStatusCode == 0) {

                // プロキシ認証エラーまたは接続失敗はネットワークエラーとする
                String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_User_Msg_Network_Error);
                // Status 407 or status 0 is handled exactly like a missing reply.
                retRes = new CsGetMaintenanceInfoResponse(true, msg);
                retRes.errorCode = -100; // Networks の場合は-100で固定
                retRes.errorMessage = msg;
                return retRes;
            }
            if (message.isSuccessStatusCode()) {

                boolean isMaint = false;
                String msg = null;
                // とりあえず行分割する
                String body = message.body;
                // A success reply with no body is treated as not under maintenance, but it carries
                // the network-error message.
                if (body == null) {

                    msg = CmUtils.loadString(R.string.Cabinet_User_Msg_Network_Error);
                    retRes = new CsGetMaintenanceInfoResponse(false, msg);
                }
                else {

                    // Lines may end in CRLF, CR or LF. Only the first line decides maintenance;
                    // the later lines are searched for the current locale's message.
                    String[] text = body.split("\r\n|\r|\n");
                    // 1行目が maintenanceの場合はそのまま使用する
                    if (text[0].startsWith("maintenance")) {

                        // 指定言語のロケール名
                        String name = NtLocaleUtils.getCurrentLocale().name();
                        String value = null;

                        // Looks for "<locale name>=" from the second line on, and the first match
                        // wins. Example: if the locale name were EN and the lines were
                        // "maintenance" and "EN=Closed\nBack soon" with a literal backslash-n,
                        // value becomes "Closed", CRLF, "Back soon".
                        for (int i = 1; i < text.length; i++) {

                            String line = text[i];

                            String prefixName = name + "=";
                            if (line.startsWith(prefixName)) {

                                // Everything after the "=" is kept, so an "=" inside the message
                                // text survives.
                                value = line.substring(prefixName.length());
                                // \n を 変換
                                value = value.replace("\\n", "\r\n");
                                CmLog.debug("maintenance text:%s", value);
                                break;
                            }
                        }

                        // With no matching locale line, the generic under-maintenance string is
                        // used as the message.
                        if (value == null) {

                            // デフォルトメッセージ
                            value = CmUtils.getApplicationContext().getResources().getString(R.string.Server_Msg_UnderMaintenance);

                        }

                        msg = value;
                        isMaint = true;
                    }
                    else {

                        // デフォルトメッセージ
                        msg = CmUtils.getApplicationContext().getResources().getString(R.string.Server_Msg_UnderMaintenance);
                        // When the first line does not start with "maintenance", msg is still set
                        // to the default maintenance text, but isMaint is false, so a caller that
                        // checks only the flag proceeds.
                        isMaint = false;
                    }

                    retRes = new CsGetMaintenanceInfoResponse(isMaint, msg);
                }
            }
            else {

                // 成功以外のステータスはメンテナンス中ではない
                retRes = new CsGetMaintenanceInfoResponse(false, null);
            }
        }
        catch (Exception e) {

            // Any exception, a malformed URL included, yields null. Every caller in this class
            // treats null as not under maintenance.
            CmLog.error(e);
            retRes = null;
        }
        return retRes;
    }


    /**
     * 指定メソッドを実行し、セッションエラーの場合は自動リログインして再実行する
     */
    public static CsResponseBaseAbstract executeWithAutoLoginFor(String methodName, Object param) {

        // Returns null when no user is stored or when an exception escapes. Otherwise it returns
        // the first response, or the retried one after a successful re-login.
        CsResponseBaseAbstract response = null;
        try {

            // With no stored user info, nothing is sent and null is returned.
            CsDCUserInfo dcuser = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
            if (dcuser == null) {
                return null;
            }
            else if (!dcuser.isAppLicenseValid()) {// ライセンスが有効ではない場合は、ログイン画面に行く

                // logoutしないでログイン画面を表示する
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The login page is only scheduled on the UI thread. This branch does not
                        // return, so the requested method is still looked up and invoked below.
                        LoginPageActivity.showLoginPageWithoutLogout();
                    };
                });
            }
            else {

                // サービス情報を更新する
                Map<String, Object> mazecService = dcuser.getServiceSetting("mazec");
                // mazecが有効の場合は、コントローラに設定する
                if (mazecService != null) {

                    // The update of MazeC work settings runs on the UI thread
                    final Map<String, Object> fMazecService = mazecService;
                    // Scheduled only when a mazec service setting exists. The school license
                    // update on the next statement runs on this thread in every valid-license
                    // case.
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NtMazecManager.getInstance().updateWorkSettings(fMazecService, true);
                        };
                    });
                }
                // Runs before the request, so the school manager sees the stored user even if the
                // request then fails.
                ScSchoolManager.sharedInstance().updateSchoolUserLicense(dcuser);
            }

            Class<CsCloudService> myclass = CsCloudService.class;
            // The lookup uses param's runtime class as the only parameter type, so methodName must
            // name a public method whose single parameter is declared as exactly that class. A
            // null param or a subclass instance fails here, is caught below, and gives null.
            Class<?>[] argTypes = new Class<?>[] { param.getClass() };
            // getMethod finds public methods only, so the private helpers cannot be reached.
            // Invoking with a null receiver means the target must be static, which rules out the
            // instance method ExecuteGetServerUrlWithParams.
            final Method method = myclass.getMethod(methodName, argTypes);

            // まずはリクエストを実行する
            response = (CsResponseBaseAbstract)method.invoke(null, param);
            // セッションエラーの場合のみ再ログインする
            if (response != null) {

                // Only errorCode 106 or 123 triggers a re-login. Every other code, including -100
                // network failures, is returned as it came back.
                if (response.errorCode == 106
                    || response.errorCode == 123) {

                    // リログインを自動的に実行する
                    final CsDCUserInfoSettings dcsettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

                    // ロックする
                    final CsLoginResponse loginRes;
                    final CsDCUserInfo backupDCUser;
                    String password, qwd;
                    // The stored user is re-read inside the lock, so a change made by code holding
                    // the same lock is seen before deciding to log in. The login request itself
                    // also runs while the lock is held.
                    synchronized (getDisconnectLockObject()) {

                        // 現在のユーザ状態を見ること
                        backupDCUser = dcsettings.getUserInfo();
                        // Enpriseユーザの場合はリログインを実行する
                        if (backupDCUser == null || backupDCUser.userType != 4) {

                            // Only a stored user with userType 4 is logged in again; every other
                            // type returns the original failing response.
                            return response;
                        }
                        else {

                            // パラメータが無い場合は何もしない
                            if (backupDCUser.companyId == null || backupDCUser.companyId.length() == 0) {

                                // companyId, coLoginId and loginName must all be non-empty. The
                                // first empty one ends the attempt with the original response.
                                return response;
                            }
                            else if (backupDCUser.coLoginId == null || backupDCUser.coLoginId.length() == 0) {

                                return response;
                            }
                            else if (backupDCUser.loginName == null || backupDCUser.loginName.length() == 0) {

                                return response;
                            }

                            // Both start as null, so without autologin only the values kept from
                            // the last successful login can be used.
                            password = qwd = null;

                            // テーブルから復帰する
                            if (backupDCUser.autologin) {

                                // パスワードと QWDを取得する
                                password = backupDCUser.password;
                                // The stored password and qwd are read only when autologin is set.
                                qwd = backupDCUser.qwd;
                            }

                            if ((backupDCUser.loginedPassword == null || backupDCUser.loginedPassword.length() == 0) &&
                                (password == null || password.length() == 0) &&
                                (backupDCUser.loginedQwd == null || backupDCUser.loginedQwd.length() == 0) &&
                                (qwd == null || qwd.length() == 0)) {

                                // When no usable password or qwd exists from either source,
                                // re-login is skipped and the first response is returned.
                                return response;
                            }

                            // リログインすべきユーザ
                            CsLoginParam loginParam = new CsLoginParam();
                            // The identity fields are taken from the snapshot read inside the
                            // lock, not from dcuser read before the first call.
                            loginParam.coLoginId = backupDCUser.coLoginId;
                            loginParam.loginName = backupDCUser.loginName;
                            loginParam.userId = backupDCUser.userId;

                            // 最後にログインに成功したパスワードが存在する場合はそれをいれる
                            loginParam.password = (backupDCUser.loginedPassword != null && backupDCUser.loginedPassword.length() != 0) ? backupDCUser.loginedPassword
                                    : password;
                            // For password and qwd separately, the last successful value wins over
                            // the stored one. Example: loginedPassword empty, autologin on with
                            // password p, loginedQwd q1 and stored qwd q2 sends password p and qwd
                            // q1.
                            loginParam.qwd = (backupDCUser.loginedQwd != null && backupDCUser.loginedQwd.length() != 0) ? backupDCUser.loginedQwd : qwd;
                            // The chosen values are written back to the locals so that the
                            // UI-thread update below records exactly what was sent.
                            password = loginParam.password;
                            qwd = loginParam.qwd;

                            // executeLoginWithParam runs its own maintenance check and server
                            // lookup and blocks on m_pool, all while the disconnect lock is held.
                            loginRes = executeLoginWithParam(loginParam);
                        }
                    }// End Lock Object

                    // A failed or null re-login leaves response as the first failing reply, and
                    // the method is not invoked again. Only one retry happens per call.
                    if (loginRes != null && loginRes.errorCode == 0) {

                        // ログイン成功したのでセッション情報を再設定する
                        if (backupDCUser.alreadyLogined == false) {

                            // Final Object
                            final String fPassword = password;
                            final String fQwd = qwd;
                            // Scheduled only when the snapshot was not marked as logged in. The
                            // Runnable re-reads the settings on the UI thread and writes only if
                            // the user there is still of type 4, has the same userId, and is still
                            // not marked as logged in.
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {

                                    // 強制再更新する必要がある
                                    CsDCUserInfo duser = dcsettings.getUserInfo();

                                    if (duser == null || duser.userType != 4) {;
                                    }
                                    else {

                                        // 一致するか確かめる
                                        if (backupDCUser.userId.equals(duser.userId) == true) {
                                            // 認証されていない
                                            if (duser.alreadyLogined == false) {

                                                // ログインされたことにする
                                                duser.alreadyLogined = true;
                                                // The password and qwd recorded are those actually
                                                // sent in the re-login, taken from the final copies.
                                                duser.loginedPassword = fPassword;
                                                duser.loginedQwd = fQwd;
                                                // companyVersion が 0 の場合は 1 にする
                                                if (loginRes.companyVersion != 0) {

                                                    duser.companyVersion = loginRes.companyVersion;
                                                }
                                                else {

                                                    duser.companyVersion = 1;
                                                }
                                                // The server flags come from the re-login response,
                                                // which prepareLoginResponse filled from the fresh
                                                // server-URL lookup.
                                                duser.isOnPremise = loginRes.isOnPremise;
                                                duser.isClassRoom = loginRes.isClassRoom;
                                                if (loginRes.serverVersion != 0.0) {

                                                    // serverVersion is truncated to an int, so 2.5 is
                                                    // stored as 2, and 0.0 is stored as 1 instead.
                                                    duser.serverVersion = (int)loginRes.serverVersion;
                                                }
                                                else {

                                                    duser.serverVersion = 1;
                                                }

                                                // serverDeviceId is copied even when the reply
                                                // lacked it, in which case null is stored.
                                                duser.serverDeviceId = loginRes.serverDeviceId; // 「クライアントID」更新

                                                // Only this innermost branch writes the settings;
                                                // every other branch leaves the stored user
                                                // unchanged.
                                                dcsettings.updateUserInfoForSettings(duser);
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        // 本来実行しようとしてたメソッドを実行しなおす
                        response = (CsResponseBaseAbstract)method.invoke(null, param);
                    }
                }
            }
        }
        catch (Exception e) {

            // Exceptions from the lookup or either invocation end here. response keeps the last
            // value assigned, which is null if the first invocation never returned.
            CmLog.error(e);
        }
        // After a successful re-login this is the retried method's response, whatever its
        // errorCode.
        return response;
    }


    /**
     * The param is only checked for null; its contents are not sent. The POST carries an
     * empty-string body.
     */
    public static CsGetStorageUsageResponse executeGetStorageUsageWithParams(CsGetStorageUsageParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        Callable<CsGetStorageUsageResponse> task = new Callable<CsGetStorageUsageResponse>() {

            public CsGetStorageUsageResponse call() throws Exception {

                // The recalc command takes no arguments from the caller.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/users2/recalc", method, "");
                CsGetStorageUsageResponse res = new CsGetStorageUsageResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    // amount is cast to String, so the server must send it as text for the cast to
                    // succeed.
                    res.amountUsage = (String)res.bodyMessage.get("amount");
                }
                return res;
            }
        };

        // submit
        Future<CsGetStorageUsageResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    /**
     * Sends a GET with no body. The param is null-checked and otherwise unused.
     */
    public static CsGetDriveEntryResponse executeGetDriveEntryWithParam(final CsGetDriveEntryParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        Callable<CsGetDriveEntryResponse> task = new Callable<CsGetDriveEntryResponse>() {

            public CsGetDriveEntryResponse call() throws Exception {

                // A null body argument means no request payload, unlike the empty string used by
                // the storage-usage call.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/drives/entry", method, null);
                CsGetDriveEntryResponse res = new CsGetDriveEntryResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    res.uid = (String)res.bodyMessage.get("uid");
                    res.list = (List)res.bodyMessage.get("list");
                    // isInvited is cast to Boolean, so an absent key stores null.
                    res.isInvited = (Boolean)res.bodyMessage.get("isInvited");
                }
                return res;
            }
        };

        // submit
        Future<CsGetDriveEntryResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    /**
     * Same as executeGetDriveEntryWithParam against the provisional-entry command, without the
     * isInvited field.
     */
    public static CsGetProvDriveEntryResponse executeGetProvDriveEntryWithParams(CsGetProvDriveEntryParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        Callable<CsGetProvDriveEntryResponse> task = new Callable<CsGetProvDriveEntryResponse>() {

            public CsGetProvDriveEntryResponse call() throws Exception {

                // No body; the param is only null-checked.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/drives/proventry", method, null);
                CsGetProvDriveEntryResponse res = new CsGetProvDriveEntryResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    res.uid = (String)res.bodyMessage.get("uid");
                    res.list = (List)res.bodyMessage.get("list");
                }
                return res;
            }
        };

        // submit
        Future<CsGetProvDriveEntryResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsReplyToDriveResponse executeReplyToDriveWithParams(CsReplyToDriveParam param) {

        if (param == null) {

            return null;
        }

        // driveId is formatted into the path: driveId "d1" gives "/drives/d1/reply". The
        // stringified param is also sent as the body.
        final String command = String.format("/drives/%s/reply", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();

        Callable<CsReplyToDriveResponse> task = new Callable<CsReplyToDriveResponse>() {

            public CsReplyToDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsReplyToDriveResponse res = new CsReplyToDriveResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsReplyToDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsUpdateMemberTypeResponse executeUpdateMemberTypeWithParam(final CsUpdateMemberTypeParams param) {

        if (param == null) {

            return null;
        }

        // The drive is named in the path, as in the reply command, and the body carries the
        // stringified param.
        final String command = String.format("/drives/%s/members/type", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();

        Callable<CsUpdateMemberTypeResponse> task = new Callable<CsUpdateMemberTypeResponse>() {

            public CsUpdateMemberTypeResponse call() throws Exception {

                // Only the decoded status is returned; no body fields are read.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsUpdateMemberTypeResponse res = new CsUpdateMemberTypeResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsUpdateMemberTypeResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetDriveHomeResponse executeGetDriveHomeWithParam(final CsGetDriveHomeParam param) {

        if (param == null) {

            return null;
        }

        // The drive id is the only input used; the GET carries no body.
        final String command = String.format("/drives/%s/home", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        Callable<CsGetDriveHomeResponse> task = new Callable<CsGetDriveHomeResponse>() {

            public CsGetDriveHomeResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, null);
                CsGetDriveHomeResponse res = new CsGetDriveHomeResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // maintenanceText is copied from the drive reply itself and is separate from
                    // the maintenance-file check.
                    res.homeDir = (String)res.bodyMessage.get("homeDir");
                    res.maintenanceText = (String)res.bodyMessage.get("maintenanceText");
                }
                return res;
            }
        };

        // submit
        Future<CsGetDriveHomeResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsCreateDriveResponse executeCreateDriveWithParam(final CsCreateDriveParam param) {

        if (param == null) {

            return null;
        }

        // The drive to create is described entirely by the stringified param; the path is fixed.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();
        Callable<CsCreateDriveResponse> task = new Callable<CsCreateDriveResponse>() {

            public CsCreateDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/drives/create", method, paramString);
                CsCreateDriveResponse res = new CsCreateDriveResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // driveId is the id of the new drive, read only on success.
                    res.driveId = (String)res.bodyMessage.get("driveId");
                }
                return res;
            }
        };

        // submit
        Future<CsCreateDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsDeleteDriveResponse executeDeleteDriveWithParam(final CsDeleteDriveParam param) {

        if (param == null) {

            return null;
        }

        // DELETE on the drive's data path with no body; the response carries only the decoded
        // status.
        final String command = String.format("/drives/%s/data", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        Callable<CsDeleteDriveResponse> task = new Callable<CsDeleteDriveResponse>() {

            public CsDeleteDriveResponse call() throws Exception {

                // The only input is the driveId formatted into the path.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, null);
                CsDeleteDriveResponse res = new CsDeleteDriveResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsDeleteDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsRenameDriveResponse executeRenameDriveWithParam(final CsRenameDriveParam param) {

        if (param == null) {

            return null;
        }

        // Unlike the other drive commands, this one does not name the drive in the path; only the
        // stringified param is sent.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();
        Callable<CsRenameDriveResponse> task = new Callable<CsRenameDriveResponse>() {

            public CsRenameDriveResponse call() throws Exception {

                // POST to a fixed command path; nothing is read from the reply body.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/drives/renamedrive", method, paramString);
                CsRenameDriveResponse res = new CsRenameDriveResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsRenameDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetDriveMemberListResponse executeGetDriveMemberListWithParam(final CsGetDriveMemberListParam param) {

        if (param == null) {

            return null;
        }

        final String command = String.format("/drives/%s/allmembers2", param.driveId);
        // The HTTP method is chosen once per call from the feature flag: POST when
        // GetDetailedDriveMemberList is available, otherwise GET. The stringified param is passed
        // in both cases.
        final CsHttpClientMethod method =
                NtFeatureManager.getInstance().isAvailable(NtFeature.GetDetailedDriveMemberList) ? CsHttpClientMethod.POST : CsHttpClientMethod.GET;
        final String paramString = param.stringify();

        Callable<CsGetDriveMemberListResponse> task = new Callable<CsGetDriveMemberListResponse>() {

            public CsGetDriveMemberListResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsGetDriveMemberListResponse res = new CsGetDriveMemberListResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // list is cast to a raw List, so an absent key stores null.
                    res.list = (List)res.bodyMessage.get("list");
                }
                return res;
            }
        };

        // submit
        Future<CsGetDriveMemberListResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsInviteToDriveResponse executeInviteToDriveWithParam(final CsInviteToDriveParam param) {

        if (param == null) {

            return null;
        }

        // POST to the drive's invite command, with the drive id in the path and the invitation in
        // the stringified param.
        final String command = String.format("/drives/%s/invite2", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();
        Callable<CsInviteToDriveResponse> task = new Callable<CsInviteToDriveResponse>() {

            public CsInviteToDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsInviteToDriveResponse res = new CsInviteToDriveResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // isAlreadyMember is cast to Boolean, so an absent key stores null.
                    res.isAlreadyMember = (Boolean)res.bodyMessage.get("isAlreadyMember");
                }
                return res;
            }
        };

        // submit
        Future<CsInviteToDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsReInviteToDriveResponse executeReInviteToDriveWithParam(final CsReInviteToDriveParam param) {

        if (param == null) {

            return null;
        }

        // Same shape as the invite call but against reinvite; no body fields are read.
        final String command = String.format("/drives/%s/reinvite", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();
        Callable<CsReInviteToDriveResponse> task = new Callable<CsReInviteToDriveResponse>() {

            public CsReInviteToDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsReInviteToDriveResponse res = new CsReInviteToDriveResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsReInviteToDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsDeleteMemberToDriveResponse executeUnreferenceDriveWithParam(final CsDeleteMemberToDriveParam param) {

        if (param == null) {

            return null;
        }

        // Removes the caller's own membership: a DELETE on members/own with no body.
        final String command = String.format("/drives/%s/members/own", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        Callable<CsDeleteMemberToDriveResponse> task = new Callable<CsDeleteMemberToDriveResponse>() {

            public CsDeleteMemberToDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, null);
                CsDeleteMemberToDriveResponse res = new CsDeleteMemberToDriveResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsDeleteMemberToDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsExcludeMemberFromDriveResponse executeExcludeMemberFromDriveWithParam(final CsExcludeMemberFromDriveParam param) {

        if (param == null) {

            return null;
        }

        // Excludes other members by POSTing the stringified param to members/users of the drive
        // named in the path.
        final String command = String.format("/drives/%s/members/users", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramString = param.stringify();

        Callable<CsExcludeMemberFromDriveResponse> task = new Callable<CsExcludeMemberFromDriveResponse>() {

            public CsExcludeMemberFromDriveResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(command, method, paramString);
                CsExcludeMemberFromDriveResponse res = new CsExcludeMemberFromDriveResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsExcludeMemberFromDriveResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    public static CsGetAllGroupsResponse executeGetAllGroupsWithParams(CsGetAllGroupsParam getAllGroupsParam) {

        if (getAllGroupsParam == null) {

            return null;
        }

        // Fixed command; the stringified param is the body.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/getallgroups";
        final String paramString = getAllGroupsParam.stringify();

        Callable<CsGetAllGroupsResponse> task = new Callable<CsGetAllGroupsResponse>() {

            public CsGetAllGroupsResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetAllGroupsResponse res = new CsGetAllGroupsResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    // On success, groups is always a new list, left empty when the body or its
                    // groups key is missing.
                    res.groups = new ArrayList<>();
                    Map<String, Object> bodyMap = res.bodyMessage;
                    if (bodyMap != null) {

                        // Each element map is added as it came from the body, not copied.
                        ArrayList<Map> list = (ArrayList<Map>)bodyMap.get("groups");
                        if (list != null) {

                            for (Map map : list) {

                                res.groups.add(map);
                            }
                        }
                    }
                }
                return res;
            }
        };

        // submit
        Future<CsGetAllGroupsResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetAllUsersResponse executeGetAllUsersWithParams(CsGetAllUsersParam getAllUsersParam) {

        if (getAllUsersParam == null) {

            return null;
        }

        // Same list handling as executeGetAllGroupsWithParams, keyed on users.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/getallusers";
        final String paramString = getAllUsersParam.stringify();

        Callable<CsGetAllUsersResponse> task = new Callable<CsGetAllUsersResponse>() {

            public CsGetAllUsersResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetAllUsersResponse res = new CsGetAllUsersResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    // users is non-null whenever errorCode is 0.
                    res.users = new ArrayList<>();
                    Map<String, Object> bodyMap = res.bodyMessage;
                    if (bodyMap != null) {

                        ArrayList<Map> list = (ArrayList<Map>)bodyMap.get("users");
                        if (list != null) {

                            for (Map map : list) {

                                res.users.add(map);
                            }
                        }
                    }
                }
                return res;
            }
        };

        // submit
        Future<CsGetAllUsersResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }



    /**
     * Get Server Url
     */
    public CsGetServerUrlResponse ExecuteGetServerUrlWithParams(CsGetServerUrlParam getServerUrlParam) {
        // Created before the try, so this method never returns null. After an exception, its
        // fields hold whatever had been set by then.
        CsGetServerUrlResponse retRes = new CsGetServerUrlResponse();

        try {
            // コンテキストからサーバーURLを取得する
            CsCloudServiceContext context = CsCloudServiceContext.getInstance();

            // coLoginId is encoded with CmUtils.safeURLEncode before being appended as a query
            // parameter to the RequestServlet path under the root server.
            String encCoLoginId = CmUtils.safeURLEncode(getServerUrlParam.coLoginId);
            String cmdRequest = "mpsroot/RequestServlet?coLoginId=" + encCoLoginId;
            // The root server comes from the context, not from the REST host that this method
            // later sets.
            String url = context.getRootServer() + cmdRequest;

            final String paramString = null;

            URI requestURI = new URI(url);
            CsHttpClient client = new CsHttpClient();

            // Sent with its own client on the caller's thread; no body accompanies the GET.
            HttpClientResponseBean message = client.sendRequestWithURL(requestURI, CsHttpClientMethod.GET, paramString);
            putResponseDataFromNewBean(message, retRes);
            if (retRes.errorCode == 0) {

                Map<String, Object> bodyMap = retRes.bodyMessage;
                if (bodyMap == null) {

                    // An empty-body reply parses to an empty map, so a null bodyMap arises only
                    // when parsing never set it.
                    retRes.errorCode = -100;
                }
                else {

                    // serverURL goes through CmUtils.toString and the flags through
                    // CmUtils.toBool, with false passed as the flags' fallback.
                    retRes.serverUrl = CmUtils.toString(bodyMap.get("serverURL"));
                    retRes.isOnPremise = CmUtils.toBool(bodyMap.get("isOnPremise"), false);

                    retRes.isClassRoom = CmUtils.toBool(bodyMap.get("isClassRoom"), false);

                    // 他の error code が含まれる場合もある
                    int errorCode = CmUtils.toInt(bodyMap.get("errorCode"), -100);
                    // CmUtils.toInt is given -100 as its fallback for the body's errorCode. A
                    // non-zero result is copied along with the body's errorMessage.
                    if (errorCode != 0) {

                        retRes.errorCode = errorCode;
                        retRes.errorMessage = (String)bodyMap.get("errorMessage");
                    }
                    else {

                        // With errorCode 0, a null or empty serverURL becomes -100. Only a
                        // non-empty URL is stored in the context as the REST host.
                        if (retRes.serverUrl == null || retRes.serverUrl.length() <= 0) {

                            retRes.errorCode = -100;
                        }
                        else {

                            // コンテキストを更新する
                            context.setRestHost(retRes.serverUrl);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            CmLog.error(e);
        }

        return retRes;
    }

    /**
     * Passes the string with the "AAD" mode, so executeGetLoginInfoCore encrypts it with
     * EncryptUtil before sending.
     */
    public static CsGetLoginInfoResponse executeGetLoginInfoWithGoogleId(final String param) {

        return executeGetLoginInfoCore(param, "AAD");
    }
    /**
     * Passes the string with the "OIDC" mode, so it is URL-encoded rather than encrypted.
     */
    public static CsGetLoginInfoResponse executeGetLoginInfoWithAccessCode(final String param) {

        return executeGetLoginInfoCore(param, "OIDC");
    }


    /**
     * Posts to LoginServlet with its own client on the caller's thread. Each userList entry
     * becomes a CsLoginInfo, which executeLoginWithLoginInfo can later use.
     */
    private static CsGetLoginInfoResponse executeGetLoginInfoCore(final String param, final String authMode) {

        CsGetLoginInfoResponse retRes = new CsGetLoginInfoResponse();
        List<CsLoginInfo> loginInfos = new ArrayList<CsLoginInfo>();

        try {

            // コンテキストからサーバーURLを取得する
            CsCloudServiceContext context = CsCloudServiceContext.getInstance();
            // The servlet path is appended to the root server, the same base that the server-URL
            // lookup uses.
            String cmdUrl = context.getRootServer() + "mpsroot/LoginServlet";

            CsGetServerUrlParam cmdParam = new CsGetServerUrlParam();

            cmdParam.auth = authMode;
            // Only the exact string "OIDC" selects URL encoding; any other mode encrypts. Either
            // result goes into encMailaddress.
            if ("OIDC".equals(authMode)) {

                cmdParam.encMailaddress = CmUtils.safeURLEncode(param);
            }
            else {

                // The encrypted form replaces the raw string, so the plain value never appears in
                // the request body.
                cmdParam.encMailaddress = EncryptUtil.encryptString(param);
            }

            String paramString = cmdParam.stringify();
            URI requestURI = new URI(cmdUrl);

            CsHttpClient client = new CsHttpClient();

            CsGetServerUrlResponse cmdRetRes = new CsGetServerUrlResponse();

            HttpClientResponseBean message = client.sendRequestWithURL(requestURI, CsHttpClientMethod.POST, paramString);
            // Decoded into a server-URL response object, whose fields are then moved onto retRes
            // by hand.
            putResponseDataFromNewBean(message, cmdRetRes);

            if (cmdRetRes.errorCode == 0) {

                Map<String, Object> bodyMap = cmdRetRes.bodyMessage;
                if (bodyMap == null) {

                    // Set on retRes, while the inner response stays unused beyond this check.
                    retRes.errorCode = -100;
                }
                else {

                    // userList is optional. When it is absent, the list stays empty but the
                    // errorCode check below still runs.
                    List<Map<String, Object>> userList = (List<Map<String, Object>>)bodyMap.get("userList");
                    if (userList != null) {

                        // Each entry is converted with CmUtils.toString and CmUtils.toBool, so
                        // missing keys follow those helpers' fallbacks. isOnPremise and
                        // isClassRoom fall back to false.
                        for (Map<String, Object> user : userList) {

                            CsLoginInfo loginUserInfo = new CsLoginInfo();

                            loginUserInfo.serverUrl = CmUtils.toString(user.get("serverURL"));
                            loginUserInfo.isOnPremise = CmUtils.toBool(user.get("isOnPremise"), false);
                            loginUserInfo.isClassRoom = CmUtils.toBool(user.get("isClassRoom"), false);

                            loginUserInfo.coLoginId = CmUtils.toString(user.get("coLoginId"));
                            loginUserInfo.userId = CmUtils.toString(user.get("userId"));
                            loginUserInfo.qwd = CmUtils.toString(user.get("qwd"));
                            loginUserInfo.companyName = CmUtils.toString(user.get("companyName"));

                            loginInfos.add(loginUserInfo);
                        }
                    }

                    // 他の error code が含まれる場合もある
                    int errorCode = CmUtils.toInt(bodyMap.get("errorCode"), -100);
                    // Same errorCode handling as the server-URL lookup. Entries already collected
                    // are kept even when errorCode is non-zero.
                    if (errorCode != 0) {

                        retRes.errorCode = errorCode;
                        retRes.errorMessage = (String)bodyMap.get("errorMessage");
                    }
                }
            }
            else {
                // A transport or status failure copies the inner errorCode, errorMessage and HTTP
                // status onto retRes.
                retRes.errorCode = cmdRetRes.errorCode;
                retRes.errorMessage = cmdRetRes.errorMessage;
                retRes.httpStatusCode = cmdRetRes.httpStatusCode;
            }
        }
        catch (Exception e) {
            CmLog.error(e);
        }

        // Assigned after the try, so list is never null. An exception midway leaves the entries
        // collected so far.
        retRes.list = loginInfos;

        return retRes;
    }


    public static CsGetPrivateDriveHomeResponse executeGetPrivateDriveHomeWithParam(final CsGetPrivateDriveHomeParam param) {

        // Checks maintenance with the non-DC-user URL. A null response counts as not under
        // maintenance. The param is never read.
        CsGetMaintenanceInfoResponse mres = executeGetMaitenanceInfoWitParams(new CsGetMaintenanceInfoParam(false));
        if (mres != null && mres.isUnderMaintenance) {

            CsGetPrivateDriveHomeResponse res = new CsGetPrivateDriveHomeResponse();
            res.isUnderMaintenance = true;
            res.maintMessage = mres.maintMessage;
            res.errorCode = -102;
            return res;
        }

        // The GET carries no body; the fixed command identifies the home of the logged-in user.
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        Callable<CsGetPrivateDriveHomeResponse> task = new Callable<CsGetPrivateDriveHomeResponse>() {

            public CsGetPrivateDriveHomeResponse call() throws Exception {

                // The request is queued only after the maintenance check above has passed or
                // failed open.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/v3/users/login/home", method, null);
                CsGetPrivateDriveHomeResponse res = new CsGetPrivateDriveHomeResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // userId is cast to String here, unlike the toString conversion used in the
                    // login and user-info paths.
                    res.userId = (String)res.bodyMessage.get("userId");
                    res.driveId = (String)res.bodyMessage.get("driveId");
                    res.homeDir = (String)res.bodyMessage.get("homeDir");
                    res.maintenanceText = (String)res.bodyMessage.get("maintenanceText");
                }
                return res;
            }
        };

        // submit
        Future<CsGetPrivateDriveHomeResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetDriveEntryInfoResponse executeGetDriveEntryInfoWithParam(CsGetDriveEntryInfoParam param) {

        // The param is neither null-checked nor read, so a null param is accepted.
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        Callable<CsGetDriveEntryInfoResponse> task = new Callable<CsGetDriveEntryInfoResponse>() {

            public CsGetDriveEntryInfoResponse call() throws Exception {

                // Fixed command with no body.
                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/drives/entryinfo", method, null);
                CsGetDriveEntryInfoResponse res = new CsGetDriveEntryInfoResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    res.uid = (String)res.bodyMessage.get("uid");
                    res.list = (List)res.bodyMessage.get("list");
                    // urimap is cast to a raw Map, so an absent key stores null.
                    res.urimap = (Map)res.bodyMessage.get("urimap");
                }
                return res;
            }
        };

        // submit
        Future<CsGetDriveEntryInfoResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    public static CsGetClientSettingsResponse executeGetClientSettingsWithParams(CsGetClientSettingsParam getClientSettingsParam) {

        // The param must be non-null: stringify runs on the caller's thread outside the try, so a
        // null throws to the caller rather than returning null.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Serialized before queuing, as in the other pooled methods.
        final String paramString = getClientSettingsParam.stringify();

        Callable<CsGetClientSettingsResponse> task = new Callable<CsGetClientSettingsResponse>() {

            public CsGetClientSettingsResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/users2/login/getclientsettings", method, paramString);
                CsGetClientSettingsResponse res = new CsGetClientSettingsResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // The null check here matters only for a reply whose body never parsed.
                    Map<String, Object> bodyMap = res.bodyMessage;
                    if (bodyMap != null) {

                        // keyValue is read only when bodyMap is present; otherwise it keeps its
                        // default.
                        res.keyValue = (Map)bodyMap.get("keyValue");
                    }
                }
                return res;
            }
        };

        // submit
        Future<CsGetClientSettingsResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    public static CsSetClientSettingsResponse executeSetClientSettingsWithParams(CsSetClientSettingsParam setClientSettingsParam) {

        // Same precondition as the getter: a null param throws at stringify on the caller's
        // thread.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The settings to store travel entirely in this stringified body.
        final String paramString = setClientSettingsParam.stringify();

        Callable<CsSetClientSettingsResponse> task = new Callable<CsSetClientSettingsResponse>() {

            public CsSetClientSettingsResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand("/users2/login/setclientsettings", method, paramString);
                CsSetClientSettingsResponse res = new CsSetClientSettingsResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsSetClientSettingsResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsSetClientFileResponse executeSetClientFileWithParams(CsSetClientFileParam setClientFileParam) {

        // The param is captured as-is. Its fields are read only inside the task, on the pool
        // thread.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final CsSetClientFileParam param = setClientFileParam;

        Callable<CsSetClientFileResponse> task = new Callable<CsSetClientFileResponse>() {

            public CsSetClientFileResponse call() {

                // Uses the multipart overload on the shared client rather than a string body.
                CsHttpClient client = CsCloudService.m_client;
                MediaType mediaType = MediaType.parse("application/octet-stream");
                // Builds a form with a "key" text part and a "fileEntity" file part whose filename
                // is the key. The file part's content is the file at param.url, sent as
                // application/octet-stream. A null param throws here, on the pool thread, and the
                // caller gets null.
                MultipartBody fileBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", param.key)
                .addFormDataPart("fileEntity",
                        param.key,
                        RequestBody.create(new File(param.url), mediaType))
                .build();

                // Posted to a fixed command; the reply is decoded like any JSON reply.
                HttpClientResponseBean message = client.sendRequestWithMultipartFromData("/users2/login/setclientfile", method, fileBody);
                CsSetClientFileResponse res = new CsSetClientFileResponse();
                putResponseDataFromNewBean(message, res);
                return res;
            }
        };

        // submit
        Future<CsSetClientFileResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    public static CsGetClientFileResponse executeGetClientFileWithParams(CsGetClientFileParam getClientFileParam) {

        // The param must be non-null, because stringify is called before the try.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Serialized on the caller's thread.
        final String paramString = getClientFileParam.stringify();

        Callable<CsGetClientFileResponse> task = new Callable<CsGetClientFileResponse>() {

            public CsGetClientFileResponse call() {

                // The trailing true asks the client to save the reply as a download. The saved
                // location comes back in responseBodyFile.
                HttpClientResponseBean message =
                        CsCloudService.m_client.sendRequestWithCommand("/users2/login/getclientfile", method, paramString, true); // サーバーからのレスポンスをダウンロードにするフラグを立てる
                CsGetClientFileResponse res = new CsGetClientFileResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {

                    // message cannot be null here, because a null bean always decodes to errorCode
                    // -100 and skips the data override.
                    res.url = message.responseBodyFile;
                }
                return res;
            }
        };

        // submit
        Future<CsGetClientFileResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetUserNamesResponse executeGetUserNamesWithParams(CsGetUserNamesParam getUserNamesParam) {

        if (getUserNamesParam == null) {

            return null;
        }

        // Fixed command; the stringified param selects which names to fetch.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/login/company/usernames";
        final String paramString = getUserNamesParam.stringify();

        Callable<CsGetUserNamesResponse> task = new Callable<CsGetUserNamesResponse>() {

            public CsGetUserNamesResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetUserNamesResponse res = new CsGetUserNamesResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {

                    // As with users and groups elsewhere, the list is non-null on success and
                    // holds the body's maps uncopied.
                    res.users = new ArrayList<>();
                    Map<String, Object> bodyMap = res.bodyMessage;
                    if (bodyMap != null) {

                        ArrayList<Map> list = (ArrayList<Map>)bodyMap.get("users");
                        if (list != null) {

                            for (Map map : list) {

                                res.users.add(map);
                            }
                        }
                    }
                }
                return res;
            }
        };

        // submit
        Future<CsGetUserNamesResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsUpdateEntryHiddenResponse executeUpdateEntryHiddenWithParams(CsUpdateEntryHiddenParam updateEntryHiddenParam) {

        if (updateEntryHiddenParam == null) {

            return null;
        }

        // POST of the stringified param to a fixed command; only the decoded status is returned.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/drives/entryhidden";
        final String paramString = updateEntryHiddenParam.stringify();

        Callable<CsUpdateEntryHiddenResponse> task = new Callable<CsUpdateEntryHiddenResponse>() {

            public CsUpdateEntryHiddenResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsUpdateEntryHiddenResponse res = new CsUpdateEntryHiddenResponse();
                putResponseDataFromNewBean(message, res);

                if (res.errorCode == 0) {}
                return res;
            }
        };

        // submit
        Future<CsUpdateEntryHiddenResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    // / 学級 START
    public static CsCreateClassBoxResponse executeCreateClassBoxWithParams(final CsCreateClassBoxParam param) {

        // A null param returns null before anything is queued, as in the other class-box calls.
        if (param == null) {

            return null;
        }

        // The class box to create is described by the stringified param; the path is fixed.
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String commandString = "/users3/crbox/create";
        final String paramString = param.stringify();
        Callable<CsCreateClassBoxResponse> task = new Callable<CsCreateClassBoxResponse>() {

            public CsCreateClassBoxResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsCreateClassBoxResponse res = new CsCreateClassBoxResponse();
                putResponseDataFromNewBean(message, res);
                // Set Response Info
                if (res.errorCode == 0) {

                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    // On success, driveId and groupId both come from the body as Strings.
                    res.driveId = (String)bodyMap.get("driveId");
                    res.groupId = (String)bodyMap.get("groupId");
                }
                return res;
            }
        };

        // submit
        Future<CsCreateClassBoxResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsGetClassCodeResponse executeGetClassCodeWithParams(final CsGetClassCodeParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Fetches the join code for the class box named in the param.
        final String commandString = "/users3/crbox/get/joincode";
        final String paramString = param.stringify();
        Callable<CsGetClassCodeResponse> task = new Callable<CsGetClassCodeResponse>() {

            public CsGetClassCodeResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsGetClassCodeResponse res = new CsGetClassCodeResponse();
                putResponseDataFromNewBean(message, res);
                // Set Response Info
                if (res.errorCode == 0) {

                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    res.joinCode = (String)bodyMap.get("joinCode");
                    // CmUtils.toBool is given false as its fallback for joinEnabled.
                    res.joinEnabled = CmUtils.toBool(bodyMap.get("joinEnabled"), false);
                }
                return res;
            }
        };

        // submit
        Future<CsGetClassCodeResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }


    public static CsJoinClassBoxResponse executeJoinClassBoxWithParams(final CsJoinClassBoxParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Joining sends the stringified param, and on success the joined drive's id is read back.
        final String commandString = "/users3/crbox/join";
        final String paramString = param.stringify();
        Callable<CsJoinClassBoxResponse> task = new Callable<CsJoinClassBoxResponse>() {

            public CsJoinClassBoxResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsJoinClassBoxResponse res = new CsJoinClassBoxResponse();
                putResponseDataFromNewBean(message, res);
                // Set Response Info
                if (res.errorCode == 0) {

                    HashMap<String, Object> bodyMap = res.bodyMessage;
                    // driveId is cast to String, so an absent key stores null.
                    res.driveId = (String)bodyMap.get("driveId");
                }
                return res;
            }
        };

        // submit
        Future<CsJoinClassBoxResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    public static CsUpdateClassBoxResponse executeUpdateClassBoxInfoWithParams(final CsUpdateClassBoxParam param) {

        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The update carries everything in the stringified param; nothing is read from the reply
        // body.
        final String commandString = "/users3/crbox/update";
        final String paramString = param.stringify();
        Callable<CsUpdateClassBoxResponse> task = new Callable<CsUpdateClassBoxResponse>() {

            public CsUpdateClassBoxResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsUpdateClassBoxResponse res = new CsUpdateClassBoxResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsUpdateClassBoxResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }

    // / 学級 END


    // / APIログ START
    /**
     * 利用ＡＰＩ通知（デバイス→サーバ）
     */
    public static CsAddApiLogResponse executeAddApiLogWithParam(final CsAddApiLogParam param) {

        // A null param returns null, so no log entry is sent.
        if (param == null) {

            return null;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // POST of the stringified param to the API-log register command. It is queued on m_pool
        // like every other request, so it waits behind any call already in progress.
        final String commandString = "/users3/apilog/register";
        final String paramString = param.stringify();
        Callable<CsAddApiLogResponse> task = new Callable<CsAddApiLogResponse>() {

            public CsAddApiLogResponse call() throws Exception {

                HttpClientResponseBean message = CsCloudService.m_client.sendRequestWithCommand(commandString, method, paramString);
                CsAddApiLogResponse res = new CsAddApiLogResponse();
                putResponseDataFromNewBean(message, res);
                if (res.errorCode == 0) {
                }
                return res;
            }
        };

        // submit
        Future<CsAddApiLogResponse> future = m_pool.submit(task);
        // wait async process
        try {
            return future.get();
        }
        catch (Exception e) {
            CmLog.error(e);
            return null;
        }
    }
    // / APIログ END

}
