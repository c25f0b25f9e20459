package com.zenvitec.un.text;

import android.widget.ImageView;

/**
 * The three handle views of a text unit's cursor, made once by the editor activity and kept in
 * its retain data: the insertion caret and the left and right selection handles.
 */
public class TextCursors {
	/** Insertion caret handle. */
	public ImageView _ins;
	/** Left (start) selection handle. */
	public ImageView _selL;
	/** Right (end) selection handle. */
	public ImageView _selR;
}
