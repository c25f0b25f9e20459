/*
 * Runs a named cloud request on an AsyncTask and hands the response to a ServiceCallbacks pair:
 * one call on the worker thread, then one on the UI thread. When the response carries error code
 * 106, it refreshes the cached user info through CabinetUserManager and, if that succeeds,
 * reissues the same request with a higher retry count. Other errors and a null response go through
 * CabinetUserUtils error analysis before the UI callback. The activity held from construction is
 * passed to both the user-info refresh and the error analysis.
 */
package com.zenvitec.ui.cabinet;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

/**
 * ユーザ情報のクラウド問い合わせを行う。<br>
 * クラウド問い合わせに必要なアクティビティ（又はフラグメント）の情報を保持し、<br>
 * クラウド問い合わせ用のコンポーネントを生成する定型処理を提供する。
 *
 */
public class CloudServiceCallSupport {
	/**
	 * Activity used as the UI context for the user-info refresh and the error analysis; it is held
	 * for the lifetime of this helper.
	 */
	private FragmentActivity mActivity;

	/**
	 * クラウド問い合わせ結果を受け取るコールバック
	 *
	 */
	public interface ServiceCallbacks<RT extends CsResponseBaseAbstract>{
		/**
		 * Runs on the AsyncTask worker thread for every attempt, including ones that end with code
		 * 106 and get retried, and may receive null.
		 */
		void onPostCallInBackgroundThread(RT cloudServiceResult);
		/**
		 * Runs on the UI thread once per public call, with the final result, which may be null or
		 * carry an error code.
		 */
		void onPostCall(RT cloudServiceResult);
	}

	/**
	 * コンストラクタ
	 * @param activity
	 */
	public CloudServiceCallSupport(FragmentActivity activity) {
		mActivity = activity;
	}

	/**
	 * メソッド別のクラウド問い合わせに対応したコンポーネントを実行し、CsResponseBaseAbstractを応答する。<br>
	 * @param methodName クラウド問い合わせメソッド名
	 * @param params クラウド問い合わせパラメータ
	 * @param callbacks
	 */
	@SuppressWarnings("unchecked")
	public <PT extends CsParamBaseAbstract, RT extends CsResponseBaseAbstract> void callMethodAsyncWithLoginDialog(String methodName, PT params, ServiceCallbacks<RT> callbacks) {
		// Starts the retry chain at count 0.
		callMethodAsyncWithLoginDialog(methodName, params, callbacks, 0);
	}

	/**
	 * メソッド別のクラウド問い合わせに対応したコンポーネントを実行し、CsResponseBaseAbstractを応答する。<br>
	 * ユーザー情報不整合発生時にはユーザー情報を更新し、最大5回まで同じ問い合わせを再実行する。<br>
	 * @param methodName クラウド問い合わせメソッド名
	 * @param params クラウド問い合わせパラメータ
	 * @param callbacks 結果を受け取るコールバック
	 * @param retryCount 再実行回数
	 */
	@SuppressWarnings("unchecked")
	private <PT extends CsParamBaseAbstract, RT extends CsResponseBaseAbstract> void callMethodAsyncWithLoginDialog(final String methodName, final PT params, final ServiceCallbacks<RT> callbacks, final int retryCount) {

		AsyncTask<PT, Void, RT> task = new AsyncTask<PT, Void, RT>() {
			@Override
			protected RT doInBackground(PT... csParams) {
				CsParamBaseAbstract cpba = csParams[0];
				// Blocking call made off the UI thread; its result goes to both callbacks.
				CsResponseBaseAbstract crba = CsCloudService.executeWithAutoLoginFor(methodName, cpba);
				callbacks.onPostCallInBackgroundThread((RT)crba);
				return (RT)crba;
			}

			@Override
			protected void onPostExecute(final RT cloudServiceResult) {
				if (cloudServiceResult != null) {
					if (cloudServiceResult.errorCode == 0) {
						callbacks.onPostCall(cloudServiceResult);
					} else if (cloudServiceResult.errorCode == 106){
						// ユーザ情報更新を行う
						AsyncTask<PT, Void, RT> task = this;
						// On code 106 the UI callback waits until the refresh answers, and this
						// original 106 result is the one delivered if the refresh fails or the
						// retries run out.
						CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {

							@Override
							public void callBack(CsResponseBaseAbstract csResponse) {
								if (csResponse != null && csResponse.errorCode == 0) {
									// クラウド問い合わせを再度行う（UserInfoがずれているため）
									if (retryCount + 1 > 5) {
										// Counts 0 to 4 reissue the request, so after the first
										// call at most five reruns happen; the rerun at count 5
										// that still gets 106 delivers its result here.
										callbacks.onPostCall(cloudServiceResult);
									} else {
										task.cancel(true);
										callMethodAsyncWithLoginDialog(methodName, params, callbacks, retryCount + 1);
									}
								} else {
									callbacks.onPostCall(cloudServiceResult);
								}
							}
						}, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, mActivity);
					} else {
						// エラーレスポンスの場合
						CabinetUserUtils.analiseCabinetUserError(mActivity, cloudServiceResult);
						callbacks.onPostCall(cloudServiceResult);
					}
				} else {
					CabinetUserUtils.analiseCabinetUserError(mActivity, cloudServiceResult);
					callbacks.onPostCall(cloudServiceResult);
				}
			}
		};

		// Generic arrays cannot be created directly, so a one-element base-type array is cast to
		// PT[]; this holds because PT erases to CsParamBaseAbstract.
		PT paramsArray[] = (PT[])new CsParamBaseAbstract[1];
		paramsArray[0] = params;
		task.execute(paramsArray);
	}
}
