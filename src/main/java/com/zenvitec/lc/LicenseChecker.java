/*
 * Runs the license expiry check on a background AsyncTask, with at most one check running at a
 * time. Depending on the result it shows a toast, the key input dialog or an alert. checkLicense
 * skips the check while a cached online result is still recent, otherwise it starts the task. When
 * called off the main thread, it blocks on a lock object until the task's onPostExecute releases
 * it. The task and the lock are static fields shared by all callers and are cleared when the task
 * ends.
 */
package com.zenvitec.lc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.lc.ui.LicenseInfoDialog;
import com.zenvitec.lc.ui.LicenseKeyDialog;
import com.zenvitec.noteanytime.R;

import java.util.Calendar;
import java.util.Date;

//=====================================================================
/**
* ライセンスチェック機構
*/
public class LicenseChecker {
	/** ライセンスコードのチェックを行う場合は true */
	public static boolean ENABLE_LICENSE_CODE = true;

	/** ログ出力を有効にする場合は true */
	private static boolean LOG_DEBUG = false;

	/** ユーザーの操作待ちのためにスレッドをロックする為のキー.*/
	private static Object mLicesneCheckUserThreadLock = null;

	/** ライセンスチェックタスク */
	private static AsyncTask<Void, Void, Void> mLicenceCheckTask = null;

	/** ライセンスの最終チェック結果 */
	protected static LicenseUtil.ExpirationStatus mLastStatus = LicenseUtil.ExpirationStatus.Error;

	public interface LicenseCheckCallback {
		/** ライセンスチェック終了後のコールバック */
		void onProcess();
	}

	/**
	 * True when the calling thread runs the main Looper; checkLicense uses this to decide whether
	 * it may block.
	 */
	public static boolean isMainThread() {
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	/**
	 * ライセンスチェックタスクの停止/開始
	 * @param stop true:停止 / false:停止解除
	 */
	public static void stopLicenseChechkTask(boolean stop) {
		// With stop set to true, the calling thread waits on the task object's monitor until a
		// later call with false notifies it. Does nothing when no task exists, and swallows any
		// exception, including an interrupt.
		if(mLicenceCheckTask != null) {
			try {
				synchronized (mLicenceCheckTask) {
					if (stop) {
						mLicenceCheckTask.wait();
					} else {
						mLicenceCheckTask.notify();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 事前ライセンスチェック
	 *
	 * 　@注意: メインスレッド以外から呼び出した場合は即座に戻らずに処理完了までに待ちが入ります.
	 * 　@また呼び出す場合はクエリーメッセージ(=Dialog)を出すため, 親となる Activity を渡してください.
	 *
	 * @param context アクティビティ
	 *
	 */
	protected static void checkLicense(final Context context, final boolean showUI) {
		// Returns at once when a task is already running, and does nothing more when
		// ENABLE_LICENSE_CODE is false.
		log("checkLicense: <start>");

		if (mLicenceCheckTask != null) {
			// すでにチェック中の場合は何もしない.
			log("checkLicense: <aborted> mLicenseCheckTask != null");

			return;
		}

		// オンラインライセンスチェック.
		if (ENABLE_LICENSE_CODE) {

			final LicenseUtil license = new LicenseUtil(context);

			boolean needCheck = true;
			// Only a valid cached online result can skip the check; without one, needCheck stays
			// true.
			if (license.isOnlineLicenseCacheValid(context)) {

				Date lastcheckDate = license.getLastCheckedDateOfValidOnlineLicense(context);
				Calendar currentCal = Calendar.getInstance();
				currentCal.setTime(new Date());

				Calendar lastcheckCal = Calendar.getInstance();
				lastcheckCal.setTime(lastcheckDate);

				boolean isExpiringTerm = license.isOnlineLicenseCacheExpiring(context);

				// 前回の有効性チェックと同じ月(期限間近の場合は同じ日)であれば再チェックしない.
				if (currentCal.get(Calendar.YEAR) == lastcheckCal.get(Calendar.YEAR)
						&& currentCal.get(Calendar.MONTH) == lastcheckCal.get(Calendar.MONTH)
						&& ( !isExpiringTerm || currentCal.get(Calendar.DATE) == lastcheckCal.get(Calendar.DATE))) {
					// For example, a last check on the 3rd and a call on the 20th of the same
					// month skip the check. If the cache is near expiry, only a call on the 3rd
					// skips it, and a different month or year always checks.
					needCheck = false;
				}

			}

			// The task field is set before the task executes, so later calls see it and return
			// early.
			if (needCheck) {
				// 別スレッドとして日付チェック処理を開始する.
				mLicenceCheckTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {

						log("checkLicenseTask: <start>");

						checkLicenseTask(context, license, showUI);

						log("checkLicenseTask: <end>");

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {

						// ユーザーの操作を待っていた場合は解除する.
						if (mLicesneCheckUserThreadLock != null) {
							// Wakes the thread that checkLicense blocked when it was called off
							// the main thread.
							synchronized (mLicesneCheckUserThreadLock) {
								mLicesneCheckUserThreadLock.notify();
							}
						}

						// Both fields are cleared on the main thread once the check ends, which
						// lets the next checkLicense start a new task.
						mLicesneCheckUserThreadLock = null;

						// チェックタスクをクリア
						mLicenceCheckTask = null;
					}
				};
				// Runs on the thread pool, so it does not queue behind other AsyncTasks on the
				// serial executor.
				mLicenceCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// ユーザー処理の待ちが入る可能性があるのでロック.
				if (!isMainThread()) {
					try {
						// Off the main thread, the caller waits here until onPostExecute notifies
						// this lock. On the main thread the method returns at once, so the UI
						// keeps running.
						mLicesneCheckUserThreadLock = new Object();
						synchronized (mLicesneCheckUserThreadLock) {
							mLicesneCheckUserThreadLock.wait();
						}

					} catch (Exception e) {
					}
				}
			}
		}

		log("checkLicense: <end>");
	}

	/**
	 * 期限情報の取得
	 *
	 * 　@サービスの使用期限をチェックし, 結果に応じてライセンスキー入力ダイアログまたはメッセージを表示する.
	 *
	 * @param context アクティビティ
	 */
	public static void checkLicenseTask(final Context context, LicenseUtil license, final boolean showUI) {

		// Retries while the status is Error, and after every exception. With showUI set, each
		// retry follows an alert the user must dismiss; without it, an exception makes the method
		// return quietly.
		LicenseUtil.ExpirationStatus status = LicenseUtil.ExpirationStatus.Error;

		while(status == LicenseUtil.ExpirationStatus.Error) {
			try {
				status = license.checkExpirationDate(context);
			} catch (Exception e) {

				if (showUI) {
					// アラートを出して処理を中断する.
					showAlertDialog(context, R.string.licensekey_err_network);
				} else {
					return;
				}
			}
		}

		log("checkLicenseTask: status = " + status);

		// When activation is not possible, the three-line message is shown as a toast whatever
		// showUI is. Otherwise the key input dialog appears only when showUI is true.
		if (!license.canActivate(context)) {

			String[] message = LicenseInfoDialog.getMessage(license, status);
			if (message != null) {
				LicenseUtil.showToast(context, message[0] + "\n" + message[1] + "\n" + message[2]);
			}

		} else if (showUI) {
			// ライセンスキー入力ダイアログの表示およびアクティべーション処理.
			LicenseKeyDialog.showLicenseInputDialog(context, license, status);
		}
	}

	/**
	 * アラートを出し, 閉じられるまでチェックタスクを停止する.
	 */
	private static void showAlertDialog(final Context context, final int messageId) {
		// The dialog's button posts a resume through a Handler 100 ms later. Meanwhile the
		// checking thread blocks in stopLicenseChechkTask(true) until that resume notifies the
		// task monitor.
		LicenseUtil.showAlertDialog(context, context.getString(R.string.lisence_title_license_info),
				context.getString(messageId), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// 別スレッドからの呼び出しとなるので
				// チェック処理を解除する.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						stopLicenseChechkTask(false);
					}
				}, 100);
			}
		});

		stopLicenseChechkTask(true);
	}


	/**
	 * Writes to Logcat under the tag mmjlicense only when LOG_DEBUG is true.
	 */
	private static void log(String msg) {
		if (LOG_DEBUG) {
			Log.i("mmjlicense", msg);
		}
	}

	/**
	 * ライセンスキャッシュが正常かどうかをチェックする.
	 * 現在は常に true を返す.
	 *
	 * @param activity
	 * @return true:正常 / false:異常
	 */
	public static boolean isLicenseCacheValid(FragmentActivity activity) {
		return true;
	}
}
