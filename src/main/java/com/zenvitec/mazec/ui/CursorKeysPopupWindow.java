/*
 * Shows a popup holding a left and a right cursor key separated by a blank gap, and turns a touch
 * position into one of five key types, where each key is split into an outer half and an inner
 * half. The constructor measures the popup, either from dimension resources or from decoded bitmap
 * sizes, stores the sizes in static fields, inflates the layout and resets both key images. popup
 * shows the window centred at the bottom of an anchor area and records its on-screen rectangle,
 * which touch then tests against. Until popup has run, that rectangle is empty, so every touch
 * reports no key; getKeyType returns whatever the most recent touch decided.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class CursorKeysPopupWindow extends CursorKeysPopuper {
    // 定数
    /** どのカーソルキーも押されていない */
    public static final int CURSOR_KEY_NONE =  -1;

    /** 左キーの外側半分が押されている */
    public static final int CURSOR_KEY_LEFT2 = 1;

    /** 左キーの内側半分が押されている */
    public static final int CURSOR_KEY_LEFT  = 2;

    /** 右キーの内側半分が押されている */
    public static final int CURSOR_KEY_RIGHT = 3;

    /** 右キーの外側半分が押されている */
    public static final int CURSOR_KEY_RIGHT2= 4;

    // 編集操作のタッチ結果定数
    /** キー種類が変わらない */
    public static final int TOUCH_RESULT_KEEP = 0;

    /** カーソルが指の下にはいってきた */
    public static final int TOUCH_RESULT_ON = 1;

    /** カーソル種類が変わった */
    public static final int TOUCH_RESULT_CHANGE = 2;

    /** カーソルが指の下になかったことになった */
    public static final int TOUCH_RESULT_OFF = 3;

    // キーの状態定数
    private static final int KEY_STATE_OFF = 0;
    /**
     * Image levels for the key drawables: ON lights the inner half and ON2 lights the outer half.
     */
    private static final int KEY_STATE_ON = 1;
    private static final int KEY_STATE_ON2 = 2;

    /**
     * With this at 0, the offsets added in touch and popup leave every boundary where it is.
     */
    private static final int TOUCH_SENSITIVITY = 0;

    // 変数
    /** キーの種類 */
    private int mKeyType;

    /** 画面の矩形 */
    private Rect mScreenViewRect;

    /** 左キーを表示するImageView */
    private ImageView mImageViewLeft;

    /** 右キーを表示するImageView */
    private ImageView mImageViewRight;

    /**
     * Static, so the sizes are shared by all instances and overwritten by each new one.
     */
    private static int mLongWidth;
    private static int mBlankWidth;
    private static int mPopupWidth;
    private static int mPopupHeight;

    public CursorKeysPopupWindow(Context context) {
        super(context);

        BitmapFactory.Options option = null;
        // On SAMSUNG vendor builds, bitmaps are decoded without density scaling so their pixel
        // sizes stay unscaled; on other builds option stays null and decoding uses the default
        // scaling.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            // SAMSUNG端末では画像のスケーリングを行わない
            option = new BitmapFactory.Options();
            option.inScaled = false;
        }
        Resources r = MazecIms.getInstance().getResources();
        // Only a smartphone build with no specific device name reads sizes from dimension
        // resources; every other build measures the left-key and blank bitmaps instead.
        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE && BuildConfig.DEVICE_NAME == BuildOption.DeviceName.NONE)  {
            // スマートフォン用の寸法をリソースから取得
            mPopupHeight = r.getDimensionPixelSize(RHelper.getResource("dimen.img_h_cursor"));
            mLongWidth   = r.getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor"));
            mBlankWidth  = r.getDimensionPixelSize(RHelper.getResource("dimen.img_w_cursor_blank"));
            // The popup is two keys wide plus the gap; for example, a key width of 100 and a blank
            // width of 40 give 240.
            mPopupWidth =  mLongWidth*2 + mBlankWidth;
        }
        else {
            Bitmap iconLeft  = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.cursor_left_n"), option);   // cursor_left_n
            Bitmap iconBlank = BitmapFactory.decodeResource(r, RHelper.getResource("drawable.cursor_blank"), option);   // cursor_blank
            mPopupHeight = iconLeft.getHeight();
            mLongWidth   = iconLeft.getWidth();
            mBlankWidth  = iconBlank.getWidth();
            mPopupWidth = mLongWidth*2 + mBlankWidth;
        }
        // カーソルキーのレイアウトを読み込み
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =  layoutInflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);

        // 左カーソルを取得
        mImageViewLeft = (ImageView)view.findViewById(RHelper.getResource("id.cursor_left"));

        // 右カーソルを取得
        mImageViewRight = (ImageView)view.findViewById(RHelper.getResource("id.cursor_right"));

        // 左
        mImageViewLeft.setImageLevel(KEY_STATE_OFF);

        // 右
        mImageViewRight.setImageLevel(KEY_STATE_OFF);

        // A new popup starts with no key selected, so the first touch on a key reports
        // TOUCH_RESULT_ON.
        mKeyType = CURSOR_KEY_NONE;
        mScreenViewRect = new Rect();

        setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setContentView(view);
        // A null background lets the key images draw without a window background behind them.
        setBackgroundDrawable(null);
        setTouchable(true);
        // Outside touches are delivered to the popup, so a finger that slides off can still be
        // tracked.
        setOutsideTouchable(true);
    }

    /** タッチ位置からキー種類を更新し、変化をあらわす以下のいずれかの定数を返します。
     * <ul>
     *  <li>TOUCH_RESULT_KEEP</li>
     *  <li>TOUCH_RESULT_ON</li>
     *  <li>TOUCH_RESULT_CHANGE</li>
     *  <li>TOUCH_RESULT_OFF</li>
     * </ul>
     *
     * @see #getKeyType()
     * @return タッチの結果を返します。
     */
    public int touch(int x, int y) {
        // The previous type is kept so the return value can describe how the type changed.
        int prevType = mKeyType;

        // 未選択状態から開始
        mKeyType    = CursorKeysPopupWindow.CURSOR_KEY_NONE;
        // Both images are reset on every call so that, at most, the one key chosen below is shown
        // as pressed.
        mImageViewLeft.setImageLevel(KEY_STATE_OFF);
        mImageViewRight.setImageLevel(KEY_STATE_OFF);

        // 矩形範囲内にあるかチェック
        if(mScreenViewRect.contains(x, y)) {
            // タッチ位置からキーを判定
            if(x < mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth/2) {
                // Worked example with left 0, key width 100 and blank 40 (popup 240): x below 50
                // gives LEFT2, below 100 gives LEFT, below 140 is the gap and stays NONE, below
                // 190 gives RIGHT, and up to 239 gives RIGHT2, because Rect.contains excludes the
                // right edge.
                mKeyType    = CursorKeysPopupWindow.CURSOR_KEY_LEFT2;
                mImageViewLeft.setImageLevel(KEY_STATE_ON2);
            } else if(x < mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth) {
                mKeyType    = CursorKeysPopupWindow.CURSOR_KEY_LEFT;
                mImageViewLeft.setImageLevel(KEY_STATE_ON);
            } else if (x < mScreenViewRect.left + TOUCH_SENSITIVITY + mLongWidth + mBlankWidth) {
                    // 空白
            } else if(x < mScreenViewRect.left + TOUCH_SENSITIVITY + mPopupWidth -  mLongWidth/2) {
                mKeyType    = CursorKeysPopupWindow.CURSOR_KEY_RIGHT;
                mImageViewRight.setImageLevel(KEY_STATE_ON);
            }  else {
                mKeyType    = CursorKeysPopupWindow.CURSOR_KEY_RIGHT2;
                mImageViewRight.setImageLevel(KEY_STATE_ON2);
            }
        } 

        // 変更の判定
        if(prevType == mKeyType){
            // An unchanged type gives KEEP, and this includes staying at NONE, so moving inside
            // the gap or outside the popup reports KEEP.
            return TOUCH_RESULT_KEEP;
        } else if(prevType == CursorKeysPopupWindow.CURSOR_KEY_NONE) {
            // Going from no key to any key, including from the gap, reports ON.
            return  TOUCH_RESULT_ON;
        } else if(mKeyType == CursorKeysPopupWindow.CURSOR_KEY_NONE) {
            // Leaving a key for the gap or for outside the popup reports OFF.
            return  TOUCH_RESULT_OFF;
        } else {
            // Moving directly between key types, for example LEFT to LEFT2, reports CHANGE.
            return TOUCH_RESULT_CHANGE;
        }
    }

    /**
     *
     * @return タッチの結果のキー種類を返します。
     * @see #touch(int, int)
     * @see #CURSOR_KEY_LEFT2
     * @see #CURSOR_KEY_LEFT
     * @see #CURSOR_KEY_RIGHT
     * @see #CURSOR_KEY_RIGHT2
     * @see #CURSOR_KEY_NONE
     */
    public int getKeyType() {
        return mKeyType;
    }

    /**
     * カーソルキーPopupWindowを表示します。
     *
     * @see #touch(int, int)
     * @param parent Popupをアンカーするための親ビュー（ルートView等）
     * @param screenInvalidLeft アンカーの画面上のX座標
     * @param screenInvalidTop アンカーの画面上のY座標
     * @param anchorX アンカーするX座標
     * @param anchorY アンカーするY座標
     * @param width アンカーの幅
     * @param height アンカーの高さ
     */
    public void popup(View parent, int screenInvalidLeft, int screenInvalidTop, int anchorX, int anchorY,  int width,  int height) {
        // Popup表示位置を中央下部に移動
        showAtLocation(parent, Gravity.NO_GRAVITY, anchorX + (width-mPopupWidth)/2, anchorY + height - mPopupHeight);

        // Forces the window to the measured size, since the layout mode is WRAP_CONTENT.
        update(mPopupWidth, mPopupHeight);

        // ポップアップの画面上の矩形
        mScreenViewRect.left    = screenInvalidLeft + (width-mPopupWidth)/2;
        // The hit rectangle is built from the screen coordinates rather than anchorX and anchorY
        // so that it matches the coordinates passed to touch; for example, a width of 480 and a
        // popup of 240 put its left edge 120 in from screenInvalidLeft, and its bottom lines up
        // with the anchor's bottom.
        mScreenViewRect.top     = screenInvalidTop + height - mPopupHeight;
        mScreenViewRect.right   = mScreenViewRect.left + mPopupWidth;
        mScreenViewRect.bottom  = mScreenViewRect.top + mPopupHeight;

        // 識別境界用の座標マージン
        mScreenViewRect.left    += TOUCH_SENSITIVITY;
        // All four edges shift by the same amount, so the rectangle moves without changing size.
        mScreenViewRect.top     += TOUCH_SENSITIVITY;
        mScreenViewRect.right   += TOUCH_SENSITIVITY;
        mScreenViewRect.bottom  += TOUCH_SENSITIVITY;
    }
}
