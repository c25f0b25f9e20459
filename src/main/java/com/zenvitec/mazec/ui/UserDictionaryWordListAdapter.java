/*
 * Fills list rows with each dictionary word's candidate text and reading, reusing recycled rows
 * when given.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.List;

public class UserDictionaryWordListAdapter extends ArrayAdapter<MmjiWord> {
	private LayoutInflater mInflater;
	public UserDictionaryWordListAdapter(Context context, List<MmjiWord> objects) {
		// Resource 0 is passed because getView inflates its own row layout.
		super(context, 0, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convert view が null の場合、row のビューを新しく生成する
		if (convertView == null) {
			convertView = mInflater.inflate(RHelper.getResource("layout.user_dictionary_word_list_item"), null);
		}
		final MmjiWord word = getItem(position);
		// A null item leaves the recycled row showing whatever text it already had.
		if (word != null) {
			final TextView wordView = (TextView) convertView.findViewById(RHelper.getResource("id.user_dictionary_word"));
			final TextView readingView = (TextView) convertView.findViewById(RHelper.getResource("id.user_dictionary_reading"));
			wordView.setText(word.getCandidate());
			readingView.setText(word.getReading());
		}
		return convertView;
	}
}
