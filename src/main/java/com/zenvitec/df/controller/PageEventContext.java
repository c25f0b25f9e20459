/*
 * Describes one page change and is built only through the four static factories, since the
 * constructor is private. Every event carries its kind, the page count, the current page index and
 * whether that index changed. Each factory then fills only the detail fields of its own kind. The
 * other detail fields keep their defaults, which are -1 for indexes and an empty list for deleted
 * pages, so a reader checks getKind() before reading them.
 */
package com.zenvitec.df.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ページの追加・削除・移動・カレントページ変更を知らせるイベント。
 * @see DfNoteController#onPageChangedEventListener
 */
public class PageEventContext
{
	public enum Kind {
		Inserted,
		Deleted,
		Moved,
		CurrentPageChanged,
	}

	private Kind _kind;
	private boolean _currentPageIndexChanged;
	private int _numberOfPages;
	private int _currentPageIndex;
	private int _pageInserted = -1;
	private List<Integer> _pagesDeleted = Collections.emptyList();
	private int _moveFromIndex = -1;
	private int _moveToIndex = -1;

	private PageEventContext(Kind kind, boolean currentPageIndexChanged, int numberOfPages, int currentPageIndex)
	{
		_kind = kind;
		_currentPageIndexChanged = currentPageIndexChanged;
		_numberOfPages = numberOfPages;
		_currentPageIndex = currentPageIndex;
	}

	/** ページが追加された */
	public static PageEventContext newPageEventContextOnInserted(boolean isCurrentPageChanged, int numberOfPages, int currentPageIndex, int pageInserted)
	{
		PageEventContext e = new PageEventContext(Kind.Inserted, isCurrentPageChanged, numberOfPages, currentPageIndex);
		e._pageInserted = pageInserted;
		return e;
	}

	/** ページが削除された */
	public static PageEventContext newPageEventContextOnDeleted(boolean isCurrentPageChanged, int numberOfPages, int currentPageIndex, List<Integer> pagesDeleted)
	{
		PageEventContext e = new PageEventContext(Kind.Deleted, isCurrentPageChanged, numberOfPages, currentPageIndex);
		// The list is copied, so later changes to the caller's list do not alter the event. A null
		// list becomes an empty list rather than null.
		e._pagesDeleted = (pagesDeleted != null) ? new ArrayList<Integer>(pagesDeleted) : Collections.<Integer>emptyList();
		return e;
	}

	/** ページが移動された（toPageIndex は移動後の位置） */
	public static PageEventContext newPageEventContextOnMoved(boolean isCurrentPageChanged, int currentPageIndex, int numberOfPages, int fromPageIndex, int toPageIndex)
	{
		// Unlike the Inserted and Deleted factories, this one takes currentPageIndex before
		// numberOfPages; here they are passed to the constructor in the constructor's order.
		PageEventContext e = new PageEventContext(Kind.Moved, isCurrentPageChanged, numberOfPages, currentPageIndex);
		e._moveFromIndex = fromPageIndex;
		e._moveToIndex = toPageIndex;
		return e;
	}

	/** カレントページが変更された */
	public static PageEventContext newPageEventContextOnCurrentPageChanged(int currentPageIndex, int numberOfPages)
	{
		// The changed flag is always true here, and this factory's arguments also put
		// currentPageIndex first.
		return new PageEventContext(Kind.CurrentPageChanged, true, numberOfPages, currentPageIndex);
	}

	public Kind getKind() { return _kind; }

	public boolean isCurrentPageIndexChanged() { return _currentPageIndexChanged; }

	public int getNumberOfPages() { return _numberOfPages; }

	public int getCurrentPageIndex() { return _currentPageIndex; }

	/** 追加されたページの位置（Inserted のとき） */
	public int getPageInserted() { return _pageInserted; }

	/** 削除されたページの位置（Deleted のとき） */
	public List<Integer> getPagesDeleted() { return _pagesDeleted; }

	/** 移動元（Moved のとき） */
	public int getMoveFromIndex() { return _moveFromIndex; }

	/** 移動先（Moved のとき） */
	public int getMoveToIndex() { return _moveToIndex; }

	@Override
	public String toString()
	{
		// Only the common fields are printed; the kind-specific details are left out.
		return "{PageEventContext kind=" + _kind + " currentPageIndex=" + _currentPageIndex + " numberOfPages=" + _numberOfPages + "}";
	}
}
