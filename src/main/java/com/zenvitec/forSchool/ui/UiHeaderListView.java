/*
 * Shows a table whose header row stays lined up with a list of string rows, all inside a
 * horizontal scroll so a wide table can be panned sideways. Callers first give one description map
 * per column, plus an optional list of group entries that put a shared title over adjacent
 * columns. That call rebuilds the header and invalidates cached row views; the rows are then given
 * as one list of strings per row. The header and each row view are built from the same column
 * widths and the same grouping walk, so cell edges, stripes and separator lines match. Nothing is
 * sorted here: a header tap only reports a column index, and a cell tap reports row, column, a
 * rectangle and whether that row was already selected.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The scroll view's only child is a vertical panel holding the header and the list; the column
 * lists and callbacks are shared by the header builder and the nested adapter.
 */
public class UiHeaderListView extends HorizontalScrollView
{
	// Constants
	private static final int        HEADER_COLOR				    = Color.argb(255,200,200,200);
	/**
	 * Header strip height, passed through CmUtils.dipToPx before use; it is the whole header, or
	 * the lower strip when group entries exist.
	 */
	private static final float 		HEADER_COLUMN_HEIGHT		= 30;
	/**
	 * Height of the group-title strip stacked above grouped columns; it is added to the total only
	 * when the group list is non-empty.
	 */
	private static final float 		HEADER_COUPLEDCOLUMN_HEIGHT	= 30;
	private static final int		HEADER_FONT_SIZE			    = 14;
	private static final int        HEADER_FONT_COLOR           = Color.argb(255, 50, 58, 69);
	
	/**
	 * Keys read from each column map: title is a String, sortable and bold are Booleans, width is
	 * a Float and align is an Integer; a value of another type is dropped by the catch blocks and
	 * the default is kept.
	 */
	public static final String 		COLUMN_TITLE		= "title";
	public static final String 		COLUMN_SORTABLE		= "sortable";
	public static final String 		COLUMN_WIDTH		= "width";
	public static final String 		COLUMN_ALIGN		= "align";
	public static final String 		COLUMN_BOLD			= "bold";
	
	/**
	 * Keys of a group entry: title is a String and span is an Integer counting the columns after
	 * the first one, so span 2 covers three columns.
	 */
	public static final String		COUPLEDCOLUMN_TITLE = "title";
	public static final String		COUPLEDCOLUMN_SPAN  = "span";
	
	/**
	 * Row height, converted the same way as the column widths.
	 */
	public static final float 		ROW_HEIGHT			= 40;
	public static final int   		FONT_SIZE			= 14;
    public static final float       PADDING_X           = 5;
    /**
     * Translucent tint laid on every second column within a group, alternating with transparent,
     * to stripe the columns.
     */
    public static final int         OVERLAY_COLOR       = Color.argb(10, 0, 0, 0);
    /**
     * Separator stroke color and width in pixels; the width is one pixel, the same size as the -1
     * insets used to hide stroke edges.
     */
    public static final int         BORDER_COLOR        = Color.argb(30, 0, 0, 0);
    public static final int         BORDER_WIDTH        = 1;
	
	// Members
	int 						m_tag;
    /**
     * Last touch point on the list, relative to the list view, saved by the touch listener so the
     * click handler can work out which column was hit.
     */
    int  						m_touchPositionX     = 0;
    int 						m_touchPositionY     = 0;
    /**
     * Checked row at touch time, saved before the click changes the checked state, so the click
     * handler can tell whether the tapped row was already selected.
     */
    int							m_selectedItemPos	 = 0;
	LinearLayout 				m_headerPanel;
	ListView					m_listView;
	UiHeaderListItemAdapter		m_listDataAdapter;
	/**
	 * Both lists are read again on every header rebuild and every new row view; changing them in
	 * place does not bump m_tag, so recycled rows could keep the old layout.
	 */
	List<Map<String, Object>> 	m_columnInfoDicArray;
	List<Map<String, Object>> 	m_coupledColumnInfoDicArray;
	List<List<String>> 			m_dataArray;
	/**
	 * -1 means no column shows a sort marker; the flag picks ▼ when true and ▲ when false.
	 */
	int							m_sortColumnIndex;
	boolean						m_sortIsDesending;
	
	// Callback
	IHeaderListViewSortAction	m_sortAction;
	IHeaderListViewCellTapAction m_cellTapAction;
	
	
	// Getter
	List<Map<String, Object>> getColumnInfoDicArray()
	{
		return m_columnInfoDicArray;
	}
	
	List<Map<String, Object>> getCoupledColumnInfoDicArray()
	{
		return m_coupledColumnInfoDicArray;
	}
	
	List<List<String>>getDataArray()
	{
		return m_dataArray;
	}
	
	// Init
	public UiHeaderListView(Context context)
	{
		super(context);
		init(context);
	}

	public UiHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public UiHeaderListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		m_sortColumnIndex 	= -1;
		m_sortIsDesending 	= true;
		// Generation number stamped on each row view; it starts at 1 and rises on every column
		// change, so the adapter rejects recycled rows built for older columns.
		m_tag				= 1;
		
		// The root panel wraps its content width, so it can be wider than the screen and the
		// scroll view can pan it; the header sits above the list and both share the same left
		// edge.
		LinearLayout rootPanel = new LinearLayout(context);
		rootPanel.setOrientation(LinearLayout.VERTICAL);
		rootPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(rootPanel);
		
		m_headerPanel = new LinearLayout(context);
		m_headerPanel.setOrientation(LinearLayout.HORIZONTAL);
		rootPanel.addView(m_headerPanel);
		
		m_listView = new ListView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		m_listView.setLayoutParams(lp);
        // In single choice mode a click marks the row as checked, which is what
        // getCheckedItemPosition and selectedRowIndex read.
        m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // This listener sees each touch event before the list handles it, and the click runs
        // later, so the saved checked position is still the one from before this tap; returning
        // false lets normal scrolling and clicking go on.
        m_listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_touchPositionX = (int)event.getX();
                m_touchPositionY = (int)event.getY();

                m_selectedItemPos = m_listView.getCheckedItemPosition();
                return false;
            }
        });
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no tap callback, a click only changes the checked row.
                if (m_cellTapAction == null)
                    return;

                // Sums the column widths in pixels from the left and stops at the first right edge
                // past the touch x; widths 80 and 60 at a factor of 2 give edges 160 and 280, so x
                // = 200 gives column 1. A touch past the last edge gives the column count, and a
                // missing or non-Float width counts as 0.
                int columnIndex = 0;
                int pos = 0;
                for (Map<String, Object> info : m_columnInfoDicArray){
                    float width = 0;
                    if (info.containsKey(COLUMN_WIDTH)){
                        try {
                            width = (Float)info.get(COLUMN_WIDTH);
                        } catch (Exception e){}
                    }
                    pos += (int)CmUtils.dipToPx(width);
                    if (m_touchPositionX < pos){
                        break;
                    } else {
                        columnIndex++;
                    }
                }

                // A 10 by 10 pixel square at the touch point in list coordinates, converted by
                // CmUtils.transformRect from the list view with a null target, is passed on as the
                // cell rectangle.
                Rect source = new Rect(m_touchPositionX, m_touchPositionY, m_touchPositionX + 10, m_touchPositionY + 10);
                Rect rect = CmUtils.transformRect(source, m_listView, null);

                CmLog.debug("row : %d, column : %d, selectedCell : %s", position, columnIndex, (position == m_selectedItemPos ? "true" : "false"));
                // isSelected is true when the tapped row was already the checked row before this
                // tap, for example a second tap on the same row.
                m_cellTapAction.cellTap(position, columnIndex, rect, position == m_selectedItemPos);

            }
        });
		rootPanel.addView(m_listView);
		
		// The adapter builds its row views from this view's column info, so column info must be
		// set before any rows are shown.
		m_listDataAdapter = new UiHeaderListItemAdapter(context);
		m_listView.setAdapter(m_listDataAdapter);
	}
	
	// Public API
    public int selectedRowIndex(){
        // Returns ListView.INVALID_POSITION when no row is checked.
        return m_listView.getCheckedItemPosition();
    }

	public void setDataArray(List<List<String>> dataArray)
	{
       // Passing -1 leaves no row selected.
       setDataArray(dataArray, -1);
	}

    public void setDataArray(List<List<String>> dataArray, int selectRowIndex)
    {
        // Choices are cleared first so an old selection does not carry over to the new rows; the
        // row at selectRowIndex is checked only when that index is not negative.
        m_listView.clearChoices();
        m_listDataAdapter.clear();
        m_dataArray = dataArray;
        // The adapter holds the same row lists that m_dataArray points to; addAll notifies the
        // list so it redraws.
        m_listDataAdapter.addAll(dataArray);

        if (selectRowIndex >= 0)
            m_listView.setItemChecked(selectRowIndex, true);
    }

	public void setColumnInfoDicArray(List<Map<String, Object>> columnInfoDicArray)
	{
		// A null group list gives a one-strip header with no grouping.
		setColumnInfoDicArray(columnInfoDicArray, null);
	}

	public void setColumnInfoDicArray(List<Map<String, Object>> columnInfoDicArray, List<Map<String, Object>> coupledColumnInfoDicArray)
	{
		// Both lists are stored before m_tag is bumped and the header rebuilt, so the rebuild and
		// any later row views use the new columns.
		m_columnInfoDicArray        = columnInfoDicArray;
		m_coupledColumnInfoDicArray = coupledColumnInfoDicArray;
        
        if (m_coupledColumnInfoDicArray != null)
        {
            for (Map<String, Object> coupledInfo : coupledColumnInfoDicArray)
            {
                if (coupledInfo == null)
                    continue;
                
                int span = 0;
                if (coupledInfo.containsKey(COUPLEDCOLUMN_SPAN))
                {
                    try
                    {
                        span = (Integer)coupledInfo.get(COUPLEDCOLUMN_SPAN);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        
		m_tag++;
		updateHeaderView();
	}
	
	/**
	 * Only the header marker is redrawn; the rows are not reordered here.
	 */
	public void setSortColumnIndex(int columnIndex, boolean isDesending)
	{
		m_sortColumnIndex = columnIndex;
		m_sortIsDesending = isDesending;
		updateHeaderView();
	}
	
	// Callback set method
	public void setSortAction(IHeaderListViewSortAction sortAction)
	{
		// Receives the index of a tapped sortable column; with a null callback, header taps do
		// nothing.
		m_sortAction = sortAction;
	}
	public void setCellTapAction(IHeaderListViewCellTapAction cellTapAction)
	{
	    m_cellTapAction = cellTapAction;
	}
    
	// Functions
	void updateHeaderView()
	{
		// The whole header is rebuilt from scratch each time; with no column info it stays empty.
		m_headerPanel.removeAllViews();
		
		if (m_columnInfoDicArray == null)
			return;
		
		Context context = getContext();
		
		// Total header height
		float totalHeaderHeight = HEADER_COLUMN_HEIGHT;
		// The header is two strips tall when at least one group entry exists, otherwise one.
		if ((m_coupledColumnInfoDicArray != null ? m_coupledColumnInfoDicArray.size() : 0) > 0)
			totalHeaderHeight += HEADER_COUPLEDCOLUMN_HEIGHT;
		
		// Header container panel
		m_headerPanel.setBackgroundColor(HEADER_COLOR);
	    
	    // Coupled column
	    boolean useCoupledColumn = m_coupledColumnInfoDicArray != null;
	    // Index of the last column covered by the group list, and index of the last group entry;
	    // both stay -1 without groups, which turns off right-edge lines.
	    int afterRightCoupledColumnIndex = -1;
        int afterLeftCoupledColumnIndex = -1;
	    if (useCoupledColumn)
	    {
            // Each entry covers 1 + span columns and a null entry covers one, so the count ends at
            // the number of columns covered: entries null, span 2, null give 1 + 3 + 1 = 5, so the
            // last covered index is 4.
            int targetColumnIndex = 0;
	        for (Map<String, Object> coupledInfo : m_coupledColumnInfoDicArray){
	            targetColumnIndex++;
	            if (coupledInfo == null)
	                continue;
	            int span = 0;
	            if (coupledInfo.containsKey(COUPLEDCOLUMN_SPAN))
	            {
                    try
                    {
                        span = (Integer)coupledInfo.get(COUPLEDCOLUMN_SPAN);
                    }
                    catch (Exception e)
                    {
                    }
	            }
                targetColumnIndex += span;
	        }
	        
	        afterRightCoupledColumnIndex = targetColumnIndex - 1;  // 一番右のカップルカラムの右端
            // With three group entries this is 2.
            afterLeftCoupledColumnIndex = m_coupledColumnInfoDicArray.size() - 1;
	    }
	    
	    // Column header configure
	    int supportColumnLeft = 0;
	    // supportColumnLeft counts how many more columns belong to the current group;
	    // coupleColumnIndex is the next entry to use; headerPanel is the panel that receives
	    // columns, either the top-level header or a group's inner row.
	    int coupleColumnIndex = 0;
	    int columnPos = 0;
	    // Column index within the current header panel (restarts for each coupled column)
	    int panelColumnIndex = 0;
	    // Ungrouped columns take the full header height; grouped columns only the lower strip.
	    float columnHeight = totalHeaderHeight;
	    LinearLayout headerPanel = m_headerPanel;
	    // pos and columnPos both equal the current column index; pos moves at the top of the loop
	    // and columnPos at the bottom.
	    int pos = -1;
	    for (Map<String, Object> info : m_columnInfoDicArray)
	    {
	        pos++;
	        boolean clipLeftBottom = false;
	        // If using coupled column header
	        if (useCoupledColumn)
	        {
	            // A new entry is taken whenever the previous group is used up, so the group list
	            // needs one entry, in order, for each column not covered by an earlier span.
	            if (supportColumnLeft <= 0)
	            {
	                Map<String, Object> coupledInfo = m_coupledColumnInfoDicArray.get(coupleColumnIndex++);
	                // A null entry puts this single column straight on the top-level header at
	                // full height, with a left line.
	                if (coupledInfo == null)
	                {
	                    headerPanel = m_headerPanel;
	                    columnHeight = totalHeaderHeight;
	                    clipLeftBottom = true;
	                    panelColumnIndex = 0;
	                }
	                else
	                {
	                    // 決まっているカラムを解除
	                    supportColumnLeft = 0;
                        int span = 0;
                        if (coupledInfo.containsKey(COUPLEDCOLUMN_SPAN))
                        {
                            try
                            {
                                span = (Integer)coupledInfo.get(COUPLEDCOLUMN_SPAN);
                            }
                            catch (Exception e)
                            {
                            }
                        }
	                    
                        String title = "";
                        if (coupledInfo.containsKey(COUPLEDCOLUMN_TITLE))
                        {
                            try
                            {
                                title = (String)coupledInfo.get(COUPLEDCOLUMN_TITLE);
                            }
                            catch (Exception e)
                            {
                            }
                        }
	                    
                        // Group width is this column's width plus the widths of the next span
                        // columns, e.g. 80 + 60 + 60 = 200 for span 2; those indices must stay
                        // inside the column list.
                        float width = 0;
	                    for (int i = columnPos; i <= columnPos + span; i++)
	                    {
	                        Map<String, Object> col = m_columnInfoDicArray.get(i);
	                        
	                        if (col.containsKey(COLUMN_WIDTH))
	                        {
                                try
                                {
                                    width += (Float)col.get(COLUMN_WIDTH);
                                }
                                catch (Exception e)
                                {
                                }
	                        }
	                    }
	                    
	                    // A vertical panel holds the group title on top and a horizontal row for
	                    // the grouped columns below it, so the title spans exactly the group's
	                    // width.
	                    LinearLayout supportColumnPanel = new LinearLayout(context);
	                    supportColumnPanel.setOrientation(LinearLayout.VERTICAL);
	                    m_headerPanel.addView(supportColumnPanel);
	                    
	                    AppCompatTextView label = new AppCompatTextView(context);
	                    label.setText(title);
	                    label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        label.setTypeface(Typeface.DEFAULT);
	                    label.setTextColor(HEADER_FONT_COLOR);
	                    label.setMaxLines(1);
	                    // Text shrinks from 14 down to 1 dip to fit on one line instead of
	                    // wrapping.
	                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 1, 14, 1, TypedValue.COMPLEX_UNIT_DIP);
	                    label.setPadding((int)CmUtils.dipToPx(PADDING_X), 0, (int)CmUtils.dipToPx(PADDING_X), 0);
	                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(width), (int)CmUtils.dipToPx(HEADER_COUPLEDCOLUMN_HEIGHT));
	                    lp.gravity = Gravity.CENTER_VERTICAL;
                        label.setLayoutParams(lp);
                        supportColumnPanel.addView(label);

                        // The group title gets a left line unless it starts at column 0, and a
                        // right line when its 1-based entry number is at least the last entry's
                        // index, e.g. entries 2 and 3 of three.
                        clipLeftBottom = pos != 0;// 動的に線の有り無しの指定する
                        boolean clipRightBottom = afterLeftCoupledColumnIndex > 0 && afterLeftCoupledColumnIndex <= coupleColumnIndex;// 動的に線の有り無しの指定する
                        GradientDrawable rt = new GradientDrawable();
                        LayerDrawable layer = new LayerDrawable(new Drawable[]{rt});

                        // An inset of 0 keeps that stroke edge inside the view, while -1 moves
                        // that one-pixel edge outside the drawn area; for the title, the top is
                        // always hidden and the bottom line stays as the divider from the columns
                        // below.
                        if (layer != null && (clipLeftBottom || clipRightBottom)) {
                            rt.setStroke(BORDER_WIDTH, BORDER_COLOR);
                            layer.setLayerInset(0, clipLeftBottom ? 0 : -1, -1, clipRightBottom ? 0 : -1, 0);
                        }

                        label.setBackground(layer);
	                    
	                    // The following columns of this group go into this inner row until
	                    // supportColumnLeft runs out.
	                    headerPanel = new LinearLayout(context);
	                    
	                    headerPanel.setOrientation(LinearLayout.HORIZONTAL);
	                    supportColumnPanel.addView(headerPanel);
	                    
	                    // カップルカラム合わせ位置
	                    supportColumnLeft = span;
	                    // The current column already counts as the group's first, so span more
	                    // columns follow before the next entry is read.
	                    columnHeight = HEADER_COLUMN_HEIGHT;
	                    panelColumnIndex = 0;
	                }
	            }
	            else
	            {
	                // One more column of the current group.
	                supportColumnLeft--;
	            }
	        }
	        
	        // 必須パラメータ
	        String title        	= "";
	        // Absent or mistyped values leave an empty title, zero width and a column that cannot
	        // be sorted.
	        float width         	= 0;
	        boolean sortable    	= false;
	        
	        if (info.containsKey(COLUMN_TITLE))
	        {
                try
                {
                    title = (String)info.get(COLUMN_TITLE);
                }
                catch (Exception e)
                {
                }
	        }
	        if (info.containsKey(COLUMN_WIDTH))
	        {
                try
                {
                    width = (Float)info.get(COLUMN_WIDTH);
                }
                catch (Exception e)
                {
                }
	        }
	        if (info.containsKey(COLUMN_SORTABLE))
	        {
                try
                {
                    sortable = (Boolean)info.get(COLUMN_SORTABLE);
                }
                catch (Exception e)
                {
                }
	        }
            
            GradientDrawable rt = new GradientDrawable();
            // Odd positions within the current panel are tinted; the count restarts at each group
            // entry, so each group starts untinted.
            rt.setColor(panelColumnIndex % 2 > 0 ? OVERLAY_COLOR : Color.TRANSPARENT);
            LayerDrawable layer = new LayerDrawable(new Drawable[]{rt});

            // Only the last covered column, or any column past it, gets a right line; with a last
            // covered index of 4 that is column 4.
            boolean clipRightBottom = afterRightCoupledColumnIndex > 0 && afterRightCoupledColumnIndex <= columnPos;// 動的に線の有り無しの指定する

            if (layer != null && (clipLeftBottom || clipRightBottom)) {
                rt.setStroke(BORDER_WIDTH, BORDER_COLOR);
                // Column cells hide both the top and bottom stroke edges, leaving only vertical
                // separators.
                layer.setLayerInset(0, clipLeftBottom ? 0 : -1, -1, clipRightBottom ? 0 : -1, -1);
            }
            
	        // Normal column
	        if (!sortable){
	            AppCompatTextView label = new AppCompatTextView(context);
	            label.setText(title);
	            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	            label.setTypeface(Typeface.DEFAULT_BOLD);
	            label.setTextColor(HEADER_FONT_COLOR);
                label.setMaxLines(1);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 1, HEADER_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
                label.setPadding((int)CmUtils.dipToPx(PADDING_X), 0, (int)CmUtils.dipToPx(PADDING_X), 0);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(width), (int)CmUtils.dipToPx(columnHeight));
	            lp.gravity = Gravity.CENTER_VERTICAL;
	            label.setLayoutParams(lp);

                label.setBackground(layer);
	            headerPanel.addView(label);
	        }
	        // Sortable column
	        else{
	            // The arrow is added only on the sorted column, and only when that column is
	            // sortable.
	            if (columnPos == m_sortColumnIndex)
	                title += " " + (m_sortIsDesending ? "▼" : "▲");

                OnClickListener cl;
                // The index is copied into a final local because the listener runs later, after
                // columnPos has moved on.
                final int finalColumnPos = columnPos;
                cl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleSortButtonTap(finalColumnPos);
                    }
                };
	            
	            // Sortable columns are buttons styled like the labels; a click reports this
	            // column's index.
	            AppCompatButton button = new AppCompatButton(context);
                button.setOnClickListener(cl);
	            button.setText(title);
	            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	            button.setTypeface(Typeface.DEFAULT_BOLD);
	            button.setTextColor(HEADER_FONT_COLOR);
                button.setMaxLines(1);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1, HEADER_FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
                button.setPadding((int)CmUtils.dipToPx(PADDING_X), 0, (int)CmUtils.dipToPx(PADDING_X), 0);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(width), (int)CmUtils.dipToPx(columnHeight));
	            lp.gravity = Gravity.CENTER_VERTICAL;
	            button.setLayoutParams(lp);

                button.setBackground(layer);
	            headerPanel.addView(button);
	        }
	        
	        columnPos++;
	        panelColumnIndex++;
	    }
	}
	
	private void handleSortButtonTap(int pos)
	{
		// Forwards the tapped column index to the sort callback, if one is set.
		if (m_sortAction != null)
			m_sortAction.sort(pos);
	}
	
	// ListView adapter
	class UiHeaderListItemAdapter extends ArrayAdapter<List<String>>
	{
		public UiHeaderListItemAdapter(Context context)
		{
			// A resource id of 0 is never used to inflate anything, because setupSubViews builds
			// every row in code.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Setup
			UiHeaderListItemView view = setupSubViews(convertView);
			List<TextView> textViewArray = view.getTextViewArray();
			// setupSubViews always gives its rows a label list, so this check does not trigger for
			// views built there.
			if (textViewArray == null)
				return view;
			
			// Fill
			List<String> item = getItem(position);
			if (item == null)
			{
				for (TextView label : textViewArray)
					label.setText("");
				return view;
			}
			
			int labelCount = textViewArray.size();
			// Extra strings beyond the number of columns are ignored. If a row has fewer strings
			// than there are columns, the remaining labels are blanked.
			for (int i = 0; i < labelCount; i++)
			{
				String s = i < item.size() ? item.get(i) : "";
				textViewArray.get(i).setText(s);
			}
			
			return view;
		}
		
		private UiHeaderListItemView setupSubViews(View view)
		{
			// A recycled view is reused only if it is a row view stamped with the current m_tag;
			// otherwise a new row is built for the current columns.
			if (view != null && view instanceof UiHeaderListItemView)
			{
				Object tagObject = view.getTag();
				if (tagObject != null && ((Integer)tagObject) == m_tag)
					return (UiHeaderListItemView)view;
			}
			
			Context context = getContext();
			UiHeaderListItemView rootView = new UiHeaderListItemView(context);
			LinearLayout.LayoutParams rootLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rootView.setLayoutParams(rootLP);
			List<TextView> textViewArray = new ArrayList<TextView>();
			rootView.setTextViewArray(textViewArray);
			// The stamp makes this row unusable for recycling after the next column change.
			rootView.setTag(Integer.valueOf(m_tag));
			rootView.setBackgroundResource(R.drawable.uiheaderlistview_item);
            
            TextView label;
            LinearLayout.LayoutParams lp;
            
            // Repeats the header's grouping walk so row cells get the same stripes and vertical
            // lines as the header columns above them.
            boolean useCoupledColumn = m_coupledColumnInfoDicArray != null;
            int afterRightCoupledColumnIndex = -1;
            if (useCoupledColumn)
            {
                // Starting at -1, the loop ends directly at the last covered column index, the
                // same value the header gets by subtracting 1; null, span 2, null gives 4.
                int targetColumnIndex = -1;
                for (Map<String, Object> coupledInfo : m_coupledColumnInfoDicArray)
                {
                    targetColumnIndex++;
                    if (coupledInfo == null)
                        continue;
                    int span = 0;
                    if (coupledInfo.containsKey(COUPLEDCOLUMN_SPAN))
                    {
                        try
                        {
                            span = (Integer)coupledInfo.get(COUPLEDCOLUMN_SPAN);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    targetColumnIndex += span;
                }
                
                afterRightCoupledColumnIndex = targetColumnIndex;
            }
            
            int supportColumnLeft = 0;
            int coupleColumnIndex = 0;
            // Column index within the current coupled column (restarts for each coupled column)
            int panelColumnIndex = 0;
            int pos = 0;
            for (Map<String, Object> info : m_columnInfoDicArray)
            {
                // Same left-line rule as the header: null entries always get one, a group's first
                // column gets one unless it is column 0, and columns inside a group get none.
                boolean clipLeftBottom = false;
                if (useCoupledColumn)
                {
                    if (supportColumnLeft <= 0)
                    {
                        Map<String, Object> coupledInfo = m_coupledColumnInfoDicArray.get(coupleColumnIndex++);
                        if (coupledInfo == null)
                        {
                            clipLeftBottom = true;
                        }
                        else
                        {
                            int span = 0;
                            if (coupledInfo.containsKey(COUPLEDCOLUMN_SPAN))
                            {
                                try
                                {
                                    span = (Integer)coupledInfo.get(COUPLEDCOLUMN_SPAN);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            supportColumnLeft = span;
                            clipLeftBottom = pos != 0;
                        }
                        // Restarting here, for null entries too, keeps the row stripes in step
                        // with the header's.
                        panelColumnIndex = 0;
                    }
                    else
                    {
                        supportColumnLeft--;
                    }
                }
                
                // Align is OR-ed with vertical centering as a Gravity value; 2 is used when the
                // key is absent or not an Integer.
                int align = 2;
                if (info.containsKey(COLUMN_ALIGN))
                {
                    try
                    {
                        align = (Integer)info.get(COLUMN_ALIGN);
                    }
                    catch (Exception e)
                    {
                    }
                }

                float width = 0;
                if (info.containsKey(COLUMN_WIDTH))
                {
                    try
                    {
                        width = (Float)info.get(COLUMN_WIDTH);
                    }
                    catch (Exception e)
                    {
                    }
                }

                boolean bold = false;
                if (info.containsKey(COLUMN_BOLD))
                {
                    try
                    {
                        bold = (Boolean)info.get(COLUMN_BOLD);
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                label = new AppCompatTextView(context);
                label.setGravity(align | Gravity.CENTER_VERTICAL);
                label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setMaxLines(1);
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 1, FONT_SIZE, 1, TypedValue.COMPLEX_UNIT_DIP);
                label.setPadding((int)CmUtils.dipToPx(PADDING_X), 0, (int)CmUtils.dipToPx(PADDING_X), 0);
                // Cells use the same width conversion as the header so they line up under the
                // header columns; the height is the fixed row height.
                lp = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(width), (int)CmUtils.dipToPx(ROW_HEIGHT));
                lp.gravity = Gravity.CENTER_VERTICAL;
                label.setLayoutParams(lp);
                rootView.addView(label);
                // Labels are stored in column order so getView fills them by index.
                textViewArray.add(label);

                GradientDrawable rt = new GradientDrawable();
                rt.setColor(panelColumnIndex % 2 > 0 ? OVERLAY_COLOR : Color.TRANSPARENT);
                LayerDrawable layer = new LayerDrawable(new Drawable[]{rt});

                boolean clipRightBottom = afterRightCoupledColumnIndex > 0 && afterRightCoupledColumnIndex <= pos;// 動的に線の有り無しの指定する

                if (layer != null && (clipLeftBottom || clipRightBottom)) {
                    rt.setStroke(BORDER_WIDTH, BORDER_COLOR);
                    // Like the header columns, row cells hide the top and bottom stroke edges and
                    // show only left or right separators.
                    layer.setLayerInset(0, clipLeftBottom ? 0 : -1, -1, clipRightBottom ? 0 : -1, -1);
                }

                label.setBackground(layer);

                pos++;
                panelColumnIndex++;
            }
			
			return rootView;
		}
	}
	
	// ListView adapter item
	class UiHeaderListItemView extends LinearLayout
	{
		/**
		 * This row's labels in column order, set once by setupSubViews.
		 */
		List<TextView> m_textViewArray;
		
		
		public void setTextViewArray(List<TextView> textViewArray)
		{
			m_textViewArray = textViewArray;
		}
		
		public List<TextView> getTextViewArray()
		{
			return m_textViewArray;
		}
		
		public UiHeaderListItemView(Context context)
		{
		    super(context);
		    init(context);
		}

		public UiHeaderListItemView(Context context, AttributeSet attrs)
		{
		    super(context, attrs);
		    init(context);
		}

		public UiHeaderListItemView(Context context, AttributeSet attrs, int defStyle)
		{
		    super(context, attrs, defStyle);
		    init(context);
		}
		
		private void init(Context context)
		{
		    setOrientation(LinearLayout.HORIZONTAL);
		}
	}
	
	public interface IHeaderListViewSortAction
	{
		/**
		 * Receives the tapped column's index; the receiver decides how to reorder rows and which
		 * marker to show.
		 */
		public void sort(int columnIndex);
	}

	public interface IHeaderListViewCellTapAction
	{
		/**
		 * rowIndex is the adapter position; columnIndex comes from the touch x and the column
		 * widths, and equals the column count for a touch past the last column.
		 */
		public void cellTap(int rowIndex, int columnIndex, Rect cellRect, boolean isSelected);
	}
}
