/*
 * Runs a search dialog that collects a room-title filter and a multi-select set of owner names.
 * The caller fills the public fields before showing it. The owner button opens a checkbox menu
 * built from ownerNamePibotArray, and each menu tap toggles one name in searchCondOwnerNameArray
 * and refreshes the button label. Done passes the typed title and that same list to
 * onDoneCallBack, and the clear button passes nulls. Text typed before onSaveInstanceState is kept
 * in m_saveRoomTitle and put back once, the next time the subviews are set up.
 */
package com.zenvitec.nt.mv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MvShareViewSearchDialog extends UiDialog {
    
    /**
     * Receives the chosen conditions; both arguments are null when the clear button was used.
     */
    public interface IMvShareViewSearchDialogCallBack {
        public void OnDoneCallBack(String strRoomTitle, List<String> ownerNameArray);
    }

    /**
     * Null means no owner is selected. Menu taps add to and remove from this same list object, so
     * a list the caller passed in is changed directly.
     */
    public List<String> searchCondOwnerNameArray;
    public String searchCondRoomTitle;
    /**
     * Each map must give a String under "ownerName" and an Integer under "count"; the list is read
     * without a null check when the owner button is tapped.
     */
    public List<Map<String, Object>> ownerNamePibotArray;
    public IMvShareViewSearchDialogCallBack onDoneCallBack;

    UiEditText m_roomTitleEdit;
    UiButton m_ownerNameSelectBtn;
    CustomMenuView m_ownerNameSelectMenuView;

    /**
     * Non-null only between onSaveInstanceState and the next subview setup, which uses it and
     * clears it.
     */
    String m_saveRoomTitle = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mDone = true; mCancel = true; mClose = false;
        mViewId = R.layout.dialog_shareview_search;
        mTitleId = R.string.ShareViewSearchDlg_Title;
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // When restoring from a bundle, the base dialog is returned without finding or wiring any
        // subviews, so the view fields and listeners are not set up on this path.
        if(savedInstanceState != null) return dialog;

        /** configure subviews */
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        m_roomTitleEdit = (UiEditText)dialog.findViewById(R.id.titleEdit);
        // A title saved in onSaveInstanceState takes precedence over searchCondRoomTitle and is
        // cleared so only this one build uses it.
        if (m_saveRoomTitle != null) {
            m_roomTitleEdit.setText(m_saveRoomTitle);
            m_saveRoomTitle = null;
        }
        else {
            m_roomTitleEdit.setText(searchCondRoomTitle);
        }
        
        m_ownerNameSelectBtn = (UiButton)dialog.findViewById(R.id.ownerNameSelectBtn);
        m_ownerNameSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOwnerNameSelectButtonTap(v);
            }
        });
        // Must come after m_ownerNameSelectBtn is assigned, since the label method writes to it;
        // it shows the incoming selection.
        updateOwnerNameSelectBtnLabel();

        // Every menu is shown through this view, and cancelAllMenus checks it for null.
        m_ownerNameSelectMenuView = (CustomMenuView)dialog.findViewById(R.id.CustomMenuView);
        
        UiButton condClearBtn = (UiButton)dialog.findViewById(R.id.condClearBtn);
        condClearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onCondClearBtn(v); }
        });

        return dialog;
    }

    // helpers
    
    private void handleOwnerNameSelectButtonTap(View v) {

        // ソフトウェアキーボードを隠す
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 作成者検索条件のメニューアイテムの生成
        if(ownerNamePibotArray.size() == 0) return;
        ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
        for(Map<String, Object> ownerNamePibot : ownerNamePibotArray) {

            String ownerName = (String)NsCollaboUtils.GetValue(ownerNamePibot, "ownerName");
            Integer count	 = (Integer)NsCollaboUtils.GetValue(ownerNamePibot, "count");
            // The resource uses "%@" placeholders, which become Java "%s". For example, a resource
            // "%@ (%@)" with owner "A" and count 3 gives "A (3)".
            final String title = String.format(CmUtils.loadString(R.string.ShareViewSearchDlg_Cond_OwnerName_Format).replace("%@", "%s"), ownerName, count);
            boolean isChecked = searchCondOwnerNameArray != null && searchCondOwnerNameArray.contains(ownerName);
            
            UiMenuItem item = new UiMenuItem();
            item.set_caption(title);
            // The owner name is the command, so onSelect hands it straight to
            // handleOwnerNameSelectMenuTap.
            item.set_command(ownerName);
            // The icon reflects the selection at the moment the menu is built; items are rebuilt
            // on every button tap.
            item.set_NormalIcon_resid(isChecked ? R.drawable.checkbox_on_n : R.drawable.checkbox);

            items.add(item);
        }
        
        // メニュー表示
        cancelAllMenus();
        showActionMenu(items, v, CustomMenuView.MenuDirection.MENU_DOWN, true, new MenuCloseEventListener() {
            public void onClose() {
                cancelAllMenus();
            }
        });
    }
    
    private void cancelAllMenus() {
        if(m_ownerNameSelectMenuView != null) m_ownerNameSelectMenuView.cancelAllMenus();
    }

    private void showActionMenu(ArrayList<UiMenuItem> items, View v, CustomMenuView.MenuDirection direction, boolean bDialog, MenuCloseEventListener onClose) {
        
        // コントロールのサイズ・位置をdialogの座標系に補正する
        Rect displayFrame =  new Rect(0, 0, v.getWidth(), v.getHeight());
        View pointedView = v;
        Rect rect = CmUtils.transformRect(displayFrame, pointedView, null);
        ViewGroup.MarginLayoutParams margin;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Layout params without margins count as zero margins.
        margin = (params instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams)params : new ViewGroup.MarginLayoutParams(0, 0);
        rect.left -= margin.leftMargin;
        rect.top -= margin.topMargin;
        rect.right += margin.rightMargin;
        rect.bottom += margin.bottomMargin;

        m_ownerNameSelectMenuView.ShowActionMenu(items,
                new MenuEventListener() {
                    @Override
                    public void onSelect(View v, Object command, Object option) {
                        handleOwnerNameSelectMenuTap((String)command);
                    }
                },
                null,
                v,
                rect,
                direction
        );
    }
    
    private void handleOwnerNameSelectMenuTap(String ownerName) {
        
        // A null command changes nothing.
        if(ownerName == null) return;

        if(searchCondOwnerNameArray == null) searchCondOwnerNameArray = new ArrayList<String>();

        // Toggles: a second tap on the same owner removes it, so no name is listed twice.
        if(searchCondOwnerNameArray.contains(ownerName)) {
            searchCondOwnerNameArray.remove(ownerName);
        } else {
            searchCondOwnerNameArray.add(ownerName);
        }
        
        // ラベル更新
        updateOwnerNameSelectBtnLabel();
    }

    private void updateOwnerNameSelectBtnLabel() {

        String ownerNameLabel = NsCollaboUtils.jointString(searchCondOwnerNameArray, false);
        m_ownerNameSelectBtn.setMainTitle(ownerNameLabel);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The text is captured before the base class saves state.
        m_saveRoomTitle = m_roomTitleEdit.getText().toString();
        super.onSaveInstanceState(outState);
    }
    
    // events
    
    public void onCondClearBtn(View v) {
        // Clears both conditions and reports nulls. It then calls the base onDone directly, so
        // this class's onDone does not read the edit text back into searchCondRoomTitle.
        searchCondRoomTitle = null;
        searchCondOwnerNameArray = null;
        if(onDoneCallBack != null) onDoneCallBack.OnDoneCallBack(null, null);
        super.onDone(v);
    }

    @Override
    public void onDone(View v) {
        // The title is read only at Done; the owner list passed on is the object that was changed
        // by the menu taps.
        searchCondRoomTitle = m_roomTitleEdit.getText().toString();
        if(onDoneCallBack != null)  onDoneCallBack.OnDoneCallBack(searchCondRoomTitle, searchCondOwnerNameArray);
        super.onDone(v);
    }
    
    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }
}
