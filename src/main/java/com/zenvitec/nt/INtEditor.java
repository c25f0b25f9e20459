/*
 * Declares the operations that each version-specific editor implementation supplies, so shared
 * editor code can drive the screen without knowing which version is in use. isInstance tells a
 * caller whether an implementation applies to a given object before the caller relies on it. Most
 * features come as show, hide and is-shown groups or as get/set pairs, covering bars, the audio
 * player and playlist, info views, and the page and jump lists, and an implementation must keep
 * each group consistent. Command state reaches buttons and menus through notifyEnableCommand and
 * notifySelectCommand. Note-loading failures go through errorInLoadingNote, together with the
 * SHOWERROR codes declared here.
 */
package com.zenvitec.nt;

import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.video.UnVideoPlayerLayer;

import java.util.ArrayList;
import java.util.Map;

/**
 * 各バージョンのエディタの差分処理のためのInterface
 */
public interface INtEditor {

	/**
	 * Error-type codes 1 to 6, each distinct, fit the int errorType argument of
	 * errorInLoadingNote(Throwable, int); the one-argument overload takes no code. As interface
	 * fields they are implicitly public static final.
	 */
	public static final int SHOWERROR_LOADNOTE = 1;
	public static final int SHOWERROR_DM = 2;
	/**
	 * The codes carry no message text of their own, so the implementation that receives one
	 * decides what to show for it.
	 */
	public static final int SHOWERROR_ERRORINFO = 3;
	/**
	 * Password cancellation has two separate codes, one for a note password and one for a
	 * secure-room password, so a receiver can branch on which prompt was cancelled.
	 */
	public static final int SHOWERROR_CANCELPASSWORD = 4;
	public static final int SHOWERROR_CANCELSECUREROOMPASSWORD = 5;
	/**
	 * Highest code in the set; any new code needs a value not already taken by 1 to 6.
	 */
	public static final int SHOWERROR_HASEXPIREDATEPROTECTED = 6;


	/**
	 * バージョンごとの実装を使うかどうかを調べる
	 * @param obj チェック対象オブジェクト
	 * @return 使う場合はtrue
	 */
	public boolean isInstance(Object obj);

	/**
	 * エラーメッセージのキャンセルボタンが押された時の処理
	 */
	public abstract void resetNoteLoadingError();


	/**
	 * 各バージョンでのドキュメント編集画面の変更に同期するための処理
	 * @param documentEditor
	 */
	public abstract void updateDocumentEditor(NtDocumentEditor documentEditor);


	/**
	 * ジャンプリストのラベルを修正する処理
	 */
	public abstract void updateJumpLabel();


	/**
	 * ページリストを開く
	 */
	public abstract void changeToPageList();

	/**
	 * ジャンプリストを開く
	 */
	public abstract void changeToJumpList();


	/**
	 * @return NtJumpListを返す
	 */
	public abstract NtJumpList<?> getJumpList();

	/**
	 * ソフトウェアキーボードの変更を検知するリスナーを設定
	 * @param listener
	 */
	public abstract void setOnShowHideSoftInputListener(
			FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener listener);

	/**
	 * ソフトウェアキーボードが表示中か
	 * @return 表示中はtrue
	 */
	boolean isSoftInputVisible();

	/**
	 * ソフトウェアキーボードの検知を設定する
	 */
	public abstract void setSoftInputDetectable(boolean isSoftInputDetect);

	/**
	 * 画面下のナビゲーションボタンを表示する
	 */
	public abstract void showBottomBar();

	/**
	 * 画面下のナビゲーションボタンを隠す
	 */
	public abstract void hideBottomBar();

	/**
	 * ページ番号表示フィールドを更新する
	 */
	public abstract void updatePageLabel();

	/**
	 * 画面下のナビゲーションボタンの状態を更新する
	 */
	public abstract void updateButtonStatus();

	/**
	 * 前、次ページ移動ボタンの活性状態を制御する
	 */
	public abstract void updatePageNavigationButtons();

	/**
	 * 前、次ページ移動ボタンの活性状態を制御する
	 */
	public abstract void updatePageNavigationButtonsByShowSoftInput(boolean showSoftInput);


	/**
	 * タイトルの更新を通知する
	 * @param noteTitle
	 */
	public abstract void notifyTitleUpdated(String noteTitle);

	/**
	 * 編集モードの変更をエディタに通知
	 * @param editMode NtDocument.EditMode
	 */
	void notifyEditModeChanged(NtDocument.EditMode editMode);


	/**
	 * オーナーのビューを返す
	 * @return INtOwnerView
	 */
	public abstract  INtOwnerView getOwnerView();

	/**
	 * 該当するViewport を返す
	 * @return Viewport
	 */
	public abstract Viewport getViewport();

	/**
	 * このエディタが保持するActivityを返す
	 * @return FragmentActivity
	 */
	public abstract FragmentActivity getActivity();

	/**
	 * FxManagerを返す
	 * @return FxManager
	 */
	public abstract FxManager getFxmanager();


	/**
	 * 検索ツールバーを返す
	 * @return NtSearchTextBar
	 */
	public abstract NtSearchTextBar getSearchTextBar();


	/**
	 * TopBar の高さを返す
	 * @return TopBar の高さ
	 */
	public abstract int getTopAppBarHeight();

	/**
	 * 検索ツールバーの位置を更新する
	 */
	public abstract void updateSearchTextBarPosition();

	/**
	 * @return CustomHoverSelectorView
	 */
	public abstract CustomHoverSelectorView getHover();

	/**
	 * @return CustomMenuView (メニューのビュー）
	 */
	public abstract CustomMenuView getMenu();


	/**
	 *  @return  メニューアイテムを表す UiMenuItem リスト
	 */
	public abstract ArrayList<UiMenuItem> getMruItemMenu();


	/**
	 * 各ボタンとメニューの有効無効を制御する
	 * @param command  NtCommand
	 * @param isEnable 有効無効
	 */
	public abstract void notifyEnableCommand(NtCommand command, boolean isEnable);

	/**
	 * 各ボタンとメニューの選択状態を通知する
	 * @param command  NtCommand
	 * @param selected 選択されたモード・種類
	 * @return 処理したら true
	 */
	public abstract boolean notifySelectCommand(NtCommand command, int selected);

	/**
	 * ポップアップメニューのコマンドを実行する
	 * @param cmdId PopupCommand
	 * @return 処理したら true
	 */
	public abstract boolean doCommand(PopupCommand cmdId);



	/**
	 * @return SizeF   Display Size
	 */
	public abstract SizeF getDisplaySize();

	/**
	 * 	エディタのバーが表示中か
	 * @return　true..表示中
	 */
	public abstract boolean isShowEditorBars();

	/**
	 * エディタのバーの表示
	 */
	public abstract void showEditorBars();

	/**
	 * エディタのバーの非表示
	 */
	public abstract void hideEditorBars();

	/**
	 * 編集中AudioPlayerBar の表示
	 * @return boolean
	 */
	public abstract Boolean isShowPlayerBar();

	/**
	 * 編集中AudioPlayerBar の表示非表示
	 * @param isShow
	 */
	public abstract void showPlayerBar(boolean isShow);

	/**
	 * @return VcPlayerBar (Audioplayer)
	 */
	public abstract VcPlayerBar getPlayerBar();

	/**
	 * 編集中AudioPlayerBar の非表示
	 */
	public abstract void hidePlayerBar();


	/**
	 * 編集中AudioPlaylistの表示
	 * @return Boolean　true 表示
	 */
	public abstract Boolean isShowPlaylist();


	/**
	 * 編集中AudioPlaylistを表示
	 */
	public abstract void showPlaylist();


	/**
	 * 編集中AudioPlaylist を非表示
	 */
	public abstract void hidePlaylist();

	/**
	 *
	 * @return VcPlaylist(AudioPlayelist)
	 */
	public abstract VcPlaylist getPlaylist();

	/**
	 * 共有パレットを更新する
	 */
	public abstract void updateSharePallet(boolean isTransition);

	/**
	 * Returns the View used as the detail-window button; the window itself is fetched with
	 * getDetailWindow and closed with closeDetailWindow or closeDetailWindowAndEnsurePenMode.
	 */
	public abstract View getShowDetailWindowButton();

	/**
	 * Returns the text-unit input style bar itself; its visibility is read and set separately
	 * through getTextUnitInputStyleBarVisible and setTextUnitInputStyleBarVisible.
	 */
	NtTextUnitInputStyleBar getTextUnitInputStyleBar();

	/**
	 * Returns this editor's UnVideoPlayerLayer; like the other methods here written without
	 * modifiers, it is implicitly public and abstract.
	 */
	UnVideoPlayerLayer getVideoPlayerLayer();

	/**
	 * ユーザー詳細情報表示
	 */
	public abstract NtUnitEditUserInfoView getUnitEditUserInfoView();

	/**
	 * ユーザー詳細情報表示
	 */
	public abstract UnTextEditUserInfoView getUnTextEditUserInfoView();

	/**
	 * @return　JumpLinkLocationView 先のRelativeLayout
	 */
	public abstract RelativeLayout GetJumpLocationView();

	/**
	 * LinkJump処理
	 */
	public abstract void performLinkJumpForward();

	/**
	 * LinkJump戻る処理
	 */
	public abstract void performLinkJumpBackward();
	
	/**
	 * 個人モード情報表示
	 * @param message 表示するメッセージ
	 */
	public abstract void showPersonalModeInfo(final String message);
	
	/**
	 * 個人モード情報非表示
	 */
	public abstract void hidePersonalModeInfo();
	
	/**
	 * マージン設定し直し
	 */
	public abstract void personalModeInfoResetMargin();
	
	/**
	 * ViewForSoftInputの削除
	 */
	public abstract void detachViewForSoftInput(View view);
	
	/**
	 * ViewForSoftInputの追加
	 */
	public abstract void attachViewForSoftInput(View view);

	/**
	 * 編集レイヤー表示
	 */
	public abstract void showEditLayerInfo(final String message, final int type);
	
	/**
	 * 編集レイヤー非表示
	 */
	public abstract void hideEditLayerInfo();

	/**
	 * マージン設定し直し
	 */
	public abstract void editLayerInfoResetMargin();

	/**
	 * 	オフライン編集モード情報表示
	 */
	public abstract void showOfflineEditModeInfo(final String message);

	/**
	 * オフライン編集モード情報非表示
	 */
	public abstract void hideOfflineEditModeInfo();

	/**
	 * マージン設定し直し
	 */
	public abstract void offlineEditModeInfoResetMargin();
	
	/**
	 * ScoreInfoViewの位置を更新する
	 */
	public abstract void updateScoreInfoViewPosition();


	/**
	 * Returns the page list display state as a plain int; no named values are defined here, so
	 * callers of this getter and of setPageListViewStatus must agree on the codes.
	 */
	public abstract int getPageListViewStatus();

	/**
	 * PageListの表示状態を設定する
	 */
	public abstract void setPageListViewStatus(int pageListViewStatus);

	/**
	 * Same int-coded state as the page list, kept for the jump list and written through
	 * setJumpListViewStatus.
	 */
	public abstract int getJumpListViewStatus();

	/**
	 * JumpListの表示状態を設定する
	 */
	public abstract void setJumpListViewStatus(int jumpListViewStatus);

	/**
	 * Reports whether the editor is in page mode, as each implementation defines that mode.
	 */
	public abstract boolean isPageMode();

	/**
	 * @return ScPersonalModeInfoView
	 */
	public abstract ScPersonalModeInfoView getPersonalModeInfoView();

	/**
	 * Returns the edit-layer info view that showEditLayerInfo, hideEditLayerInfo and
	 * editLayerInfoResetMargin act on.
	 */
	public abstract ScEditLayerInfoView getEditLayerInfoView();

	/**
	 * @return ScOfflineEditModeInfoView
	 */
	public abstract ScOfflineEditModeInfoView getOfflineEditModeInfoView();

	/**
	 * Shows the status bar; it takes no arguments, so the implementation chooses how it is shown.
	 */
	public abstract void showStatusBar();

	/**
	 * デバッグメニューを表示する
	 */
	public abstract void showDebugMenu();

	/**
	 * Read side of setTextUnitInputStyleBarVisible. It returns a primitive boolean, whereas
	 * isShowPlayerBar and isShowPlaylist return the Boolean wrapper, so callers of those two must
	 * allow for null before unboxing.
	 */
	public abstract boolean getTextUnitInputStyleBarVisible();

	/**
	 * テキストユニット入力スタイルバーの表示/非表示を切り替え
	 * @param isVisible
	 */
	public abstract void setTextUnitInputStyleBarVisible(boolean isVisible);

	/**
	 * ページボタンの情報アイコンを更新する
	 */
	public abstract void updatePageButtonInfoIcon(int image_id);
	/**
	 * ページボタンの情報アイコンを更新する
	 */
	public abstract void updatePageButtonInfoIcon();

	/**
	 * プレゼンターが閲覧中のページのアイコンを更新する
	 *  @param selectedPageId 選択されたページのid
	 */
	public abstract void updatePresenterViewingPageIcon(String selectedPageId);

	/**
	 * ページリストのページ種別アイコンを更新する
	 */
	public abstract void	updatePageListSchoolPageTypeIcon() ;
	/**
	 * ページリストのページ種別アイコンを更新する
	 */
	public abstract void updatePageListSchoolPageTypeIcon(String pageId);

	/**
	 * Updates the page list info icon from a page option string, unlike
	 * updatePageListSchoolPageTypeIcon(String), which takes a page id.
	 */
	public abstract void updatePageListInfoIcon(String pageOption);

	/**
	 * 詳細ボタンと閲覧モードボタンを更新
	 */
	public abstract void updateDetailAndViewModeButton();

	/**
	 * 指定した点がCollaboModeBarに含まれるか
	 */
	public abstract boolean containsInCollaboModeBar(PointF point);

	/**
	 * 指定した点がエディタのバーに含まれるか
	 * @param point
	 * @return  含まれる場合 true
	 */
	public abstract boolean containsInEditorBars(PointF point);

	/**
	 * 共有にてバーの開閉とcollaboModeBarの表示・非表示
	 * @param sw
	 */
	public abstract void collaboModeChanged(boolean sw);

	/**
	 * 	共有モードバー取得メソッド
	 * @return　NsCollaboModeViewBase
	 */
	public abstract NsCollaboModeViewBase getCollaboModeBar();

	/**
	 * 共有モードバーを開く
	 */
	public abstract void openCollaboModeBar();

	/**
	 * 共有モードバーを閉じる
	 */
	public abstract void closeCollaboModeBar();
	/**
	 * TLE用View取得メソッド
	 * @return　View
	 */
	public abstract View getInputViewForTLE();

	/**
	　* 前、次へのボタン制御
	　*/
	public abstract void prevNextButtonEnabled(final boolean isEnabled);

	/**
	 * These are entry points for adding content to the note, each named by its source: a picked
	 * image, a shape, library parts, a camera capture, a video or a web page.
	 */
	public abstract void selectImageAndAddUnit();
	/**
	 * The shape and library-part adders are the only ones in this group that take the CmContext to
	 * work in.
	 */
	public abstract void addShape(final CmContext context);
	//ページ背景用の画像選択
	public abstract void selectImageForPaperBackground();
	public abstract void addPartsFromLibrary(final CmContext context);
	/**
	 * Takes an isCamera flag, which selectVideoAndAddUnit on the next line also takes.
	 */
	public abstract void captureImageAndAddUnit(boolean isCamera);
	public abstract void selectVideoAndAddUnit(boolean isCamera);
	/**
	 * The autoPlay and repeat playback flags are given together with the capture request.
	 */
	public abstract void captureVideoAndAddUnit(boolean autoPlay, boolean repeat);
	/**
	 * Picks an image for the document thumbnail and not for a unit.
	 */
	public abstract void selectDocThumbnailImage();
	public abstract void addWebPage() ;
	/**
	 * Takes a URL, a pdf string and two flags, finished and addPageFlag; all four are supplied on
	 * every call.
	 */
	public abstract void prepareWebPage(String url, String pdf, boolean finished,boolean addPageFlag);
	/**
	 * Opens the text-unit location view for the given NtNoteController and reports back through
	 * the NtSetTextLocationListener. cancelSetTextUnitLocationView, closeSetTextUnitLocationView
	 * and isShowTextUnitLocationView manage the same view.
	 */
	public abstract void showSetTextUnitLocationView(NtNoteController noteController,NtSetTextLocation.NtSetTextLocationListener listener);
	/**
	 * isFromWeb tells the QR code reader whether the request came from the web flow.
	 */
	public abstract void qrCodeReader(boolean isFromWeb);
	/**
	 * 文字ユニットの座標移動指定を解除する
	 */
	public abstract void cancelSetTextUnitLocationView();

	/**
	 * 文字ユニット座標移動指定のViewが表示されているなら閉じる
	 */
	public abstract void closeSetTextUnitLocationView();

	/**
	 * 文字ユニット座標移動指定のViewが表示されているならtrueを返す
	 */
	public abstract boolean isShowTextUnitLocationView() ;

	/**
	 * Takes an on/off flag for list-label updates; no getter is declared, so callers keep track of
	 * what they set.
	 */
	public abstract void setStopUpdateListLabel(boolean stop);

	/**
	 * UnitEditUserInfoViewの表示・非表示
	 */
	public abstract void setUnitEditUserInfoViewVisibility(int visivility);

	/**
	 * TextEditUserInfoViewの表示・非表示
	 * @param visivility 表示・非表示
	 */
	public abstract void setTextEditUserInfoViewVisibility(int visivility);

	/**
	 * MinPaintIntervalの設定
	 * @param userDefaults
	 * @param vp
	 */
	public abstract void setMinPaintInterval(NtUserDefaults userDefaults, Viewport vp);

	/**
	 * 詳細ウィンドウを閉じる
	 */
	public abstract void closeDetailWindow();

	/**
	 * Returns the DetailWindow that closeDetailWindow and refreshDetailWindow act on.
	 */
	public abstract DetailWindow getDetailWindow();

	/**
	 * Redraws the detail window in place, without closing it.
	 */
	public abstract void refreshDetailWindow();

	/**
	 * Combined step: it closes the detail window as closeDetailWindow does and also ensures pen
	 * mode.
	 */
	public abstract void closeDetailWindowAndEnsurePenMode();

	/**
	 * Reports whether the editor is closing, so callers can check this before they act on it.
	 */
	public abstract boolean isClosing();

	/**
	 * エラーを表示する
	 * @param errobj Throwableオブジェクト
	 * @param errorType エラータイプ
	 */
	public abstract void errorInLoadingNote(Throwable errobj, int errorType);

	/**
	 * エラーを表示する
	 * @param errobj Throwableオブジェクト
	 */
	public abstract void errorInLoadingNote(Throwable errobj);

	/**
	 * ドキュメントを閉じる
	 */
	public abstract void closeDocument();
	
	/**
	 * ドキュメントを編集する
	 */
	public abstract void editDocument(String documentId,String documentName,PBE pbe,
			NtEditorWindowController.EditOperation executeOperation,Map<String, Object> args);

}
