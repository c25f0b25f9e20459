/*
 * Backs the sticky-header grid with two lists that the caller owns and that the adapter holds by
 * reference. Item count and item lookup come from the item list; the header count and the number
 * of items per header come from the header list. Item ids are simply the positions.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.List;

public class ShareViewAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    private final List<ShareViewFragment.Header> mListHeaders;
    private final List<ShareViewFragment.Item> lista;

    public ShareViewAdapter(Context context, List<ShareViewFragment.Header> mListHeaders, List<ShareViewFragment.Item> lista) {
        this.mListHeaders = mListHeaders;
        this.lista = lista;
    }

    @Override
    public int getCount() {
        return lista.size();
    }

    @Override
    public ShareViewFragment.Item getItem(int position) {
        // Positions outside 0..count-1 return null rather than throwing. For example, position 5
        // of a five-item list gives null.
        if(getCount()>position && position >= 0) return lista.get(position);
        else return null;
    }

    @Override
    public int getCountForHeader(int header) {
        // An out-of-range header index reports 0 items instead of throwing.
        if( getNumHeaders() > header && header >= 0 ) {
            return mListHeaders.get(header).getCount();
        }
        else {
            return 0;
        }
    }

    @Override
    public int getNumHeaders() {
        return mListHeaders.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
