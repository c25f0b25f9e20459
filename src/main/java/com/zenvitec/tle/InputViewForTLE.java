/*
 * A focusable view that acts as the IME target for handwriting-to-text conversion.
 * initRecognizeText starts input on the UI thread and waits up to 3000 ms for the IME's
 * input_start notice, which MyInputConnection records in _isSupportTLE. convertStrokes then sends
 * strokes through MazecAction and waits up to 5000 ms for the convert_strokes reply, which the
 * connection stores in _convertedText. The callbacks and the waiting caller share these fields and
 * communicate through the ManualResetEvents. uninitRecognizeText hides the IME and returns focus
 * to the editor viewport.
 */
package com.zenvitec.tle;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ManualResetEvent;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.un.text.MazecAction;

public class InputViewForTLE extends View
{
	/**
	 * Set by the input connection callback and read by the thread waiting in initRecognizeText.
	 */
	private boolean _isSupportTLE;
	private ManualResetEvent _waitSupportTLE;

	private MazecAction _mazecAction;
	private ManualResetEvent _waitConvertStrokes;
	private String _convertedText;

	public InputViewForTLE(Context context)
	{
		super(context);

		init();
	}

	public InputViewForTLE(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);

		init();
	}

	public InputViewForTLE(Context context,AttributeSet attrs)
	{
		super(context,attrs);

		init();
	}
	
	private void init()
	{
		setFocusable(true);
		setFocusableInTouchMode(true);

		_mazecAction=new MazecAction(this);
	}

	// Mazec使用時は入力接続を返さない。
	@Override public InputConnection onCreateInputConnection(final EditorInfo outAttrs)
	{
		// When Mazec is in use the framework gets no connection; initRecognizeText instead hands
		// one from createInputConnection to NtMazecImsManager directly.
		if (NtMazecImsManager.isUseMazec())
		{
			return null;
		}
		else
		{
			return createInputConnection(outAttrs);
		}
	}

	// Mazec使用有無にかかわらず、入力接続を生成する。
	public InputConnection createInputConnection(final EditorInfo outAttrs)
	{
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
		// Mazecに対して、API拡張形式をprivateImeOptionsに設定する。
		{
			outAttrs.privateImeOptions = "com.zenvitec.mazec-api?ver=2";
		}
		return new MyInputConnection(this);
	}

	@Override public boolean onCheckIsTextEditor()
	{
		return !NtMazecImsManager.isUseMazec();
	}

	class MyInputConnection extends BaseInputConnection
	{
		public MyInputConnection(View targetView)
		{
			super(targetView,true);
		}

		@Override public boolean performPrivateCommand(String action,Bundle data)
		{
			if ("com.zenvitec.mazecapi.client_notify.input_start".equals(action))
			{
				_isSupportTLE = data.getBoolean("support_stroke2text",false);
				// The event is null until initRecognizeText creates it, so a notice arriving
				// earlier only sets the flag.
				if (InputViewForTLE.this._waitSupportTLE != null)
				{
					InputViewForTLE.this._waitSupportTLE.set();
				}
			}
			else if ("com.zenvitec.mazecapi.action_reply.convert_strokes".equals(action))
			{
				// The bundle is unparcelled with this class's loader before its contents are read.
				data.setClassLoader(this.getClass().getClassLoader());
				InputViewForTLE.this._convertedText = data.getString("text");
				if (InputViewForTLE.this._waitConvertStrokes != null)
				{
					InputViewForTLE.this._waitConvertStrokes.set();
				}
			}
			else
			{
				// Unrecognised actions are passed to the base class with an empty action name.
				action = "";
			}
			return super.performPrivateCommand(action, data);
		}
	}

	public boolean initRecognizeText()
	{
		_isSupportTLE = false;
		_waitSupportTLE = new ManualResetEvent(false);
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable()
		{
			@Override public void run()
			{
				if (NtMazecImsManager.isUseMazec())
				{
					EditorInfo editorInfo = new EditorInfo();
					editorInfo.packageName = "";
					NtMazecImsManager.getInstance().startInput(createInputConnection(editorInfo), editorInfo);
					NtMazecImsManager.getInstance().showSoftInput(0, null);
				}
				else
				{
					// フォーカスを取得してIMEを起動する
					InputViewForTLE.this.requestFocus();
				}
			}
		});
		try
		{
			// A timeout or an interrupted wait is ignored; the result is whatever the callback
			// set, which stays false if no notice came.
			_waitSupportTLE.waitOne(3000);
		}
		catch (Exception e)
		{
		}
		if (_isSupportTLE)
		{
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable()
			{
				@Override public void run()
				{
					Context applicationContext = CmUtils.getApplicationContext();
					if (applicationContext != null)
					{
						InputMethodManager inputMethodManager = (InputMethodManager)applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager != null)
						{
							inputMethodManager.showSoftInput(InputViewForTLE.this, 0, null);
						}
					}
				}
			});
		}
		return _isSupportTLE;
	}

	public void uninitRecognizeText()
	{
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable()
		{
			@Override public void run()
			{
				if (NtMazecImsManager.isUseMazec())
				{
					NtMazecImsManager.getInstance().hideSoftInput(0, null);
				}
				else
				{
					Context applicationContext = CmUtils.getApplicationContext();
					if (applicationContext != null)
					{
						InputMethodManager inputMethodManager = (InputMethodManager)applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputMethodManager != null)
						{
							// Uses this view's window token, so the keyboard opened for this view
							// is the one hidden.
							inputMethodManager.hideSoftInputFromWindow(InputViewForTLE.this.getWindowToken(), 0, null);
						}
					}
				}
				// IMEを隠した後、フォーカスを元に戻す
				NtEditorWindowController.editorDelegate().getViewport().requestFocus();
			}
		});
	}

	public String convertStrokes(IHandwriteStrokes strokes)
	{
		// Both are reset before sending, so a timeout returns null rather than a previous result.
		_convertedText = null;
		_waitConvertStrokes = new ManualResetEvent(false);
		_mazecAction.convertStrokes(strokes);
		try
		{
			// The reply arrives through MyInputConnection, so it depends on a connection set up by
			// initRecognizeText.
			_waitConvertStrokes.waitOne(5000);
		}
		catch (Exception e)
		{
		}
		return _convertedText;
	}
}
