/*
 * Builds the text search bar: a keyword field plus Next, Previous and Close buttons, inflated from
 * a layout into this LinearLayout. Next and Previous send search commands through the editor
 * window controller's command manager, passing the word and an ignore-case flag in a CmContext.
 * Close sends a hide command rather than hiding the bar directly. While the field has focus, a
 * barrier view in the editor activity is shown; touches on it outside the bar take focus and the
 * keyboard away from the field. The command manager turns Next and Previous on or off through
 * processEnableCommand.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.UnTextUnit;

public class NtSearchTextBar
extends LinearLayout
implements ICommandProcessor
{
	
	//-----------------------------------------------------------------------------------------------------
	//
	// 検索
	//
	//-----------------------------------------------------------------------------------------------------
	//検索クラスのファクトリーを生成する（表示中のみ）
	public NtTextSearchInUnitModelFactory getTextSearchFactory()
	{
		// Any state other than VISIBLE, including the INVISIBLE that hide() sets, yields null
		// instead of a factory.
		if(getVisibility() == View.VISIBLE)
		{
			return NtFactoryMaps.createTextSearchInUnitModelFactory();
		}
		else
		{
			return null;
		}
	}
	//-----------------------------------------------------------------------------------------------------
	//
	// 初期化
	//
	//-----------------------------------------------------------------------------------------------------
	public NtSearchTextBar(Context context)
	{
		super(context);
		// All three constructors go through init, so the views and listeners are set up whether
		// the bar is built in code or from XML.
		init(context);
	}
	public NtSearchTextBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	public NtSearchTextBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	//-----------------------------------------------------------------------------------------------------
	//
	// Privateデータ
	//
	//-----------------------------------------------------------------------------------------------------
	private EditText		_editText;										//<	検索語入力欄
	/**
	 * Only read in this class. Its value is placed in every Next and Previous command under
	 * EXTINFO_IGNORE_CASE.
	 */
	boolean					_compareNoCase = false;	//<	検索時アルファベットの大文字小文字を区別しない
	/**
	 * Returns null when no editor delegate is registered, so callers must check for null.
	 */
	private FragmentActivity getEditorActivity()
	{
		INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
		return (editorDelegate != null) ? editorDelegate.getActivity() : null;
	}
	//-----------------------------------------------------------------------------------------------------
	//
	// サーチテキストバーの初期化
	//
	//-----------------------------------------------------------------------------------------------------
	//サーチテキストバーの初期化
	private void init(Context context)
	{
		// Inflating with this as the root adds the layout's children to the bar, so the
		// findViewById calls below can only find them after this line.
		LayoutInflater.from(context).inflate(R.layout.searchtextbar, this);
		
		// 検索テキスト
		_editText = (EditText)findViewById(R.id.stb_keyword);
		_editText.setHint(R.string.SEARCH_TEXT);
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // Only the IME search action is consumed. Other actions return false and keep
			    // their default handling.
			    if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			      handleEditorAction();
			      return true;
			    }
			    return false;
			  }
			});
		// EditText Focus ON/OFF を Barrier View 表示ON/OFF に結びつける
		_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				handleEditTextFocusChanged(hasFocus);
			}
		});
		// 次へボタンのイベントリスナー
		ImageButton but = (ImageButton)findViewById(R.id.stb_next);
		but.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				handleNextClicked();
			}
		});
		// 前へボタンのイベントリスナー
		but = (ImageButton)findViewById(R.id.stb_prev);
		but.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				handlePrevClicked();
			}
		});
		// 閉じるイベントリスナー
		but = (ImageButton)findViewById(R.id.stb_close);
		but.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				handleCloseClicked();
			}
		});
		// バリアーイベントリスナー
		FragmentActivity activity = getEditorActivity();
		// The barrier is looked up once, at construction. If no editor activity or no barrier view
		// exists at that moment, no touch handler is attached to it.
		View v = (activity != null) ? activity.findViewById(R.id.barrier_for_searchtextbar) : null;
		if(v != null)
		{
			v.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return handleBarrierViewTouched(event);
				}
			});
		}
	}

	//一番上の位置を指定
	//非表示の場合は50dpとする
	public void updatePosition(boolean isViewMode , int additionalMarginDipInEditMode)
	{
		// Outside view mode, the value passed in is replaced by 50 dp. For example, (true, 80)
		// gives a top margin of 80 dp, and (false, 80) gives 50 dp.
		if(!isViewMode)
		{
			additionalMarginDipInEditMode=50;
		}
		// Fresh params replace any existing ones. The rules pin the bar to the top right of its
		// parent, and they only take effect when that parent is a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(0, (int)CmUtils.dipToPx(additionalMarginDipInEditMode), 0, 0);
		this.setLayoutParams(lp);
	}
	
	//ウィンドウの表示
	public void show()
	{
		this.setVisibility(VISIBLE);
	}
	//ウィンドウの表示消去
	/**
	 * サーチテキストバーを隠す
	 */
	public void hide()
	{
		//サーチモードだけ解除
		NtNoteController sheet = NtEditorWindowController.getInstance().getMainSheet();
		if(null != sheet )
		{
			// Clearing the sheet's current search model and position ends search mode without
			// changing the sheet itself.
			sheet.setSearchCurrentModel(null);
			sheet.setSearchCurrentPosition(null);
		}
		/**
		 * サーチ関連のFocusを移す
		 */
		if(_editText.hasFocus())
		{
			/**
			 *誰かFocusを得ないとEditTextは再びFocusがGetされないようなのでSheetにFocusを得させる
			 *Keyboardを消す
			 */
			NtNoteController s = NtEditorWindowController.getInstance().getMainSheet();
			if (s != null) {
				s.getViewport().requestFocus();
			}
			InputMethodManager inputManager =
					(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(null != inputManager)
			{
				// The bar's own window token is used, and the keyboard is only hidden when the
				// input method service is present.
				inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0, null);
			}
		}
		// INVISIBLE keeps the bar's layout space and makes getTextSearchFactory return null from
		// here on.
		this.setVisibility(INVISIBLE);
	}

	//-----------------------------------------------------------------------------------------------------
	//
	// 入力をサポートするメソッド
	//
	//-----------------------------------------------------------------------------------------------------
	public boolean isCompareNoCase()
	{
		return _compareNoCase;
	}
	public String getSearchWord()
	{
		// May return an empty string; the empty check happens only in the Next and Previous
		// handlers.
		return _editText.getText().toString();
	}
	public boolean hasSearchWordInputFocus(){
		return _editText != null && _editText.hasFocus();
	}
	public void setSearchWordInputFocus(){
		if(_editText != null) {
			_editText.requestFocus();
		}
	}
	
	//-----------------------------------------------------------------------------------------------------
	//
	// イベントを処理するメソッド
	//
	//-----------------------------------------------------------------------------------------------------
	/**
	 * バリヤービューに対するTouchイベントを処理する
	 * サーチテキストバー外のタッチであれば、フォーカス中のユニットに応じてフォーカスとキーボードを処理し、
	 * trueを返してタッチを処理済みにします。
	 */
	private boolean handleBarrierViewTouched(MotionEvent event) {

		// Returning false leaves the touch unconsumed, so it reaches whatever lies under the bar.
		boolean res = false;
		Rect visibleRect = new Rect();
		getGlobalVisibleRect(visibleRect);

		int x = (int) event.getRawX();
		int y = (int) event.getRawY();

		// タッチ領域がサーチテキストバー内の場合は処理しない
		if( visibleRect.contains( x, y) ) {
			res = false;
		} else
		{
			NtNoteController  sheet = NtEditorWindowController.getInstance().getMainSheet();

			// シートコントローラーを取得
			NtUnitController focusUnit;
			if( sheet != null ){
				focusUnit = sheet.getFocusUnit(); // 現在フォーカスを持っているUnitControllerを取得
			}else{
				focusUnit = null;
			}

			// If a text unit held focus, it gets focus and its keyboard back. Otherwise focus goes
			// to the sheet viewport and the keyboard is hidden. Once the field loses focus, its
			// focus listener hides the barrier again.
			if( focusUnit instanceof UnTextUnit){
				((UnTextUnit) focusUnit).focusToViewForSoftInputAndShowSoftInput();
			}else{
				// メインシートにフォーカスを移しキーボードを非表示化
				if( sheet != null ){
					sheet.getViewport().requestFocus();
				}
				InputMethodManager inputManager =
						(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(null != inputManager)
				{
					inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0, null);
				}
			}
			// Every touch outside the bar is consumed, so it never reaches the sheet behind the
			// barrier.
			res = true;
		}
		
		return res;
	}
	
	/**
	 * EditTextでのエンターイベント処理
	 */
	private void handleEditorAction()
	{
		/** 現在のモードを判別し、Nextを処理する */
		NtDocument.EditMode mode =  NtEditorWindowController.getInstance().getMainSheet().getEditMode();
		// The search key in view mode or edit mode acts like Next. For any other mode nothing
		// happens, although the listener still reports the action as handled.
		if(mode == NtDocument.EditMode.VIEWMODE)
		{
			handleNextClicked();
		}
		else if(mode == NtDocument.EditMode.EDITMODE)
		{
			handleNextClicked();
		}
	}
	/**
	 * EditTextのフォーカスの変化のイベントを処理する
	 **/
	private void handleEditTextFocusChanged(boolean hasFocus) {
		if(hasFocus)
		{
			// 現在のシートを取得
			NtNoteController  sheet = NtEditorWindowController.getInstance().getMainSheet();
			
			// シートコントローラーを取得
			NtUnitController focusUnit;
			if( sheet != null ){
				focusUnit = sheet.getFocusUnit(); // 現在フォーカスを持っているUnitControllerを取得
			}else{
				focusUnit = null;
			}
			
			// テキストユニットにフォーカスが当たっている場合のみ、そのソフトキーボードを隠す。
			if( focusUnit instanceof UnTextUnit){
				// Only the text unit's keyboard is hidden; the sheet's focus unit stays the same.
				UnTextUnit unit = ((UnTextUnit) focusUnit);
				unit.callHideSoftInput();
			}
		}
		// The barrier's visibility follows the field's focus: VISIBLE while the field is focused,
		// so it catches outside touches, and INVISIBLE otherwise.
		FragmentActivity activity = getEditorActivity();
		if(activity != null)
		{
			View v = activity.findViewById(R.id.barrier_for_searchtextbar);
			v.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	
	/**
	 * 検索語入力欄のフォーカスを外し、キーボードを消去する
	 */
	public void killFocusInput()
	{
		if(_editText.hasFocus())
		{
			// Clearing focus fires the focus listener, which hides the barrier.
			_editText.clearFocus();
		}
		InputMethodManager inputManager =
				(InputMethodManager)NtEditorWindowController.getCurrentActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if(null != inputManager)
		{
			// The keyboard is hidden even if the field had no focus, through the current
			// activity's input method service.
			inputManager.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
		}
	}

	/**
	 * 「次へ」ボタンのイベント処理
	 */
	private void handleNextClicked()
	{
		// 文字列存在時のみコマンド発行
		String t = _editText.getText().toString();
		// Only an empty field stops the command; a word of two spaces still has length 2 and is
		// sent.
		if( t.length() == 0 ) return;
		
		CmContext opt = new CmContext();
		// The word and the ignore-case flag go into the command's extra data under this class's
		// public keys, which is where the search command reads them.
		opt.setExtData(EXTINFO_SEARCH_WORD, t);
		opt.setExtData(EXTINFO_IGNORE_CASE, _compareNoCase);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, opt);
	}

	/**
	 * 「前へ」ボタンのイベント処理
	 */
	private void handlePrevClicked()
	{
		// 文字列存在時のみコマンド発行
		String t = _editText.getText().toString();
		if( t.length() == 0 ) return;

		CmContext opt = new CmContext();
		opt.setExtData(EXTINFO_SEARCH_WORD, t);
		opt.setExtData(EXTINFO_IGNORE_CASE, _compareNoCase);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SEARCH_TEXT_PREV, opt);
	}

	/**
	 * 閉じるボタンのイベント処理
	 */
	private void handleCloseClicked()
	{
		// Closing goes through CMD_HIDE_SEARCH_TEXT_BAR with no options, so any handler of that
		// command runs instead of calling hide() directly.
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_HIDE_SEARCH_TEXT_BAR, null);
	}
	
	//-----------------------------------------------------------------------------------------------------
	//
	// ICommandProcessor
	//
	//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean performCommand(NtCommand cmd, CmContext option)
	{
		// 今のところ何もしない
		return false;
	}
	/**
	 * Next,Previous の enable を設定します。
	 * @param cmd
	 * @param enable		<- boolean
	 * @return 処理した場合はtrue
	 */
	@Override
	public boolean processEnableCommand(NtCommand cmd, boolean enable)
	{
		// Starts as handled; only the Next and Previous commands keep it true, and any other
		// command returns false.
		boolean handled = true;
		switch( cmd )
		{
		case CMD_SEARCH_TEXT_NEXT:
			findViewById(R.id.stb_next).setEnabled(enable);
			break;
		case CMD_SEARCH_TEXT_PREV:
			findViewById(R.id.stb_prev).setEnabled(enable);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	/**
	 * 今のところ何もしない
	 */
	@Override
	public boolean processInhibitCommand(NtCommand cmd)
	{
		// 今のところ何もしない
		return false;
	}
	/**
	 * 今のところ何もしない
	 */
	@Override
	public boolean processSelectCommand(NtCommand cmd, int value)
	{
		// 今のところ何もしない
		return false;
	}
	
	//-----------------------------------------------------------------------------------------------------
	//
	// コマンド拡張情報のキー
	//
	//-----------------------------------------------------------------------------------------------------
	public static final String EXTINFO_SEARCH_WORD = "searchWord";
	/**
	 * These keys join this bar to the code that reads the search options, so changing a string
	 * here means changing it there too.
	 */
	public static final String EXTINFO_IGNORE_CASE = "ignoreCase";
}
