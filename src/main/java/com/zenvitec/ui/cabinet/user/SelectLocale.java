/*
 * A UiDialog that lets the user pick one locale from a map of locale keys to display titles. It
 * builds one UiRadioButton per entry and preselects the entry equal to the current locale. The map
 * and the current key travel in a Parcelable SelectLocaleParam saved under TAG, so a recreated
 * dialog rebuilds the same list. Clicking a button records its key; onDone then resolves the key
 * from the radio group's current index by walking the map in iteration order, and passes it to
 * EditAccount before the base done handling.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.LinkedHashMap;
import java.util.Map;

public class SelectLocale extends UiDialog{

    public static String	TAG	= "SelectLocale";	//!< フラグメントのタグ



    /**
     * 言語選択のダイアログのパラメータ
     */
    public static class SelectLocaleParam implements Parcelable {

        /**
         * Maps each locale key to its display title; the title is cast to String when the buttons
         * are built.
         */
        public Map<String,Object>	    locales	    = null;
        public String                   locale      = null;

        /**
         * コンストラクタ。
         */
        public SelectLocaleParam(){
        }

        /**
         * パーセルからコンストラクト。
         * @param in	対応するparcelable
         */
        @SuppressWarnings("unchecked")
        public SelectLocaleParam(Parcel in){
            // Reading into a LinkedHashMap keeps entries in the order they were written, so button
            // indexes still map to the same keys after restoration.
            Map<String,Object>	    m	    = new LinkedHashMap<String, Object>();
            in.readMap(m, null);
            locales	    = m;
            locale      = in.readString();
        }

        /**
         * パーセル化。
         */
        public int describeContents() {
            return 0;
        }

        /**
         * パーセルに保存。
         * @param out
         * @param flg
         */
        public void writeToParcel(Parcel out, int flg) {
            out.writeMap(locales);
            out.writeString(locale);
        }

        /**
         * パーセル化するためのクリエータ。
         */
        public static final Parcelable.Creator<SelectLocaleParam> CREATOR = new Parcelable.Creator<SelectLocaleParam>() {
            public SelectLocaleParam createFromParcel(Parcel in) {
                return new SelectLocaleParam(in);
            }

            public SelectLocaleParam[] newArray(int size) {
                return new SelectLocaleParam[size];
            }
        };
    };

    static final int LOCALE_ID = 100;

    public SelectLocaleParam _param = null;
    public SelectLocale(){ _param = new SelectLocaleParam();}
    public SelectLocale(Map<String,Object> locales, String locale)
    { _param = new SelectLocaleParam(); _param.locales = locales; _param.locale = locale;}
	Map<String, Object> m_locales = null;
	String m_locale       = null;
	UiRadioGroup mRadioGroup = null;
	/**
	 * Returns the key currently held: the initial locale, the last clicked one, or the one
	 * resolved in onDone.
	 */
	public String GetLocale(){
		return m_locale;
	}

	/**
	 * オブジェクトの生成メソッド。
	 */
	@Override public Dialog onCreateDialog(Bundle savedInstanceState){

		// Restored state replaces the constructor's parameter, which is how the no-argument
		// constructor gets its data.
		if(savedInstanceState!=null){
			_param = (SelectLocaleParam)savedInstanceState.getParcelable(TAG);
		}
		m_locales = _param.locales;
		m_locale  = _param.locale;

		NtSysInfoManager.updateStateAsync();

		mViewId = R.layout.dialog_select_locale;
		mTitleId = R.string.Cabinet_SystemOption_EditAccount_Locale;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		FragmentActivity activity = getActivity();
		mRadioGroup = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_locale);

		int id = 0;
		// Buttons are built only when the map, the radio group and the current locale are all
		// present; otherwise the group stays empty.
		if(m_locales != null && mRadioGroup != null && m_locale != null) {
			// ボタンの種類（単独・先頭・中間・末尾）
			int type = 4;
			int cnt = m_locales.keySet().size();
			// The button type depends on position. With three entries the buttons get 13, 14 and
			// 15; with two they get 13 and 15; a single entry keeps 4.
			if(cnt > 1) type = 13;

			for(final String key : m_locales.keySet())
			{
				UiRadioButton button = new UiRadioButton(type, activity);
				// Ids run from 0 to cnt-1 in keySet order, the same order onDone walks to map the
				// selected index back to a key.
				button.setId(id);
				RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				button.setLayoutParams(layout);
    			button.setMainTitle((String)m_locales.get(key));
    			mRadioGroup.addView(button);
    			// Only an exact key match is marked current here; if no key matches, no button is
    			// preselected.
    			if(key.equals(m_locale)) mRadioGroup.setCurrentButtonIndex(id);
                button.setOnClickListener(new UiRadioButton.OnClickedListener() {
                    public void onClick(int dummy)
                    {
                        // Both fields are updated so the choice survives onSaveInstanceState and
                        // is also returned by GetLocale.
                        m_locale = key;
                        _param.locale = key;
                    }});
				++id;
				if(id==cnt-1) type=15;
				else type=14;
			}
		}

		return dlg;
	}

    @Override public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The saved parameter includes any locale picked by a click, so recreation preselects that
        // choice.
        outState.putParcelable(TAG, _param);
    }

	/**
	 *   @see UiDialog#onDone(View)
	 */
	@Override public void onDone(android.view.View view){
	        // The key at the radio group's current index overrides the one recorded by clicks; if
	        // no index matches, m_locale keeps its value.
	        if(m_locales != null && mRadioGroup != null) {
	            int index = 0;
                for(String key : m_locales.keySet())
                {
                    if(index==mRadioGroup.getCurrentButtonIndex())
                    {
                        m_locale = key;
                        break;
                    }
                    ++index;
                }
	        }
	        // The result, which can be null, is passed to the instance returned by
	        // EditAccount.getInstance() before the base done handling runs.
	        EditAccount.getInstance().setLocale(m_locale);
            super.onDone(view);
	    }
}
