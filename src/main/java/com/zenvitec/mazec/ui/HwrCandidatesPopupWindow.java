/*
 * Shows the recognition candidates in a popup laid over a parent view and records what the user
 * chose. The constructor inflates the layout and wires the candidate view and the optional clear,
 * close and register buttons; popup() fills the candidate view, centres its row near the
 * handwriting and sizes the window. Picking a candidate stores the string and the alternatives,
 * clear stores nulls, and register also raises a flag; each of these sets the OK flag and closes
 * the window. Close, or a touch outside the row, closes the window without setting anything.
 * Callers read the getters once the window has been dismissed.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;

import java.util.List;

/** 認識候補を表示・選択に応じて動作するポップアップウィンドウ.*/

public class HwrCandidatesPopupWindow extends PopupWindow {
	
	/** 選択された認識候補文字列. */
	private String mSelectedStr = null;
	/** 次選択された認識候補文字.*/
	private List<HwCandidates> mAltCandidates = null;		
	/** 選択操作の終了が正常に行なわれたか.*/
	private boolean mIsOkResult = false;
	/** 新規文字作成を実行確認するボタンがタッチされたか.*/
	private boolean mRegisterButtonTapped = false;
	
	/** 候補クリックを処理するリスナ。 行なわれたら選択文字列を設定する.*/
	private HwrCandidatesView.OnClickListener mHwrCandidateClickListener =
		new HwrCandidatesView.OnClickListener()  {
		// The results are copied from the view before dismiss, so the getters still hold them
		// after the window has closed.
		@Override
		public void onClick(HwrCandidatesView v) {
			mSelectedStr = v.getSelectedString();
			mAltCandidates= v.getAltCandidates();
			mIsOkResult = true;
			dismiss();
		}		
	};
	
	/** コンストラクタ.*/
	public HwrCandidatesPopupWindow(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		View popupContent = inflater.inflate(RHelper.getResource("layout.hwr_candidates_popup_na"),null);
		
		// A touch anywhere on the content root closes the window without a result.
		popupContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});

		LinearLayout linearLayout = (LinearLayout)popupContent.findViewById(RHelper.getResource("id.linearLayoutTop"));
        // The candidate row consumes its own touches, so they never reach the root listener above
        // and don't close the window.
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });
 	        
		setContentView(popupContent);
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);

		// Each button is optional in the layout; when one is absent, its wiring is skipped.
		TextView clearButton = (TextView) popupContent.findViewById(RHelper.getResource("id.btn_candi_clear"));
		if (clearButton != null) {
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedStr = null;
					mAltCandidates = null;
					mIsOkResult = true;
					dismiss();
				}
			});
		}
		
		
		TextView closeButton = (TextView) popupContent.findViewById(RHelper.getResource("id.btn_candi_close"));
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		TextView registerButton = (TextView) popupContent.findViewById(RHelper.getResource("id.btn_candi_register"));
		if (registerButton != null) {
			
			MazecIms mims = MazecIms.getInstance();

			// The register button is shown only when user character registration and explicit
			// learning for the current language are both enabled; otherwise INVISIBLE keeps its
			// space in the layout.
			if (mims.isUserCharFormRegisterEnabled() && MazecConfig.isRecognitionExplicitLearningEnabled(mims.getLanguage())) {
				registerButton.setVisibility(View.VISIBLE);

				registerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedStr = null;
						mAltCandidates = null;
						mIsOkResult = true;
						mRegisterButtonTapped = true;
						dismiss();
					}
				});
			}
			else {
				registerButton.setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * 選択された認識候補文字列を取得する
     *
     * @return 選択された認識候補文字列
     */
    public String getSelectedString() {
    	return mSelectedStr;
    }
    
    /**
     * サイズ選択情報による次候補を取得する
     * @return 次候補
     */
    public List<HwCandidates> getAltCandidates() {
    	return mAltCandidates;
    }
    
    
    /**
     * 選択操作が正常に終了されたか否か
     *
     * @return
     * 		true: 選択操作の終了が正常に行なわれた
     * 		false: 選択操作の終了が正常に行なわれなかった
     */
    public boolean isOk() {
		return mIsOkResult;
    }
    
    /**
     * 文字作成ボタンが押されて文字作成を実行確認するかどうか
     * @return
     *  true: 文字作成を実行確認する
     *  false:文字作成を実行確認しない
     */
    public boolean isRegisterButtonTapped() {
    	return mRegisterButtonTapped;
    }
    
    /**
     * 主認識と次選択情報をもとにポップアップをユーザの手書き座標位置にもとづき表示する
     *
     * @param parent 親View.
     * @param center_x 表示するX座標（ドット単位. 中心となるX位置）
     * @param center_y 表示するY座標（ドット単位. 基準となるY位置）
     * @param hwrResult 主認識結果と次選択候補
     * @param selIndex 選択されている候補のインデックス
     * @param filter 候補のフィルタ
     * @param lang 言語
     */
    public void popup(View parent, float center_x, float center_y, HwRecognitionResult hwrResult, int selIndex, int filter, String lang) {
    	
    	int actualParentWidth = parent.getWidth();
    	
    	int actualParentHeight = parent.getHeight();
        // The candidate width is 90% of the parent, capped by a dimension resource: a parent 1080
        // wide gives 972, or 800 when the cap is 800.
        int parentWidth = (actualParentWidth * 90) / 100;
        MazecIms mims = MazecIms.getInstance();
        Resources res = mims.getResources();

        float maxWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_max_width"));
        if (parentWidth > maxWidth) {
        	parentWidth = (int)maxWidth;
        }

        
        Rect rc = new Rect();
		// When the parent has no visible area, nothing is shown.
		if (parent.getGlobalVisibleRect(rc)) {
        View popupView = getContentView();
		LinearLayout linearLayout = (LinearLayout)popupView.findViewById(RHelper.getResource("id.linearLayoutTop"));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        
		HwrCandidatesView candidatesView = (HwrCandidatesView) popupView.findViewById(RHelper.getResource("id.hwr_candidates_view"));
        candidatesView.initView(hwrResult, selIndex, filter, parentWidth, lang);
        candidatesView.setOnClickListener(mHwrCandidateClickListener);

        int menu_width = candidatesView.getDispWidth();
        int menu_margin = 4;
    	// Centres the row on center_x. For example, with rc.left=0, a width of 1000, a menu of 400
    	// and center_x=100, the left margin of -100 is clamped to 4 and the right margin becomes
    	// 596.
    	int marginLeft = (int)((center_x - rc.left) - (menu_width/2));
        	
        int marginRight = (int)(rc.width() - center_x - (menu_width/2));
        	
        if (marginLeft < 0 ) {
        	marginLeft = menu_margin;
        	marginRight = rc.width() - menu_width - menu_margin;
        }
        if (marginRight < 0 ) {
        	marginLeft = rc.width() - menu_width - menu_margin;
        	marginRight = menu_margin;
        }

        params.setMargins(marginLeft, 0, marginRight, 0);
        linearLayout.setLayoutParams(params);
    	
    	int modifiedActualParentHeight;
    	
        // On Samsung builds the window is raised and lengthened by the conversion list height; on
        // other builds that extra height is 0.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
        	modifiedActualParentHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_result_list_height"));
        } else {
        	modifiedActualParentHeight = 0;
        }
        
        showAtLocation(parent, Gravity.NO_GRAVITY, rc.left, rc.top - modifiedActualParentHeight);
        update(actualParentWidth, actualParentHeight + modifiedActualParentHeight);
        
        // The content is measured without limits. If it is taller than the window, the window is
        // raised and grown: a parent 300 high, no extra height and a measured height of 420 give
        // dy=120 and a window 420 high.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredHeight = popupView.getMeasuredHeight();
        
        if (measuredHeight > actualParentHeight + modifiedActualParentHeight) {
        	int dy = measuredHeight - actualParentHeight;
            update(rc.left, rc.top - modifiedActualParentHeight - dy, actualParentWidth, measuredHeight);
        }
        
		}
    }
}
