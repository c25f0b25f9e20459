/*
 * A LinearLayout row whose child views (check button, jump, info and presenter icons, tag view,
 * school page type icon) are looked up once into a ViewHolder by initialize. Every accessor
 * delegates to that holder, and before initialize or after destroy it does nothing or returns a
 * default: INVISIBLE, false, an empty list or 0. The checked state is the check button's selected
 * flag, which is why setSelected saves and restores it. destroy releases the icon drawables and
 * drops the holder, after which initialize can build a new one.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.ctold.tag.CtTagInstance;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ContentsTagView;

import java.util.Collections;
import java.util.List;

public class NtItemListItem extends LinearLayout
{
    /**
     * Null before initialize and after destroy; the guard in every accessor relies on this.
     */
    private ViewHolder m_holder;

    public NtItemListItem(Context context)
    {
        super(context);
    }

    public NtItemListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NtItemListItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Calling it repeatedly has no further effect. The row's layout must already contain the check
     * button, because the ViewHolder constructor calls setSelected on it.
     */
    public void initialize()
    {
        if(m_holder == null) {
            m_holder = new ViewHolder(this);
        }
    }

    public void destroy()
    {
        if(m_holder != null) {
            m_holder.destroy();
            m_holder = null;
        }
    }

    /**
     * Null until initialize has run, and again after destroy.
     */
    public ViewHolder getViewHolder()
    {
        return m_holder;
    }

    public void setJumpIconVisibility(final int visibility)
    {
        if(m_holder == null) return;
        m_holder.m_jumpIcon.setVisibility(visibility);
    }

    public int getJumpIconVisibility()
    {
        // The INVISIBLE default lets NtItemListItemContainer.purge save a usable value even when
        // there is no holder.
        if(m_holder == null) return View.INVISIBLE;
        return m_holder.m_jumpIcon.getVisibility();
    }

    public void setCheckIconVisibility(final int visibility)
    {
        if(m_holder == null) return;
        m_holder.m_checkButton.setVisibility(visibility);
    }

    public int getCheckIconVisibility()
    {
        if(m_holder == null) return View.INVISIBLE;
        return m_holder.m_checkButton.getVisibility();
    }

    /**
     * Checked state is not a field; it is read from the check button's selected flag.
     */
    public boolean isChecked()
    {
        if(m_holder == null) return false;
        return m_holder.m_checkButton.isSelected();
    }

    public void setChecked(final boolean checked)
    {
        if(m_holder == null) return;
        m_holder.m_checkButton.setSelected(checked);
    }

    public void toggle()
    {
        setChecked(!isChecked());
    }

    /**
     * ViewGroup.setSelected dispatches the flag to child views, which would overwrite the check
     * button's selected state. Saving it first and restoring it afterwards keeps "checked"
     * independent of row selection.
     */
    public void setSelected(boolean selected)
    {
        boolean checked = isChecked();
        super.setSelected(selected);
        setChecked(checked);
    }

    public void setInfoIconVisibility(final int visibility)
    {
        if(m_holder == null) return;
        m_holder.m_infoIcon.setVisibility(visibility);
    }

    public int getInfoIconVisibility()
    {
        if(m_holder == null) return View.INVISIBLE;
        return m_holder.m_infoIcon.getVisibility();
    }

    public void setPresenterViewingPageIconVisibility(final int visibility)
    {
        if(m_holder == null) return;
        m_holder.m_presenterViewingPageIcon.setVisibility(visibility);
    }

    public int getPresenterViewingPageIconVisibility()
    {
        if(m_holder == null) return View.INVISIBLE;
        return m_holder.m_presenterViewingPageIcon.getVisibility();
    }

    public void setTagInstances(List<CtTagInstance> tagInstances)
    {
        if(m_holder == null) return;
        m_holder.tagView.setTagInstances(tagInstances);
    }

    public List<CtTagInstance> getTagInstances()
    {
        // The empty list returned here is immutable.
        if(m_holder == null) return Collections.emptyList();
        return m_holder.tagView.getTagInstances();
    }

    public void setSchoolPageTypeIconVisibility(final int visibility)
    {
        if (m_holder == null) return;
        m_holder.m_schoolPageTypeIconImageView.setVisibility(visibility);
    }

    public int getSchoolPageTypeIconVisibility()
    {
        if (m_holder == null) return View.INVISIBLE;
        return m_holder.m_schoolPageTypeIconImageView.getVisibility();
    }

    /**
     * An id of 0 clears the image. The id is kept so that getSchoolPageTypeIcon can report it and
     * the container can restore it after a purge.
     */
    public void setSchoolPageTypeIcon(final int iconId)
    {
        if (m_holder == null) return;
        Drawable schoolModeIcon = iconId != 0 ?
                getResources().getDrawable(iconId) : null;
        m_holder.m_schoolPageTypeIcon = iconId;
        m_holder.m_schoolPageTypeIconImageView.setImageDrawable(schoolModeIcon);
    }

    public int getSchoolPageTypeIcon()
    {
        if (m_holder == null) return 0;
        return m_holder.m_schoolPageTypeIcon;
    }

    /**
     * Caches the child view lookups. The package-private fields are read and written directly by
     * the outer class.
     */
    class ViewHolder
    {
        ImageButton m_checkButton;
        ImageView m_jumpIcon;
        ImageView m_infoIcon;
        ImageView m_presenterViewingPageIcon;
        ContentsTagView tagView;
        ImageView m_schoolPageTypeIconImageView;
        int m_schoolPageTypeIcon;

        ViewHolder(View view)
        {
            m_checkButton = (ImageButton)view.findViewById(R.id.nt_itemlist_item_check);
            m_jumpIcon = (ImageView)view.findViewById(R.id.nt_itemlist_item_jump);
            m_infoIcon = (ImageView)view.findViewById(R.id.infoIcon);
            m_presenterViewingPageIcon = (ImageView)view.findViewById(R.id.presenterViewingPageIcon);
            // Every new holder starts unchecked, whatever the inflated layout specified.
            m_checkButton.setSelected(false);
            tagView = (ContentsTagView)view.findViewById(R.id.nt_itemlist_tag_view);
            m_schoolPageTypeIconImageView = (ImageView)view.findViewById(R.id.schoolPageTypeIcon);
            m_schoolPageTypeIcon = 0;
        }

        /**
         * Only the image references are released here. Bitmaps are not recycled, unlike in
         * NtItemListItemContainer.Holder.destroy.
         */
        void destroy()
        {
            if(m_checkButton != null) {
                m_checkButton.setImageDrawable(null);
                m_checkButton = null;
            }
            if(m_jumpIcon != null) {
                m_jumpIcon.setImageDrawable(null);
                m_jumpIcon = null;
            }
            if(m_infoIcon != null) {
                m_infoIcon.setImageDrawable(null);
                m_infoIcon = null;
            }
            if(m_presenterViewingPageIcon != null) {
                m_presenterViewingPageIcon.setImageDrawable(null);
                m_presenterViewingPageIcon = null;
            }
            if(tagView != null) {
                // tagViewで保持している画像等はGC任せ
                tagView = null;
            }
            if(m_schoolPageTypeIconImageView != null) {
                m_schoolPageTypeIconImageView.setImageDrawable(null);
                m_schoolPageTypeIconImageView = null;
            }
        }
    }
}
