/*
 * Shows the app's system options dialog. onCreateDialog reads each setting from the shared
 * NtUserDefaults store into a pending field, binds it to a switch, radio group, spinner or seek
 * bar, and hides rows that the feature manager, device size or school role rule out. Control
 * listeners only update the pending fields, so nothing is stored while the dialog is open. onDone
 * compares each field with its stored value, writes only differences, applies some changes to the
 * open editor at once and then asks NtSystemSettings to save; the cancel path writes nothing here.
 * GroupUpStyleStack gives the visible grouped rows top, middle and bottom backgrounds in the order
 * they were added.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.video.VfEditionDef;
import com.zenvitec.media.video.dialog.MediaFilesSettingsDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboSettingsDialog;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.List;

public class SystemOption extends UiDialog {
    /**
     * Shared settings store, fetched in onCreateDialog before any control reads from it; onDone
     * relies on it already being set.
     */
    private NtUserDefaults mDefaults = null;

    private boolean mShowHover = false;
    
    private UiRadioGroup mGroupCommandButtons = null;
    /**
     * Index of the checked command-button radio option, stored under "CommandButtons" as the index
     * itself.
     */
    private int mCommandButtons = 1;

    private boolean mShowDetailWindowButton = false;

    private boolean mJumpEnabled = false;
    private UiRadioGroup mGroupPositionMap = null;
    private UiTextView mTextViewPositionMap = null;
    private boolean mPositionMapState = true;
    /**
     * Radio index for the position map: 0 when the stored "DungeonMapPos" is 16, 1 for any other
     * stored value.
     */
    private int mPositionMapPos = 1;

    private SeekBar mSeekBarOneTapScrollerDisplayDelay = null;
    private UiTextView mTextViewOneTapScrollerDisplayDelay = null;
    private boolean mOneTapScroller = true;
    /**
     * Display delay counted in tenths of a second, so a stored 0.1f becomes 1.
     */
    private int mOneTapScrollerDisplayDelay = 1;
    private String mFormatOneTapScrollerDisplayDelay = null;

    private UiRadioGroup mGroupOneTapScrollerLocation = null;
    private UiTextView mTextViewOneTapScrollerLocation = null;
    private int mOneTapScrollerLocation = 0;

    private SeekBar mSeekBarDrawTime = null;
    private UiTextView mTextViewDrawTime = null;
    private boolean mDrawLongPressJudge = true;
    /**
     * Seek bar progress for the long-press time, where seconds equal (progress + 2) / 10; the
     * starting 3 matches the 0.5 second default.
     */
    private int mLongPressTime = (int)Math.round(3.0);
    private String mFormatDrawTime = null;

    private boolean mSaveCameraRoll = true;

    private boolean mImageQualityChoice = false;

    private boolean mHighResolution = false;

    private int mSchoolPageType = 1;

    private boolean mHistoryTab = true;
    
    private boolean mCopiedShare = false;
    
    private UiRadioGroup mGroupPaintResponse = null;
    private int mPaintResponse = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.mViewId = R.layout.dialog_systemoption;
        this.mTitleId = R.string.SystemOption_Title;
        this.setModal(true);

        this.mDefaults = NtUserDefaults.getInstance();

        // Settings fields and the store must be set before the base class builds the dialog from
        // mViewId and mTitleId.
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        UiButton btn = (UiButton) dlg.findViewById(R.id.button_share);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The tag lookup stops a second collaboration settings dialog from opening on a
                // repeated tap while one is already showing.
                if (getFragmentManager().findFragmentByTag("NsCollaboSettingsDialog") != null) {
                    return;
                }

                NsCollaboSettingsDialog dialog = new NsCollaboSettingsDialog();
                dialog.show(getFragmentManager(), "NsCollaboSettingsDialog");
            }
        });

        ((UiButton)dlg.findViewById(R.id.button_user)).setVisibility(View.GONE);

        LinearLayout layoutImageQualityChoice = (LinearLayout) dlg.findViewById(R.id.SystemOptionGroup_ImageQualityChoice);
        // The image quality row is optional in the layout; without it the field keeps false, which
        // matches the stored default, so onDone writes nothing for it by default.
        if(layoutImageQualityChoice != null){
            layoutImageQualityChoice.setVisibility(View.VISIBLE);
            mImageQualityChoice = mDefaults.getBoolValue("ImageQualityChoice", false);
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_imagequelitychoice);
            swtch.setChecked(mImageQualityChoice);
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mImageQualityChoice = isChecked;
                }
            });
        }

        {
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_generatehdimage);
            // The value is read even when the switch is absent, so onDone finds no difference and
            // leaves the stored value alone.
            mHighResolution = mDefaults.getBoolValue("GenerateHDImage", true);
            if (swtch != null) {
                swtch.setChecked(mHighResolution);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mHighResolution = isChecked;
                    }
                });
            }
        }

        // for SCHOOL
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            ((LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_SchoolPageType)).setVisibility(View.VISIBLE);
            Spinner sp = (Spinner)dlg.findViewById(R.id.spinner_schoolPageType);
            // The stored page type is used directly as the spinner index, so the order of the four
            // labels below fixes the mapping: 0 normal, 1 personal user, 2 personal group, 3
            // personal class.
            mSchoolPageType = mDefaults.getIntValue("forSchoolDefaultSchoolPageType", 1);
            if (sp != null) {
                List<String> pageTypeLabels = new ArrayList<String>();
                pageTypeLabels.add(getString(R.string.School_Label_Pagetype_Normal));
                pageTypeLabels.add(getString(R.string.School_Label_Pagetype_Personal_User));
                pageTypeLabels.add(getString(R.string.School_Label_Pagetype_Personal_Group));
                pageTypeLabels.add(getString(R.string.School_Label_Pagetype_Personal_Class));
                ArrayAdapter<String> pageTypeAdapter
                    = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, pageTypeLabels);
                pageTypeAdapter.setDropDownViewResource(R.layout.school_spinner_drop_down_item);
                sp.setAdapter(pageTypeAdapter);
                sp.setSelection(mSchoolPageType);
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The selected position is kept as the pending page type; it is stored
                        // only in onDone and only when it differs.
                        mSchoolPageType = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // nop.
                    }
                });
            }
        }

        // Collects the rows that stay visible, in screen order, so their grouped backgrounds can
        // be assigned once all rows are known.
        GroupUpStyleStack groupUp = new GroupUpStyleStack();

        LinearLayout layoutHistoryTab = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHistoryTab);
        // The history tab row is shown only on tablet-sized screens and when the feature that
        // removes it is not available; otherwise the row is hidden and the field keeps its initial
        // value.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableHistoryTab) == false && CmUtils.isTabletSize(this.getActivity())) {
            // 履歴タブ
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_history_tab);
            mHistoryTab = mDefaults.getBoolValue("MMJNtHistoryBarShow", false);
            if (swtch != null) {
                swtch.setChecked(mHistoryTab);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mHistoryTab = isChecked;
                    }
                });
            }

            // Added before later rows, so it becomes the top of the visible group when present.
            groupUp.add(layoutHistoryTab);
        } else {
            layoutHistoryTab.setVisibility(View.GONE);
        }
        
        LinearLayout layoutCopiedShare = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_CopiedShare);
        // The copied-share row shows only when the clearing feature is not available; onDone
        // checks the same condition before writing this value.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote) == false) {
            // コピペノート
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_copiedshare);
            mCopiedShare = mDefaults.getBoolValue("MMJCopiedShare", false);
            if (swtch != null) {
                swtch.setChecked(mCopiedShare);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mCopiedShare = isChecked;
                    }
                });
            }
            
            groupUp.add(layoutCopiedShare);
        } else {
            layoutCopiedShare.setVisibility(View.GONE);
        }
        
        ((LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_OneTapScroller)).setVisibility(View.GONE);
        // The one-tap scroller row is hidden, but its three values are still loaded so that onDone
        // compares them with what is stored and finds no change.
        mOneTapScroller = mDefaults.getBoolValue("OneTapScroller", true);
        mOneTapScrollerLocation = mDefaults.getIntValue("OneTapScrollerLocation", 0);
        // The stored float is multiplied by 10 and truncated; 0.1f times 10 gives 1.
        mOneTapScrollerDisplayDelay = (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10);

        LinearLayout layoutHover = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHover);
        // The brush selector hover switch appears only on tablet-sized screens, and onDone applies
        // the same size check before saving it.
        if (CmUtils.isTabletSize(this.getActivity())) {
            // ブラシセレクタ
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_showhover);
            mShowHover = mDefaults.getBoolValue("HoverSelectorEnable", false);
            if (swtch != null) {
                swtch.setChecked(mShowHover);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mShowHover = isChecked;
                    }
                });
            }
            groupUp.add(layoutHover);
        } else {
            layoutHover.setVisibility(View.GONE);
        }

        // コマンドボタン表示数
        LinearLayout layoutCommandButton = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_CommandButton);
        // コマンドボタン表示数
        {
            this.mGroupCommandButtons = (UiRadioGroup) dlg.findViewById(R.id.group_commandbuttons);
            // The stored index selects the checked radio option, and the listener reads the index
            // back rather than the view id.
            int commandButtons = mDefaults.getIntValue("CommandButtons", 1);
            mCommandButtons = commandButtons;
            if(this.mGroupCommandButtons != null){
                this.mGroupCommandButtons.setCurrentButtonIndex(commandButtons);
                this.mGroupCommandButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mCommandButtons = mGroupCommandButtons.getCurrentButtonIndex();
                    }
                });
            }
        }

        // 詳細ウィンドウボタン
        {
            LinearLayout layoutDetailWindow = (LinearLayout)dlg.findViewById(R.id.layout_showDetailWindowButton);
            // Forced visible regardless of features; the row is not added to the style stack, so
            // it keeps its layout background.
            layoutDetailWindow.setVisibility(View.VISIBLE);
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_showDetailWindowButton);
            mShowDetailWindowButton = mDefaults.getBoolValue("MMJDetailWindowButtonVisible", false);
            if (swtch != null) {
                swtch.setChecked(mShowDetailWindowButton);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mShowDetailWindowButton = isChecked;
                    }
                });
            }
        }
        // The command button row is added after the hover row, keeping the stack in screen order.
        groupUp.add(layoutCommandButton);

        // ポジションマップ
        LinearLayout layoutPositionMap = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_PositionMap);
        // When the position map feature is not available the row is hidden, yet the jump and map
        // values are loaded so onDone sees no difference and writes nothing for them.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.PositionMap) == false) {
            layoutPositionMap.setVisibility(View.GONE);
            mJumpEnabled = mDefaults.getBoolValue("MMJJumpEnabled", false);
            mPositionMapState = mDefaults.getBoolValue("DungeonMapState", true);
            // Maps the stored value to a radio index: 16 gives 0, anything else gives 1.
            mPositionMapPos = (mDefaults.getIntValue("DungeonMapPos", 0) == 16)? 0: 1;
        } else {
            UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_positionmap);
            mPositionMapState = mDefaults.getBoolValue("DungeonMapState", true);
            if (swtch != null) {
                swtch.setChecked(mPositionMapState);
                swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mPositionMapState = isChecked;
                        // Turning the map off greys out the position choice and its label without
                        // changing the chosen position.
                        if (mGroupPositionMap != null) {
                            mGroupPositionMap.setEnabled(isChecked);
                        }
                        if (mTextViewPositionMap != null) {
                            mTextViewPositionMap.setEnabled(isChecked);
                        }
                    }
                });
            }

            this.mGroupPositionMap = (UiRadioGroup) dlg.findViewById(R.id.group_positionmap);
            this.mTextViewPositionMap = (UiTextView) dlg.findViewById(R.id.textview_positionmap_place);
            int position;
            // A stored 16 selects the first option; any other stored value, such as 0, selects the
            // second.
            if (mDefaults.getIntValue("DungeonMapPos", 0) == 16) {
                position = 0;
            } else {
                position = 1;
            }
            mPositionMapPos = position;
            if(this.mGroupPositionMap != null){
                this.mGroupPositionMap.setCurrentButtonIndex(position);
                // The initial enabled state must match the switch read above, because the switch
                // listener only fires on later changes.
                if (!mPositionMapState) {
                    this.mGroupPositionMap.setEnabled(false);
                    if (mTextViewPositionMap != null) {
                        mTextViewPositionMap.setEnabled(false);
                    }
                }
                this.mGroupPositionMap.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mPositionMapPos = mGroupPositionMap.getCurrentButtonIndex();
                    }
                });
            }

            // The map row and then the jump row join the stack only in this branch, so they end up
            // at the bottom of the group.
            groupUp.add(layoutPositionMap);

            // ジャンプ
            LinearLayout layoutJump = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_JumpEnabled);
            UiSwitch swtchJump = (UiSwitch)dlg.findViewById(R.id.switch_jumpEnabled);
            mJumpEnabled = mDefaults.getBoolValue("MMJJumpEnabled", false);
            if (swtchJump != null) {
                swtchJump.setChecked(mJumpEnabled);
                swtchJump.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mJumpEnabled = isChecked;
                    }
                });
            }
            groupUp.add(layoutJump);
        }

        // Runs after every add so the first and last visible rows get the top and bottom
        // backgrounds.
        groupUp.apply();

        UiSwitch swtch = (UiSwitch)dlg.findViewById(R.id.switch_drawlongpress);
        mDrawLongPressJudge = mDefaults.getBoolValue("DrawLongPressJudge", true);
        if (swtch != null) {
            swtch.setChecked(mDrawLongPressJudge);
            swtch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDrawLongPressJudge = isChecked;
                    // The seek bar and label are assigned further down; the listener runs only
                    // after that, and the null checks cover a layout without them.
                    if (mSeekBarDrawTime != null) {
                        mSeekBarDrawTime.setEnabled(isChecked);
                    }
                    if (mTextViewDrawTime != null) {
                        mTextViewDrawTime.setEnabled(isChecked);
                    }
                }
            });
        }

        UiButton b = (UiButton)dlg.findViewById(R.id.SystemOption_TextModeSettings_btn);
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Guards against stacking a second text settings dialog on a quick double tap.
                    if (getFragmentManager().findFragmentByTag("SystemOption_TextModeSettings") != null) {
                        return;
                    }

                    TextSettings settings = new TextSettings();
                    // The closed listener does nothing; the text settings dialog handles its own
                    // values.
                    settings.setOnClosedListener(new OnClosedListener() {
                        @Override
                        public void onDialogClosed(String tag, Bundle args, boolean ok) {
                        }
                    });
                    settings.show(getFragmentManager(), "SystemOption_TextModeSettings");
                }
            });
        }

        b = (UiButton)dlg.findViewById(R.id.SystemOption_VideoSettings_btn);
        if (b != null) {
            // The video settings button works only when both movie and cloud features are
            // available; otherwise it is hidden.
            if (VfEditionDef.isMovieFeatureAvailable() && VfEditionDef.isCloudAvailable()) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Tag lookup keeps only one video settings dialog open at a time.
                        if (getFragmentManager().findFragmentByTag("SystemOption_VideoSettings") != null) {
                            return;
                        }
                        MediaFilesSettingsDialog dialog = new MediaFilesSettingsDialog();
                        dialog.setOnClosedListener(new OnClosedListener(){
                            @Override
                            public void onDialogClosed(String tag, Bundle args, boolean ok) {
                            }
                        });
                        dialog.show(getFragmentManager(), "SystemOption_VideoSettings");
                    }
                });
            } else {
                b.setVisibility(View.GONE);
            }
        }

        this.mSeekBarDrawTime = (SeekBar)dlg.findViewById(R.id.seekbar_drawtime);
        this.mTextViewDrawTime = (UiTextView)dlg.findViewById(R.id.textview_drawtime);
        // The label's layout text is kept as the format template and must be read before
        // setTextViewDrawTime replaces it with a formatted value.
        this.mFormatDrawTime = (String)this.mTextViewDrawTime.getText();
        // The seek bar position counts tenths of a second above 0.2 seconds.
        int position = (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f) - 0.2) * 10.0);
        mLongPressTime = position;
        if(this.mSeekBarDrawTime != null){
            this.mSeekBarDrawTime.setProgress(position);
            setTextViewDrawTime();
            // Matches the initial enabled state to the long-press switch, since its listener only
            // reacts to later changes.
            if (!mDrawLongPressJudge) {
                this.mSeekBarDrawTime.setEnabled(false);
                if (mTextViewDrawTime != null) {
                    mTextViewDrawTime.setEnabled(false);
                }
            }
            this.mSeekBarDrawTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar paramSeekBar) {
                    // nop.
                }
                @Override
                public void onStartTrackingTouch(SeekBar paramSeekBar) {
                    // nop.
                }
                @Override
                public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                    // Progress is read from the bar itself and the label refreshed each step, so a
                    // progress of 8 shows 1.0 seconds.
                    mLongPressTime = mSeekBarDrawTime.getProgress();
                    setTextViewDrawTime();
                }
            });
        }

        // Disallow save captured image as User Defined.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCaptureImage)) {
            LinearLayout layoutSaveCameraroll = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_SaveCameraroll);
            if (layoutSaveCameraroll != null) {
                layoutSaveCameraroll.setVisibility(View.GONE);
            }
            mSaveCameraRoll = mDefaults.getBoolValue("SaveCameraRoll", true);

        } else {
            UiSwitch swtchSaveCameraroll = (UiSwitch)dlg.findViewById(R.id.switch_savecameraroll);
            mSaveCameraRoll = mDefaults.getBoolValue("SaveCameraRoll", true);
            if (swtchSaveCameraroll != null) {
                swtchSaveCameraroll.setChecked(mSaveCameraRoll);
                swtchSaveCameraroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mSaveCameraRoll = isChecked;
                    }
                });
            }
        }

        // The dictionary update button and its label and divider are hidden whenever the button
        // exists in the layout.
        UiButton updateMazecBtn = (UiButton)dlg.findViewById(R.id.button_update_mazecdic);
        if (updateMazecBtn != null) {
            updateMazecBtn.setVisibility(View.GONE);
            View textviewMazec = (View)dlg.findViewById(R.id.textview_settings_mazec);
            View viewMazec = (View)dlg.findViewById(R.id.view_update_mazecdic);
            if (textviewMazec != null) {
                textviewMazec.setVisibility(View.GONE);
            }
            if (viewMazec != null) {
                viewMazec.setVisibility(View.GONE);
            }
        }

        // ペンレスポンス
        this.mGroupPaintResponse = (UiRadioGroup) dlg.findViewById(R.id.radiogroup_paintresponse);
        // The stored pen response value is used directly as the radio index and read back the same
        // way.
        int paintResponse = mDefaults.getIntValue("PaintResponse", 0);
        mPaintResponse = paintResponse;
        if(this.mGroupPaintResponse != null){
            this.mGroupPaintResponse.setCurrentButtonIndex(paintResponse);
            this.mGroupPaintResponse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mPaintResponse = mGroupPaintResponse.getCurrentButtonIndex();
                }
            });
        }

        UiButton downloadSamplenoteBtn = (UiButton) dlg.findViewById(R.id.button_download_samplenote);
        if (downloadSamplenoteBtn != null) {
            downloadSamplenoteBtn.setVisibility(View.GONE);
        }

        // Runs last, after every control has been set from the stored values and given its
        // listener.
        this.restoreInstanceStateIfAvailable(dlg);

        return dlg;
    }

    /**
     * Turns the seek bar progress back into seconds with (progress + 2) / 10 and fills the
     * template saved from the label, so progress 3 shows 0.5.
     */
    private void setTextViewDrawTime(){
        if(this.mTextViewDrawTime != null){
            float longPressTime = ((float)(mLongPressTime + 2) / 10f);
            this.mTextViewDrawTime.setText(String.format(mFormatDrawTime, longPressTime));
        }
    }

    /**
     * Divides the tenths count by 10 for display, so 1 shows 0.1; the null check means nothing
     * happens when no label view has been assigned.
     */
    private void setTextViewOneTapScrollerDisplayDelay(){
        if(this.mTextViewOneTapScrollerDisplayDelay != null){
            float delay = ((float)(mOneTapScrollerDisplayDelay) / 10f);
            this.mTextViewOneTapScrollerDisplayDelay.setText(String.format(mFormatOneTapScrollerDisplayDelay, delay));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Puts the base class's reconstruct flag into the outgoing bundle after the base state
            // has been saved.
            outState.putBoolean(Key_ReconstructDialogFlag, true);
        }
    }

    /*
     * 「完了」ボタン押下イベント（基底クラスからのパブリックオーバーライド）。
     */
    @Override
    public void onDone(View anchor) {
        // Fetched once up front and used by the long-press block below, which sends a command
        // through it.
        NtEditorWindowController controller = NtEditorWindowController.getInstance();

        //ブラシセレクタ
        if(CmUtils.isTabletSize(this.getActivity())){
            // Compares with the stored value so the store and the editor's hover are touched only
            // on a real change.
            if (mShowHover != mDefaults.getBoolValue("HoverSelectorEnable", false)) {
                mDefaults.setValue("HoverSelectorEnable", mShowHover);
                // The editor may be absent, in which case only the stored value changes and the
                // hover is left to the next editor that reads it.
                final INtEditor editor = NtEditorWindowController.editorDelegate();
                if (editor != null) {
                    if (mShowHover)
                        editor.getHover().show();
                    else
                        editor.getHover().hide();
                }
            }
        }

        // コマンドボタン表示数
        if (mCommandButtons != mDefaults.getIntValue("CommandButtons", 1)) {
            // Written only on change, like every setting below, so unchanged settings are never
            // rewritten.
            mDefaults.setValue("CommandButtons", mCommandButtons);
        }

        // 詳細ウィンドウボタン
        if (mShowDetailWindowButton != mDefaults.getBoolValue("MMJDetailWindowButtonVisible", false)) {
            mDefaults.setValue("MMJDetailWindowButtonVisible", mShowDetailWindowButton);
            // Shows or hides the open editor's detail window button at once instead of waiting for
            // the editor to reload.
            final INtEditor editor = NtEditorWindowController.editorDelegate();
            if (editor != null) {
                if (mShowDetailWindowButton) {
                    editor.getShowDetailWindowButton().setVisibility(View.VISIBLE);
                } else {
                    editor.getShowDetailWindowButton().setVisibility(View.GONE);
                }
            }
        }

        // ジャンプ設定
        if (mJumpEnabled != mDefaults.getBoolValue("MMJJumpEnabled", false)) {
            mDefaults.setValue("MMJJumpEnabled", mJumpEnabled);
            final INtEditor editor = NtEditorWindowController.editorDelegate();
            if (editor != null) {
                // Enabling jump refreshes the page navigation buttons; disabling it switches to
                // the page list only when the jump list status reads 0.
                if (mJumpEnabled) {
                    editor.updatePageNavigationButtons();
                } else {
                    if (editor.getJumpListViewStatus() == 0) {
                        editor.changeToPageList();
                    }
                }
            }
        }

        // ポジションマップ
        if (mPositionMapState != mDefaults.getBoolValue("DungeonMapState", true)) {
            mDefaults.setValue("DungeonMapState", mPositionMapState);
        }
        // Converts the stored value to an index the same way onCreateDialog did, so both sides are
        // compared in the same terms.
        int pos = (mDefaults.getIntValue("DungeonMapPos", 0) == 16)? 0: 1;
        if (mPositionMapPos != pos) {
            // Index 0 is written back as 16 and index 1 as 0; a stored 5 reads as index 1 and, if
            // left unchanged, stays 5 because nothing is written.
            mDefaults.setValue("DungeonMapPos", (mPositionMapPos == 0)? 16: 0);
        }

        // ワンタップスクローラ
        if((mOneTapScroller != mDefaults.getBoolValue("OneTapScroller",true))
                || (mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation",0))
                || (mOneTapScrollerDisplayDelay != ((int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay",0.1f)*10))))
        {
            // Each of the three values is compared again and only the differing ones are written;
            // the delay goes back as tenths over 10, so 1 is stored as 0.1f.
            if(mOneTapScroller != mDefaults.getBoolValue("OneTapScroller",true)){
                mDefaults.setValue("OneTapScroller", mOneTapScroller);
            }
            if(mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation",0)){
                mDefaults.setValue("OneTapScrollerLocation", mOneTapScrollerLocation);
            }
            if(mOneTapScrollerDisplayDelay != ((int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay",0.1f)*10))){
                mDefaults.setValue("OneTapScrollerDisplayDelay", ((float)mOneTapScrollerDisplayDelay/10f));
            }
        }

        // ペンヒット判定時間
        {
            // Recomputes the seek bar position from the store with the same rounding as
            // onCreateDialog, so an untouched bar compares equal.
            int position = (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f) - 0.2) * 10.0);
            if ((mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true))
                    || (mLongPressTime != position)) {

                if (mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true)) {
                    mDefaults.setValue("DrawLongPressJudge", mDrawLongPressJudge);
                }
                if (mLongPressTime != position) {
                    // Progress converts back to seconds: 5 is stored as 0.7f.
                    mDefaults.setValue("DrawLongPressTime", ((float)(mLongPressTime + 2) / 10f));
                }
                // The long-press setting command goes out only when the flag or the time changed,
                // and is skipped when no window controller exists.
                if (controller != null) {
                    controller.getCommandManager().execCommand(NtCommand.CMD_DRAW_CHANGE_LONGPRESSSETTING, null);
                }
            }
        }

        // カメラロールの保存オプションを更新する。
        if (mSaveCameraRoll != mDefaults.getBoolValue("SaveCameraRoll", true)) {
            mDefaults.setValue("SaveCameraRoll", mSaveCameraRoll);
        }

        if (mImageQualityChoice != mDefaults.getBoolValue("ImageQualityChoice", false)) {
            mDefaults.setValue("ImageQualityChoice", mImageQualityChoice);
        }
        
        if (mHighResolution != mDefaults.getBoolValue("GenerateHDImage", true)) {
            mDefaults.setValue("GenerateHDImage", mHighResolution);
        }

        if (mSchoolPageType != mDefaults.getIntValue("forSchoolDefaultSchoolPageType", 1)) {
            mDefaults.setValue("forSchoolDefaultSchoolPageType", mSchoolPageType);
        }
        
        // The history tab value is saved only on tablet-sized screens, matching where its switch
        // is shown.
        if (CmUtils.isTabletSize(this.getActivity())) {
            // 履歴タブ
            if (mHistoryTab != mDefaults.getBoolValue("MMJNtHistoryBarShow", false)) {
                mDefaults.setValue("MMJNtHistoryBarShow", mHistoryTab);
            }
        }

        {
            // コピペノート
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote) == false) {
                if (mCopiedShare != mDefaults.getBoolValue("MMJCopiedShare", false)) {
                    mDefaults.setValue("MMJCopiedShare", mCopiedShare);
                    // Changing the copied-share setting reloads every cabinet view so the change
                    // shows without a restart.
                    CabinetUtils.reloadAllView(this.getActivity());
                }
            }
        }

        if (mPaintResponse != mDefaults.getIntValue("PaintResponse", 0)) {
            mDefaults.setValue("PaintResponse", mPaintResponse);
        }

        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        if (systemSettings != null) {
            // Runs after every setValue above so one save covers all changes made in this method.
            systemSettings.ensureSaved(new ModelManagerSaveContext());
        }

        // The base class runs last, after all settings are stored and saved.
        super.onDone(anchor);
    }
    
    /*
     *  「キャンセル」ボタン押下イベント（基底クラスからのパブリックオーバーライド）。
     */
    @Override
    public void onCancel(View anchor) {
        super.onCancel(anchor);
    }

    /**
     * Gives the rows added to it a shared grouped look: one row gets a single rounded background,
     * and two or more get top, middle and bottom pieces in the order added.
     */
    private class GroupUpStyleStack {
        private List<View> _stack = new ArrayList<View>();
        private int _paddingLeft;
        private int _paddingRight;
        private int _paddingTop;
        private int _paddingBottom;
        
        public GroupUpStyleStack() {
            // does nothing.
        }
        
        public void add(View v) {
            _stack.add(v);
        }
        
        public void apply() {
            // With no visible rows, nothing is styled and the padding is never read.
            if (_stack.size() == 0) {
                return;
            }
            
            // Padding is read from resources before any background is set, since setBackground
            // uses these values.
            initPadding();
            
            if (_stack.size() == 1) {
                setBackground(0, R.drawable.group_background_up);
                return;                
            }
            
            // size != 1
            setBackground(0, R.drawable.group_up_top);
            
            // Only rows strictly between the first and last get the middle background; with 4
            // rows, 0 is top, 1 and 2 are middle, 3 is bottom, and with 2 rows the loop does
            // nothing.
            for (int i = 1; i < (_stack.size() - 1); i++) {
                setBackground(i, R.drawable.group_up_mid);
            }
            setBackground(_stack.size() - 1, R.drawable.group_up_btm);        
        }
                
        private void initPadding() {
            Resources r = SystemOption.this.getResources();
            _paddingLeft = (int)r.getDimensionPixelSize(R.dimen.groupPaddingLeft);
            _paddingRight = (int)r.getDimensionPixelSize(R.dimen.groupPaddingRight);
            _paddingTop = (int)r.getDimensionPixelSize(R.dimen.groupPaddingTop);
            _paddingBottom = (int)r.getDimensionPixelSize(R.dimen.groupPaddingBottom);
        }
        
        /**
         * Setting a background drawable can replace a view's padding with the drawable's own
         * padding, so the group padding is applied again right after.
         */
        private void setBackground(int index, int id) {
            View v = _stack.get(index);
            v.setBackgroundResource(id);
            v.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom);
        }
    }
    
    
}
