/*
 * Flattens a list of sections, each a header followed by its user rows, into the single position
 * range a ListView expects. m_indexPathList maps each flat position to a section and row, and a
 * row of -1 marks a header; getCount, getItem and getView all read that table. Callers add
 * sections with addSection and must then call updateIndexPathList to rebuild the table and redraw.
 * Drawing is handed to NsCollaboModeViewBase, which fills a reused or newly inflated view for a
 * header or a user.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;

import java.util.ArrayList;
import java.util.List;

public class ScUserListAdapter extends BaseAdapter {
    private static final int ITEM_VIEW_TYPE_ROW = 0;
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    /**
     * Row value that marks a header entry; getPositionFromIndexPath turns it into the header's own
     * position.
     */
    private static final int INDEX_PATH_ROW_HEADER = -1;
    
    private LayoutInflater m_layoutInflater = null;
    private NsCollaboModeViewBase m_collaboModeViewBase = null;
    
    private List<ScUserListSectionData> m_sectionList = null;
    private List<List<ScUserListItemData>> m_rowList = null; // m_rowList[0]==セクション0内のセルリスト
    /**
     * Flat position table rebuilt only by updateIndexPathList, so it stays stale after addSection
     * until that call.
     */
    private List<ScIndexPath> m_indexPathList = null;
    
    public ScUserListAdapter(Context context, NsCollaboModeViewBase sp) {
        m_collaboModeViewBase = sp;
        m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_sectionList = new ArrayList<ScUserListSectionData>();
        m_rowList = new ArrayList<List<ScUserListItemData>>();
        m_indexPathList = getIndexPathList(m_sectionList, m_rowList);
    }
    
    public int getSectionCount() {
        return m_sectionList.size();
    }
    
    public List<ScUserListItemData> getUserListInSection(int n) {
        return m_rowList.get(n);
    }
    
    /**
     * Appends without rebuilding the index paths; call updateIndexPathList afterwards, or getCount
     * and getView will not see the new section.
     */
    public void addSection(ScUserListSectionData sectionData, List<ScUserListItemData> children) {
        m_sectionList.add(sectionData);
        m_rowList.add(children);
    }

    /**
     * Rebuilds the flat table first so the list view, once notified, reads counts and items that
     * match the current sections.
     */
    public void updateIndexPathList() {
        m_indexPathList = getIndexPathList(m_sectionList, m_rowList);
        this.notifyDataSetChanged();
    }

    // header,row... の文字列配列indexを計算して返す
    public int getPositionFromIndexPath(ScIndexPath ip) {
        
        int ret = 0; // header,rows...
        for (int n=0; n<ip.section; n++) {
            ret += 1; //header
            ret += m_rowList.get(n).size(); // row
        }

        // Steps past this section's header; with a row of -1 the result is the header itself.
        // Example: if section 0 holds 3 rows, section 1 row 0 lands at 1+3+1+0 = 5.
        ret += 1;
        ret += ip.row;
        
        return ret;
    }

    @Override
    public int getCount() {
        return m_indexPathList.size();
    }

    @Override
    public Object getItem(int position) {
        // Headers return their section data and rows return their user data, so callers must check
        // which type they got.
        ScIndexPath ip = m_indexPathList.get(position);
        if (isHeader(ip)) {
            return m_sectionList.get(ip.section);
        }else {
            return m_rowList.get(ip.section).get(ip.row);
        }
    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the id, so ids shift whenever sections are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScIndexPath ip = m_indexPathList.get(position);
        if (isHeader(ip)) {
            return viewForHeaderInSection(convertView, ip.section);
        }else {
            return cellForRowAtIndexPath(convertView, ip);
        }
    }
    
    public View viewForHeaderInSection(View v, int section) {
        
        // Headers and rows inflate the same layout, so a recycled view from either kind can be
        // refilled here.
        if (v  == null) {
            v = m_layoutInflater.inflate(R.layout.collabo_mode_bar_userlist_item, null);
        }
      
        ScUserListSectionData data = m_sectionList.get(section);
        int sectionSize = m_rowList.get(section).size(); 
        v.setVisibility(View.VISIBLE);
        if (sectionSize > 0) {
            m_collaboModeViewBase.createScUserListHeader(v, data.groupName, data.isOffline, data.groupId);
        }else {
            // 空のセクションはグループ名・IDなしでヘッダーを作る
            m_collaboModeViewBase.createScUserListHeader(v, null, data.isOffline, null);
        }
        return v;
    }
    
    public View cellForRowAtIndexPath(View v, ScIndexPath ip) {

        if (v == null) {
            v = m_layoutInflater.inflate(R.layout.collabo_mode_bar_userlist_item, null);
        }

        ScUserListItemData rowData = m_rowList.get(ip.section).get(ip.row);
        v.setVisibility(View.VISIBLE);

        m_collaboModeViewBase.createScUserListUserInfo(v, rowData);
        return v;
    }
    
    private List<ScIndexPath> getIndexPathList(List<ScUserListSectionData> sections, List<List<ScUserListItemData>> rowData) {
        
        ArrayList<ScIndexPath> ret = new ArrayList<ScIndexPath>();
        
        // Each section yields one header entry, then one entry per row, matching the counting in
        // getPositionFromIndexPath.
        for(int section=0; section<sections.size(); section++) {
            ret.add(new ScIndexPath(INDEX_PATH_ROW_HEADER, section));
            for(int row=0,len2=rowData.get(section).size(); row < len2; row++) {
                ret.add(new ScIndexPath(row, section));
            }
        }
        return ret;
    }
    
    /**
     * Public lookup by flat position; an index outside the current table makes the list get throw.
     */
    public boolean isHeader(int position) {
        return isHeader(m_indexPathList.get(position));
    }
    private boolean isHeader(ScIndexPath ip) {
        return (INDEX_PATH_ROW_HEADER == ip.row);
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
      if(isHeader(position)) {
           return ITEM_VIEW_TYPE_HEADER;
       }
       return ITEM_VIEW_TYPE_ROW;
      }
    
    @Override
    public boolean isEnabled(int position) {
      return super.isEnabled(position);
    }

    /**
     * Empties both lists and rebuilds the table, so the list view then shows nothing.
     */
    public void clear() {
        m_sectionList.clear();
        m_rowList.clear();
        updateIndexPathList();
    }
}
