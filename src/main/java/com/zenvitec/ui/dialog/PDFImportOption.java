/*
 * Shows a dialog where the user picks a rotation and a placement for an imported PDF page, and
 * previews the choice as a shadowed page drawn into a bitmap. A background thread calls
 * setPdfImportOption, which posts the dialog to the UI thread and blocks on a latch until a result
 * listener fires; the listener is kept outside the fragment, and only its int retain id is stored
 * in the arguments. The radio listeners write indices into m_options and redraw the preview. The
 * preview fits a paper frame to the view, builds a rotation matrix and places an inner PDF frame
 * before drawing. Done passes m_options to the listener, while cancel and an unhandled dismiss
 * pass null.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.concurrent.CountDownLatch;

/**
 * PDF import option dialog.
 */
public class PDFImportOption extends UiDialog{

	/**
	 * Page size in the PDF's own units; updatePreview divides by its width and height, so it must
	 * be set before the preview is drawn.
	 */
	private SizeF m_pdfSize;
	/**
	 * Page image scaled into the PDF frame by makePreView; it must be non-null by the first
	 * preview.
	 */
	private Bitmap m_pdfImage;
	/**
	 * Working copy edited by the radio groups; setOptions and getOptions move only the location
	 * and rotation values, so the caller's object is never held here.
	 */
	private NtPDFImportOptions m_options = new NtPDFImportOptions();

	/**
	 *
	 * @param pdfimage in
	 */
	public void setPdfimage(Bitmap pdfimage) {
		this.m_pdfImage = pdfimage;
	}

	/**
	 * PDFの用紙サイズを設定します
	 * @param iPaperWidth	in
	 * @param iPaperHeight	in
	 */
	public void setPdfSize(float iPaperWidth, float iPaperHeight) {
		this.m_pdfSize = new SizeF(iPaperWidth, iPaperHeight);
	}

	/**
	 * options setting
	 * @param options	in
	 */
	public void setOptions(NtPDFImportOptions options) {
		this.m_options.setLocation(options.getLocation());
		this.m_options.setRotation(options.getRotation());
	}

	/**
	 * options getting
	 * @param options
	 */
	public void getOptions(NtPDFImportOptions options) {
		options.setLocation(this.m_options.getLocation());
		options.setRotation(this.m_options.getRotation());
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		//	CONTENT VIEW
		mViewId = R.layout.dialog_pdf_import_options;
		mTitleId = R.string.Msg_Import_PDF_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		//---------------------------------------------------------------
		//	回転関連の初期化
		m_rotationButton = (UiRadioGroup) dialog.findViewById(R.id.dlg_pdfopt_rotation);
		// The rotation group starts at the stored rotation index, 0 to 3, in rotationId order.
		m_rotationButton.setCurrentButtonIndex(m_options.getRotationIndex());
		m_rotationButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Maps the checked view id back to its position in rotationId, e.g. the 180 button
				// gives index 2; an id with no match leaves the option unchanged.
				int index = 0;
				for (int id : rotationId) {
					if (id == checkedId) {
						m_options.setRotationIndex(index);
					}
					index ++;
				}
				//	回転されたのでプレビュー更新
				updatePreview();
			}
		});
		//---------------------------------------------------------------
		//	配置関連の初期化
		m_locationButton = (RadioGroup) dialog.findViewById(R.id.dlg_pdfopt_location);
		// The stored location index selects into locationId, so it must lie in 0 to 4.
		m_locationButton.check(locationId[m_options.getLocationIndex()]);
		m_locationButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int index = 0;
				for (int id : locationId) {
					if (id == checkedId) {
						m_options.setLocationIndex(index);
					}
					index ++;
				}
				updatePreview();
			}
		});
		//---------------------------------------------------------------
		//	プレビュー関連の初期化
		m_previewView = (ImageView) dialog.findViewById(R.id.dlg_pdfopt_preview);
		// On a fresh creation the first draw is posted until after layout, because updatePreview
		// returns early while the view's width or height is still 0.
		if (savedInstanceState == null) {
			m_previewView.post(new Runnable() {

				@Override
				public void run() {
					updatePreview();
				}
			});
		}
		// Redrawn on every show as well, which also covers a restored dialog where the posted draw
		// is skipped.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				updatePreview();
			}
		});

		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putBoolean(Key_CancelDialogFlag, true);
		}
	}

	RadioGroup m_locationButton;

	/**
	 * Position in this array is the location index: 0 fills the paper, and 1 to 4 are the corners
	 * handled by the placement switch in updatePreview (top-left, top-right, bottom-right,
	 * bottom-left).
	 */
	int[] locationId = {
			R.id.dlg_pdfopt_location_c,
			R.id.dlg_pdfopt_location_lt,
			R.id.dlg_pdfopt_location_rt,
			R.id.dlg_pdfopt_location_rb,
			R.id.dlg_pdfopt_location_lb
	};

	UiRadioGroup m_rotationButton;

	/**
	 * Position in this array is the rotation index, in clockwise quarter turns.
	 */
	int[] rotationId = {
		R.id.dlg_pdfopt_rotation_0,
		R.id.dlg_pdfopt_rotation_90,
		R.id.dlg_pdfopt_rotation_180,
		R.id.dlg_pdfopt_rotation_270
	};

	/**
	 * Last preview bitmap, recycled before each new one is made.
	 */
	Bitmap m_previewView_bitmap;

	ImageView m_previewView;

	private static UiPasswordDialog		sCurrent;

	/**
	 * Rebuilds the preview from the current radio state and the view's size; it does nothing until
	 * the view has a nonzero size.
	 */
	private void updatePreview() {
		float displayScale = MMJSp_retrieveDisplayScale();

		final int wH = m_previewView.getWidth();
		final int wV = m_previewView.getHeight();
		if (wH == 0 || wV == 0) {
			return;
		}
		final Rect preViewRect = new Rect(0, 0, wH, wV);
		// Leaves a 16 pixel margin on every side.
		preViewRect.inset(16, 16);

		//	表示倍率
		float heightRatio = preViewRect.width() / m_pdfSize.width;
		float	maxWidth = m_pdfSize.width * heightRatio;
		float	maxHeight = m_pdfSize.height * heightRatio;
		if (maxHeight > preViewRect.height()) {
			heightRatio = preViewRect.height() / m_pdfSize.height;
			maxWidth = (float) Math.floor(m_pdfSize.width * heightRatio);
			maxHeight = (float) Math.floor(m_pdfSize.height * heightRatio);
		}
		//	用紙のframeの算出
		RectF paperViewFrame = new RectF(0, 0, maxWidth, maxHeight);
		// Centers the frame in the inset area, e.g. (468-211)/2 = 128.5 floors to 128, so the left
		// edge is 16+128 = 144.
		paperViewFrame.offset(preViewRect.left + (float) Math.floor((preViewRect.width() - maxWidth)/2), preViewRect.top + (float) Math.floor((preViewRect.height() - maxHeight)/2));

		//	回転角度
		int choiceRotate = m_rotationButton.getCurrentButtonIndex();
		//	配置場所(デフォルトが全て
		int id = (m_locationButton).getCheckedRadioButtonId();

		// A checked id that is not found leaves index equal to the array length, which the next
		// step maps to 0.
		int index = 0;
		for (int i : locationId) {
			if (i == id) {
				break;
			}
			index ++;
		}

		//	面の指定
		int choiceLocation = 0;
		choiceLocation = (index < locationId.length) ? index : 0;

		//	変換行列
		Matrix matrix = new Matrix();
		float scale = 4.0f;
		// Shadow blur and offset are 4 dp in pixels, e.g. 8 px at a density of 2.
		float shadowwidth = scale * displayScale;

		//	回転を考慮する
		//	シャドウのプラスとして考慮するのは、下向きに回転する時は下に、上向きの時は上に影がつくように考慮するため
		SizeF paperShadowOffset = new SizeF(0, shadowwidth);
		// Each case rotates the canvas about its origin and then shifts it back toward the view.
		// Each shadow offset, once passed through the matrix, becomes a shift of shadowwidth down
		// the screen. E.g. at 90 degrees (x,y) maps to (-y,x), so (s,0) lands at (0,s). Any index
		// outside 1 to 3 draws unrotated.
		switch(choiceRotate) {
		case 1:	//	90度回転(時計回り)
			matrix.postRotate(90.0f);
			matrix.postTranslate(wH, 0);
			paperShadowOffset = new SizeF(shadowwidth, 0);
			break;
		case 2:	//	180度回転
			matrix.postRotate(180.0f);
			matrix.postTranslate(wH, wV);
			paperShadowOffset = new SizeF(0, -shadowwidth);
			break;
		case 3:	//	270度回転(時計回り)
			matrix.postRotate(270.0f);
			matrix.postTranslate(0, wV);
			paperShadowOffset = new SizeF(-shadowwidth, 0);
			break;
		}
		//	とりあえずpaperViewFrameで初期化、回転の時の移動を参考にしてサイズだけ補正してます
		RectF	pdfViewFrame = new RectF(paperViewFrame);
		if (choiceLocation != 0) {
			//	回転込みでの考慮が必要
			choiceLocation = (choiceLocation - 1 + (4 - choiceRotate)) % 4 + 1;
			//	とりあえず2/3にしておく
			float	viewPdfWidth = paperViewFrame.width() * 2 / 3;
			float	viewPdfHeight = paperViewFrame.height() * 2 / 3;
			pdfViewFrame.left = 0;
			pdfViewFrame.top = 0;
			pdfViewFrame.right = viewPdfWidth;
			pdfViewFrame.bottom = viewPdfHeight;
			switch(choiceLocation) {
			case 1:	//	左上
				pdfViewFrame.offset(paperViewFrame.left, paperViewFrame.top);
				break;
			case 3:	//	右下
				pdfViewFrame.offset(paperViewFrame.left + paperViewFrame.width() - pdfViewFrame.width(), paperViewFrame.top + paperViewFrame.height() - pdfViewFrame.height());
				break;
			case 4:	//	左下
				pdfViewFrame.offset(paperViewFrame.left, paperViewFrame.top + paperViewFrame.height() - pdfViewFrame.height());
				break;
			case 2:	//	右上
				pdfViewFrame.offset(paperViewFrame.left + paperViewFrame.width() - pdfViewFrame.width(), paperViewFrame.top);
				break;
			}
		}
		// Frees the previous preview's pixels before allocating the next bitmap.
		if (m_previewView_bitmap != null) {
			m_previewView_bitmap.recycle();
			m_previewView_bitmap = null;
		}
		try {
			m_previewView_bitmap = makePreView(wH, wV ,paperViewFrame, pdfViewFrame, matrix, paperShadowOffset, shadowwidth);
			m_previewView.setImageBitmap(m_previewView_bitmap);
		} catch (Exception e) {
		}
	}

	//	画面密度の取得
	private float MMJSp_retrieveDisplayScale() {
		DisplayMetrics metrics = CmUtils.getDisplayMetrics();
		return metrics.density;
	}


	/**
	 * After the base handling, reports the working options to the listener stored by setParams.
	 */
	@Override
	public void onDone(View v) {
		super.onDone(v);

		IOnResult	onResult;
		onResult = getOnResultListener();
		if (onResult != null) {
			onResult.onResult(m_options);
		}

		return;
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);

		IOnResult	onResult;
		onResult = getOnResultListener();
		if (onResult != null) {
			onResult.onResult(null);
		}

		return;
	}

	/**
	 * If the dialog is dismissed while mDealt is still false, cancel handling runs before the base
	 * dismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (!mDealt)	onCancel(dialog);

		super.onDismiss(dialog);
	}

	//	プレビューイメージの作成
	private Bitmap makePreView(int w, int h, RectF paperViewFrame, RectF pdfViewFrame, Matrix matrix, SizeF paperShadowOffset, float shadowwidth) {
		Bitmap bitmap	= Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas			bCanvas	= new Canvas(bitmap);

		final Paint	framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(Color.argb(100, 60, 60, 60));
		shadowPaint.setMaskFilter(new BlurMaskFilter(shadowwidth, BlurMaskFilter.Blur.NORMAL));

		//	rotation
		bCanvas.setMatrix(matrix);

		//	paper
		framePaint.setColor(Color.WHITE);
		// Save and restore confine the shift to the shadow, so the paper drawn next stays in
		// place.
		bCanvas.save();
			bCanvas.translate(paperShadowOffset.width, paperShadowOffset.height);
			bCanvas.drawRect(paperViewFrame, shadowPaint);
		bCanvas.restore();
		bCanvas.drawRect(paperViewFrame, framePaint);

		final Rect imageRect = new Rect(0, 0, m_pdfImage.getWidth(), m_pdfImage.getHeight());
		bCanvas.drawBitmap(m_pdfImage, imageRect, pdfViewFrame, framePaint);

		return bitmap;
	}

	/**
	 * Returns null when no arguments were set; otherwise it looks up the listener by the id saved
	 * under KEY_LISTENER.
	 */
	private IOnResult getOnResultListener() {

		Bundle	args;

		args = getArguments();
		if (args == null)	return null;

		return (IOnResult)CmUtils.getAndRemoveRetainData(args.getInt(KEY_LISTENER));
	}

	/**
	 * Runs on the UI thread: it builds the dialog, wraps the callback, passes in the options,
	 * sizes and image, and shows the dialog on the current activity's fragment manager.
	 */
	private static void asyncPdfImportOption(final IPdfOptResult onResult, final SyncPdfOpt syncPbe, NtPDFImportOptions options, float pdfWidth, float pdfHeight, Bitmap pdfImage) {

		PDFImportOption pdfImportOpt = new PDFImportOption();

		pdfImportOpt.setParams(new IOnResult() {
			@Override
			public void onResult(NtPDFImportOptions result) {

				// A waiter that has already given up gets null even if the user chose options.
				if (result == null || syncPbe.isCancelling()) {
					onResult.onResult(null);
				}else {
					onResult.onResult(result);
				}
			}

		});

		FragmentActivity	activity	= UiCurrentActivityManager.getInstance().getCurrentActivity();
		pdfImportOpt.setOptions(options);
		pdfImportOpt.setPdfSize(pdfWidth, pdfHeight);
		pdfImportOpt.setPdfimage(pdfImage);
		pdfImportOpt.show(activity.getSupportFragmentManager(), "PdfImportOption");
	}


	/**
	 * Keeps only an int id for the listener in the arguments, creating the Bundle if there is none
	 * yet; it is called before show.
	 */
	private void setParams(IOnResult listener) {

		Bundle	args;

		args = getArguments();
		if (args == null) {
			args = new Bundle();

			setArguments(args);
		}

		int	retainer;

		retainer = CmUtils.setRetainData(listener);
		args.putInt(KEY_LISTENER, retainer);
	}

	private static final String		KEY_LISTENER	= "Listener";

	private interface IOnResult {

		public void onResult(NtPDFImportOptions options);
	}

	public static interface IPdfOptResult {

		public void onResult(NtPDFImportOptions options);
	}

	/**
	 * Hands the result from the UI thread to the blocked background thread. setResult stores the
	 * result before releasing the one-count latch, so result() read after waitFor returns sees it.
	 * The cancel flag tells the UI callback that the waiter has stopped.
	 */
	private static class SyncPdfOpt {

		private CountDownLatch latch = new CountDownLatch(1);
		private NtPDFImportOptions pdfOpt = null;
		private boolean mCancelling = false;


		/**
		 * コンストラクタ
		 */
		public SyncPdfOpt() {
		}

		public void setResult(NtPDFImportOptions result) {
			pdfOpt = result;
			latch.countDown();
		}

		public void waitFor() throws InterruptedException {
			latch.await();
		}

		public NtPDFImportOptions result() {
			return pdfOpt;
		}

		public void cancel() {
			mCancelling = true;
		}

		public boolean isCancelling() {
			return mCancelling;
		}
	}

	/**
	 * Blocking entry point for a background thread. It throws when called from any other thread,
	 * because waiting on the UI thread would block the dialog that must release the latch. It
	 * returns the chosen options, or null on cancel. On an interrupt or any other failure it logs
	 * the error, marks the wait cancelled, restores the wait screen and rethrows.
	 */
	public static NtPDFImportOptions setPdfImportOption(final NtPDFImportOptions options, final float pdfWidth, final float pdfHeight, final Bitmap pdfImage) throws Exception {

		CmTaskManager	tasks;

		tasks = CmTaskManager.getInstance();
		if (!tasks.isBackgroundThread()) throw new IllegalThreadStateException("syncCheckPasseord() / must be called from sub-thread.");


		final SyncPdfOpt syncPbe = new SyncPdfOpt();

		tasks.suppressWaitScreen(true);
		try {
			tasks.runOnUIThread(new Runnable(){

				@Override
				public void run() {
					asyncPdfImportOption(new IPdfOptResult() {
						@Override
						public void onResult(NtPDFImportOptions result) {
							syncPbe.setResult(result);

						}
					}, syncPbe, options, pdfWidth, pdfHeight, pdfImage);
				}
			});

			syncPbe.waitFor();

		}
		catch (Exception e) {
			CmLog.error(e);

			syncPbe.cancel();

			tasks.suppressWaitScreen(false);

			throw e;
		}

		tasks.suppressWaitScreen(false);

		return syncPbe.result();
	}

	/**
	 * While nothing has been dealt with and a listener exists, it marks the dialog dealt and
	 * reports null, then returns without the base dismiss.
	 */
	@Override
	public void dismissAllowingStateLoss() {

		//	未Deal / listenerに接続状態ならば、cancelされたことをlistenerに伝えるのみ
		if (!mDealt) {
			IOnResult	onResult;

			onResult	= getOnResultListener();
			if (onResult != null) {
				mDealt		= true;
				onResult.onResult(null);
				return;
			}
		}

		//	それ以外は通常のdismiss
		super.dismissAllowingStateLoss();
	}


	public static void dismissAllDialogs() {

		if (sCurrent != null)	sCurrent.dismissAllowingStateLoss();

		return;
	}
}
