/*
 * Shows the voice-recording settings: a radio group that picks the recording sampling rate, a
 * button that deletes all recordings after a confirmation, and an upload-files entry. The rate is
 * loaded from user defaults when the dialog is constructed, reflected in the radio group when the
 * dialog is built, and written back to user defaults and the shared recorder only when the user
 * presses Done. The remove-all button's enabled state is recomputed when the dialog is built,
 * after a confirmed deletion, and when the media list dialog opened from the upload entry closes.
 * While the shared recorder reports RECORDING, the quality choice, the remove-all button and the
 * upload entry are all disabled.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

public class VcPreferencesDialog extends UiDialog
{
    /**
     * Sampling rates in Hz, one per radio button. setQuality matches them with exact float
     * equality, so any stored value other than these three selects the standard button.
     */
    static float SAMPLING_RATE_BEST = 44100f;
    static float SAMPLING_RATE_HIGH = 22050f;
    static float SAMPLING_RATE_STANDARD = 11025f;
    /**
     * Read once in the constructor from user defaults, defaulting to 11025; used only to pick the
     * initial radio button.
     */
    float m_quality;
    UiRadioGroup m_qualityRadioGroup;
    UiButton m_removeAllPlaylistButton;

    public VcPreferencesDialog()
    {
        super();
        m_quality = NtUserDefaults.getInstance().getFloatValue("VcRecordingSamplingRate", SAMPLING_RATE_STANDARD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The status is captured before the dialog is built so the controls below can be disabled
        // if a recording is in progress.
        VcRecorder.VC_RECORDING_STATUS status = VcRecorder.getSharedInstance().getRecordingStatus();

        // Both ids are set before super.onCreateDialog so the base class builds the dialog with
        // this layout and title.
        mViewId = R.layout.dialog_voice_preferences;
        mTitleId = R.string.Voice_Settings_Title;
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        m_qualityRadioGroup = (UiRadioGroup) dialog.findViewById(R.id.recording_quality);
        // This must come after the radio group lookup, because setQuality checks a button on that
        // group.
        setQuality(m_quality);
        m_removeAllPlaylistButton = (UiButton) dialog.findViewById(R.id.delete_all_playlist);
        m_removeAllPlaylistButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRemoveAllPlaylistButtonTap();
            }
        } );

        // In on-premise mode only the label text of the upload entry changes; the entry itself
        // behaves the same.
        if( MediaUtil.isOnPremise() )
        {
        	UiTextView label = (UiTextView) dialog.findViewById(R.id.upload_files_label);
        	label.setText(R.string.SystemOption_DigitalCabinet_OnPremise);
        }
        
        View view = dialog.findViewById(R.id.upload_files);
        // When uploads are inhibited, the entry, its label and its spacer are hidden. Otherwise a
        // tap opens the media list dialog, and the remove-all button is re-evaluated when that
        // dialog closes.
        if (MediaUtil.processInhibitMediaServerUploadedFiles() )
        {
        	view.setVisibility(View.GONE);
        	dialog.findViewById(R.id.upload_files_label).setVisibility(View.GONE);
        	dialog.findViewById(R.id.upload_files_space).setVisibility(View.GONE);
        }
        else
        {
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view )
                {
                    MediaUtil.openMediaListDialog(true, new UiDialog.OnClosedListener() {
                        public void onDialogClosed(String dialogName, Bundle arguments, boolean isDone) {
                            updateRemoveAllPlaylistButtonEnable();
                        }
                    });
                }
            });
        }
        if( status == VcRecorder.VC_RECORDING_STATUS.RECORDING )
        {
            m_qualityRadioGroup.setEnabled(false);
            m_removeAllPlaylistButton.setEnabled(false);
            if (view != null) {
                view.setEnabled(false);
            }
        }
        // This runs after the recording check, and it disables the button itself while recording,
        // so it cannot re-enable what the check above turned off.
        updateRemoveAllPlaylistButtonEnable();
        restoreInstanceStateIfAvailable(dialog);
        return dialog;
    }

    @Override
    public void onDone(View view)
    {
        // The rate is taken from the radio group at the moment Done is pressed, then persisted and
        // pushed to the recorder before the base class handles Done.
        float quality = getQuality();

		// set recording sampling rate
		NtUserDefaults.getInstance().setValue("VcRecordingSamplingRate", quality);
        VcRecorder.getSharedInstance().setSamplingRate( quality );
        
        super.onDone(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // フラグを設定します。
        outState.putBoolean(Key_ReconstructDialogFlag, true);

        // 録音設定の保存
        outState.putFloat("VcRecordingSamplingRate", getQuality());
    }

    float getQuality()
    {
        float quality;

        // "high" maps to 44100, "middle" to 22050, and "standard" or any other id to 11025.
        switch (m_qualityRadioGroup.getCheckedRadioButtonId()) {
            case R.id.recording_quality_high:
                quality = SAMPLING_RATE_BEST;
                break;

            case R.id.recording_quality_middle:
                quality = SAMPLING_RATE_HIGH;
                break;

            case R.id.recording_quality_standard:
            default:
                quality = SAMPLING_RATE_STANDARD;
                break;
        }

        return quality;
    }

    /**
     * For example, 22050f checks the middle button, while 16000f matches none of the constants and
     * checks the standard button.
     */
    void setQuality(float quality )
    {
        if( quality == SAMPLING_RATE_BEST )
        {
            m_qualityRadioGroup.check(R.id.recording_quality_high);
        }
        else if( quality == SAMPLING_RATE_HIGH )
        {
            m_qualityRadioGroup.check(R.id.recording_quality_middle);
        }
        else
        {
            m_qualityRadioGroup.check(R.id.recording_quality_standard);
        }
    }

    /**
     * Asks for confirmation first. Yes runs the remove-all-recordings command through the editor's
     * command manager and then refreshes this button; No closes the alert and does nothing else.
     */
    void handleRemoveAllPlaylistButtonTap()
    {
        AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
        Resources	res		= getResources();

        builder.setTitle(res.getString(R.string.Voice_DeleteAllPlayList));
        builder.setMessage(res.getString(R.string.VOICE_DELETE_ALL_PLAYLIST_ALERT));
        builder.setPositiveButton(res.getString(R.string.Msg_YES),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    NtEditorWindowController	ec = NtEditorWindowController.getInstance();
                    NtCommandManager			cm = ec.getCommandManager(); 
                    
                    cm.execCommand( NtCommand.CMD_VC_REMOVE_ALL_RECORDINGS, null );

                    updateRemoveAllPlaylistButtonEnable();
                }
            }
        );
        builder.setNegativeButton(res.getString(R.string.Msg_NO), null);
        builder.show();
    }

    /**
     * The button is enabled only when the recordings manager has a ticket, the start-recording
     * command is currently enabled, and the recorder is not recording. If the first two checks
     * pass but the recorder is recording, the block below turns the button off again.
     */
    void updateRemoveAllPlaylistButtonEnable()
    {
        NtEditorWindowController	ec = NtEditorWindowController.getInstance();
        VcRecordingsManager				rm = ec.getDocument().getRecordingsManager();
        NtCommandManager			cm = ec.getCommandManager();

        if( !rm.hasTicket() )
        {
            m_removeAllPlaylistButton.setEnabled( false );
            
        }
        else if( !cm.isCommandEnabled( NtCommand.CMD_VC_START_RECORDING ) )
        {
        	m_removeAllPlaylistButton.setEnabled( false );
        }
        else
        {
        	m_removeAllPlaylistButton.setEnabled( true );
        }

        // 録音中は無効状態とする
        VcRecorder.VC_RECORDING_STATUS s = VcRecorder.getSharedInstance().getRecordingStatus();
        if(s == VcRecorder.VC_RECORDING_STATUS.RECORDING)
        {
            m_removeAllPlaylistButton.setEnabled(false);
        }
    }
}
