/*
 * A modal number-pad dialog for a value of up to three digits, shown right-aligned in three boxes.
 * Each box mirrors one slot of _inputCode, where a single space marks an empty slot.
 * setInitialValue must be called before onCreateDialog, which lays out the digits and wires the
 * clear, back and digit buttons. A one-shot layout listener then runs recalcSize to fit the boxes,
 * text and buttons to the measured space. Digit presses shift entries left into the last slot,
 * back shifts them right, and getInputValue reads the boxes back as a number, or null when
 * cleared.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;

public class ScNumInputBoxDialog extends UiDialog
{
	/**
	 * Digit slots from most to least significant. The list is saved in the instance state, so a
	 * recreated dialog keeps a partial entry.
	 */
	ArrayList<String> _inputCode = new ArrayList<String>();
	/**
	 * The three box views, in the same order as _inputCode; every edit updates both together.
	 */
	List<TextView> _boxs = null;
	ViewGroup _upperLayout = null;
	ViewGroup _lowerLayout = null;
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = null;
	Dialog _dlg = null;
	/**
	 * The value shown when the dialog opens. While the displayed value still equals it, the next
	 * digit press wipes the boxes first, so typing replaces the value instead of extending it.
	 */
	int _initialValue = 0;
	/**
	 * When true, the dialog holds no value and getInputValue returns null. A null initial value or
	 * the clear button sets it, and the next digit resets it.
	 */
	boolean _clearFlag = false;
	/**
	 * Slot count used for filling and sizing; the boxes themselves are looked up by three fixed
	 * ids.
	 */
	static final int NUM_INPUT_DIGITS = 3; //3桁入力

	/**
	 * Null means start empty. Values of 1000 or more cannot fit in three boxes, so they fall back
	 * to 0.
	 */
	public void setInitialValue(Integer value)
	{
		if ( value == null ) {
			_initialValue = 0;
			_clearFlag = true;
		}
		else {
			_clearFlag = false;
			_initialValue = value;
			if (_initialValue >= 1000) {
				_initialValue = 0;
			}
		}
	}

	public void setDialogTitleId(int id)
	{
		mTitleId = id;
	}


	/**
	 * Real widths are known only after the first layout pass, so the listener waits for it and
	 * then hands recalcSize to CmTaskManager instead of calling it inside the callback.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        
        // 横の方が長いparamsの画面は、横幅がwrap_contentにならないので、表示が終わってからサイズを調整する
        final LinearLayout layout = (LinearLayout)_dlg.findViewById(R.id.control_dialog_body);
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {

				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						recalcSize();
					}
				}, 1);
				// The listener unregisters itself, so later layout passes don't resize again.
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
			}
		};
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
	}

	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		// On recreation the saved slots replace the empty list, and the fill step below is
		// skipped, so the initial value doesn't overwrite the user's entry.
		if ( savedInstanceState != null ) {
			_inputCode = savedInstanceState.getStringArrayList("inputCode");
		}
		
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Tablets and portrait screens share one layout. Only a phone in landscape gets the
		// compact layout, whose buttons recalcSize may also shrink.
		if ( CmUtils.isTabletSize(getActivity()) || portrait ) {
			mViewId = R.layout.dialog_num_input_box;
		}
		else {
			mViewId = R.layout.dialog_num_input_box_phone_land;
		}

		mDone = true;
		mClose = false;
		mCancel = true;
		mModal = true;
        Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;
        getResources();
        
        
        // Every slot gets a blank, then the digits of the initial value are copied right-aligned.
        // For 42, startIdx is 1 and the slots become " ", "4", "2"; a cleared dialog leaves all
        // three blank.
        if ( savedInstanceState == null ) {
        	for ( int i=0; i<NUM_INPUT_DIGITS; i++ ) {
        		_inputCode.add(" ");
        	}
        	
        	String code;
        	if ( _clearFlag ) {
        		code = "";
        	}
        	else {
            	code = Integer.toString(_initialValue);
        	}
			int len = code.length();
			int startIdx = 0;
        	if ( NUM_INPUT_DIGITS > len ) {
        		startIdx = startIdx + (NUM_INPUT_DIGITS - len);
        	}
        	
        	for ( int i=0; i<len; i++ ) {
        		char cc[] = { code.charAt(i) };
        		String c = new String(cc);
        		_inputCode.set(startIdx, c);
        		startIdx++;
        	}
        }
        
        
        TextView box1 = (TextView)dlg.findViewById(R.id.box1);
        TextView box2 = (TextView)dlg.findViewById(R.id.box2);
        TextView box3 = (TextView)dlg.findViewById(R.id.box3);
        _boxs = new ArrayList<TextView>();
        _boxs.add(box1);
        _boxs.add(box2);
        _boxs.add(box3);

        // Copying slot by slot relies on _inputCode having exactly three entries to match the
        // three boxes.
        for ( int i=0; i<_inputCode.size(); i++ ) {
            _boxs.get(i).setText(_inputCode.get(i));
        }
        
		_upperLayout = (ViewGroup)dlg.findViewById(R.id.upperLayout);
		_lowerLayout = (ViewGroup)dlg.findViewById(R.id.lowerLayout);
		
		//
		// ボタン
		//
		// CLEARボタン
		Button btn_clear = (Button)dlg.findViewById(R.id.button_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				resetInputCode();
			}
		});
		// BACKボタン
		Button btn_back = (Button)dlg.findViewById(R.id.button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				backPassCode();
			}
		});

       // その他の数値ボタン
    	setClickListener(dlg, R.id.button1, "7");
    	setClickListener(dlg, R.id.button2, "8");
    	setClickListener(dlg, R.id.button3, "9");
    	setClickListener(dlg, R.id.button4, "4");
    	setClickListener(dlg, R.id.button5, "5");
    	setClickListener(dlg, R.id.button6, "6");
    	setClickListener(dlg, R.id.button7, "1");
    	setClickListener(dlg, R.id.button8, "2");
    	setClickListener(dlg, R.id.button9, "3");
    	setClickListener(dlg, R.id.button0, "0");

		restoreInstanceStateIfAvailable(dlg);
        return dlg;
    }

	/**
	 * Rotation changes the available width, so the same one-shot resize as in onActivityCreated is
	 * registered again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
        
        // 横の方が長いparamsの画面は、横幅がwrap_contentにならないので、表示が終わってからサイズを調整する
        final LinearLayout layout = (LinearLayout)_dlg.findViewById(R.id.control_dialog_body);
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {

				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						recalcSize();
					}
				}, 1);
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
			}
		};
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
	}

	void setClickListener(Dialog dlg, int id, final String code)
	{
    	Button btn = (Button)dlg.findViewById(id);
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				buttonTapped(code);
			}
		});
	}




	@Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

      	// onCreateDialog reads back only "inputCode"; Key_ReconstructDialogFlag is a base-class
      	// key.
      	outState.putStringArrayList("inputCode", _inputCode);
      	outState.putBoolean(Key_ReconstructDialogFlag, true);
    }

	@Override
    public void onDismiss(DialogInterface dialog)
	{
		_dlg = null;
        super.onDismiss(dialog);
    }

	/**
	 * Box texts are joined as they are, so blanks stay spaces: slots " ", "4", "2" give " 42".
	 */
	String getInputCode() 
	{
		StringBuilder codeBuilder = new StringBuilder();
        for (int i = 0; i < _boxs.size(); i++) {
        	codeBuilder.append(_boxs.get(i).getText());
        }
        return codeBuilder.toString();
	}
	
	/**
	 * Blanks become zeros before conversion, so " 42" reaches CmUtils.toInt as "042".
	 */
	public Integer getInputValue()
	{
		if ( _clearFlag )
			return null;
		
		String code = getInputCode();
		String tmp = code.replace(" ", "0");
		return CmUtils.toInt(tmp);
	}


	// ***** Listener ******
	private void buttonTapped(String code) {
		inputPassCode(code);
	}

	// 暗証番号数値をリストに追加して画面に反映する。
	// 入力完了済みの場合は追加しない。
	private void inputPassCode(String code)
	{
		Integer value = this.getInputValue();
		if ( value != null && _initialValue == value ) {
			_initialValue = 0;
			for (int i=0; i<_inputCode.size(); i++) {
				_inputCode.set(i, " ");
				_boxs.get(i).setText(" ");
			}
			_inputCode.set(_inputCode.size() - 1, " ");                     // 一番下は空欄にする。
			_boxs.get(_inputCode.size()-1).setText(" ");
		}
		if (isAllCodeInputed()) {                                               // すべて入力済みの場合は処理しない。
			return;
		}
		// A lone 0 in the last slot is blanked, so the new digit replaces it instead of producing
		// "05".
		if ( value != null && value == 0) {
			_inputCode.set(_inputCode.size() - 1, " ");                     // 一番下が0の場合は空欄にする。
		}
		// Each slot takes its right neighbour's entry: " 57" becomes "57" followed by the new
		// digit.
		for (int i=0; i < _inputCode.size()-1; i++) {                       // 入力された数値を下から上方向へシフトする
			String data = _inputCode.get(i+1);
			_inputCode.set(i, data);
			_boxs.get(i).setText(data);
		}
		_inputCode.set(_inputCode.size()-1, code);                          // 一番下に押下された数値をセットする。
		// Any digit ends the cleared state, so getInputValue returns a number again.
		_clearFlag = false;
		_boxs.get(_inputCode.size()-1).setText(code);                       // 画面更新
	}

	// 暗証番号数値をすべて空欄にする。
	private void resetInputCode()
	{
		_initialValue = 0;
		_clearFlag = true;
		for (int i=0; i<_inputCode.size(); i++) {
			_inputCode.set(i, " ");
			_boxs.get(i).setText(" ");
		}
		_inputCode.set(_inputCode.size() - 1, " ");					// 一番下は空欄にする。
		_boxs.get(_inputCode.size()-1).setText(" ");
	}

	// 入力した暗証番号を一つ前に戻す。
	// 戻す場合は、初期値が設定された状態にする。
	private void backPassCode()
	{
		_initialValue = 0;
		for (int i=_inputCode.size()-2; i >= 0; i--) {				// 後方から前方にリストを走査して入力された数値を1つ後へシフトする。
			_inputCode.set(i+1, _inputCode.get(i));
			_boxs.get(i+1).setText(_inputCode.get(i));
		}
		_inputCode.set(0, " ");                                     // 一番前は空欄にする。
		_boxs.get(0).setText(" ");
		if (_inputCode.get(_inputCode.size()-1).equals(" ")) {
			_inputCode.set(_inputCode.size()-1, "0");               // 一番下が空欄の場合は0にする。
			_boxs.get(_inputCode.size()-1).setText("0");
		}
	}

	/**
	 * Needs measured sizes, so it runs only after layout. It makes the boxes squares that fit the
	 * upper layout's width and picks the largest text size whose "9" fits a box. On phones in
	 * landscape it also shrinks the keypad buttons to the body's height.
	 */
	private void recalcSize() {

		_upperLayout.getHeight();
		
		double upperWidth = _upperLayout.getWidth();
		double upperWidthRest = upperWidth;
		{
			// frameWidth stays at a fifth of the full width, while the gap between boxes is
			// recomputed in the loop as a tenth of the box side.
			double areaWidth = upperWidth / 10.0;
			double frameWidth = areaWidth * 2.0;
			
			// Needed width is three boxes, three gaps and two outer margins, with the side lowered
			// one pixel at a time from the full width. For a width of 1000 the margins take 400,
			// and 3.3 times the side must fit the remaining 600, giving a side of 181 and a gap of
			// 18.
			double needWidth = upperWidthRest * NUM_INPUT_DIGITS + NUM_INPUT_DIGITS * areaWidth + 2.0 * frameWidth;
			if ( needWidth > upperWidth ) {
				while (needWidth > upperWidth) {
					// 幅に収まるまでボックスを小さくする
					upperWidthRest--;
					areaWidth = upperWidthRest / 10.0;
					needWidth = upperWidthRest * NUM_INPUT_DIGITS + NUM_INPUT_DIGITS * areaWidth + 2.0 * frameWidth;
				}
			}
			
			int layoutHeight = (int)upperWidthRest;
			int layoutWidth = (int)areaWidth;
			
			// The first box carries the left outer margin and the last box the right one; the
			// first two boxes each have a gap on their right.
			setSize(_boxs.get(0),layoutHeight, layoutHeight, (int)frameWidth, layoutWidth);
			setSize(_boxs.get(1),layoutHeight, layoutHeight, 0, layoutWidth);
			setSize(_boxs.get(2),layoutHeight, layoutHeight, 0, (int)frameWidth);
		}
		
        for (int i = 0; i < _inputCode.size(); i++) {
        	_boxs.get(i).setText(_inputCode.get(i));
        }
		
		// テキストサイズ設定
        float textSize = 550;
		_boxs.get(0).setTextSize(textSize);
		StaticLayout l = measure(_boxs.get(0).getPaint(), "9", null);
		double lineWidth = getMaxLineWidth(l);
		double lineHeight = l.getHeight();
		
		while ( upperWidthRest < lineWidth || upperWidthRest < lineHeight ) {
			textSize--;
			_boxs.get(0).setTextSize(textSize);
			l = measure(_boxs.get(0).getPaint(), "9", null);
			lineWidth = getMaxLineWidth(l);
			lineHeight = -l.getLineAscent(0) + l.getLineDescent(0);
		}
        // Every box gets the fitted text size and is made visible.
        for (int i = 0; i < _boxs.size(); i++) {
        	_boxs.get(i).setTextSize(textSize);
        	_boxs.get(i).setVisibility(View.VISIBLE);
        }
		
        
        _lowerLayout.getHeight();
        _lowerLayout.getPaddingTop();
        _lowerLayout.getPaddingBottom();
        _lowerLayout.getWidth();
        _lowerLayout.getPaddingLeft();
        _lowerLayout.getPaddingRight();

		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean tablet = CmUtils.isTabletSize(getActivity());
		
		if ( !tablet && !portrait ) {
	        List<View> buttons = new ArrayList<View>();
	        buttons.add(_dlg.findViewById(R.id.button1));
	        buttons.add(_dlg.findViewById(R.id.button2));
	        buttons.add(_dlg.findViewById(R.id.button3));
	        buttons.add(_dlg.findViewById(R.id.button4));
	        buttons.add(_dlg.findViewById(R.id.button5));
	        buttons.add(_dlg.findViewById(R.id.button6));
	        buttons.add(_dlg.findViewById(R.id.button7));
	        buttons.add(_dlg.findViewById(R.id.button8));
	        buttons.add(_dlg.findViewById(R.id.button9));
	        buttons.add(_dlg.findViewById(R.id.button_clear));
	        buttons.add(_dlg.findViewById(R.id.button0));
	        buttons.add(_dlg.findViewById(R.id.button_back));
			
			LinearLayout body = (LinearLayout)_dlg.findViewById(R.id.dialog_body);
			int height = body.getHeight();

			// The first button's height and margins stand for every button.
			GridLayout.LayoutParams param = (GridLayout.LayoutParams)buttons.get(0).getLayoutParams();
			int buttonHeight = param.height;
			int buttonPadingTop = param.topMargin;
			int buttonPadingBottom = param.bottomMargin;
			
			// Room is needed for five button rows plus six top and six bottom margins. For a body
			// of 500, a button height of 100 and margins of 10, the need of 620 shrinks through
			// heights 90 and 81 to 72, giving 480, so every button becomes a 72 square.
			int needHeight = buttonHeight*5 + buttonPadingTop*5 + buttonPadingBottom*5 + buttonPadingTop + buttonPadingBottom;
			if ( height < needHeight ) {
				// 小さい場合はボタンの大きさを小さくする。
				while ( height < needHeight ) {
					buttonHeight = (int)(buttonHeight * 0.9);
					needHeight = buttonHeight*5 + buttonPadingTop*5 + buttonPadingBottom*5 + buttonPadingTop + buttonPadingBottom;
				}
		        // Width is set equal to height so the buttons stay square; the params are edited
		        // in place.
		        for ( View body1 : buttons ) {
		        	GridLayout.LayoutParams param1 = (GridLayout.LayoutParams)body1.getLayoutParams();
		        	param1.height = buttonHeight;
		        	param1.width = buttonHeight;
		        }
			}
		}
}

	/**
	 * recalcSize passes the box side as both width and height. The cast requires the view to sit
	 * in a GridLayout, and setLayoutParams applies the change.
	 */
	private void setSize(View view, int width,int height, int padingLeft, int padingRight) {
		
		GridLayout.LayoutParams params = (GridLayout.LayoutParams)view.getLayoutParams();
		params.width = width;
		params.height = height;
		params.leftMargin = padingLeft;
		params.rightMargin = padingRight;
		view.setLayoutParams(params);
	}
	
	/**
	 * A null or non-positive width means no wrapping limit, so the text is measured on one line
	 * with plain spacing (multiplier 1, no extra space, no font padding).
	 */
	private StaticLayout measure(TextPaint paint, String text, Integer width) {
		
		int lineWidth = Integer.MAX_VALUE;
		if ( width != null && width > 0 ) {
			lineWidth = width;
		}
		
		StaticLayout l = new StaticLayout(text, paint, lineWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		return l;
	}
	
	/**
	 * Returns the widest of the layout's lines, or 0 when it has none.
	 */
	private float getMaxLineWidth(StaticLayout l) {
		
		final int lineCount = l.getLineCount();
		float width = 0f;
		for (int i = 0; i < lineCount; i++) {
			if ( l.getLineWidth(i) > width ) {
				width = l.getLineWidth(i);
			}
		}
		
		return width;
	}

    /**
     * True when no slot is blank; inputPassCode uses it to ignore digits once three are entered.
     * An empty list also counts as complete.
     */
    boolean isAllCodeInputed() {
        for (int i=_inputCode.size()-1; i >= 0; i--) {
            if (_inputCode.get(i).equals(" ")) {
                return false;
            }
        }
        return true;
    }

}
