/*
 * Tracks which edit users are named on a popup label for one text unit, and holds that unit only
 * weakly. Labels map an edit user id to a display name. Each id can be added once and removed by
 * id. getDispLabel joins the names, or shows "***" when the main sheet hides student names.
 * checkVisibleLayer shows or hides the popup view on the UI thread to match the visibility of the
 * target unit's layer.
 */
package com.zenvitec.un.text;

import android.view.View;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

public class UnTextEditUserLabelInfo 
{
	/**
	 *
	 * 対象テキストユニット
	 * @see UnTextUnit
	 */
	private WeakReference<UnTextUnit> _targetTextUnit = new WeakReference<UnTextUnit>(null);
	
	/**
	 * コンストラクタ
	 */
	public UnTextEditUserLabelInfo() {
	}
	
	/**
	 * 対象テキストユニットを取得します。
	 * @return _targetTextUnit テキストユニット
	 */
	public UnTextUnit getTargetTextUnit() {
		return _targetTextUnit.get();
	}
	
	/**
	 * 対象テキストユニットをセットします。
	 * @param targetUnit テキストユニット
	 */
	public void setTargetTextUnit(UnTextUnit targetUnit) {
		// The old reference is cleared before it is replaced, and the new WeakReference does not
		// keep the unit alive, so getTargetTextUnit can return null later.
		_targetTextUnit.clear();
		_targetTextUnit = new WeakReference<UnTextUnit>(targetUnit);
	}
	
	/**
	 * ラベル
	 */
	private HashMap<String, String> _labels = null;
	
	/**
	 * ラベルのViewインスタンスを保持
	 */
	private View _popupLabel = null;
	
	/**
	 * ラベルのViewインスタンスを取得します。
	 * @return
	 */
	public View getPopupLabel() {
		return _popupLabel;
	}
	
	/**
	 * ラベルのViewインスタンスを設定します。
	 * @param popupLabel
	 */
	public void setPopupLabel(View popupLabel) {
		this._popupLabel = popupLabel;
	}
	
	/**
	 * ラベル追加
	 * @param dispName
	 * @param editUserId
	 * @return 追加に成功した場合はtrue、すでに同じ編集ユーザーIDで追加されている場合はfalse
	 */
	public boolean addLabel(String dispName, String editUserId) {
		
		// すでに追加されているかチェック
		if (containsEditUserLabel(editUserId)) {
			return false;
		}
		// The map is created lazily on the first add and stays null until then, so every reader
		// checks for null first.
		if (_labels == null) {
			_labels = new HashMap<String, String>();
		}
		_labels.put(editUserId, dispName);
		
		return true;
	}
	
	
	/**
	 * ラベルを削除します。
	 * @param editUserId
	 * @return 削除に成功したかどうか
	 */
	public boolean removeLabel(String editUserId) {
		if (containsEditUserLabel(editUserId)) {
			// Removing the last id leaves an empty map, not null, so getEditUserCount then returns
			// 0 through size().
			_labels.remove(editUserId);
			return true;
		}
		
		return false;
	}
	
	/**
	 * 表示するラベル文字列を取得します。
	 * @return
	 */
	public String getDispLabel() {
		String str = "";
		if (_labels != null) {
			Set<String> keys = _labels.keySet();
			// HashMap iteration order is not defined, so two names "A" and "B" may come out as "A
			// , B" or as "B , A".
			for (String key : keys) {
				String name = _labels.get(key);
				if (str.length() > 0) {
					str += " , ";
				}
				str += name;
			}
		}
		
		NtEditorWindowController win = NtEditorWindowController.getInstance();
		if (win != null) {
			NtNoteController curNote = win.getMainSheet();
			if (curNote != null) {
				// This replaces the text even when no labels exist, so an empty label list still
				// shows "***" while names are hidden.
				if (curNote.hiddenStudentName()) {
					str = "***";
				}
			}
		}
		return str;
	}
	
	/**
	 * 現在追加されているラベル数を返します
	 * @return
	 */
	public int getEditUserCount() {
		if (_labels != null) {
			return _labels.size();
		}
		return 0;
	}
	
	/**
	 * 対象テキストユニットのレイヤーの状態を取得・設定します。
	 * 対象ユニットの所属レイヤーが非表示にされている場合、表示を非表示にします。
	 */
	public void checkVisibleLayer() {
		
		// 対象のテキストユニットを取得
		UnTextUnit textUnit = getTargetTextUnit();
		// Starts as hidden, so a collected target unit or a unit without a layer leaves the label
		// GONE.
		boolean isHidden = true;
		if (textUnit != null) {
			// テキストユニットのレイヤーが非表示にされているかどうか
			NtLayerController curLayer = textUnit.layerController();
			if (curLayer != null) {
				isHidden = !curLayer.getVisible();
			}
		}
		
		if (_popupLabel == null) {
			return;
		}
		
		final int visibility = isHidden ? View.GONE : View.VISIBLE;
		
		// メインスレッドで更新
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				_popupLabel.setVisibility(visibility);
			}
		});
	}
	
	/**
	 * すでに追加済みかチェックします。
	 * @param editUserId
	 * @return 追加済みの場合は true, 追加されていない場合は false
	 */
	private boolean containsEditUserLabel(String editUserId) {
		return _labels != null && _labels.containsKey(editUserId);
	}
}
