/*
 * A list cell that keeps its size (124×134 dp after initialize) while its heavy contents are
 * inflated or dropped on demand. load inflates an NtItemListItem, builds a Holder, binds the item
 * at m_position from the adapter's list, lets the adapter set the label and thumbnail, and
 * reapplies the stored state. purge copies that state back from the contents into fields and
 * discards the view. The setters write to the contents when they are present and always to the
 * mirror fields, so the state survives a purge and reload cycle; the Holder is stored as the
 * contents view's tag.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.noteanytime.R;

import java.util.ArrayList;
import java.util.List;

public class NtItemListItemContainer extends LinearLayout
{
    /**
     * Null means purged; isPurged, getHolder and load all depend on this.
     */
    private NtItemListItem m_contents = null;
    private boolean m_checked = false;
    private boolean m_selected = false;
    /**
     * The mirror fields from here down hold the state to apply on the next load; while contents
     * exist, the contents are the source for getters such as isChecked.
     */
    private int m_checkIconVisibility = View.INVISIBLE;
    private int m_jumpIconVisibility = View.INVISIBLE;
    private int m_infoIconVisibility = View.INVISIBLE;
    private int m_presenterViewingPageIconVisibility = View.INVISIBLE;
    /**
     * load reads the item at this index, so the index has to match the container's place in the
     * adapter's list when load runs.
     */
    private int m_position;
    private List<CtTagInstance> m_tagInstances;

    private int m_schoolPageTypeIconVisibility;
    private int m_schoolPageTypeIcon;

    public class Holder<T>
    {
        public ImageView thumbnail;
        public TextView label;
        public ImageView jump;
        public T item;

        /**
         * The layout must contain the thumbnail view, because its drop-shadow background is set
         * here without a null check.
         */
        Holder(final NtItemListItem view)
        {
            thumbnail = (ImageView) view.findViewById(R.id.nt_pagelist_item_thumbnail);
            thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
            label = (TextView) view.findViewById(R.id.nt_pagelist_item_label);
            jump = (ImageView) view.findViewById(R.id.nt_itemlist_item_jump);
            item = null;
        }

        /**
         * The thumbnail drawable is cast to BitmapDrawable, so any other drawable type throws
         * here. Its bitmap is recycled, which makes it unusable anywhere else it is shown.
         */
        void destroy()
        {
            if(thumbnail != null) {
                Drawable drawable = thumbnail.getDrawable();
                if(drawable != null) {
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    bitmap.recycle();
                }
                thumbnail.setImageDrawable(null);
                thumbnail.setBackgroundResource(0);
                thumbnail = null;
            }
            label = null;
            if(jump != null) {
                jump.setImageDrawable(null);
                jump = null;
            }
            item = null;
        }
    }

    public NtItemListItemContainer(final Context context, final int position)
    {
        super(context);
        m_position = position;
        m_tagInstances = null;

        m_schoolPageTypeIconVisibility = View.INVISIBLE;
        m_schoolPageTypeIcon = 0;
    }

    /**
     * Only purges the contents; the container itself stays usable and can load again.
     */
    public void destroy()
    {
        purge();
    }

    private int dpToPx(final int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The size is set on the container itself, so it is the same whether the contents are loaded
     * or purged; at density 2.0 it is 248×268 px.
     */
    public void initialize()
    {
        if(m_contents != null) {
            m_contents.initialize();
        }
        setLayoutParams(new ViewGroup.LayoutParams(dpToPx(124), dpToPx(134)));
    }

    public boolean isPurged()
    {
        return m_contents == null;
    }

    public void setChecked(final boolean checked)
    {
        if(m_contents != null) {
            m_contents.setChecked(checked);
        }
        m_checked = checked;
    }

    /**
     * Reads from the contents when they are loaded, and from the mirror field otherwise.
     */
    public boolean isChecked()
    {
        if(m_contents != null) {
            return m_contents.isChecked();
        }
        return m_checked;
    }

    public void setCheckIconVisibility(final int visibility)
    {
        if(m_contents != null) {
            m_contents.setCheckIconVisibility(visibility);
        }
        m_checkIconVisibility = visibility;
    }

    public void setInfoIconVisibility(final int visibility)
    {
        if(m_contents != null) {
            m_contents.setInfoIconVisibility(visibility);
        }
        m_infoIconVisibility = visibility;
    }

    public void setPresenterViewingPageIconVisibility(final int visibility)
    {
        if(m_contents != null) {
            m_contents.setPresenterViewingPageIconVisibility(visibility);
        }
        m_presenterViewingPageIconVisibility = visibility;
    }

    public void setTagInstances(final List<CtTagInstance> tagInstances)
    {
        if(m_contents != null) {
            m_contents.setTagInstances(tagInstances);
        }
        m_tagInstances = tagInstances;
    }

    /**
     * Always returns the mirror field, which holds the last value set or the value saved by purge.
     */
    public List<CtTagInstance> getTagInstances()
    {
        return m_tagInstances;
    }

    /**
     * Calls super first. The contents' own setSelected then keeps their checked state intact.
     */
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        if(m_contents != null) {
            m_contents.setSelected(selected);
        }
        m_selected = selected;
    }

    public void setPosition(final int position)
    {
        m_position = position;
    }

    public int getPosition()
    {
        return m_position;
    }

    /**
     * Unchecked cast; the caller's T decides the holder's item type. Returns null when purged.
     */
    public <T> Holder<T> getHolder()
    {
        if(m_contents == null) {
            return null;
        }
        return (Holder<T>)m_contents.getTag();
    }

    /**
     * Returns false when already loaded, or when the position is past the end of the list (for
     * example, position 5 with 5 items). The lock on items covers only reading the element.
     */
    public <T> boolean load(NtItemListAdapter<T> adapter, ArrayList<T> items)
    {
        if(m_contents != null) {
            return false;
        }
        T item;
        synchronized (items) {
            if(items.size() <= m_position) {
                return false;
            }
            item = items.get(m_position);
        }
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies the layout parameters and is not attached (attachToRoot is false);
        // the view is added to this container at the end.
        m_contents = (NtItemListItem)inflater.inflate(R.layout.nt_pagelist_item, (ViewGroup)getParent(), false);
        m_contents.initialize();

        Holder<T> holder = new Holder<T>(m_contents);
        adapter.holderInitialize(holder);

        // The tag is set before updateLabel and setThumbnail run, so adapter code that calls
        // getHolder on this container during those calls finds the holder.
        m_contents.setTag(holder);
        holder.item = item;
        adapter.updateLabel(this);
        adapter.setThumbnail(holder);

        // Restores the state saved by the last purge or set while the contents were absent.
        m_contents.setChecked(m_checked);
        m_contents.setCheckIconVisibility(m_checkIconVisibility);
        m_contents.setSelected(m_selected);
        m_contents.setJumpIconVisibility(m_jumpIconVisibility);
        m_contents.setInfoIconVisibility(m_infoIconVisibility);
        m_contents.setPresenterViewingPageIconVisibility(m_presenterViewingPageIconVisibility);
        m_contents.setTagInstances(m_tagInstances);
        m_contents.setSchoolPageTypeIconVisibility(m_schoolPageTypeIconVisibility);
        m_contents.setSchoolPageTypeIcon(m_schoolPageTypeIcon);
        // The contents are added only after all state is applied.
        this.addView(m_contents);
        return true;
    }

    /**
     * No-op when already purged. Otherwise it saves the state, destroys the contents' ViewHolder,
     * detaches the view and marks the container purged.
     */
    public <T> void purge()
    {
        if(m_contents == null) {
            return;
        }
        // The state must be read before m_contents.destroy, because the getters return defaults
        // once the contents have no holder.
        m_selected = m_contents.isSelected();
        m_checked = m_contents.isChecked();
        m_checkIconVisibility = m_contents.getCheckIconVisibility();
        m_jumpIconVisibility = m_contents.getJumpIconVisibility();
        m_infoIconVisibility = m_contents.getInfoIconVisibility();
        m_presenterViewingPageIconVisibility = m_contents.getPresenterViewingPageIconVisibility();
        m_tagInstances = m_contents.getTagInstances();
        m_schoolPageTypeIconVisibility = m_contents.getSchoolPageTypeIconVisibility();
        m_schoolPageTypeIcon = m_contents.getSchoolPageTypeIcon();

        // clear m_contents
        m_contents.destroy();
        this.removeAllViews();
        m_contents = null;
    }

    public void setSchoolPageTypeIconVisibility(final int visibility)
    {
        if (m_contents != null) {
            m_contents.setSchoolPageTypeIconVisibility(visibility);
        }
        m_schoolPageTypeIconVisibility = visibility;
    }

    public void setSchoolPageTypeIcon(final int resourceId)
    {
        if (m_contents != null) {
            m_contents.setSchoolPageTypeIcon(resourceId);
        }
        m_schoolPageTypeIcon = resourceId;
    }
}
