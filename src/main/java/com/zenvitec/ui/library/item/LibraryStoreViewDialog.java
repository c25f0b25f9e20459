/*
 * Shows the store as a dialog with a license button in its header and one store page below it, and
 * relays store actions to an outer handler. The caller must set the handler and page data array
 * before the dialog is shown, because the page is built from the first array entry and most
 * callbacks forward to the handler. The page is built only when the content layout first gains
 * window focus, so it receives the layout's measured width and height. Library actions that have
 * no meaning in the store, such as bookmarks, deletion and arrangement mode, do nothing, and a
 * purchase either goes ahead after closing the dialogs or first asks the user to confirm or sign
 * in.
 */
package com.zenvitec.ui.library.item;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.List;
import java.util.Map;

public class LibraryStoreViewDialog extends UiDialog implements LibraryPageView.ILibraryPageViewHandler, LibraryStorePageView.ILibraryStorePageViewHandler {
	
	/**
	 * Outer handler that receives page appends, navigation, part selection and downloads; it must
	 * be set before any of those callbacks arrive.
	 */
	LibraryStorePageView.ILibraryStorePageViewHandler m_handler;
	List<Object> m_storePageDataArray;
	/**
	 * Id given to the license button so that the content layout can be placed below it.
	 */
	static final int HEADER_ID = 100;
	RelativeLayout m_dlgLayout;
	protected LinearLayout m_mainContent;
	
	public void setStorePageViewHandler(LibraryStorePageView.ILibraryStorePageViewHandler storePageViewHandler) {
		this.m_handler = storePageViewHandler;
	}
	
	public void setStorePageDataArray(List<Object> storePageDataArray) {
		this.m_storePageDataArray = storePageDataArray;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These base dialog fields are assigned before super.onCreateDialog is called.
		mViewId = R.layout.dialog_libraryview;
		mTitleId = R.string.LibraryLabelToShowcase;
		mDone = false;
		mCancel = false;
		mBack = true;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// When the dialog is recreated from saved state, the header and content are not built
		// again and the base dialog is returned as it is.
		if (savedInstanceState != null) { 
			return dialog;
		}
		
		final FragmentActivity context = getActivity();

		m_dlgLayout = (RelativeLayout)dialog.findViewById(R.id.body);		
		// Tablets get 25 dp side padding and 16 dp bottom padding; phones keep the layout's own
		// padding.
		if (CmUtils.isTabletSize(getActivity())) {
			int paddingDip = 25;
			int padding = (int) CmUtils.dipToPx(paddingDip);
			m_dlgLayout.setPadding(padding, 0, padding, (int) CmUtils.dipToPx(16));
		}
		
		// set cc button
		ImageButton ccBtn = new ImageButton(context);
		ccBtn.setId(HEADER_ID);
		ccBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				LibraryStoreViewDialog.this.showCCLicense();
			}
		});
		ccBtn.setAdjustViewBounds(true);
		ccBtn.setImageResource(R.drawable.library_cclicense);
		ccBtn.setBackgroundColor(0x00000000);
		ccBtn.setPadding(0, 0, 0, 0);

		//set Header Layout
		RelativeLayout.LayoutParams ccBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ccBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ccBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		m_dlgLayout.addView(ccBtn, ccBtnParams);
		
		//set main content
		m_mainContent = new LinearLayout(context) {
			boolean m_initialized = false;
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				if (m_initialized == false) {
					LibraryStoreViewDialog.this.tilePages();
					m_initialized = true;
				}
			}
		};
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.bodyPaddingTop);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Anchoring below HEADER_ID and to the bottom makes the content fill the space under the
		// license button.
		params.addRule(RelativeLayout.BELOW, HEADER_ID);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		m_dlgLayout.addView(m_mainContent, params);
		//set background
		m_mainContent.setBackgroundResource(R.drawable.group_background_down);

		restoreInstanceStateIfAvailable(dialog);
		return dialog;
	}
	/**
	 * Builds only the first page of the store data; an empty array throws
	 * IndexOutOfBoundsException here.
	 */
	void tilePages() {
		Map<String, Object> pageDic = (Map<String, Object>) m_storePageDataArray.get(0);
		LibraryPageView pageView = createStoreViewClass(getActivity(), pageDic);
		pageView.m_index = 0;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_mainContent.addView(pageView, params);
	}
	/**
	 * Overridable factory that passes this dialog as the page's handler along with the content's
	 * current size, which is why it has to run after layout.
	 */
	protected LibraryPageView createStoreViewClass(Context context, Map<String, Object> pageDic) {
		LibraryPageView pageView = new LibraryStorePageView(context);
		pageView.createContents(context, this, pageDic, m_mainContent.getWidth(), m_mainContent.getHeight());
		return pageView;
	}
	
	@Override
	public FragmentActivity getDlgActivity() {
		return getActivity();
	}

	@Override
	public void showCCLicense() {
		LibraryViewDialog.showCCLicense(getFragmentManager(), getResources());
	}

	@Override
	public CustomMenuView getCustomMenuView() {
		return null;
	}

	@Override
	public boolean isPortrait() {
		// Orientation is judged from the content area, so it only means something after layout; a
		// square area counts as landscape.
		return m_mainContent.getHeight() > m_mainContent.getWidth();
	}
	@Override
	public void partInfo(Map<String, Object> partDic) {
	}
	@Override
	public void appendStorePage(List<Object> storePageDataArray) {
		m_handler.appendStorePage(storePageDataArray);
	}
	@Override
	public List<Object> getStorePageDataArray() {
		return m_handler.getStorePageDataArray();
	}
	@Override
	public void navigationStorePage(int paramInt) {
		m_handler.navigationStorePage(paramInt);
	}


	@Override
	public void lockScroll(boolean isLock) {
		
	}
	@Override
	public void addBookmark(Map<String, Object> partDic) {
	}
	@Override
	public void selectPart(Map<String, Object> partDic) {
	}
	@Override
	public boolean longPressPart(LibraryPartView partView) {
		return false;
	}
	public boolean longPressPart(Map<String, Object> partDic) {
		return false;
	}
	/**
	 * Store parts belong to the store, not to the user, so none can be deleted here.
	 */
	@Override
	public void deletePart(LbConstants.LbPageType pageType, String entityId) {
	}
	@Override
	public void startArrangementModeAllPages() {
	}
	@Override
	public void stopArrangementModeAllPages() {
	}

	@Override
	public void downloadProduct(final Map<String, Object> productDic, final LbConstants.DownloadMode downloadMode,
	                            final LibraryStorePageView storePageView, final String purchaseId) {
		switch (downloadMode) {
		case Download:
		case AlreadyPurchased:
		case Purchase:
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			if (userInfo != null && userInfo.userType == 4) {
				//CabinetUserIDかつ、IS_OVER_PIGEONがtrueの場合はこのまま購入手続きに進む
				if (LibraryConstants.IS_OVER_PIGEON) {
					//close Library
					backMainViewController();

					//download
					m_handler.downloadProduct(productDic, downloadMode, null, purchaseId);
				} else {
					FragmentManager manager = getFragmentManager();
					String tag = "LibraryStoreViewDialog#downloadProduct";
					// A confirmation already showing under this tag blocks a second one, so
					// repeated taps do not stack dialogs.
					if(null != manager.findFragmentByTag(tag)) {
						return;
					}
					final Resources res = getResources();
					AlertDialog.Builder builder = CmUtils.createAlertDialog(getDlgActivity());
					builder.setTitle(R.string.LibraryLabelToShowcase);
					builder.setMessage(downloadAlertMessageId());
					builder.setPositiveButton(res.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							//close Library
							backMainViewController();

							//download
							m_handler.downloadProduct(productDic, downloadMode, null, purchaseId);
						}
					});
					// Cancel has no listener, so the store stays open and nothing is downloaded.
					builder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
					UiAlertDialog dialog = new UiAlertDialog(builder, true);
					dialog.show(manager, tag);
				}
			} else {
				FragmentManager manager = getFragmentManager();
				String tag = "LibraryStoreViewDialog#downloadProduct";
				if(null != manager.findFragmentByTag(tag)) {
					return;
				}
				final Resources res = getResources();
				AlertDialog.Builder builder = CmUtils.createAlertDialog(getDlgActivity());
				builder.setTitle(R.string.LibraryLabelToShowcase);
				builder.setMessage(R.string.MMJID_LIBRARY_CABINETUSER_MSG);
				builder.setPositiveButton(res.getString(R.string.MMJID_SIGNIN_LABEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CsDigitalCabinetUserManager cabinetUserManager = new CsDigitalCabinetUserManager();
						hideAllDialogs();
						// All dialogs are hidden while sign-in runs; its callback shows the top
						// dialog again on the UI thread whatever the response.
						cabinetUserManager.openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, LibraryStoreViewDialog.this.getActivity(), new ICsCloudServiceExecutorCallBack() {	//MMJID起動時
							@Override
							public void callBack(CsResponseBaseAbstract response) {
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override
									public void run() {
										showTopDialog();
									}
								});
							}
						});
					}
				});
				builder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
				UiAlertDialog dialog = new UiAlertDialog(builder, true);
				dialog.show(manager, tag);
				// Returns without reaching the break; the sign-in path never starts a download by
				// itself.
				return;
			}
			break;
		default:
			break;
		}
	}

	protected void showAddonStoreDialog(LibraryStorePageView storePageView) {
		NtAnytimeNotifyButton.handleAddonStore(getActivity());
	}
	/**
	 * Overridable so that subclasses can change the confirmation text.
	 */
	protected int downloadAlertMessageId() {
		return R.string.Library_Store_Download_Item_Msg;
	}

	@Override
	public void selectStorePart(String entityId) {
		m_handler.selectStorePart(entityId);
	}
	/**
	 * Dismisses this dialog and then its parent, so that neither library dialog is open when the
	 * handler starts the download.
	 */
	protected void backMainViewController() {
		this.dismiss();
		mParentDialog.dismiss();
	}
	@Override
	public void onSelectedNoteTemplate(String docId, String driveId) {}
	@Override
	public ViewGroup getTopLayer() {
		return m_dlgLayout;
	}
}
