/*
 * Downloads the sample note into a fresh temporary directory and shows its progress, either inline
 * in the activity's own startup views or in a progress dialog, then reports the outcome.
 * performDownload schedules the progress UI on the UI thread and waits for NtSysInfoManager to
 * settle. It then reads the download URL and calls doDownload, which hands this object or the
 * dialog to LbDownloadUtil as the progress sink. The progress fields are shared between the UI
 * runnables and the ILbDownloadUtilProgress callbacks, and the finally block clears them, after
 * which the inline callbacks do nothing. Messages go through showMsg, which drops a message while
 * an earlier one is still shown.
 */
package com.zenvitec.nt;

import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDownloadProgress;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

//サンプルノートダウンロード管理
public class NtDownloadManagerForSample implements LbDownloadUtil.ILbDownloadUtilProgress {
	/**
	 * File name the download is saved under, inside the temporary directory made for each run.
	 */
	static final String DOWNLOAD_TEMP_FILE			= "download_sample";
	/**
	 * Prefix passed to File.createTempFile, so each run gets a uniquely named directory under
	 * CmUtils.getTemporaryDataDirectory().
	 */
	static final String DOWNLOAD_TEMP_DIR			= "sample_dl";
	
	/**
	 * Held weakly so this manager does not keep the activity alive; getActivity falls back when it
	 * is unset or cleared.
	 */
	WeakReference<FragmentActivity> 				m_activity;				//起動時のアクティビティ
	
	/**
	 * Set only for dialog-style downloads, and cleared when the dialog is dismissed.
	 */
	UiDownloadProgress								m_downloadProgressDlg;	//ダウンロードプログレスダイアログ
	/**
	 * Set only for startup-style downloads; while it is non-null, setProgress and
	 * setProgressBarIndeterminate drive it.
	 */
	ProgressBar										m_progressBar;			//プログレスバー
	/**
	 * Startup-style cancel button; setCancelableTask wires it to the running task only while this
	 * is non-null.
	 */
	UiButtonHeader									m_cancelBtn;			//キャンセルボタン

	//起動時のアクティビティを設定する
	public void setStartupActivity(FragmentActivity act) {
		m_activity	= new WeakReference<FragmentActivity>(act);
	}

	//起動時のアクティビティを取得する
	//(設定されていない場合は現在のアクティビティを取得)
	public FragmentActivity getActivity() {
		// If setStartupActivity was never called, or the activity has been collected, the
		// currently tracked activity is used instead.
		FragmentActivity	activity	= (m_activity != null) ? m_activity.get() : null;
			
		return ((activity == null) ? UiCurrentActivityManager.getInstance().getCurrentActivity() : activity);
	}
	
	//起動時に呼び出されるダウンロード処理
	public boolean sampleNoteDownloadOnStartup() {
		// Startup flow: progress is shown inline in the activity's own views, with no completion
		// message.
		return performDownload(false, false, true);
	}

	//ユーザ操作で呼び出されるダウンロード処理
	public boolean sampleNoteDownloadOnUserOperation() {
		// User flow: a progress dialog, and a completion message on success.
		return performDownload(true, true, false);
	}

	//ダウンロード処理の実行
	private boolean performDownload(boolean showCheckMsg, boolean showResultMsg, boolean isStartupStyle) {
		// Resolved once here; the UI runnables below keep using this activity even if the current
		// one changes later.
		FragmentActivity	act		= getActivity();
		final FragmentManager	fm		= act.getSupportFragmentManager();
		final Resources		resources	= act.getResources();

		//ダウンロードのダイアログ表示処理(+サンプルノート有効情報更新)
		//ダウンロード可能か確認
		
		try {
			//ダウンロード中ダイアログを表示
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Startup style reuses the activity's progress views: it hides the ring and
					// shows the determinate bar and the cancel button. These fields are set on the
					// UI thread, independently of the download that follows.
					if (isStartupStyle) {
						((ProgressBar)act.findViewById(R.id.progressRing)).setVisibility(View.GONE);
						((TextView)act.findViewById(R.id.progressText)).setText(R.string.Now_Downloading);
						m_progressBar	= ((ProgressBar)act.findViewById(R.id.progressBar));
						m_progressBar.setVisibility(View.VISIBLE);
						m_cancelBtn		= (UiButtonHeader)act.findViewById(R.id.progressCancelButton);
						m_cancelBtn.setVisibility(View.VISIBLE);
					} else {
						m_downloadProgressDlg	= new UiDownloadProgress();
						// The dialog cannot be dismissed by back press or outside touch; it is
						// closed only in the finally block below.
						m_downloadProgressDlg.setCancelable(false);
						m_downloadProgressDlg.show(fm, "Download_Progress");
					}
				}
			});
		} catch(final Exception e) {
			// If the progress UI cannot even be scheduled, nothing is downloaded.
			CmLog.error(e,"[NtDownloadmanagerForSample] performDownload Failed.");
			return false;
		}
		
		String err = null;
		boolean	cancelled	= false;
		File		tmpDir	= null;

		// Every return inside this try still runs the finally block, including the offline and
		// missing-URL exits, so the UI is restored and the temporary directory removed.
		try {
			/* システム状態監視処理開始 */
			NtSysInfoManager.updateStateAsync();

			/* システムの状態が確定するまでウエイトする */
			while(NtSysInfoManager.GetState() == 0)
			{
				// Blocks the calling thread, polling every 500 ms until the state is no longer 0.
				try{Thread.sleep(500);}catch(InterruptedException e) {}
			}
			// オフラインの場合は中止
			if (NtSysInfoManager.GetState() == 3) {
				// State 3 is reported to the user as offline, and no download is attempted.
				showMsg(resources.getString(R.string.Sample_Note_Msg_Offline));
				return false;
			}
			
			// A missing or empty URL ends the run with false and no message.
			String	downloadUrl	= NtSysInfoManager.GetStringData("sample_note");	
			if (downloadUrl != null && downloadUrl.length()>0) {
				// ダウンロード
				Map<String, Object>	retMap	= doDownload(downloadUrl);

				if (retMap != null) {
					// Taken before anything else can fail, so the finally block can delete the
					// directory.
					tmpDir	= (File)retMap.get("tempDir");

					try {
						// The transfer has ended by now, so the cancel button is hidden and the
						// bar turns indeterminate until the finally block removes it; a failure
						// here only skips this visual step.
						CmTaskManager.getInstance().runOnUIThread(new Runnable() {
							@Override
							public void run() {
								//キャンセルボタンを押せないようにする
								if (m_cancelBtn != null) {
									m_cancelBtn.setVisibility(View.INVISIBLE);
								}

								//プログレスバーのプログレスの更新方法をUnknownにする
								if (m_progressBar != null) {
									m_progressBar.setIndeterminate(true);
								}

								if (m_downloadProgressDlg != null) {
									m_downloadProgressDlg.setCancelButtonVisibility(View.INVISIBLE);
									m_downloadProgressDlg.setProgressBarIndeterminate(true);
								}
							}
						});
					} catch (final Exception e) {}

					err	= (String)retMap.get("errorMessage");
					// A map with neither an error message nor a file means the download was
					// cancelled.
					cancelled	= (err == null && retMap.get("file") == null);

					if (err != null) {
						// An empty message gets the generic failure text. Otherwise the text goes
						// into a template whose %@ placeholder is rewritten to %s for
						// String.format, so an error "timeout" fills that slot.
						if (err.length() == 0) {
							err	= resources.getString(R.string.Sample_Note_Msg_Download_Failed);
						}
						else {
							err	= String.format(resources.getString(R.string.Sample_Note_Msg_Download_Failed_With_Error).replace("%@","%s"), err);
						}
					}
				} else {
					// doDownload returns null only when the temporary directory could not be
					// created.
					return false;
				}
			} else {
				return false;
			}
		} finally {
			try {
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						// Puts the startup views back to the initializing text and spinning ring
						// and drops the field references, so later progress callbacks become
						// no-ops.
						if (isStartupStyle) {
							((TextView)act.findViewById(R.id.progressText)).setText(R.string.Msg_First_Time_Initializing);
							((ProgressBar)act.findViewById(R.id.progressRing)).setVisibility(View.VISIBLE);
							
							if (m_progressBar != null) {
								m_progressBar.setVisibility(View.GONE);
								m_progressBar	= null;
							}
							if (m_cancelBtn != null) {
								m_cancelBtn.setVisibility(View.GONE);
								m_cancelBtn	= null;
							}
						} else {
							// Dialog style just dismisses and forgets the dialog.
							if (m_downloadProgressDlg != null) {
								m_downloadProgressDlg.dismiss();
								m_downloadProgressDlg	= null;
							}
						}
					}
				});
			} catch (final Exception e) {
				CmLog.error(e,"[NtDownloadmanagerForSample] performDownload Failed.");
			}

			//一時フォルダは不要なので削除
			if (tmpDir != null) {
				// Removes the directory and the file downloaded into it, whether or not the
				// download succeeded.
				CmUtils.deleteDirOrFile(tmpDir);
			}
		}
		
		//エラーメッセージを表示
		if (err != null) {
			// showMsg is reached only after the finally block has scheduled the UI teardown.
			showMsg(err);
			return false;
		}
		
		if (cancelled) {
			// Cancellation returns false with no message.
			return false;
		}
		
		if (showResultMsg) {
			showMsg(resources.getString(R.string.Download_Msg_Completed));
		}
		// True only when a file was downloaded, with no error and no cancel.
		return true;
	}

	//サンプルノートを一時フォルダにダウンロードする
	public Map<String, Object>	doDownload(String url) {
		// Returns null only when no temporary directory can be made. Otherwise the map always
		// holds tempDir, plus errorMessage on failure or file on success, never both.
		File	tempDir	= createTempDirectory();

		if (tempDir == null) {
			return null;
		}
		
		Map<String, Object>	retMap	= new HashMap<String, Object>();

		retMap.put("tempDir", tempDir);

		try {
			File	dlFile		= new File(tempDir, DOWNLOAD_TEMP_FILE);
			// Progress goes to the dialog when one exists, otherwise to this object's inline bar
			// callbacks.
			Map<String, Object>	result	= LbDownloadUtil.downloadWithProgressDialog(url, dlFile, (m_downloadProgressDlg != null) ? m_downloadProgressDlg : this);

			// A null result is a cancel: the map carries only tempDir, so the caller ends with
			// false and no message.
			if (result == null) {
				CmLog.error("Download Cancel");
				// キャンセル時はエラーメッセージは無し
				return retMap;
			}

			// An error result stores its message, or an empty string when none is given, so the
			// caller sees a failure rather than a cancel.
			if ((Boolean)result.get("error")) {
				CmLog.error("Download Error");
				
				String	errorMessage	= (String)result.get("errorMessage");
				retMap.put("errorMessage", (errorMessage != null) ? errorMessage : "");
				return retMap;
			}

			retMap.put("file", dlFile);
		} catch(final Exception e) {
			CmLog.error(e,"Download Error");
			// getMessage may be null, which the caller then treats like a cancel.
			retMap.put("errorMessage", e.getMessage());
			return retMap;
		}
		
  		return retMap;
	}

	//エラーメッセージのダイアログ表示
	void showMsg(final String msg) {
		//ダウンロード完了後のアラートメッセージを表示
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// The activity is looked up when the runnable runs, not when showMsg is
					// called.
					FragmentActivity	activity	= getActivity();							//アクティビティ取得
					FragmentManager		fm			= activity.getSupportFragmentManager();		//フラグメントマネージャ取得
					Resources			resources	= activity.getResources();					//リソース取得
					
					// If a dialog is already showing under this tag, the new message is dropped,
					// not queued.
					if (fm.findFragmentByTag("NtDownloadManagerForSample#showMsg") != null) {
						return;
					}
					AlertDialog.Builder alert	= CmUtils.createAlertDialog(activity);

					alert.setTitle(resources.getString(R.string.Sample_Note_Title_Download));
					alert.setMessage(msg);
					alert.setPositiveButton(resources.getString(R.string.Msg_OK), null);
					UiAlertDialog dialog = new UiAlertDialog(alert);
					dialog.show(fm, "NtDownloadManagerForSample#showMsg");
				}
			});
		} catch(Exception e) {
			CmLog.error(e,"[NtDownloadManagerForSample] showMsg Error.");
		}
	}
	
	//一時フォルダ生成
	private static File	createTempDirectory() {
		try {
			// createTempFile reserves a unique name; the file is then deleted and a directory is
			// made at the same path.
			File	dir	= File.createTempFile(DOWNLOAD_TEMP_DIR, "", CmUtils.getTemporaryDataDirectory());

			try {
				CmUtils.deleteDirOrFile(dir);
			} catch (final Exception e) {}

			// If mkdir fails, the caller gets null and performDownload returns false.
			if (!dir.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
				return null;
			}

			return dir;
		} catch (final Exception e) {
			CmLog.warn("failed to create temporary directory. : " + e.toString());
			return null;
		}
	}

	//指定した非同期タスクを、このプログレスを使って制御可能にする
	@Override
	public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
		// When a dialog exists, doDownload passes the dialog instead of this object, so this
		// wiring applies to startup style.
		if (m_cancelBtn != null) {
			//キャンセルボタンが押された時にtaskに対してキャンセルを行う
			m_cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					task.cancel(true);
				}
			});
		}
	}

	//ダウンロードの進捗を設定する
	@Override
	public void setProgress(int max, int diff) {
		// max is set again on each call while diff accumulates: with max 1000 and diffs of 200 and
		// 300, the bar ends at 500 of 1000.
		if (m_progressBar != null) {
			//分母を設定
			m_progressBar.setMax(max);

			//分子を設定
			m_progressBar.incrementProgressBy(diff);
		}
	}

	//ダウンロードプログレスの進捗方法を設定する
	@Override
	public void setProgressBarIndeterminate(boolean indeterminate) {
		if (m_progressBar != null) {
			//indeterminate(確定的/不確定)を切り替える
			m_progressBar.setIndeterminate(indeterminate);
		}
	}
}
