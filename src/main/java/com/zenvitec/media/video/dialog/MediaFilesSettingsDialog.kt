/*
 * A dialog for media upload settings: the upload-sync switch, the auto-upload mode and cellular
 * access. Controls binds the views when the dialog is created. It loads the stored settings only
 * on a fresh start, and it writes them back when Done is pressed. Two buttons open
 * MfFileListDialog for the current user, and edition flags can hide them.
 */
package com.zenvitec.media.video.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.zenvitec.media.video.VfCabinetUserInfoSettings
import com.zenvitec.media.video.VfEditionDef
import com.zenvitec.media.video.VfSettingInfo
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.common.UiButton
import com.zenvitec.ui.common.UiSwitch
import com.zenvitec.ui.dialog.UiDialog

class MediaFilesSettingsDialog : UiDialog() {

    lateinit var controls : Controls

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mViewId = R.layout.dialog_media_files_settings
        mTitleId = R.string.MMJNT_LSTR_MEDIAFILES_SETTING_TITLE
        val dialog = super.onCreateDialog(savedInstanceState)
        controls = Controls(dialog)
        // After recreation the views carry the user's unsaved choices, and loading the settings
        // here would replace them.
        if (savedInstanceState == null) {
            controls.init()
        }
        return dialog
    }

    override fun onDone(view : View?) {
        // Settings are saved before the base class handles Done.
        controls.update()
        super.onDone(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(Key_ReconstructDialogFlag, true)
    }

    class Controls(val dialog: Dialog) {
        /**
         * The settings object is fetched once per Controls. update changes this same object and
         * then hands it back to the manager.
         */
        private val settingInfo = VfVideoFileManager.getInstance().getSettingInfo()

        private fun getUploadSynchronizeAppSwitch(): UiSwitch = dialog.findViewById(R.id.switch_uploadSynchronizeApp)

        private fun getUploadModeRadioGroup(): RadioGroup = dialog.findViewById(R.id.SystemOption_autoUploadGroup)

        private fun getAllowCellularAccessSwitch(): UiSwitch = dialog.findViewById(R.id.switch_allowCellularAccess)

        private fun getManageVideoFileButton() : UiButton = dialog.findViewById(R.id.button_manageVideoFile)

        private fun getManageLocalFileButton() : UiButton = dialog.findViewById(R.id.button_manageLocalFile)

        private fun getUploadOnManualAutoSync(): ViewGroup = dialog.findViewById(R.id.SystemOptionGroup_uploadSynchronizeApp)

        private var autoUploadMode: VfSettingInfo.AutoUploadMode
            get() {
                // Any id but none or shareOnly reads as ALL, including -1 when no button is
                // checked.
                return when (getUploadModeRadioGroup().checkedRadioButtonId) {
                    R.id.autoUpload_none -> VfSettingInfo.AutoUploadMode.NONE
                    R.id.autoUpload_shareOnly -> VfSettingInfo.AutoUploadMode.ONLY_SHARE
                    else -> VfSettingInfo.AutoUploadMode.ALL
                }
            }
            set(v) {
                dialog.findViewById<RadioGroup>(R.id.SystemOption_autoUploadGroup)
                    .check(
                        when (v) {
                            VfSettingInfo.AutoUploadMode.NONE -> R.id.autoUpload_none
                            VfSettingInfo.AutoUploadMode.ONLY_SHARE -> R.id.autoUpload_shareOnly
                            VfSettingInfo.AutoUploadMode.ALL -> R.id.autoUpload_all
                        }
                    )
            }

        private fun getUserInfo(): String? {
            // This is null when no user settings exist, and then the manage buttons do nothing.
            return VfCabinetUserInfoSettings.getInstanceFromSystemSettings()?.userInfo?.userId
        }

        init {
            // These listeners and visibilities are set on every construction, even after
            // recreation, unlike init().
            getManageVideoFileButton().setOnClickListener {
                getUserInfo()?.let {
                    // The two buttons differ only in the last argument: false here, true for the
                    // local-file button.
                    MfFileListDialog.newInstance(true, it, false).safeShow("MfFileListDialog")
                }
            }
            getManageLocalFileButton().setOnClickListener {
                getUserInfo()?.let {
                    MfFileListDialog.newInstance(true, it, true).safeShow("MfFileListDialog")
                }
            }
            if (!VfEditionDef.hasManualAutoSyncButton) {
                getUploadOnManualAutoSync().visibility = View.GONE
            }
            if (!VfEditionDef.hasServerFileManageButton) {
                getManageVideoFileButton().visibility = View.GONE
            }

            if (!VfEditionDef.hasLocalFileManageButton) {
                getManageLocalFileButton().visibility = View.GONE
            }
        }

        /**
         * Copies the stored settings into the widgets.
         */
        fun init() {
            getUploadSynchronizeAppSwitch().isChecked = settingInfo.uploadSynchronizeApp
            autoUploadMode = settingInfo.uploadMode
            getAllowCellularAccessSwitch().isChecked = settingInfo.allowCellularAccess
        }

        /**
         * Reads the widgets back into settingInfo, then stores it through the manager.
         */
        fun update() {
            settingInfo.uploadSynchronizeApp = getUploadSynchronizeAppSwitch().isChecked
            settingInfo.setUploadMode(autoUploadMode)
            settingInfo.allowCellularAccess = getAllowCellularAccessSwitch().isChecked

            VfVideoFileManager.getInstance().setSettingInfo(settingInfo)
        }
    }
}
