/*
 * A dialog for editing one bookmark's title and address. Callers set both values before showing it
 * and read them back after it closes. onStart copies the fields into two text boxes, and
 * onSaveInstanceState and onDone copy the typed text back into the fields. The address box is
 * disabled unless the URL-edit feature is available or the user is a teacher.
 */
package com.zenvitec.un.web;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ブックマーク編集用画面
 *
 */
public class BookmarkEditDialog extends UiDialog
{
	/**
	 * Holds the title between the caller and the text box; it is refreshed from the box only when
	 * state is saved or the dialog is done.
	 */
	private String _title;
	private String _address;

	/**
	 * タイトル取得
	 * 
	 * @return	タイトル文字列
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * タイトル設定
	 * 
	 * <p>画面への反映はonStartで行われます。</p>
	 * 
	 * @param title	タイトル
	 */
	public void setTitle(String title)
	{
		_title = title;
	}
	
	/**
	 * アドレス取得
	 * 
	 * @return アドレス文字列
	 */
	public String getAddress()
	{
		return _address;
	}
	
	/**
	 * アドレス設定
	 * 
	 * <p>画面への反映はonStartで行われます。</p>
	 * 
	 * @param address	アドレス
	 */
	public void setAddress(String address)
	{
		_address = address;
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Layout and title ids are assigned before super.onCreateDialog so the base dialog is
		// built with this bookmark layout and title.
		mViewId = R.layout.dialog_bookmark_edit;
		mTitleId = R.string.BookmarkEdit_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		restoreInstanceStateIfAvailable(dialog);
		
 		return dialog;
	}
	
	/**
	 * データを画面から読み込んだり画面に表示します
	 * 
	 * @param save　画面からデータを保存してきます
	 */
	private void updateData(boolean save)
	{
		Dialog dialog = getDialog();
		// Without a dialog there are no text boxes, so the fields keep whatever values they
		// already had.
		if( dialog == null )
			return;
		
		EditText title	   = (EditText)dialog.findViewById(R.id.bookmark_title);
		EditText address   = (EditText)dialog.findViewById(R.id.bookmark_address);
		
		// save=true copies the text boxes into the fields, and save=false pushes the fields into
		// the text boxes.
		if( save )
		{
			_title   = title.getText().toString();
			_address = address.getText().toString();
		}
		else
		{
			title.setText(_title);
			address.setText(_address);

			//URL編集機能が無効で先生ユーザ以外の場合、ブックマークアドレスの編集を行えないようにする
			if( !NtFeatureManager.getInstance().isAvailable(NtFeature.AppEditWebUnitUrl) && !ScSchoolManager.sharedInstance().isTeacher())
			{
				address.setEnabled(false);
			}else{
				address.setEnabled(true);
			}
		}
	}

	/**
	 * 開始されたときに呼び出されるがこのときにデータを画面に表示します
	 */
	public void onStart()
	{
		// The text boxes are filled on every start, so values given by setTitle or setAddress
		// before show appear in them.
		updateData(false);
		
		super.onStart();
	}
	
	/**
	 * 状態を保存するときに呼び出されるので、画面からデータを読み込みます
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		updateData(true);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * 完了したときに呼び出されるのでデータを読み込みます
	 */
	@Override
	public void onDone(View view)
	{
		// Reading the boxes before super.onDone lets getTitle and getAddress return the edited
		// text to BookmarkListDialog's close listener.
		updateData(true);
		
		super.onDone(view);
	}
}
