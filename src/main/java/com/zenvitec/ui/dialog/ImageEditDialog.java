/*
 * Wraps a UiImageEditorView that lets the user pick a mask by rectangle or lasso and set the image
 * opacity from 10 to 100 percent. newInstance packs the inputs into the arguments bundle and keeps
 * the bitmap and two callbacks in fields; onCreateDialog rebuilds all other state from the
 * arguments. onDone reads the resulting mask and curve path from the editor and reports them to
 * IOnResult, together with the original values and the unchanged zoom and raw mask. onDismiss runs
 * the close callback, and closeImageEditDialog lets UnImageUnit dismiss the dialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.cm.PointArray;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiImageEditorView;
import com.zenvitec.un.image.UnImageUnit;

public class ImageEditDialog extends UiDialog implements UnImageUnit.ICloseImageEditDialog{

    public interface IOnResult {
        /**
         * Receives the unit id, the original and resulting mask rectangles and alphas, the zoom
         * factors and raw mask as passed in, and the resulting curve path.
         */
        void onResult(String id, Rect maskRectOrg, Rect maskRectResult, float alphaOrg, float alphaResult, float zoomX, float zoomY, RectF rawMask, PointArray maskQCurvePath);
    }

    public static final String KEY_IS_WEB = "is_web";

    public static final String CTX_BUNDLE = "bundle";
    public static final String KEY_UNIT_ID = "unit_id";
    public static final String KEY_BITMAP = "bitmap";
    public static final String KEY_OLD_MASK = "old_mask";
    public static final String KEY_OLD_ALPHA = "old_alpha";
    public static final String KEY_OLD_QCURVE_PATH ="old_qcurve_path";
    public static final String KEY_NEW_QCURVE_PATH ="new_qcurve_path";
    public static final String KEY_NEW_MASK = "new_mask";
    public static final String KEY_NEW_ALPHA = "new_alpha";
    public static final String KEY_ZOOM_X = "zoom_x";
    public static final String KEY_ZOOM_Y = "zoom_y";
    public static final String KEY_ORG_RAW_MASK = "org_raw_mask";

    /**
     * Only chooses the title, between web page editing and image editing.
     */
    boolean mEditWebPage = false;//true: Webページの編集

    String mUnitId = null;
    Bitmap mImage = null;

    Rect mMaskRectResult = null;
    PointArray mMaskQCurvePathResult = null;
    /**
     * Opacity from 0 to 1; it changes only when the user lets go of the seek bar.
     */
    float mAlphaResult = 1.0f;

    Rect mMaskRectOrg = null;
    PointArray mMaskQCurvePathOrg = null;
    float mAlphaOrg = 1.0f;

    UiImageEditorView mImageEditor = null;
    TextView mAlphaDisp = null;

    IOnResult mOnResult = null;
    /**
     * The callbacks live only in fields and not in the arguments, so an instance rebuilt by the
     * system has them as null and skips them.
     */
    Runnable mOnClosed = null;

    View mSelectRect = null;
    View mSelectLasso = null;

    public static ImageEditDialog newInstance(String id, Bitmap image, Rect maskRect, float alpha, boolean isEditWebPage, float zoomX, float zoomY, RectF orgRawMask,PointArray maskQCurvePath,
                                              IOnResult onResult,
                                              Runnable onClosed) {
        ImageEditDialog dlg = new ImageEditDialog();

        dlg.mOnResult = onResult;
        dlg.mOnClosed = onClosed;
        dlg.mImage = image;

        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_WEB, isEditWebPage);
        bundle.putParcelable(KEY_BITMAP, image);
        bundle.putParcelable(KEY_OLD_MASK, maskRect);
        bundle.putFloat(KEY_OLD_ALPHA, alpha);
        bundle.putString(KEY_UNIT_ID, id);
        UiImageEditorView.storePointArray(bundle, KEY_OLD_QCURVE_PATH, maskQCurvePath);
        bundle.putFloat(KEY_ZOOM_X, zoomX);
        bundle.putFloat(KEY_ZOOM_Y, zoomY);
        bundle.putParcelable(KEY_ORG_RAW_MASK, orgRawMask);
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle initArgs = getArguments();

        mEditWebPage = initArgs.getBoolean(KEY_IS_WEB);

        // A bitmap given to newInstance is used directly; after recreation the field is null, and
        // the parceled copy is read from the arguments.
        if (null == mImage) {
            mImage = initArgs.getParcelable(KEY_BITMAP);
        }

        mUnitId = initArgs.getString(KEY_UNIT_ID);

        mMaskRectOrg = initArgs.getParcelable(KEY_OLD_MASK);
        mMaskQCurvePathOrg = UiImageEditorView.restorePointArray(initArgs, KEY_OLD_QCURVE_PATH);

        mAlphaOrg = initArgs.getFloat(KEY_OLD_ALPHA);
        // KEY_NEW_ALPHA exists only after onSaveInstanceState has written it, so a first showing
        // starts from the original alpha.
        mAlphaResult = initArgs.getFloat(KEY_NEW_ALPHA, mAlphaOrg);

        mViewId = R.layout.dialog_image_edit;
        mTitleId = mEditWebPage ? R.string.ContextMenu_EditWebPage : R.string.ContextMenu_EditImage;
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        mImageEditor = (UiImageEditorView) dlg.findViewById(R.id.imageEditor);
        mImageEditor.setBitmap(mImage, mMaskRectOrg, mMaskQCurvePathOrg);

        mAlphaDisp = (TextView) dlg.findViewById(R.id.text_percent);
        int alphaPercent = Math.round(mAlphaResult * 100);
        showAlpha(alphaPercent);

        SeekBar seekBar = (SeekBar) dlg.findViewById(R.id.seek_bar);
        // The bar covers 10 to 100 percent with a 10-point offset: an alpha of 0.5 gives 50
        // percent and a progress of 40.
        seekBar.setMax(90);
        seekBar.setProgress(alphaPercent - 10);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int alphaPercent = progress + 10;
                // Only the label and the preview follow the drag; mAlphaResult waits for
                // onStopTrackingTouch.
                showAlpha(alphaPercent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A progress of 40 on release stores (40 + 10) / 100 = 0.5.
                mAlphaResult = (seekBar.getProgress() + 10) / 100.0f;
            }
        });

        mSelectRect = dlg.findViewById(R.id.select_rect);
        mSelectRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageEditor.setSelectMode(0); // 矩形選択
                updateSelectModeButtons();
            }
        });

        mSelectLasso = dlg.findViewById(R.id.select_lasso);
        mSelectLasso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageEditor.setSelectMode(1); // 投げ縄選択
                updateSelectModeButtons();
            }
        });

        restoreInstanceStateIfAvailable(dlg);

        // Runs after restoreInstanceStateIfAvailable, so the buttons reflect whatever select mode
        // the editor holds at the end of setup.
        updateSelectModeButtons();//選択ボタン反映

        return dlg;
    }

    void updateSelectModeButtons() {
        int mode = mImageEditor.getSelectMode();
        // Mode 0 is rectangle and mode 1 is lasso, matching the two click listeners; for those
        // modes, exactly one button shows as selected.
        mSelectRect.setSelected(mode == 0);
        mSelectLasso.setSelected(mode == 1);
    }

    void showAlpha(int alphaPercent) {
        mAlphaDisp.setText(String.format("%d%%", alphaPercent));

        // Integer scaling to 0-255: 50 percent gives 50 * 255 / 100 = 127.
        int alpha8bit = alphaPercent * 255 / 100;
        mImageEditor.setImageAlpha(alpha8bit);
    }

    @Override
    public void onDone(View v) {
        // The results are read from the editor before super.onDone runs.
        mMaskRectResult = mImageEditor.getResultMaskRect();
        mMaskQCurvePathResult = mImageEditor.getResultMaskQCurvePath();

        super.onDone(v);

        Bundle args = getArguments();
        // The unit id, zoom and raw mask come straight from the arguments, so they match what
        // newInstance received.
        if (mOnResult != null)
            mOnResult.onResult(args.getString(KEY_UNIT_ID), mMaskRectOrg, mMaskRectResult, mAlphaOrg, mAlphaResult,
                               args.getFloat(KEY_ZOOM_X), args.getFloat(KEY_ZOOM_Y) , (RectF)args.getParcelable(KEY_ORG_RAW_MASK),mMaskQCurvePathResult);
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnClosed != null)
            mOnClosed.run();
    }

    // UnImageUnit.ICloseImageEditDialog
    @Override
    public void closeImageEditDialog() {
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = getArguments();
        // Written into the arguments rather than outState, so onCreateDialog finds it there when
        // the dialog is rebuilt.
        bundle.putFloat(KEY_NEW_ALPHA, mAlphaResult);

        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }
}
