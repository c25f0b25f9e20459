/*
 * Shows a row of image buttons, one per library page, along the bottom and centred; tapping a
 * button tells the library dialog to switch to that page. setLibraryViewDialog must run first
 * because it creates the button list, then configureButton builds the buttons, and setCurrentIndex
 * gives the current page's button the selected icon and turns the one before it back to normal.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiImageButton;

import java.util.ArrayList;
import java.util.List;

public class LibraryPagerButton extends LinearLayout {

    /**
     * Entry i is the button for page i of the dialog.
     */
    List<ImageButton>  m_btnList;
    /**
     * -1 means no button is selected yet.
     */
    int  m_currentIndex;
    LibraryViewDialog  m_libraryDlg;

    // constructor
    public LibraryPagerButton(Context context) {
        super(context);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  初期化関連

    /**
     * 各種パラメータ設定
     */
    public void setLibraryViewDialog(LibraryViewDialog libraryDlg) {
        m_libraryDlg = libraryDlg;
        // Starting at -1 lets the first setCurrentIndex call highlight a button, even for index 0.
        m_currentIndex = -1;
        m_btnList = new ArrayList<>();
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //  ボタン関連

    /**
     * ページング・ボタンを構成する
     */
    public void configureButton(int pageCount) {
        // Rebuilds from scratch: old buttons are removed and the selection is cleared, so the
        // caller must call setCurrentIndex again to highlight one.
        removeAllViews();
        m_btnList.clear();
        m_currentIndex = -1;
        // Buttons are built with the application context.
        Context  context = CmUtils.getApplicationContext();
        for (int i = 0; i < pageCount; ++i) {
            final int  finalIndex = i;
            final LbConstants.LbPageType  pageType = m_libraryDlg.pageTypeOfIndex(i);
            UiImageButton  button = new UiImageButton(context);
            button.setAdjustViewBounds(true);
            button.setPadding(0, 0, 0, 0);
            button.setImageResource(getNormalIconId(pageType));
            button.setBackgroundResource(0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own copy of the loop index, so button i always
                    // asks for page i.
                    m_libraryDlg.setCurrentIndex(finalIndex);
                }
            });
            addView(button);
            m_btnList.add(button);
        }
    }

    /**
     * カレントのページング・ボタンを設定する
     */
    public void setCurrentIndex(int index) {
        // Ignores a repeat of the current index and any call made before buttons exist; otherwise
        // index must be a valid button position.
        if (index == m_currentIndex) {
            return;
        }
        if (m_btnList.size() == 0) {
            return;
        }
        // The old button gets its normal icon back only when one was selected.
        if (m_currentIndex >= 0) {
            LbConstants.LbPageType  type = m_libraryDlg.pageTypeOfIndex(m_currentIndex);
            m_btnList.get(m_currentIndex).setImageResource(getNormalIconId(type));
        }
        m_currentIndex = index;
        LbConstants.LbPageType  type = m_libraryDlg.pageTypeOfIndex(m_currentIndex);
        m_btnList.get(m_currentIndex).setImageResource(getSelectedIconId(type));
    }


    //////////////////////////////////////////////////////////////////////
    //
    //  Privates

    int  getNormalIconId(final LbConstants.LbPageType pageType) {
        // History, bookmark and store have their own icons; every other type, including unlisted
        // ones, gets the system icon.
        int  iconId = R.drawable.library_icon_system_n;
        switch (pageType) {
        case LbPageType_HISTORY:
            iconId= R.drawable.library_icon_history_n;
            break;
        case LbPageType_BOOKMARK:
            iconId= R.drawable.library_icon_bookmark_n;
            break;
        case LbPageType_STORE:
            iconId= R.drawable.library_icon_store_n;
            break;
        case LbPageType_SYSTEM:
        case LbPageType_USER:
        case LbPageType_EXTENSION:
        case LbPageType_DOWNLOAD:
        default:
            iconId= R.drawable.library_icon_system_n;
            break;
        }
        return iconId;
    }

    int  getSelectedIconId(final LbConstants.LbPageType pageType) {
        // Uses the same type grouping as getNormalIconId, with the icons used for the current
        // page's button.
        int  iconId = R.drawable.library_icon_system_s;
        switch (pageType) {
        case LbPageType_HISTORY:
            iconId= R.drawable.library_icon_history_s;
            break;
        case LbPageType_BOOKMARK:
            iconId= R.drawable.library_icon_bookmark_s;
            break;
        case LbPageType_STORE:
            iconId= R.drawable.library_icon_store_s;
            break;
        case LbPageType_SYSTEM:
        case LbPageType_USER:
        case LbPageType_EXTENSION:
        case LbPageType_DOWNLOAD:
        default:
            iconId= R.drawable.library_icon_system_s;
            break;
        }
        return iconId;
    }
}
