package com.zenvitec.nt;

import android.content.Context;
import android.text.format.DateFormat;

import com.zenvitec.cm.CmUtils;

import java.util.Date;

/**
 * 印刷時のヘッダー/フッターの表示をおこなうクラス
 */
public class NtPrintFormatter
{
	/**
	 * Each field fills one placeholder in the header or footer format; the placeholder is shown
	 * beside each field.
	 */
	private String _title = null;		//< 名前	(%S)
	private Date _updated = null;		//< 更新	(%D,%T)
	private int _pageCount = 0;			//< ページ数(%C)
	private int _pageNo = 0;			//< ページ位置	(%P)
	private String _userName = null;	//< ユーザ名(%U)
	/**
	 * 名前 処理用stringを取得します。
	 * @return String : Title
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * 名前 処理用stringを設定します。
	 * @param title : Title
	 */
	public void setTitle(String title)
	{
		_title = title;
	}
	
	/**
	 * 更新日時 処理用Dateを取得します。
	 * @return Date : Updated
	 */
	public Date getUpdated()
	{
		return _updated;
	}
	/**
	 * 更新日時 処理用Dateを設定します。
	 * @param updated
	 */
	public void setUpdated(Date updated)
	{
		this._updated = updated;
	}
	/**
	 * ページ数 (%C)を取得します
	 * @return int : PageCount
	 */
	public int getPageCount() {
		return _pageCount;
	}
	/**
	 * ページ数 (%C)を設定します。
	 * @param pageCount : PageCount
	 */
	public void setPageCount(int pageCount) {
		this._pageCount = pageCount;
	}
	
	/**
	 * 現在のページ位置 (%P)を取得します
	 * @return int : PageNo
	 */
	public int getPageNo() {
		return _pageNo;
	}

	/**
	 * 現在のページ位置 (%P)を設定します。
	 * @param pageNo : PageNo
	 */
	public void setPageNo(int pageNo) {
		this._pageNo = pageNo;
	}

	/**
	 * ユーザ名 処理用stringを取得します。
	 * @return String : UserName
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * ユーザ名 処理用stringを設定します。
	 * @param userName : UserName
	 */
	public void setUserName(String userName) {
		this._userName = userName;
	}

	/**
	 * 受け取ったフォーマットを処理します。フォーマットがnullまたは空文字、ページ位置が0の場合はnullを返します。
	 * 指定されたフォーマット文字("%D"など)を対応する値に置き換えます。
	 * @param format : format String (e.g. "%S- - - -%P/%C")
	 * @return 処理後の文字列
	 */
	public String formatHeaderFooter(String format)
	{
		// A null or empty format yields null, not an empty string, so callers must handle null.
		if(null == format || format.isEmpty())
		{
			return null;
		}
		// Page position 0 also yields null, so the page number must be set before formatting.
		if(0 == _pageNo)
		{
			return null;
		}

		String date = "";
		String time = "";
		// With no update date, %D and %T become empty strings.
		if(null != _updated)
		{
			// Date and time use the device's locale and 12/24-hour settings taken from the
			// application context.
			Context context = CmUtils.getApplicationContext();
			date = DateFormat.getDateFormat(context).format(_updated);
			time = DateFormat.getTimeFormat(context).format(_updated);
		}
		
		String res = format;
		// Replacements run in this order, so a title or user name that contains "%D" or "%P" is
		// left as typed. Date, time and numbers are inserted first and are never rescanned. For
		// example, page 3 of 10 turns "%P/%C" into "3/10".
		res = res.replace("%D", date);
		res = res.replace("%T", time);
		res = res.replace("%P", Integer.toString(_pageNo));
		res = res.replace("%C", Integer.toString(_pageCount));
		res = res.replace("%S", (null == _title) ? "" : _title);
		res = res.replace("%U", (null == _userName) ? "" : _userName);
		return res;
	}
}
