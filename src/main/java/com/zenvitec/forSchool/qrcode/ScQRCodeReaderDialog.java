/*
 * A modal dialog that shows a camera preview, hands preview frames to a background decode thread,
 * and offers a menu of actions once a QR code's text arrives. onCreateDialog looks up the views,
 * then initializeQRCodeCapture picks a camera, builds the configuration manager, and creates a
 * Handler (with this class as callback) plus a decode thread. The camera opens right away if the
 * surface exists, or later in surfaceCreated. startQRCodeCapture arms a one-shot preview callback,
 * and onPreviewFrame forwards each frame to the decode thread as message 1. handleMessage reacts
 * to codes 4, 3 and 2, and finalizeQRCodeCapture tears everything down in a fixed order.
 */
package com.zenvitec.forSchool.qrcode;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeCameraConfigurationManager;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeDecodeThread;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeFinderView;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeFinderViewResultPointCallback;
import com.zenvitec.ui.cabinet.user.QRCode.QRCodeOwner;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The dialog is its own surface callback, Handler callback and one-shot preview callback, so every
 * camera and decode event ends up in this one object.
 */
public class ScQRCodeReaderDialog extends UiDialog implements QRCodeOwner, SurfaceHolder.Callback, Handler.Callback, Camera.PreviewCallback
{
	/**
	 * Static, so the chosen camera survives across dialog instances. -1 means none chosen yet;
	 * selectUseCamera resolves it on first use.
	 */
	private static int s_currentCameraDeviceIndex = -1;

	private View _qrCodeErrorLabel;
	private View _qrCodeReader;
	private SurfaceView _qrCodeSurfaceView;

	private Camera _qrCodeCamera = null;
	/**
	 * Written only inside synchronized blocks in startQRCodeCapture and stopQRCodeCapture.
	 * handleMessage reads it to drop messages that arrive after capture has stopped.
	 */
	private boolean _qrCodeCapturing = false;
	/**
	 * Reset to false in onCreateDialog, true from surfaceCreated until surfaceDestroyed. It
	 * decides whether initializeQRCodeCapture opens the camera at once or waits for the surface
	 * callback.
	 */
	private Boolean _qrCodeHasSurface;
	private QRCodeDecodeThread _qrCodeDecodeThread = null;
	/**
	 * Created only when null, that is on the first initialize or after finalizeQRCodeCapture has
	 * cleared it. A new decode thread is started together with it.
	 */
	private Handler _qrCodeHandler = null;
	private QRCodeCameraConfigurationManager _qrCodeConfigManager;
	/**
	 * Periodic autofocus timer. startQRCodeCapture creates it and stopQRCodeCapture cancels and
	 * clears it.
	 */
	private Timer _qrCodeFocusTimer;
	private Timer _qrCodeHideErrorLabelTimer;

	private View _qrCodePreviewBase;
	private QRCodeFinderView _qrCodeFinderView;
	private View _qrCodePreviewGuard;

	private ImageView _cameraSwitchingBtn;

	boolean _fromBrowser = false; // Ntからブラウザーに切り替えたらtrue
	String _qrCodeText; // 読み取り結果のテキスト
 
   /**
    * Constructor
    */
    public ScQRCodeReaderDialog()
    {
		super();

		CmLog.debug("SCQRCodeReaderDialog.constructor");
	}

	/**
	 * Call before the dialog is shown. When true, the paste options are left out of the menu and
	 * the browser option just closes this dialog through onDone.
	 */
	public void setFromBrowser(boolean fromBrowser){
		_fromBrowser = fromBrowser;
	}

	/**
	 * Null until a decoded text has been accepted by parseQRCode, or until it is restored from
	 * saved state.
	 */
	public String getQrCodeText(){
		return _qrCodeText;
	}

   /**
    * Method(s) for creating an Activity
    */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		CmLog.debug("SCQRCodeReaderDialog.onCreateDialog: %s", savedInstanceState == null ? "new" : "restore");

        // ダイアログの見た目とボタンを設定
		mViewId = R.layout.dialog_qr_code_reader;
		mTitleId = R.string.MMJNT_LSTR_READ_QR_CODE;
		mClose = true;
		mDone = false;
		mCancel = false;
		mModal = true;
		// The base class builds the dialog from the view id, title and button flags set above, so
		// those must be assigned before this call.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// 「手動で表示された場合」以外は可視状態を設定
		if (! this.getDialogVisibility()) {
			if (! UiDialog.hasChildDialog(this.getTag())) {
				this.setDialogVisibility(true);
			}
		}

		if (savedInstanceState != null) { // 既にアクティビティが存在していたので復元
			// UI設定値
			_qrCodeText = savedInstanceState.getString("qrCodeText");
		}

		// 内部変数の初期化
		_qrCodeHasSurface = false;

        // 画面の各部品へのリフェレンスを取得(onCreate)
		_qrCodeReader = dialog.findViewById(R.id.qrCodeReader);
		_qrCodeErrorLabel = dialog.findViewById(R.id.qrCodeErrorLabel);
		_qrCodePreviewBase = dialog.findViewById(R.id.qrCodePreviewBase);
		_qrCodeFinderView = (QRCodeFinderView)dialog.findViewById(R.id.qrCodeFinderView);
		_qrCodePreviewGuard = dialog.findViewById(R.id.qrCodePreviewGuard);

		// Tapping the preview and tapping the switch button both go to changeCameraDevice, which
		// ignores taps while the button is hidden.
		_qrCodeSurfaceView = (SurfaceView)dialog.findViewById(R.id.qrCodePreview);
		// タップイベントに登録
		_qrCodeSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCameraDevice();
			}
		});
		_cameraSwitchingBtn = (ImageView)dialog.findViewById(R.id.camera_switching_btn);
		_cameraSwitchingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeCameraDevice();
			}
		});
        // QRCodeキャプチャー初期化
		initializeQRCodeCapture(false);
        // このアクティビティインスタンス用にUIが描画されていたので復元
		this.restoreInstanceStateIfAvailable(dialog);

		return	dialog;
	}
	
 /**
  * onActivityCreated()
  */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		CmLog.debug("SCQRCodeReaderDialog.onActivityCreated: %s", savedInstanceState == null ? "new" : "restore");
	}

   /**
    * onSaveInstanceState
    */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		CmLog.debug("SCQRCodeReaderDialog.onSaveInstanceState");

		outState.putString("qrCodeText", _qrCodeText); // 読み取り結果のテキスト
		// このアクティビティインスタンス用にUIが描画されていたので復元出来るようにすべきフラグ
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

   /**
    * onDone ボタンを押したとき
    * @param	vi		タッチボタンのビュー
    */
	@Override
	public void onDone(View vi) {

		// Releases the camera and stops the decode thread before the base class closes the dialog.
		this.finalizeQRCodeCapture();
		super.onDone(vi);
	}


   /**
    * Implementation of com.zenvitec.ui.cabinet.user.QRCode.QRCodeOwner
    */
    
    // SurfaceView
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The flag stops a repeated surfaceCreated from reopening the camera. If opening fails,
		// message 2 makes handleMessage tear capture down.
		if (! _qrCodeHasSurface) {
			_qrCodeHasSurface = true;
			try {
				openCamera(holder);
			}
			catch (Exception ex) {
				CmLog.error(ex, "[QRCode] openCamera at surfaceCreated Failed.");
				// 2: キャプチャー終了
				Message.obtain(_qrCodeHandler, 2).sendToTarget();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The flag is cleared first, so a later initializeQRCodeCapture registers the callback and
		// waits instead of opening the camera on a destroyed surface.
		_qrCodeHasSurface = false;
		stopQRCodeCapture();
		closeCamera();
	}

	@Override
	public Handler getQRCodeHandler() {
		return _qrCodeHandler;
	}

	@Override
	public boolean isQRCodeCapturing() {
		return _qrCodeCapturing;
	}

   /**
    * implementation of Callback
    */
    
	@Override
	public boolean handleMessage(Message msg)
	{
		// Always returns false. Codes not listed here are ignored.
		switch (msg.what) {
			case 4: // プレビュー再開
				// The preview callback is one-shot, so each frame needs a fresh call. It is
				// re-armed only while capturing and while a camera is held.
				if (_qrCodeCapturing && _qrCodeCamera != null) {
					_qrCodeCamera.setOneShotPreviewCallback(this);
				}
				break;

			case 3: // デコード成功
				// Capture stops before the menu is built so that no further frames are decoded.
				// parseQRCode or the menu's dismiss listener restarts it.
				if (_qrCodeCapturing) {
					stopQRCodeCapture();
					String qrCodeText = (String)msg.obj;

					CmLog.info("[QRCode] decoded [" + qrCodeText + "]");
					this.parseQRCode(qrCodeText);
				}
				break;
					
			case 2: // キャプチャー終了
				finalizeQRCodeCapture();
				break;
		}
		return false;
	}
	
	 /**
	     * PreviewCallback
	     */
	    @Override
	    public void onPreviewFrame(byte[] data, Camera camera) {
	        // The camera resolution travels as arg1/arg2 with the raw frame bytes. A frame is
	        // dropped when the thread, the manager or the resolution is missing.
	        if (_qrCodeDecodeThread != null && _qrCodeConfigManager != null) {
	            Handler handler = _qrCodeDecodeThread.getHandler();
	            Point cr = _qrCodeConfigManager.getCameraResolution();
	            if (cr != null) {
	                // 1: デコード要求
	                Message m = handler.obtainMessage(1, cr.x, cr.y, data);
	                m.sendToTarget();
	            }
	        }
	    }

   /**
    * Private method(s)
    */
	void initializeQRCodeCapture(boolean toNextCamera)
	{
		// selectUseCamera also shows or hides the switch button. With no camera at all, capture is
		// torn down and nothing more runs.
		if (! this.selectUseCamera(toNextCamera)) { // カメラが使用できない
			finalizeQRCodeCapture();
			return;
		}

		try {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		    @Override
		    public void run() {
				_qrCodeReader.setVisibility(View.VISIBLE);
		    }
		});

	
			// A configuration manager is made on every call. The handler and decode thread are
			// reused unless finalizeQRCodeCapture has cleared the handler.
			_qrCodeConfigManager	= new QRCodeCameraConfigurationManager(getActivity());

		    if (_qrCodeHandler == null) {
		        _qrCodeHandler		= new Handler(this);
		        _qrCodeDecodeThread	= new QRCodeDecodeThread(this, new QRCodeFinderViewResultPointCallback(_qrCodeFinderView));
		        _qrCodeDecodeThread.start();
		    }

		    SurfaceHolder holder = _qrCodeSurfaceView.getHolder();
		    // When switching cameras the surface already exists, so the camera opens here.
		    // Otherwise the callback is registered and surfaceCreated opens it.
		    if (_qrCodeHasSurface) {
		        try {
		            openCamera(holder);
		        }
		        catch (IOException ex) {
		            // 2: キャプチャー終了
		            Message.obtain(_qrCodeHandler, 2).sendToTarget();
		        }
		    }
		    else {
		        holder.addCallback(this);
		        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		    }
		} catch (Exception ex) {
			CmLog.error(ex, "[QRCode] initializeQRCodeCapture Failed.");
			finalizeQRCodeCapture();
		}
	}

	void finalizeQRCodeCapture()
	{
		// Order matters: stop preview and autofocus, release the camera, drop the handler, then
		// send message 5 to the decode thread. The join waits at most 500 ms; the reference is
		// cleared whether or not the thread has ended, and an interruption is ignored.
		stopQRCodeCapture();
		closeCamera();

		_qrCodeHandler = null;
		if (_qrCodeDecodeThread != null) {
			// 5: デコードスレッド終了
			Message.obtain(_qrCodeDecodeThread.getHandler(), 5).sendToTarget();
			try {
				_qrCodeDecodeThread.join(500L);
			}
			catch (InterruptedException e) {
			}
			_qrCodeDecodeThread = null;
		}

		// While a surface exists the callback stays registered, so surfaceDestroyed can still
		// release the camera.
		if (!_qrCodeHasSurface) {
			_qrCodeSurfaceView.getHolder().removeCallback(this);
		}
	}

	private void openCamera(SurfaceHolder holder) throws IOException
	{
		// An already-held camera is reused. A null from Camera.open becomes an IOException, which
		// callers turn into message 2 or a teardown.
		if ((_qrCodeCamera == null) && ((_qrCodeCamera = Camera.open(s_currentCameraDeviceIndex)) == null)) {
			throw new IOException();
		}
		// Orientation, preview display and parameters are set before the preview starts. The
		// finder view gets the same resolution so its overlay matches the frames.
		setCameraDisplayOrientation();

		_qrCodeCamera.setPreviewDisplay(holder);

		_qrCodeConfigManager.initFromCameraParameters(_qrCodeCamera);
		_qrCodeConfigManager.setDesiredCameraParameters(_qrCodeCamera, false);
		_qrCodeFinderView.setCameraResolution(_qrCodeConfigManager.getCameraResolution());

		startQRCodeCapture();
	}
	
	private void closeCamera()
	{
		try {
			if (_qrCodeCamera != null) {
				// The field is nulled after release, so repeated calls do nothing. Failures are
				// only logged.
				_qrCodeCamera.release();
				_qrCodeCamera = null;
			}
		} catch (Exception ex) {
			CmLog.error(ex, "[QRCode] closeCamera Failed.");
		}
	}

	// カメラの切り替えを行う
	void changeCameraDevice() {
		// カメラが一種類しかない場合は切り替えの動作は行わない
		if (_cameraSwitchingBtn.getVisibility() != View.VISIBLE) return;
		// Capture stops at once and the button is hidden, so further taps are ignored. About 1 ms
		// later, a UI-thread task tears down and reinitializes with the next camera. About 10 ms
		// later, the button is shown again.
		stopQRCodeCapture();

		_cameraSwitchingBtn.setVisibility(View.INVISIBLE);	//切り替えボタン非表示
		// カメラの解放
		CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
			public void run() {
				//カメラの切り替えを行う
				finalizeQRCodeCapture();
				initializeQRCodeCapture(true);
				//切り替えボタン非表示
				_cameraSwitchingBtn.setVisibility(View.INVISIBLE);
			}
		}, 1);	// 1msec後に実施

		// 切り替えボタンを再表示する
		CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
			public void run() {
				_cameraSwitchingBtn.setVisibility(View.VISIBLE);	//切り替えを表示
			}
		}, 10);	// 10msec後に実施
	}

	boolean selectUseCamera(boolean toNextCamera)
	{
		// The switch button is visible only when there are at least two cameras. With zero cameras
		// the method returns false.
		int numberOfCameras = Camera.getNumberOfCameras();
		// カメラが一種類しかない場合は切り替えの動作は行わない
		_cameraSwitchingBtn.setVisibility((numberOfCameras > 1) ? View.VISIBLE : View.INVISIBLE);
		
		if (numberOfCameras < 1) {
			return false;
		}
		// On first use the index defaults to 0 and moves to the first back-facing camera. For
		// example, with cameras [front, back] the index becomes 1.
		if (s_currentCameraDeviceIndex == -1) {
			// 初期化
			s_currentCameraDeviceIndex = 0;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i=0; i<numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					// 背面カメラを優先
					s_currentCameraDeviceIndex = i;
					break;
				}
			}
		}
		if (toNextCamera) {
			// The index is incremented, then wraps to 0. With 2 cameras at index 1: ++ gives 2,
			// and since 2 <= 2 the index becomes 0.
			if (numberOfCameras <= ++s_currentCameraDeviceIndex) {
				s_currentCameraDeviceIndex = 0;
			}
		}
		return true;
	}

	public void setCameraDisplayOrientation() {
		int result;

		// 端末の回転を取得
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int rotDegrees = 0;
		// Turns the display's rotation constant into degrees for the angle math below.
		switch (display.getRotation()) {
			case Surface.ROTATION_0: rotDegrees = 0; break;
			case Surface.ROTATION_90: rotDegrees = 90; break;
			case Surface.ROTATION_180: rotDegrees = 180; break;
			case Surface.ROTATION_270: rotDegrees = 270; break;
		}

		// 背面、前面で向きに応じた値を算出
		
		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(s_currentCameraDeviceIndex, cameraInfo);
		
		boolean reverse;
		
		// A front camera's angle is rotated and then mirrored. For example, orientation 270 with
		// display rotation 0 gives 270, then (360-270)%360 = 90. A back camera with orientation 90
		// and rotation 90 gives (90-90+360)%360 = 0.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// 前面カメラは回転後反転させる
			result = (cameraInfo.orientation + rotDegrees) % 360;
			result = (360 - result) % 360;
			reverse = true;
		} else {
			result = (cameraInfo.orientation - rotDegrees + 360) % 360;
			reverse = false;
		}

		// resultの値(回転後にとる角度)を設定
		_qrCodeCamera.setDisplayOrientation(result);
		// The finder view gets the mirror flag and the angle so its drawing matches the rotated
		// preview.
		_qrCodeFinderView.setCameraInfo(reverse, result);
	}

	
	void startQRCodeCapture()
	{
		try {
			// Uses the same monitor as stopQRCodeCapture, so the capturing flag and the timer
			// change together.
			synchronized (this) {
				if (_qrCodeCamera != null) {
					_qrCodeCapturing = true;
					_qrCodeCamera.startPreview();
					// One non-daemon timer per start. The first autofocus runs after 500 ms, then
					// one every 2000 ms. Each tick uses whatever camera the field holds, and a
					// failure is logged without cancelling the timer.
					if (_qrCodeFocusTimer == null) {
						_qrCodeFocusTimer = new Timer(false);
						_qrCodeFocusTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								try {
									_qrCodeCamera.autoFocus(null);
								} catch (Exception ex) {
									CmLog.warn("[QRCode] auto focus Failed.\n"+ ex);
								}
							}
						}, 500, 2000);
					}
		// プレビューのガードを隠す
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		    @Override
		    public void run() {
				// The guard view is hidden once the preview is running.
				_qrCodePreviewGuard.setVisibility(View.GONE);
		    }
		});
					// Only the next frame is delivered. Later frames depend on message 4 re-arming
					// the callback.
					_qrCodeCamera.setOneShotPreviewCallback(this);
				}
			}
		} catch (Exception ex) {
			CmLog.error(ex, "[QRCode] startQRCodeCapture Failed.");
		}
	}
	
	void stopQRCodeCapture()
	{
		try {
			synchronized (this) {
				// The flag is cleared first, so pending messages 3 and 4 are ignored even if
				// stopping the preview throws.
				_qrCodeCapturing = false;
				if (_qrCodeCamera != null) {
					_qrCodeCamera.stopPreview();
				}
				if (_qrCodeFocusTimer != null) {
					_qrCodeFocusTimer.cancel();
					_qrCodeFocusTimer = null;
				}
			}
		} catch (Exception ex) {
			CmLog.error(ex, "[QRCode] stopQRCodeCapture Failed.");
		}
	}
	
	void parseQRCode(String qrCodeText)
	{
		// パースに失敗したかどうか
		boolean parseFailed = false;

		// テキストがなければparse失敗
		if (qrCodeText != null) {
			// Only null counts as a failure; an empty or blank text still reaches the menu.
			qrCodeText = qrCodeText.trim();
		} else {
			parseFailed = true;
		}

		// パース失敗時はメッセージ表示
		if (parseFailed) {
			_qrCodeErrorLabel.setVisibility(View.VISIBLE);
			// Any earlier hide timer is cancelled, so the label stays visible for 5 s after the
			// latest failure. The timer task clears the field and hides the label on the UI
			// thread.
			if (_qrCodeHideErrorLabelTimer != null) {
				_qrCodeHideErrorLabelTimer.cancel();
			}
			_qrCodeHideErrorLabelTimer = new Timer();
			_qrCodeHideErrorLabelTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (_qrCodeHideErrorLabelTimer != null) {
						_qrCodeHideErrorLabelTimer.cancel();
					}
					_qrCodeHideErrorLabelTimer = null;
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						public void run() {
							_qrCodeErrorLabel.setVisibility(View.INVISIBLE);
						}
					});
				}
			}, 1000 * 5);
		}
		if (!parseFailed) {
			// QRコードから読み取った結果を保持します
			_qrCodeText = qrCodeText;
			final String qrCodeText2 = qrCodeText;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				public void run() {
					// エディタへの参照を取得します
					final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
					AlertDialog.Builder alert = CmUtils.createAlertDialog(getActivity());
					// メニュータイトルを読み取り結果にします
					alert.setTitle(qrCodeText2);
					Resources resources = CmUtils.getApplicationContext().getResources();
					// Menu labels and their actions are added in matching order. The clicked index
					// picks the action from the second list.
					final List<String> items = new ArrayList<String>();
					final List<Runnable> actions = new ArrayList<Runnable>();
					URL url = null;
					try {
						url = new URL(qrCodeText2);
					} catch (MalformedURLException e) {
					}
					// Offered only when the text parses as a URL with a host and web units are
					// enabled.
					if (url != null && url.getHost() != null && ScQRCodeUtils.isWebUnitEnabled()) {
						// ブラウザで開く
						items.add(resources.getString(R.string.MMJNT_LSTR_OPEN_IN_BROWSER));
						actions.add(new Runnable() {public void run() {
							if (_fromBrowser) { // すでにブラウザーにいる。ここで pasteURLする場合はURLを開くだけ
								onDone(_qrCodeFinderView);
							} else {
								finalizeQRCodeCapture();
								dismiss();
								// The page opens read-only unless the add-web-unit command is
								// enabled.
								boolean readOnly = true;
								if (editorViewController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_WEB_UNIT)) {
									readOnly = false;
									editorViewController.changeToSelectModeIfNoteSelectMode();
								}
								editorViewController.getEditorDelegate().prepareWebPage(null, qrCodeText2, false, readOnly);
							}
						}});
					}
					// Hidden when opened from the browser. The command is checked again inside the
					// action, but finalize and dismiss run either way.
					if (editorViewController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_TEXT_UNIT) && !_fromBrowser) {
						// テキストとして貼りつける
						items.add(resources.getString(R.string.MMJNT_LSTR_PASTE_AS_TEXT));
						actions.add(new Runnable() {public void run() {
							if (editorViewController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_TEXT_UNIT)) {
								// ノートを選択モードにします
								editorViewController.changeToSelectModeIfNoteSelectMode();
								// シートコントローラを所得します。
								NtNoteController sheetController = editorViewController.getMainSheet();
								// アクティブなページコントローラーを所得
								NtPageController pageController = sheetController.getCurrentPage();
								// ドキュメントを所得
								NtDocument document = editorViewController.getDocument();
								// ドキュメントのモデルマネージャでテキストモデルを作成
								IModel textunitModel = UnTextUnit.createNewTextModelFromPlainText(qrCodeText2, document.getModelManager(), sheetController.getTextUnitSettings(), true);

								// 紙スプライトの位置とズーム変数を格納する変数
								PointF contentLocation;
								// 可視中心位置を格納するポイント
								PointF centerLocation;
								// スプライトのローカル座標を格納するポイント
								PointF localLocation;
								// コンテント位置を所得
								contentLocation = new PointF(pageController.getViewportOffsetX(), pageController.getViewportOffsetY());
								// ズーム値を所得
								float zoomFactor = pageController.getZoom();
								INtEditor editorDelegate = editorViewController.getEditorDelegate();

								// Half the viewport width and height gives the visible center in
								// view pixels.
								centerLocation = new PointF(editorDelegate.getViewport().getWidth() / 2, editorDelegate.getViewport().getHeight() / 2);

								// コンテントの縮尺を考慮した座標を計算
								centerLocation.x = contentLocation.x * zoomFactor + centerLocation.x;
								centerLocation.y = contentLocation.y * zoomFactor + centerLocation.y;
								// ステージ位置に変換
								PointF stageLocation = pageController.getStage().stageToSprite(centerLocation);
								// スプライトのローカル座標を計算
								localLocation = pageController.getPaperSprite().globalToLocal(stageLocation);

								// ユニットをシートに追加します
								// addUnitのエクステンションにフォーカスしない、選択状態にする、という設定を格納。
								CmContext context = new CmContext();
								// addUnit reads these keys: the unit goes at the computed point,
								// is selected, and does not take focus.
								context.setExtData("location", localLocation);
								context.setExtData("toFocus", false);
								context.setExtData("toSelect", true);
								// sheetController のルートコントローラーインスタンスにテキストユニットのモデルを追加
								sheetController.getCurrentRootUnitController().addUnit(textunitModel, context);
							}
							finalizeQRCodeCapture();
							dismiss();
						}});
					}


					if (editorViewController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_IMAGE_UNIT) && !_fromBrowser) {
						// 画像データとして貼りつける
						items.add(resources.getString(R.string.MMJNT_LSTR_PASTE_AS_QR_CODE));
						actions.add(new Runnable() {public void run() {
							if (editorViewController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_IMAGE_UNIT)) {
								// ノートを選択モードにします
								editorViewController.changeToSelectModeIfNoteSelectMode();
								// シートコントローラを所得します。
								NtNoteController sheetController = editorViewController.getMainSheet();
								NtUnitController targetController = sheetController.getCurrentRootUnitController();

								CmContext context = new CmContext();
								// Adds a 400x400 QR image of the text to the current root unit.
								ScQRCodeUtils.pasteQRCodeImage(ScQRCodeUtils.getQrCodeImage(qrCodeText2, new Size(400, 400)), context, targetController);
							}
							finalizeQRCodeCapture();
							dismiss();
						}});
					}


					// 「コピー」は常に表示します
					items.add(resources.getString(R.string.ContextMenu_Copy));
					actions.add(new Runnable() {public void run() {
						// Copies the text as plain text under the label "text_data", then ends
						// capture.
						ClipboardManager clipboardManager = (ClipboardManager)CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData.Item item = new ClipData.Item(qrCodeText2);
						String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
						ClipData clip = new ClipData(new ClipDescription("text_data", clipDescription), item);
						clipboardManager.setPrimaryClip(clip);
						finalizeQRCodeCapture();
						dismiss();
					}});

					items.add(resources.getString(R.string.MMJNT_LSTR_RETRY_READ_QR_CODE));
					// Restarts capture without finalizing, so the same camera, handler and thread
					// keep working.
					actions.add(new Runnable() {public void run() {
						startQRCodeCapture();
					}});
					// Each choice runs its action on the UI thread, looked up by the clicked
					// position.
					alert.setItems(items.toArray(new CharSequence[] {}), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									Runnable action = actions.get(which);
									action.run();
								}
							});
						}
					});
					// The menu can't be cancelled by back or by an outside tap; only a menu choice
					// closes it.
					alert.setCancelable(false);
					UiAlertDialog alertDialog = new UiAlertDialog(alert);
					alertDialog.show(getActivity().getSupportFragmentManager(), "parseQRCode");
					// Closing the menu resumes scanning unless capture was finalized, because
					// startQRCodeCapture runs on every dismiss of the menu.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							startQRCodeCapture();
						}
					});
				}
			});
		}		
		else {
			// On failure, scanning restarts right away while the error label is showing.
			startQRCodeCapture();
		}		
	}


	interface Completion {
		void action(Object result, Object error);
	}

	
}
