/*
 * Runs the app's startup sequence, once per process. initialize keeps the activity weakly and
 * initializes the drive managers and settings. It then compares a stored "LastVersion" with 6 to
 * choose first-run setup or an update step, registers factories and prepares the upload managers.
 * Slower work runs on an AsyncTask: the collaboration-info check waits on a latch, then library
 * items, templates and background images are seeded according to their stored versions, and
 * finally resources are downloaded. isNeedToStartup and isNeedDisplayStartupActivity read the same
 * version keys and share-info flag, so callers can decide whether the startup screen is needed.
 */
package com.zenvitec.nt;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.dl.INtDownloadCanceller;
import com.zenvitec.nt.dl.NtDownloadProgressListener;
import com.zenvitec.nt.dl.NtResourceDownloadManager;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.sd.SdDriveManagerInitializer;
import com.zenvitec.sd.SdPrivateDriveManagerInitializer;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

/**
 * 事前処理管理Delegate。<br>
 * <br>
 * アプリ起動時の事前処理など。<br>
 * 
 */
public class NtStartup
{
	/**
	 * Set only by initialize; getInstance returns null until initialize has run.
	 */
	private static NtStartup _instance;

	/**
	 * Held weakly so the activity can still be collected; getActivity falls back when it has been.
	 */
	private static WeakReference<FragmentActivity> _activity;

	/**
	 * Created when the class loads and shared by isNeedToStartup and the background task.
	 */
	private static NtResourceDownloadManager mResDLMang = NtResourceDownloadManager.createInstance(true);

	// 共有情報のセットアップが必要か
	private static boolean s_needShareInfoSetup = true;

	// Return singleton instance.
	public static NtStartup getInstance()
	{
		return _instance;
	}

	/**
	 * Prefers the activity passed to initialize. If none was set or it has been collected, it uses
	 * UiCurrentActivityManager's current activity, which may itself be null.
	 */
	private static FragmentActivity getActivity()
	{
		FragmentActivity activity = null;
		if(null != _activity)
		{
			activity = _activity.get();
		}

		if(null == activity)
		{
			activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		}

		return activity;
	}

	/**
	 * アプリ起動時の事前処理。
	 */
	public static void initialize( FragmentActivity activity )
	{
		// A repeated call skips all setup and only reruns medicalCheck, so the activity from the
		// first call stays stored.
		if( null != _instance )
		{
			// 初期化済
			PmCentre.medicalCheck();
			return;
		}

		// _instance is assigned before the setup steps, so getInstance is non-null even if a later
		// step throws.
		_instance = new NtStartup();
		_activity = new WeakReference<FragmentActivity>(activity);

		// DfUtility and NtSystemSettings are initialized before onStartup reads the pen settings
		// through NtSystemSettings.getInstance().
		DfUtility.initialize( activity );
		NtSystemSettings.initialize( activity );

		_instance.onInitialize();

		// オプションの復元とアップデートチェック
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// A missing key reads as -1, which marks a first launch.
		int lastVersion = ud.getIntValue( "LastVersion", -1 );
		if( -1 == lastVersion )
		{
			// 初回起動
			if( _instance.onSetup() )
			{
				// The version is written only when onSetup reports success; otherwise the next
				// launch is treated as a first run again.
				ud.setValue( "LastVersion", 6 );
			}
		}
		else if( lastVersion < 6 )
		{
			// アップデート
			if( _instance.onUpdate(lastVersion, 6) )
			{
				// Example: a stored 5 calls onUpdate(5, 6), shows the label, then stores 6. A
				// stored value of 6 or more skips both branches.
				if(activity instanceof StartupActivity )
				{
					((StartupActivity) activity).showInfoLabelTextOnMainThread( activity.getString(R.string.Msg_First_Time_Initializing) );
				}
				ud.setValue( "LastVersion", 6 );
			}
		}

		// アプリ起動開始
		_instance.onStartup();

		// システム定型文やタイムアウトするような処理は
		// 非同期で行う。
		_instance.execCancellableTask();
	}

	/**
	 * Suspend the current application.
	 */
	public void suspend()
	{
		onSuspendOrTerminate();
	}

	/**
	 * Signal to the delegate that the app is resumed from suspension.
	 */
	public void resume()
	{
		// Each resume starts a new CancellableTask. Steps already recorded by version keys are
		// skipped inside it.
		execCancellableTask();
	}

	public static boolean isNeedToStartup()
	{
		// Returns true as soon as any stored library version differs from its expected value (4,
		// 4, 6) or resources still need downloading. A missing key reads as -1 and so always
		// counts as needing startup.
		NtUserDefaults ud = NtUserDefaults.getInstance();

		// LibraryItemVersionチェック
		if ( ud.getIntValue( "LibraryItemVersion", -1 ) != 4 )
		{
			return true;
		}

		// LibraryTemplateVersionチェック
		if ( ud.getIntValue( "LibraryTemplateVersion", -1 ) != 4 )
		{
			return true;
		}

		// LibraryBgImageVersionチェック
		if ( ud.getIntValue( "LibraryBgImageVersion", -1 ) != 6 )
		{
			return true;
		}

		// リソースダウンロード
		if( mResDLMang.needToDownload() )
		{
			return true;
		}

		return false;
	}

	public static boolean isNeedDisplayStartupActivity()
	{
		// Until setupCollaboInfo clears this flag, the startup screen is always needed.
		if( s_needShareInfoSetup )
		{
			return true;
		}

		// 起動時処理か確認
		return isNeedToStartup();
	}

	//--------ここから private--------//

	/**
	 * 初期化時に実行される。
	 */
	private void onInitialize()
	{
		// プライベートドライブマネージャ
		SdPrivateDriveManagerInitializer.doInitialize();

		// コンテナ管理システムの初期化
		SdDriveManagerInitializer.doInitialize();
	}

	/**
	 * セットアップ時に実行される。
	 */
	private boolean onSetup()
	{
		// テキスト行抽出・リロケーションシステムの初期化
		TextLineExtractorManager.initTextLineExtractorDic();

		return true;
	}

	/**
	 * 起動時に実行される。
	 */
	private void onStartup()
	{
		// ファクトリ・マップを登録
		NtFactoryMaps.registerUnitContainerExtenders();
		NtFactoryMaps.registerModelCreators();

		// ドライブ情報のチェック
		PmCentre.medicalCheck();

		NtSystemPenSettings systemPenSettings=(NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
		systemPenSettings.updateModel();

		// メディアアップロードの準備
		MediaUploadManager.SharedInstance().prepare();
		MediaUploadManager2.SharedInstance().prepare();
	}

	/**
	 * バージョンアップ時に実行される。
	 */
	private boolean onUpdate( int lastVersion, int currentVersion )
	{
		// 不要キャッシュのクリア！
		NtCompatibilityUtil.clearUncompatibleCache( NtCompatibilityUtil.CompatibleType.All );

		// テキスト行抽出・リロケーションシステムの初期化
		TextLineExtractorManager.initTextLineExtractorDic();

		return true;
	}

	//
	// ---- non-blocking task ----------------------------------------------------
	//
	/**
	 * タイムアウトするような処理など、画面遷移をロックさせたくない処理を非同期に行う。
	 * 必要に応じて UI の設定も行う。
	 */
	private void execCancellableTask()
	{
		// execute runs doInBackground off the calling thread, so initialize returns before library
		// setup and download finish.
		new CancellableTask().execute();
	}

	/**
	 * 対象ロケール一覧に "*" または指定ロケールが含まれるか。
	 */
	private static boolean checkTargetLocale( JSONArray targetLocales, String locale ) throws Exception
	{
		// An empty array returns false. Each entry is cast to String, so a non-string element
		// throws ClassCastException.
		int length = targetLocales.length();
		for( int i = 0; i < length; i++ )
		{
			String targetLocale = (String) targetLocales.get(i);
			if( targetLocale.equals("*") || targetLocale.equals(locale) )
			{
				return true;
			}
		}
		return false;
	}

	private class CancellableTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground( Void... params )
		{
			// コラボ情報のセットアップ
			if( s_needShareInfoSetup )
			{
				// Blocks this worker thread until the collaboration check calls back.
				setupCollaboInfo();
			}

			// ---- リソースの初期化 ----
			NtUserDefaults ud = NtUserDefaults.getInstance();
			// Re-evaluated here. When it is false the task ends without navigating itself, though
			// setupCollaboInfo may already have posted startMainActivity.
			if( isNeedToStartup() )
			{
				final FragmentActivity activity = getActivity();
				final boolean isStartupActivity = ( activity instanceof StartupActivity );
				if( isStartupActivity )
				{
					((StartupActivity) activity).showInfoLabelTextOnMainThread( activity.getString(R.string.Msg_First_Time_Initializing) );
				}

				// LibraryItemVersionチェック
				int libraryVersion = ud.getIntValue( "LibraryItemVersion", -1 );
				// The argument tells the manager whether an earlier version existed: -1 passes
				// false, 3 passes true.
				if ( libraryVersion != 4 )
				{
					// ライブラリを初期化
					if( LbLibraryItemManager.getInstance().setupSystemItem( libraryVersion != -1 ) )
					{
						// Stored only on success, so a failed setup is retried on a later run.
						ud.setValue( "LibraryItemVersion", 4 );

						CmLog.info("LbLibraryItemManager#setupSystemItem Completed.");
					}
				}
				// Checked between steps. Completed steps have already stored their versions, so a
				// later run resumes at the first unrecorded one.
				if( isCancelled() )
				{
					return null;
				}

				// LibraryTemplateVersionチェック
				int libraryTemplateVersion = ud.getIntValue( "LibraryTemplateVersion", -1 );
				if ( libraryTemplateVersion != 4 )
				{
					if( LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate( libraryTemplateVersion != -1 ) )
					{
						ud.setValue( "LibraryTemplateVersion", 4 );

						CmLog.info("LbLibrarySheetTemplateManager#setupSystemSheetTemplate Completed.");
					}
				}
				if( isCancelled() )
				{
					return null;
				}

				// LibraryBgImageVersionチェック
				int libraryBgImageVersion = ud.getIntValue( "LibraryBgImageVersion", -1 );
				if ( libraryBgImageVersion != 6 )
				{
					// ライブラリを初期化
					if( LbLibraryBgImageManager.getInstance().setupSystemItem( libraryBgImageVersion != -1 ) )
					{
						ud.setValue( "LibraryBgImageVersion", 6 );

						CmLog.info("LbLibraryBgImageManager#setupSystemItem Completed.");
					}
				}
				if( isCancelled() )
				{
					return null;
				}

				// ---- リソースのダウンロード ----
				if( mResDLMang.needToDownload() )
				{
					// ダウンロードする
					mResDLMang.setCanceller( new INtDownloadCanceller() {

						@Override
						public boolean isCancelled()
						{
							return CancellableTask.this.isCancelled();
						}
					} )
					.setListener( NtDownloadProgressListener.createInstance(activity) )
					.download();

					// Navigation is requested here only after a download, and it is posted to the
					// UI thread because this code runs on the background thread.
					if( isStartupActivity )
					{
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								((StartupActivity) activity).startMainActivity();
							}
						});
					}
				}
			}
			return null;
		}
	}

	//
	// ---- others ----------------------------------------------------
	//
	private void onSuspendOrTerminate()
	{
		// TODO 現状何もしない。
	}

	void setupCollaboInfo()
	{
		CmLog.debug("NtStartup:setupCollaboInfo");

		// A count of 1 lets the callback's single countDown release the await.
		final CountDownLatch latch = new CountDownLatch(1);

		NsCollaboCommand.checkCollaboInfoWithAfterAction( new INsCollaboAction()
		{
			@Override
			public void action( boolean isCancelled )
			{
				latch.countDown();
			}
		}, getActivity() );

		// 完了を待つ
		try
		{
			// Returns once the callback runs, whatever its isCancelled argument is.
			latch.await();
		}
		catch (InterruptedException e)
		{
			CmLog.error(e, "NtStartup:setupCollaboInfo error.");
		}
		// Cleared even after an interrupt, so later isNeedDisplayStartupActivity calls depend only
		// on isNeedToStartup.
		s_needShareInfoSetup = false;

		try
		{
			CmTaskManager.getInstance().runOnUIThread(new Runnable()
			{
				public void run()
				{
					// The activity is looked up when the runnable runs rather than captured
					// earlier, so the current one is used.
					FragmentActivity activity = getActivity();
					if( activity instanceof StartupActivity )
					{
						((StartupActivity) activity).startMainActivity();
					}
				}
			});
		}
		catch(Exception e)
		{
			CmLog.error(e, "NtStartup#StartupActivity startMainActivity Failed.");
		}
	}

	/**
	 * Synchronized and static, so concurrent calls never interleave the delete-then-mkdir sequence
	 * below.
	 */
	private static synchronized File createTempDirectory( String prefix )
	{
		File tmpDir;
		try
		{
			// createTempFile reserves a unique name in the temporary data directory. That file is
			// then deleted and a directory with the same name is created; null is returned on any
			// failure.
			tmpDir = File.createTempFile( prefix, "", CmUtils.getTemporaryDataDirectory() );

			// 作成された一時ファイルを削除し、同名のディレクトリを作成する
			try {
				CmUtils.deleteDirOrFile( tmpDir );
			} catch ( Exception e ) {}

			// mkdir returns false if the path already exists or cannot be made, and null is
			// returned in that case.
			if ( !tmpDir.mkdir() )
			{
				CmLog.warn( "cannot create temporary directory.");
				return null;
			}
		}
		catch ( Exception e )
		{
			CmLog.warn( "failed to create temporary directory. : " + e.toString() );
			return null;
		}

		return tmpDir;
	}

	/**
	 * Private, so initialize is the only place an instance is created.
	 */
	private NtStartup()
	{
	}
}
