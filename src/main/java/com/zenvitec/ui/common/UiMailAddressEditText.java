/*
 * Edits a list of mail addresses separated by commas or whitespace. One group of methods finds the
 * address around the caret by scanning delimiter positions with the shared pattern, and can
 * replace it in place. Another group splits the whole text into addresses to list, validate, add,
 * remove or look up. The add and remove paths write text back in the form "a, b," with a trailing
 * comma.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.nt.cabinet.user.management.UserManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiMailAddressEditText extends EditText {

	/**
	 * Matches one character at a time (a comma or any whitespace, which already includes newline),
	 * so each match start is the index of a single delimiter.
	 */
	String MAILADDRESS_DELIMITER_REGEX = "[,\\s\n]"; // メールアドレスの区切り（カンマ、スペース、改行）

	Pattern _pattern = Pattern.compile(MAILADDRESS_DELIMITER_REGEX);
	
	public UiMailAddressEditText(Context context) {
		super(context);
	    init();
	}	
	
	public UiMailAddressEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public UiMailAddressEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	void init(){
		
	    this.setOnTouchListener(new View.OnTouchListener(){
	        public boolean onTouch(View v, MotionEvent event){
	            return false;
	        }
	    });
	    
	    this.addTextChangedListener(new TextWatcher() {
	
	        @Override
	        public void afterTextChanged(Editable arg0) { }
	
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	    });
	}
	
	/**
	 * 編集中のメールアドレスが入った文字列を取得する
	 * 
	 * @return 編集中の文字列
	 */
	public String currentText() {
		
		if (this.length() == 0) {
			return null;
		}
		
		
		// The caret address is the inclusive range between the delimiters around the caret. For
		// "a@x, b@y" with the caret at the end, the start delimiter is the space at 4 and there is
		// no end delimiter, so the range is 5..7 and the result is "b@y".
		int posStart = currentTextStart();
		int posEnd = currentTextEnd();
		
		// Start passes end when the caret sits right after a delimiter with nothing after it:
		// "a@x," with the caret at 4 gives 4..3 and null.
		if ( posStart > posEnd) {
			return null;
		}
		
		return this.getText().subSequence(posStart, posEnd + 1).toString(); // 終了点は最後の文字を指すので1文字分進める
		
	}
	
	/**
	 * 編集中のメールアドレスが入った文字列の開始点を取得する
	 * 
	 * @return 編集中の文字列の開始点
	 */
	private int currentTextStart() {
		int posStart = currentDelimiterStart();
		if (posStart < 0 ) {
			posStart = 0;
		} else {
			posStart += 1;
		}
		
		return posStart;
	}
	
	/**
	 * 編集中のメールアドレスが入った文字列の終了点を取得する
	 * 
	 * @return 編集中の文字列の終了点(最後の文字を指す）
	 */
	private int currentTextEnd() {
		int posEnd = currentDelimiterEnd();
		if (posEnd < 0 ) {
			posEnd = this.length() - 1;
		} else {
			posEnd -= 1;
		}
		
		return posEnd;
	}
	
	/**
	 * 編集中の文字列の開始点の直前にあるデリミタの位置を返す
	 *
	 * @return 文字列の開始点の直前にあるデリミタの位置
	 */
	private int currentDelimiterStart() {
		
		if (this.length() == 0) {
			return -1;
		}
		
		// selectionPos is the character before the caret, or 0 when the caret is at the start. The
		// loop keeps the last delimiter at or before it, or -1 if there is none.
		int selectionPos = 0;
		
		if( this.getSelectionStart() > 0 ){
			
			selectionPos = this.getSelectionStart() -1; //カーソルの直前に注目する
			
		}
		
		Matcher matcher = _pattern.matcher(this.getText());
		int delimiterPos = -1;
		
		while (matcher.find()) {
		    int i = matcher.start();
		    if (i > selectionPos) {
		    	break;
		    }
		    delimiterPos = i;
		}
		
		return delimiterPos;
	}
	
	/**
	 * 編集中の文字列の終了点の次の位置のデリミタの位置を返す
	 *
	 * @return 文字列の終了点の次の位置のデリミタの位置
	 */
	private int currentDelimiterEnd() {
		
		if (this.length() == 0) {
			return -1;
		}

		
		int selectionPos = 0;
		
		if( this.getSelectionStart() > 0 ){
			
			selectionPos = this.getSelectionStart() - 1; //カーソルの直前に注目する
			
		}

		Matcher matcher = _pattern.matcher(this.getText());
		
		// Returns the first delimiter after the character before the caret, or -1 when the address
		// runs to the end of the text.
		while (matcher.find()) {
		    int i = matcher.start();
		    if (i > selectionPos) {
		    	return i;
		    }
		}
		
		return -1;
	}
	
	/**
	 * テキスト中のメールアドレスリスト
	 * 
	 * @return テキスト中のアドレスリスト
	 */
	public List<String> emailAddresses(){
		return emailAddressListFromText(this.getText().toString(), false);
	}
	
	/**
	 * テキスト中のメールアドレスリスト（不正なアドレスを除く）
	 * 
	 * @return テキスト中のアドレスリスト (アドレスは正しいことが保証される）
	 */
	public List<String> emailAddressesWithoutInvalid(){
		return emailAddressListFromText(this.getText().toString(), true);
	}
	
	public void replaceMailAddr(String mailaddr){
		int delimiterEnd = currentDelimiterEnd();  // 編集中のメールアドレスの終端のデリミタを取得
		// A comma is appended only when no delimiter follows the current address. The caret then
		// lands after the address and that comma, so "a@x, b" with the caret at the end becomes
		// "a@x, c@z," with the caret at 9.
		int delimiterLength = (delimiterEnd < 0) ? 1 : 0; // 終端にデリミタがなければ追加する
		
		int selectionStart = 0;
		if (this.length() > 0) {
			selectionStart = currentTextStart();
			int textEnd = currentTextEnd();
			
			if (selectionStart <= textEnd) { // 編集中のメールアドレスの領域があれば
				this.setText(getText().delete(selectionStart, textEnd + 1)); // 編集中のメールアドレスを消す
			}
		}
		this.setText(getText().insert(selectionStart, mailaddr)); // メールアドレスを挿入
		if (delimiterLength != 0) {
			this.setText(getText().append(","));
		}
		this.setSelection(selectionStart + mailaddr.length() + delimiterLength); // キャレットを挿入したメールアドレスの後ろに移動
	}

	public void addMailAddr(String mailaddr){
		String text = addEmailAddress(mailaddr, getText().toString());
		
		this.setText(text);
		this.setSelection(this.getSelectionEnd() + text.length());
	}
	
	public void removeMailAddr(String mailaddr){
		
		int selectionStart = getSelectionEnd(); 
		
		String text = removeEmailAddress(mailaddr, getText().toString());
		
		this.setText(text);
		this.setSelection(this.getText().length() < selectionStart ? this.getText().length() : selectionStart); // キャレットをなるべく同じ位置に
		

	}

	public boolean containsMailAddr(String mailaddr){
		return containsEmailAddress(mailaddr, getText().toString());
	}
	
	/**
	 * メールアドレスのリストを作る
	 * 
	 * @param text 元のテキスト
	 * @param ifValid 正しいもののみ返す（不正なものをはじく）
	 * @return 区切り文字で分割したリスト, テキストが空の時はnull
	 */
	public List<String> emailAddressListFromText(String text, boolean ifValid){
		// Returns null for empty text. Adjacent delimiters leave empty pieces, which are skipped,
		// so "a@x, b@y" gives [a@x, b@y].
		if (text == null || text.length() == 0) {
			return null;
		}
		
		String origin = text;
	
		String[] emailAddresses = _pattern.split(origin);
		if (emailAddresses == null || emailAddresses.length == 0) {
			return null;
		}
		
		List<String> list = new ArrayList<String>();
		for (String s: emailAddresses) {
			if (s == null || s.length() == 0) {
				continue;
			}
			
			if (ifValid == true) {
				if (UserManagement.isMailaddress(s) == false) {
					continue;
				}
			}
			list.add(s);	
		}
		
		return list;
	}
	
	/**
	 * 宛先のバリデーションを行う
	 * 
	 * @return true 入力された内容はすべてメールアドレスとして適切（テキストが空の時もtrueを返す）
	 */
	public boolean validateMailAddress() {
		List<String> list = emailAddresses();
		if (list == null) {
			return true;
		}
		for (String s: list){
			if (UserManagement.isMailaddress(s) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * メールアドレスを追加する
	 * 
	 * @param mailaddr 追加するアドレス
	 * @return 追加後のテキスト
	 */
	private String addEmailAddress(String mailaddr, String orgStr) {
		
		// An empty address leaves the text unchanged; empty text gives just the address and a
		// comma.
		if (mailaddr.length() == 0) {
			return orgStr;
		}
		
		if (orgStr.length() == 0) {
			return String.format("%s,", mailaddr);
		}
		
		// Scans back over trailing delimiters. Reaching a comma means only a space is needed;
		// reaching any other character means a comma and a space are added. All-whitespace text
		// also gets the comma. So "a@x" gives "a@x, b@y," and "a@x," gives "a@x, b@y,".
		int i = orgStr.length() - 1;
		boolean bDelimiterRequired = true;
		while( i >= 0){

			String aStr = orgStr.substring(i, i+1);
			if (",".equals(aStr) == true) {
				bDelimiterRequired = false;
				break;
			}
			Matcher  m = _pattern.matcher(aStr);
			if(m.find() == false){
				bDelimiterRequired = true;
				break;
			}
			
			i--;
		}
		
		if ( bDelimiterRequired) {
			return String.format("%s, %s,", orgStr, mailaddr);	
		}
		
		return String.format("%s %s,", orgStr, mailaddr);

	}
	
	/**
	 * メールアドレスを削除する
	 * 
	 * @param mailaddr 削除するアドレス
	 * @return 削除後のテキスト
	 */
	private String removeEmailAddress(String mailaddr, String orgStr) {
		
		// Rebuilds the text from the split list, so separators are normalised to ", " with a
		// trailing comma and every exact copy of mailaddr is dropped. Removing b@y from "a@x
		// b@y\nc@z" gives "a@x, c@z,".
		List<String> emailAddresses = emailAddressListFromText(orgStr, false);
		if (emailAddresses == null) {
			return orgStr;
		}
		
		boolean isFirst = true;
		String emailAddressString = "";
		for (String s : removeEmailAddress(mailaddr, emailAddresses)) {
			if (isFirst == false) {
				emailAddressString += " ";
			}
			isFirst = false;
			
			emailAddressString += String.format("%s,", s);
		}
		
		return emailAddressString;
		
	}
	
	private List<String> removeEmailAddress(String mailaddr, List<String> list){
		if (list == null) {
			return null;
		}
		
		List<String> aList = new ArrayList<String>(list.size());
		for (String s : list) {
			if (mailaddr.equals(s) == false) {
				aList.add(s);
			}
		}
		
		return aList;
	}
	
	/**
	 * テキスト中に指定したメールアドレスが存在するかどうかチェックする
	 * 
	 * @param mailaddr チェックするメールアドレス
	 * @param text テキスト
	 * @return true; 指定したメールアドレスが存在
	 */
	private boolean containsEmailAddress(String mailaddr, String text) {
		List<String> emailAddresses = emailAddressListFromText(text, false);
		if (emailAddresses == null) {
			return false;
		}
		
		// Matching is exact and case-sensitive against the pieces from emailAddressListFromText.
		return emailAddresses.indexOf(mailaddr) >= 0;
		
	}
}
