package com.zenvitec.ui.library.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class NoteTemplateSelectorAdapter extends BaseAdapter {

	/** ヘッダーリスト*/
	private final List<NoteTemplateSelector.SelectNoteHeader> mListHeaders;
	/** リスト */
	private final List<NoteTemplateSelector.SelectNoteItem> lista;
	
	/**
	 * コンストラクタ
	 * @param context 
	 * @param mList ヘッダーリスト 
	 * @param lista リスト
	 */
	public NoteTemplateSelectorAdapter(Context context, List<NoteTemplateSelector.SelectNoteHeader> mList, List<NoteTemplateSelector.SelectNoteItem> lista) {
		// Headers are kept but never read by this class; the count and items come only from lista.
		mListHeaders = mList;
		this.lista = lista;
	}
	
	@Override
	public int getCount() {
		// The count covers items only, so header and separator entries never take a grid position.
		return lista.size();
	}

	@Override
	public NoteTemplateSelector.SelectNoteItem getItem(int i) {
		return getCount() > i && i >= 0 ? lista.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * コンテンツビューを取得します。
	 * 
	 * @param position ポジション
	 * @param convertView View
	 * @param parent 親ビュー
	 * @return view コンテンツビュー
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// This base version only returns convertView, which may be null; NoteTemplateSelector
		// overrides getView to build the rows.
		return convertView;
	}
}
