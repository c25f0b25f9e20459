/*
 * Packs handwriting strokes, pen-palette settings and a background colour into Bundles and sends
 * each one as an app-private command named by an action string. Every send goes through the static
 * sendAppPrivateCommand. That method routes to the NtMazecImsManager singleton when isUseMazec()
 * is true, and otherwise to the platform InputMethodManager for a view. Instance methods use the
 * View given at construction, and sendPenInfo also has a static form that takes the view directly.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.mazecapi.Strokes;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeUtil;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class MazecAction {
	
	/**
	 * Target view for platform input-method commands and the source of the Context used to look up
	 * InputMethodManager; it is only read when isUseMazec() is false.
	 */
	View _view;
	
	public MazecAction(View view) {
		super();
		_view = view;
	}
	
	private void sendAppPrivateCommand(String action, Bundle data) {
		MazecAction.sendAppPrivateCommand(_view, action, data);
	}
	
	/**
	 * Single routing point for every command. In the platform branch the command is silently
	 * dropped when the system-service lookup returns null.
	 */
	private static void sendAppPrivateCommand(View view, String action, Bundle data) {
		if ( NtMazecImsManager.isUseMazec() ) {
			NtMazecImsManager imsManager = NtMazecImsManager.getInstance();
			imsManager.sendAppPrivateCommand(action, data);
		} else {
			InputMethodManager imm = (InputMethodManager)view.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.sendAppPrivateCommand(view, action, data);
			}
		}
	}	
	
	public void setStrokeReedit( boolean blReedit ) {
		// システムに対して，再編集かどうかを知らせる
		Bundle data = new Bundle();
		data.putBoolean("reediting", blReedit );
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.reediting", data);
	}	
	 
	//Mazecにストロークを渡す
	public void setStrokes ( List<IHandwriteStrokes> strokes ) {
		// A null list still sends set_strokes, with a null Bundle, rather than skipping the send;
		// otherwise the list is converted to native Strokes and stored under stroke_data.
		Bundle data = null;
		if( strokes != null ) {
			data = new Bundle();
			List<Strokes> natives = StrokeUtil.convertStrokesListToNA( strokes );
			StrokesAndStyles data_strokes = new StrokesAndStyles( natives );
			data.putParcelable("stroke_data", data_strokes);
		}
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.set_strokes", data);
	}


	// Mazecストロークを変換する
	public void convertStrokes ( IHandwriteStrokes strokes ) {
		// Same null handling as setStrokes, but a single stroke set is converted and sent with the
		// convert_strokes action.
		Bundle data = null;
		if( strokes != null ) {
			data = new Bundle();
			Strokes natives = StrokeUtil.convertStrokesToNA( strokes );
			StrokesAndStyles data_strokes = new StrokesAndStyles( natives );
			data.putParcelable("stroke_data", data_strokes);
		}
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.convert_strokes", data);
	}
	
	
	//ペンパレート情報をMazecに知らせる
	public void sendPenInfo() {
		MazecAction.sendPenInfo(_view);
	}
	
	public static void sendPenInfo(View view) {
		// With no pen settings registered under this key, nothing is sent at all.
		NtPenSettings penSettings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
		if (penSettings == null) {
			return;
		}
		
		int size = penSettings.getCount();
		ArrayList<NtPenStyle> penList = new ArrayList<NtPenStyle>(size);
		for (int i = 0; i < size; i++) {
			NtPenStyle pen = penSettings.getPenAt(i);
			// Shape pen types are rewritten to their plain counterparts ("shapepen" to "standard",
			// "shapemarkerpen" to "markerpen") on the object returned by getPenAt, before it is
			// added to the list.
			if (pen.isType() == true) {
				if (pen.type.equals("shapepen") == true) {
					pen.type = "standard";
				} else if (pen.type.equals("shapemarkerpen") == true) {
					pen.type = "markerpen";
				}
			}
			penList.add(pen);
		}
 
		// The stored tab index is read with penSettings.getCurrentIndex() passed as the default
		// value.
		int	penIndex = NtUserDefaults.getInstance().getIntValue("MazecPenPaletteCurrentTab", penSettings.getCurrentIndex());

		Bundle data = new Bundle();
		data.putParcelableArrayList("pen_set", penList);
		data.putInt("cur_pen_index", penIndex);

		sendAppPrivateCommand(view, "com.zenvitec.mazecapi.action.set_properties", data);
	}


	// カーソル位置が変わったことを通知する。
	public void notifyCursorChanged(final IHandwriteStrokes strokes) {
		// Same conversion and null handling as convertStrokes, but sent as a cursor_changed
		// notification.
		Bundle data = null;
		if( strokes != null ) {
			data = new Bundle();
			Strokes natives = StrokeUtil.convertStrokesToNA( strokes );
			StrokesAndStyles data_strokes = new StrokesAndStyles( natives );
			data.putParcelable("stroke_data", data_strokes);
		}
		sendAppPrivateCommand("com.zenvitec.mazecapi.notify.cursor_changed", data);
	}

	// 手書きの背景色をMazecに知らせる。
	public void notifyHandwritingBackgroundColorChanged(int color) {
		// Shares the set_properties action with sendPenInfo but carries only the back_color key,
		// without pen_set or cur_pen_index.
		Bundle data = new Bundle();
		data.putInt("back_color", color);
		sendAppPrivateCommand("com.zenvitec.mazecapi.action.set_properties", data);
	}
}
