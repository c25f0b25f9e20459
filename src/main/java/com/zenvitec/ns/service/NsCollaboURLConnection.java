/*
 * Base class for one HTTP request to the lobby server over OkHttp. A subclass's sendRequest builds
 * the request and calls postRequest or getRequest. These go through executeRequest, which records
 * the status code, reason phrase, MIME type and body (or a temp file in download mode) in the
 * public fields. The response* helpers then check the status and turn failures into
 * NsCollaboServiceException. connectionCancel may be called from another thread; m_callLock guards
 * the cancel flag and the active Call so that a cancel either stops the running call or blocks any
 * later send.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.network.NwHttpClient;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * コラボ ロビー（共有）サーバへの HTTP リクエスト一件．
 *
 * サブクラスは sendRequest でリクエストを組み立てて postRequest / getRequest で送る。
 * 呼び出し側は responseJsonFromRequest / responseStringFromRequest / downloadFileFromRequest で
 * 送信と応答の受け取りをまとめて行う。通信エラーは NsCollaboServiceException（状態コード 0）になる。
 ******************************************************************/
public abstract class NsCollaboURLConnection {
	/** このリクエストを出したタスク（無い場合は null） */
	protected NsCollaboBgTaskBase m_bgTask;

	/** HTTP の状態コード．応答が無ければ 0 */
	public int m_statusCode;
	/** HTTP の状態の説明 */
	public String m_responseReasonPhrase;
	/** 応答の MIME タイプ（"type/subtype"、パラメータなし） */
	public String m_mimeType;
	/** 応答の本体（ダウンロードモードでは null） */
	public ByteData m_responseData;

	/** true にすると応答の本体をファイル（m_downloadFile）に書き出す */
	protected boolean m_downloadMode;
	/** ダウンロードモードで書き出したファイル */
	protected File m_downloadFile;

	/**
	 * Guards m_httpCall and m_cancelled, which are shared between the sending thread and
	 * connectionCancel.
	 */
	private final Object m_callLock = new Object();
	private Call m_httpCall;
	private boolean m_cancelled;

	public NsCollaboURLConnection(NsCollaboBgTaskBase bgTask) {
		m_bgTask = bgTask;
		m_statusCode = 0;
		m_downloadMode = false;
	}

	/**
	 * リクエストを組み立てて送ります．必要な値が足りないなどで送らなかった場合は false。
	 * サブクラスが上書きします。この基底クラスは何も送りません。
	 ************************************************************/
	public boolean sendRequest() {
		return false;
	}

	// ==============================================
	// URL
	// ==============================================

	/** サーバの URL（末尾は "/"） */
	public static String serverURLBase() {
		// The build option is read in a try block because it may throw. Any failure, null or empty
		// value falls back to the root URL, and a trailing slash is added when missing.
		String base = null;
		try {
			base = ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE();
		} catch (Throwable e) {
			CmLog.warn("[NsCollaboURLConnection] no REST host: %s", e.getMessage());
		}
		if (base == null || base.length() == 0) {
			base = ModelInfo.BuildOptions.DIGITAL_CABINET_URL_ROOT;
		}
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		return base;
	}

	/** ロビーのサーブレットの URL．先頭の "/" はあってもなくてもよい。 */
	public static String baseURL(String urlPath) {
		String path = urlPath;
		// Only one leading slash is removed, so a path given as "//x" still leaves one slash after
		// the base.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return serverURLBase() + path;
	}

	/** mmjeditor2 配下（"mmjeditor2/..." で渡す）のサーブレットの URL． */
	public static String baseURLForMMJEditor2(String urlPath) {
		// Builds the URL exactly as baseURL does; the path is expected to already start with the
		// mmjeditor2 segment.
		return baseURL(urlPath);
	}

	// ==============================================
	// パラメータ
	// ==============================================

	/**
	 * JSON の文字列値の中に入れられるようにエスケープします（" \ と制御文字）．null は空文字。
	 ************************************************************/
	public static String encodeJsonValue(String value) {
		if (value == null) {
			return "";
		}
		// The buffer is sized with a small margin because escaping can only lengthen the text.
		StringBuilder builder = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				builder.append("\\\"");
				break;
			case '\\':
				builder.append("\\\\");
				break;
			case '\n':
				builder.append("\\n");
				break;
			case '\r':
				builder.append("\\r");
				break;
			case '\t':
				builder.append("\\t");
				break;
			default:
				if (c < 0x20) {
					builder.append(String.format("\\u%04x", (int) c));
				} else {
					builder.append(c);
				}
				break;
			}
		}
		return builder.toString();
	}

	/**
	 * キャビネットユーザの認証情報（authInfo パート）を作ります．qwd があれば password より優先。
	 * デバイス情報や必要な値が無ければエラーを記録して null を返します。
	 ************************************************************/
	protected RequestBody createAuthInfoParam(String companyId, String email, String password, String qwd) {
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		// Checked first, so a device that is not ready always yields null, whatever the other
		// arguments are.
		if (!deviceInfo.valid()) {
			CmLog.error("[NsCollaboURLConnection] createAuthInfoParam: device info is not ready.");
			return null;
		}
		if (companyId == null || email == null || (password == null && qwd == null)) {
			CmLog.error("[NsCollaboURLConnection] createAuthInfoParam: missing parameter (companyId=%s, email=%s).", companyId, email);
			return null;
		}
		// A LinkedHashMap keeps the keys in insertion order, so the JSON fields appear in the
		// order they are put here.
		Map<String, Object> auth = new LinkedHashMap<String, Object>();
		auth.put("deviceID", deviceInfo.getDeviceId());
		auth.put("deviceCode", deviceInfo.getDeviceCode());
		auth.put("authType", "cabinet");
		auth.put("userID", email);
		// When both are given only qwd is sent; password is dropped.
		if (qwd != null) {
			auth.put("qwd", qwd);
		} else {
			auth.put("userPassword", password);
		}
		auth.put("productName", ModelInfo.BuildOptions.BUILD_PRODUCT_NAME);
		auth.put("productVersion", ModelInfo.getProductVersion());
		auth.put("locale", NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale()));
		auth.put("companyID", companyId);
		Object json;
		try {
			json = CmJson.createJsonValue(auth);
		} catch (Exception e) {
			CmLog.error(e, "NsCollaboURLConnection.createAuthInfoParam");
			return null;
		}
		if (json == null) {
			return null;
		}
		return RequestBody.create(json.toString(), MediaType.get("application/json"));
	}

	// ==============================================
	// 送信
	// ==============================================

	/** POST で送ります．body が null なら空の本体。 */
	protected boolean postRequest(String url, RequestBody body) {
		if (body == null) {
			// A zero-length body with no media type stands in for null, because OkHttp's post
			// needs a body.
			body = RequestBody.create(new byte[0], null);
		}
		CmLog.debug("[NsCollaboURLConnection] POST %s", url);
		return executeRequest(new Request.Builder().url(url).post(body).build());
	}

	/** GET で送ります． */
	protected boolean getRequest(String url) {
		CmLog.debug("[NsCollaboURLConnection] GET %s", url);
		return executeRequest(new Request.Builder().url(url).get().build());
	}

	private boolean executeRequest(Request request) {
		Call call;
		// The cancel check and the publishing of the new Call happen under one lock, so
		// connectionCancel either sees this call and cancels it, or sets the flag before it
		// starts, in which case this throws at once.
		synchronized (m_callLock) {
			if (m_cancelled) {
				throw new NsCollaboServiceException(0, "0", "cancelled.");
			}
			call = NwHttpClient.getClient().newCall(request);
			m_httpCall = call;
		}
		// Results from any earlier request on this object are reset before executing, so a failure
		// never leaves stale status or data behind.
		m_statusCode = 0;
		m_responseReasonPhrase = null;
		m_mimeType = null;
		m_responseData = null;
		m_downloadFile = null;
		Response response = null;
		// Returns true for any HTTP status, including 4xx and 5xx. Only an IOException counts as
		// failure, and the response* methods check m_statusCode.
		try {
			response = call.execute();
			m_statusCode = response.code();
			m_responseReasonPhrase = response.message();
			ResponseBody body = response.body();
			if (body != null) {
				MediaType contentType = body.contentType();
				if (contentType != null) {
					// Keeps only type/subtype; charset and other parameters are dropped, so
					// "application/json; charset=utf-8" is stored as "application/json".
					m_mimeType = contentType.type() + "/" + contentType.subtype();
				}
				if (m_downloadMode) {
					m_downloadFile = writeToTempFile(body.byteStream());
				} else {
					m_responseData = new ByteData(body.bytes());
				}
			} else if (!m_downloadMode) {
				m_responseData = new ByteData(new byte[0]);
			}
			return true;
		} catch (IOException e) {
			boolean cancelled;
			// A call cancelled through connectionCancel ends here with an IOException. The flag is
			// reread under the lock so that the exception message says "cancelled." rather than
			// the transport error.
			synchronized (m_callLock) {
				cancelled = m_cancelled;
			}
			CmLog.error(e, "[NsCollaboURLConnection] request failed: %s", request.url());
			throw new NsCollaboServiceException(0, "0", cancelled ? "cancelled." : e.getMessage(), e);
		} finally {
			// Closing the response releases the connection even when reading the body failed, and
			// clearing m_httpCall stops a later cancel from touching a finished call.
			if (response != null) {
				response.close();
			}
			synchronized (m_callLock) {
				m_httpCall = null;
			}
		}
	}

	private File writeToTempFile(InputStream in) throws IOException {
		File dir = CmUtils.getApplicationContext().getCacheDir();
		// The temp file is created in the application cache directory with a unique name. The
		// caller owns it and must delete it when done.
		File file = File.createTempFile("nscollabo", ".download", dir);
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// A partial file is removed when copying fails, so no half-written download is left in
			// the cache.
			file.delete();
			throw e;
		}
		return file;
	}

	/**
	 * 送信中のリクエストを中止します．以後このリクエストは送れません。
	 ************************************************************/
	public void connectionCancel() {
		Call call;
		synchronized (m_callLock) {
			// The flag is set before the call is read, so a send that has not reached
			// executeRequest yet will see it and throw instead of starting.
			m_cancelled = true;
			call = m_httpCall;
		}
		if (call != null) {
			try {
				call.cancel();
			} catch (Exception e) {
				CmLog.error(e, "[NsCollaboURLConnection] cancel failed.");
			}
		}
	}

	public boolean isCancelled() {
		synchronized (m_callLock) {
			return m_cancelled;
		}
	}

	// ==============================================
	// 応答
	// ==============================================

	/**
	 * 送信して応答の JSON を返します．送らなかった場合は null。
	 * 2xx 以外や JSON でない応答は NsCollaboServiceException。
	 ************************************************************/
	public Map<String, Object> responseJsonFromRequest() {
		// sendRequest does the network work synchronously here, so this blocks the calling thread
		// until the response arrives.
		if (!sendRequest()) {
			return null;
		}
		return NsCollaboServiceUtil.parseResponseJson(this);
	}

	/**
	 * 送信して応答の本体を文字列（UTF-8）で返します．送らなかった場合は null。
	 * 2xx 以外は NsCollaboServiceException。
	 ************************************************************/
	public String responseStringFromRequest() {
		if (!sendRequest()) {
			return null;
		}
		if (!NsCollaboServiceUtil.isSuccessStatusCode(m_statusCode)) {
			// エラーの応答はエラーコードを読んで例外にする（必ず throw する）
			NsCollaboServiceUtil.parseResponseJson(this);
		}
		if (m_responseData == null) {
			return "";
		}
		// Decodes exactly getLength() bytes as UTF-8, so any spare capacity in the ByteData array
		// is ignored.
		return new String(m_responseData.getByteArray(), 0, m_responseData.getLength(), StandardCharsets.UTF_8);
	}

	/**
	 * 送信して応答の本体をファイルに書き出して返します．送らなかった場合は null。
	 * 2xx 以外はファイルを消して NsCollaboServiceException（m_statusCode はそのまま）。
	 ************************************************************/
	public File downloadFileFromRequest() {
		// Download mode must be set before sendRequest so that executeRequest writes the body to a
		// file instead of holding it in memory.
		m_downloadMode = true;
		if (!sendRequest()) {
			return null;
		}
		// A body written for an error status is deleted, and the exception carries the HTTP status
		// and reason phrase with error code "0".
		if (!NsCollaboServiceUtil.isSuccessStatusCode(m_statusCode)) {
			if (m_downloadFile != null) {
				m_downloadFile.delete();
				m_downloadFile = null;
			}
			throw new NsCollaboServiceException(m_statusCode, "0", m_responseReasonPhrase);
		}
		return m_downloadFile;
	}
}
