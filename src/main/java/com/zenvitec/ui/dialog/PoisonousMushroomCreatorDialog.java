/*
 * Lets the user pick one entry from a fixed list of mushroom types, edit an expiry time string and
 * optionally tick an antidote box, then queues an export command with those values. The static
 * mushroomList feeds both the ListAdapter rows and onDone's lookup. m_selectIndex, which starts at
 * 0, ties the highlighted row to the entry that is used. The expiry text starts at the current
 * time plus 60480000 ms in UTC, is kept in m_tempLimitStr across view rebuilds of this instance,
 * and is parsed back in onDone. A value that cannot be parsed shows an error instead of running
 * the command.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.pm.PmPoisonousMushroom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PoisonousMushroomCreatorDialog extends UiDialog implements AdapterView.OnItemClickListener {

    /**
     * Shared by all instances. Each entry maps TYPE to the code sent as PMTYPE and TITLE to the
     * row text, and its list position is the index stored in m_selectIndex.
     */
    static final ArrayList<Map<String, String>> mushroomList = new ArrayList<Map<String, String>>() {{
        add(new HashMap<String, String>() {{
            put("TYPE", "PMPCDPD");
            put("TITLE", "機能解除型商品を購入済みにするキノコ");
        }});
        add(new HashMap<String, String>() {{
            put("TYPE", "PMVLOGMR");
            put("TITLE", "デバッグログ出力を開始/終了するキノコ");
        }});
    }};

    private TextView m_limitEdit;

    /**
     * Position in mushroomList of the chosen entry, read by onDone and by getView to activate the
     * matching row.
     */
    private int m_selectIndex = 0;
    private String m_tempLimitStr;

    public PoisonousMushroomCreatorDialog() {
        // The default expiry is the moment of construction plus 60480000 ms. It is formatted with
        // the same pattern and UTC zone that onDone parses with, so an untouched value parses back
        // without error.
        Date date = new Date(System.currentTimeMillis() + 60480000L);
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_tempLimitStr = sdf.format(date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mViewId = R.layout.dialog_poisonousmushroom_creator;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        TextView title = (TextView)dialog.findViewById(R.id.dlg_title);
        title.setText("毒キノコの栽培");

        ListView lv = (ListView)dialog.findViewById(R.id.list);
        lv.setAdapter(new ListAdapter(getActivity()));
        lv.setOnItemClickListener(this);
        lv.setBackgroundResource(R.drawable.group_background_down);

        m_limitEdit = (TextView)dialog.findViewById(R.id.datetime_edit);
        // Shows the value held in m_tempLimitStr, so a view rebuilt on this instance shows the
        // last text captured in onSaveInstanceState rather than the construction-time default.
        m_limitEdit.setText(m_tempLimitStr);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Child views exist only for visible rows, so the old selection is mapped to a child
        // index: first visible 3 and old selection 5 gives child 2. If the old row is scrolled out
        // of view nothing is cleared here, and getView sets its state when the row is bound again.
        int firstPos = parent.getFirstVisiblePosition();
        int prevViewIdx = m_selectIndex - firstPos;
        if(prevViewIdx >= 0 && prevViewIdx < parent.getChildCount()){
            parent.getChildAt(prevViewIdx).findViewById(R.id.check_area).setActivated(false);
        }
        view.findViewById(R.id.check_area).setActivated(true);

        m_selectIndex = position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Captures the edited text so the next onCreateDialog on this instance shows it instead of
        // the default.
        m_tempLimitStr = m_limitEdit.getText().toString();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDone(View v) {
        String pmType = (String)mushroomList.get(m_selectIndex).get("TYPE");

        m_tempLimitStr = m_limitEdit.getText().toString();
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Text that does not fit the pattern throws, leaving date null so the else branch
            // reports the error.
            date = sdf.parse(m_tempLimitStr);
        } catch (Exception e) {
        }

        boolean isAntidote = ((CheckBox)getDialog().findViewById(R.id.for_detox)).isChecked();

        // super.onDone runs only when both values are valid; otherwise an error confirmation is
        // shown instead.
        if(pmType != null && date != null) {
            super.onDone(v);

            NtEditorWindowController window = NtEditorWindowController.getInstance();
            if (window != null){
                CmContext context = new CmContext();
                context.setExtData("PMTYPE", pmType);
                // The parsed date is re-formatted by PmPoisonousMushroom.getDateStr, so the
                // command receives that format rather than the raw typed text. ANTIDOTE is set
                // only when the box is ticked and is never set to false.
                context.setExtData("PMLM", PmPoisonousMushroom.getDateStr(date));
                if(isAntidote){
                    context.setExtData("ANTIDOTE", "true");
                }
                // The command runs later on the task manager's handler rather than inside this
                // callback; window and context are captured by the Runnable.
                CmTaskManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        window.getCommandManager().execCommand(NtCommand.CMD_EXPORT_POISONOUS_MUSHROOM_EXEC, context);
                    }
                });
            }
        } else {
            CmUtils.confirmDialog(getActivity(), "指定した値が不正です。", null, null);
        }
    }


    private class ListAdapter extends BaseAdapter {
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mushroomList.size();
        }

        @Override
        public Object getItem(int position) {
            return mushroomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_poisonousmushroom_creator, parent, false);
            }

            HashMap<String, String> poisonousMushroom = (HashMap)this.getItem(position);

            TextView t1 = (TextView)v.findViewById(R.id.title);
            t1.setText(poisonousMushroom.get("TITLE"));

            // Recycled rows can carry another row's state, so activation is set from m_selectIndex
            // on every bind.
            v.findViewById(R.id.check_area).setActivated(position == m_selectIndex);

            return v;
        }
    }
}
