/*
 * Holds a deadline text and a score text in one lazily created shared instance, and writes one of
 * them into the editor mode bar's info text view whenever either is set. The score text wins when
 * it is non-empty; otherwise the deadline text is used. The chosen text is blanked while the
 * command manager reports the pen note-mode command as enabled. Every setter refreshes the label
 * at once, so callers must pass the current EditorActivity.
 */
package com.zenvitec.forSchool.ui;

import android.widget.TextView;

import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

public class ScMode2InfoLabelManager
{
	// ---- ---- ---- ---- ----
	// METHOD : 共有インスタンスアクセサメソッド
	// ---- ---- ---- ---- ----
	public static ScMode2InfoLabelManager	sharedInstance()
	{
		// Created on the first call and reused afterwards, so both stored strings are kept for as
		// long as the class stays loaded.
		if ( null == _sharedInstance )
		{
			_sharedInstance = new ScMode2InfoLabelManager();
		}
		return _sharedInstance;
	}

	// ---- ---- ---- ---- ----
	// METHOD : 標準メソッド
	// ---- ---- ---- ---- ----

	// コンストラクタ
	private ScMode2InfoLabelManager()
	{
	}

	public void	setDeadlineInfoStr( String str, EditorActivity editorActivity )
	{
		// Only this value is replaced; the score text is kept, so passing null or "" here leaves
		// any score text on display.
		m_deadlineInfoStr = str;
		updateMode2InfoLanbel( editorActivity );
	}
	
	public void	setScoreInfoStr( String str, EditorActivity editorActivity )
	{
		// Setting "" or null here makes the label fall back to the stored deadline text on this
		// refresh.
		m_scoreInfoStr = str;
		updateMode2InfoLanbel( editorActivity );
	}
	
	// ---- ---- ---- ---- ----
	// METHOD : プライベートメソッド
	// ---- ---- ---- ---- ----
	private void	updateMode2InfoLanbel( EditorActivity editorActivity )
	{
		String str = m_deadlineInfoStr;
		// With deadline "D" and score "S" the label shows "S"; with score null or "", it shows
		// "D", which may itself be null.
		if( null != m_scoreInfoStr && m_scoreInfoStr.length() > 0 ){
			str = m_scoreInfoStr;
		}
		// ペンモードのときは表示しない
		if( null != str && str.length() > 0 ){
			NtEditorWindowController ewc = NtEditorWindowController.getInstance();
			// A missing controller or command manager skips the pen check and leaves the text
			// shown.
			if( null != ewc ){
				NtCommandManager cm = ewc.getCommandManager();
				if( null != cm ){
					if( cm.isCommandSurelyEnabled( NtCommand.CMD_CAN_NOTEMODE_PEN ) ){
						str = "";
					}
				}
			}
		}
		EditorActivityModeBarController mbController = editorActivity.getModeBarController();
        if ( null != mbController )
        {
            TextView	tv = mbController.mode2InfoText();
            if ( null != tv )
            {
            	// Runs only when both the mode bar controller and its text view exist; otherwise
            	// the strings are still stored and appear on the next setter call.
            	tv.setText( str );
            	mbController.updateMode2InfoView();
            }
        }
	}

	// ---- ---- ---- ---- ----
	// MEMBER : 共有インスタンスフィールド
	// ---- ---- ---- ---- ----
	private static ScMode2InfoLabelManager	_sharedInstance;

	// ---- ---- ---- ---- ----
	// MEMBER : プライベートフィールド
	// ---- ---- ---- ---- ----
	String m_deadlineInfoStr	= null;
	String m_scoreInfoStr		= null;
};
