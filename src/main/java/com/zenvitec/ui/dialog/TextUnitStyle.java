/*
 * Hosts a tabbed text unit style dialog in which a radio group swaps a frame's content between
 * border, colour and text panels. The dialog keeps a working UnitStyles, parcels it across
 * recreation and returns it through getUnitStyles. onCreateDialog builds the three panels and
 * wires them back to this dialog. onStart then pushes the stored values into the panels through
 * the setters, which write into unitStyles as well. Edits made in the panels come back through the
 * setters and the textColorChanged and textSizeChanged callbacks. onCreateDialog must run before
 * onStart because the setters use the panels it creates.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;

/**
 * テキストユニットスタイルのダイアログ
 * <br>
 * RadioGroupのボタンをクリックするとFrameLayoutの中身が切り替わるようにする
 */
public class TextUnitStyle extends UiDialog implements RadioGroup.OnCheckedChangeListener, TextUnitStyleColor.Listener, TextUnitStyleText.Listener {
	private UnitStyles unitStyles;

	/**
	 * Title used unless the two-argument constructor supplies another.
	 */
	private int titleId = R.string.TextUnitStyle_Title;
	//チェックボタン
	private int checkedId = R.id.button_border;

	//コンストラクタ
	public TextUnitStyle() {
		super();
	}
	public TextUnitStyle(UnitStyles unitStyles)	{
		super();
		// Stores what clone() returns rather than the passed object, so edits go to that object.
		this.unitStyles = (UnitStyles)unitStyles.clone();
	}
	public TextUnitStyle(UnitStyles unitStyles, int titleId)	{
		this(unitStyles);
		this.titleId = titleId;
	}

	//生成
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// After recreation the parcel fills the field that the no-argument constructor left
			// null.
			unitStyles = (UnitStyles)savedInstanceState.getParcelable("TextUnitStyleDialogParams");
		}
		
		// viewId と titleId を設定する
		mViewId = R.layout.dialog_textunitstyle;
		mTitleId = titleId;
					
		// 親クラスのダイアログ生成処理を呼び出す
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// コンテンツ切り替えの RadioGroup を取得する
		UiRadioGroup radioGroup = (UiRadioGroup)dialog.findViewById(R.id.radiogroup);
		// Tab changes arrive in onCheckedChanged, which swaps the frame's content.
		radioGroup.setOnCheckedChangeListener(this);
		
		// 罫線、色、文字のコンテンツ View を作成する
		contentBorder = new TextUnitStyleBorder(getActivity());
		contentColor = new TextUnitStyleColor(getActivity(),getFragmentManager());
		contentText = new TextUnitStyleText(getActivity());
		
		// owner lets the border and text panels call this dialog's setters; the colour and text
		// panels also report through the listener interfaces.
		contentBorder.owner = this;
		contentColor.setListener(this);
		contentText.setListener(this);
		contentText.owner = this;
		
		return dialog;
	}

	//保存
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//値の反映
		if (outState != null) {
			outState.putParcelable("TextUnitStyleDialogParams", unitStyles);
		}
	}
	//開始
	@Override
	public void onStart() {
		// RadioGroup のボタンの選択状態の復帰する
		UiRadioGroup radioGroup = (UiRadioGroup)getDialog().findViewById(R.id.radiogroup);
		// Selects the remembered tab; checkedId is not written to the bundle, so after recreation
		// it starts at the border tab.
		radioGroup.check(checkedId);

		//スタイル反映
		setLineHeight                (unitStyles.lineHeight);
		// Each setter copies the value into unitStyles, where it is unchanged here, and into its
		// panel, which is why the panels from onCreateDialog must already exist.
		setRuledLineStyle            (unitStyles.ruledLineStyle);
		setUnitBorderStyle           (unitStyles.unitBorderStyle);
		setBackgroundColor           (unitStyles.bgColor);
		// Vertical writing is applied only on models that enable it; otherwise the stored value is
		// left as it is.
		if(ModelInfo.isTextVerticalWritingEnabled){
			setVerticalWriting       (unitStyles.verticalWriting);
		}
		// Text colour and size go only to the panels; their changes come back through
		// textColorChanged and textSizeChanged.
		setTextColor(unitStyles.charColor);
		setFontName(unitStyles.fontFamilyName);
		setTextSize(unitStyles.fontSize ); 
		
		super.onStart();
	}

	//ラジオボタン変化
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Remembered so onStart and onDone know which tab is active.
		this.checkedId = checkedId;
		LinearLayout content = null;
		
		//処理別の新しい下層設定
		switch (checkedId) {
		case R.id.button_border:
			content = contentBorder;
			break;
		case R.id.button_color:
			{
				content = contentColor;
			}
			break;

		case R.id.button_text:
			content = contentText;
			break;

		default:
			break;
		}

		//下層の切り替え
		Dialog dialog = getDialog();
		View v = dialog.findViewById(com.zenvitec.video.R.id.container);
		FrameLayout container = (FrameLayout)v;
		// The old panel is removed first because the panels are reused across switches, and
		// Android does not allow a view to be added while it still has a parent.
		container.removeAllViews();
		
		container.addView(content);
	}

	//完了
	@Override
	public void onDone(View dialog) {
		//カラーの履歴保存
		if (checkedId == R.id.button_color) {
			// Colour history is saved only when the colour tab is active at the moment the dialog
			// completes.
			UiColorSelectionView2 palette = (UiColorSelectionView2)contentColor.findViewById(R.id.colorPalette);
			if (null != palette) {
				// Skipped when the colour panel holds no palette view.
				NtInkManager.saveColorHistoryStandard(palette);
			}
		}
		super.onDone(dialog);
	}

	
	//罫線・行間のコンテント
	private TextUnitStyleBorder contentBorder;
	//カラーのコンテント
	private TextUnitStyleColor contentColor;
	//文字設定
	private TextUnitStyleText contentText;
	
	//行間の指定
	public void setLineHeight(float lineHeight) {
		// Stores the value and mirrors it to the border panel; the panel can also reach this
		// method through owner.
		unitStyles.lineHeight = lineHeight;
		contentBorder.setLineHeight(lineHeight);
	}
	//罫線指定
	public void setRuledLineStyle(RuledLineStyle ruledLineStyle) {
		unitStyles.ruledLineStyle = ruledLineStyle;
		contentBorder.setRuledLineStyle(ruledLineStyle);
	}
	//罫線の指定
	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		unitStyles.unitBorderStyle = unitBorderStyle;
		contentBorder.setUnitBorderStyle(unitBorderStyle);
	}
	//背景色の指定
	public void setBackgroundColor(int bgColor) {
		unitStyles.bgColor = bgColor;
		contentBorder.setBackgroundColor(bgColor);
	}
	//縦書きの指定
	public void setVerticalWriting(boolean value) {
		// On models without vertical writing the call does nothing, so unitStyles keeps its
		// previous value.
		if(ModelInfo.isTextVerticalWritingEnabled){
			unitStyles.verticalWriting = value;
			contentBorder.setVerticalWriting(value);
		}
	}
	//色の指定
	//イベントのハンドル
	public void textColorChanged(int color) {
		// Listener callback from the colour panel; it updates only the model because the panel
		// already shows the colour.
		unitStyles.charColor = color;
	}
	
	//色の指定
    private void setTextColor(int color) {
    	contentColor.setTextColor(color);
    }
	//文字サイズ
	public void textSizeChanged(float textSize) {
		// Callback from the text panel; it updates only the model.
		unitStyles.fontSize = textSize;
    }
	//文字サイズ
	private void setTextSize(float textSize) {
		contentText.setTextSize(textSize);
    }
	//フォント名
	public void setFontName(String fontName) {
		unitStyles.fontFamilyName = fontName;
		// The panel is asked to refresh rather than being handed the name.
		contentText.updateFontName();
    }
    //取得
	public UnitStyles getUnitStyles() {
		// The working copy with every edit applied; callers read it once the dialog is done.
		return unitStyles;
	}
	
		
}
