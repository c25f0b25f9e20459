/*
 * Shows a server-supplied license message in a label while a spinner runs. The single entry point
 * clears the label, shows the spinner, then refreshes the cached user info. Only if that refresh
 * succeeds does it request share info, or, when a simulation product id was given, fetch user info
 * and post a simulated purchase. Both branches report into one shared callback that writes the
 * message or an error text and hides the spinner. Each spinner and label change inside the
 * callbacks is posted through the UI-thread runner.
 */
package com.zenvitec.ns.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.NameValuePair;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetShareInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsSimulationPurchaseParam;
import com.zenvitec.cs.dc.response.CsGetShareInfoResponse;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;

/**
 * ProgressBar を表示して DC からライセンスメッセージを取得して label に表示する
 */
public class NsCollaboLicenseMessageMagic
{
	TextView    m_label;
	ProgressBar m_indicator;
	/**
	 * When non-null, the share-info call is replaced by a user-info call followed by a simulated
	 * purchase of this product.
	 */
	String      m_simulationProductId;

	public NsCollaboLicenseMessageMagic(TextView label, ProgressBar spinner)
	{
		m_label = label;
		m_indicator = spinner;
	}

	public NsCollaboLicenseMessageMagic(TextView label, ProgressBar spinner, String simulationProductId)
	{
		this(label, spinner);
		m_simulationProductId = simulationProductId;
	}

	/**
	 * showLoginDlg only chooses the auto-login mode of the first user-info refresh; every later
	 * request uses the non-interactive mode.
	 */
	public void getServerMessageWithShowLoginDlg(boolean showLoginDlg)
	{
		// ラベル・インジケータ初期化
		m_label .setText("");
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_indicator.setVisibility(View.VISIBLE);
			}
		});

		// Captured once as final so every nested loader is created against the activity that was
		// current when this method was called.
		final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		ICsCloudServiceExecutorCallBack updateCallBack = new ICsCloudServiceExecutorCallBack()
		{
			@Override
			public void callBack(CsResponseBaseAbstract resultBase)
			{
				// A null response or any non-zero error code, including a failed login, falls
				// through to the not-logged-in or offline message below.
				if ( resultBase != null && resultBase.errorCode == 0 )
				{
					// ログイン成功。コラボ情報を取得する。
					final ICsCloudServiceExecutorCallBack callbackForGetShareInfo = new ICsCloudServiceExecutorCallBack()
					{
						@Override
						public void callBack(final CsResponseBaseAbstract results)
						{
							// Cast as share-info even on the simulation path, because the
							// simulated purchase also reports into this callback; a null here can
							// come from a failed user-info step.
							final CsGetShareInfoResponse infoResults = (CsGetShareInfoResponse)results;
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
							{
								@Override
								public void run()
								{
									String errorString = null;

									// Success needs error code 0, a version that parses to 1.0 and
									// a result that parses to 0; versions "1" and "1.00" both pass
									// because they are compared as doubles. On success errorString
									// stays null, so a null message leaves the label blank.
									if ( infoResults != null )
									{
										// versionは数値と思って扱う
										if (   infoResults.errorCode == 0
											&& infoResults.version != null
											&& (Double.parseDouble(infoResults.version) == 1.0)
											&& (Integer.parseInt(infoResults.result) == 0))
										{
											// サーバから返されたメッセージを表示
											if(infoResults.message != null)
												m_label.setText(infoResults.message);
										}
										else if ( infoResults.isUnderMaintenance )
										{
											errorString = "\n" + results.maintMessage + "(" + results.errorCode + ")";
										}
										else
										{
											errorString = "\n" + results.errorMessage + "(" + results.errorCode + ")";
										}
									}
									else
									{
										// An empty suffix still shows the generic error text
										// below, just without a detail line.
										errorString = "";
									}

									if(errorString != null)
									{
										Resources resources = CmUtils.getApplicationContext().getResources();
										m_label.setText((resources.getString(R.string.Share_License_Msg_Error) + errorString));
									}

									// Reached on every outcome of this callback, so the spinner is
									// hidden whether a message or an error was shown.
									m_indicator.setVisibility(View.GONE);
								}
							});
						}
					};

					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							if ( m_simulationProductId == null )
							{
								// コラボ情報を取得する。
								CsGetShareInfoParam params = new CsGetShareInfoParam();
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior loginBehavior = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
								new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetShareInfoWithParams", params, loginBehavior, callbackForGetShareInfo).forceLoad();
							}
							else
							{
								// シミュレーションで課金処理を行う
								final ICsCloudServiceExecutorCallBack getUserInfoForSimulationCallBack = new ICsCloudServiceExecutorCallBack()
								{
									@Override
									public void callBack(final CsResponseBaseAbstract results)
									{
										final CsGetUserInfoResponse userResults = (CsGetUserInfoResponse) results;
										if ( userResults != null && userResults.errorCode == 0 )
										{
											final ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();

											// The key from the user-info response is sent with a
											// fixed package name and the chosen product id as the
											// purchase parameters.
											paramDic.add(new NameValuePair("key", userResults.key.toString()));
											paramDic.add(new NameValuePair("packageName", "com.zenvitec.shareanytime"));
											paramDic.add(new NameValuePair("productId", m_simulationProductId));

											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
											{
												@Override
												public void run()
												{
													// 製品購入オブジェクト作成
													CsSimulationPurchaseParam paramsForPurchase = new CsSimulationPurchaseParam(paramDic);
													CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior loginBehaviorPurchase = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
													new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeSimulationPurchaseWithParams", paramsForPurchase, loginBehaviorPurchase, callbackForGetShareInfo).forceLoad();
												}
											});
										}
										else
										{
											// Reports a user-info failure through the shared
											// callback with null, which shows the generic error
											// and hides the spinner.
											callbackForGetShareInfo.callBack(null);
										}
									}
								};

								// ユーザ情報取得
								CsGetUserInfoParam userInfoParams = new CsGetUserInfoParam();
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInfoLoginBehavior = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
								new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetUserInfoWithParams", userInfoParams, userInfoLoginBehavior, getUserInfoForSimulationCallBack).forceLoad();
							}
						}
					});
				}
				else
				{
					// ログインできなかった場合
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Picks between the not-logged-in and offline texts by checking
							// network availability at the moment of failure.
							m_label.setText(LbInAppPurchaseUtils.isNetworkAvailable() ?
									R.string.MMJID_SHARE_LICENSE_MSG_NOT_DC_LOGIN : R.string.Share_License_Msg_Offline);
							m_indicator.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		// Starts the chain; no share-info or purchase request is made until this refresh calls
		// back.
		CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(updateCallBack, showLoginDlg ? CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD : CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING, activity);
	}
}
