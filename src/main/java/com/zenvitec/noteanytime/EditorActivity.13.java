package com.zenvitec.noteanytime;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.List;

public final class EditorActivity
        extends AppCompatActivity
        implements MenuEventListener,
        ActionBarButton.IActionBarContainer, INtEditor,
        HistoryBarDriver.OnHistoryBarHeightChangeListener {

    // Attributes -------------------------------------------------------------------------------

    HistoryBarDriver _historyBarDriver;
    ScOfflineEditModeInfoView _offlineEditModeInfoView;
    ScEditLayerInfoView _editLayerInfoView;
    ScPersonalModeInfoView _personalModeInfoView;
    ScScoreInfoView _scoreInfoView;
    VcPlayerBar _playerBar;
    VcPlaylist _playlist;
    NtJumpList<?> _jumpList;
    FxManager _fxmanager;

    @Override
    public NtJumpList<?> getJumpList() {
        return _jumpList;
    }

    @Override
    public void showPlaylist() {

        // tablet-size only
        if (!CmUtils.isTabletSize(this)) {
            return;
        }

        // already playlist showing
        if (isShowPlaylist()) {
            return;
        }

        // no playlist yet, create it hidden.
        if (getPlaylist() == null) {
            FragmentManager fragManager = getSupportFragmentManager();
            _playlist = new VcPlaylist();
            fragManager.beginTransaction().add(R.id.playlist_layer, _playlist, "Playlist").hide(_playlist).commit();
        }

        // show playlist
        showFragment(_playlist);
    }

    @Override
    public void hidePlayerBar() {
        if (!isShowPlayerBar()) {
            return;
        }
        goneFragment(_playerBar);
        hidePlaylist();
    }

    @Override
    public void hidePlaylist() {
        if (!isShowPlaylist()) {
            return;
        }
        goneFragment(_playlist);
    }

    @Override
    public boolean isInstance(Object object) {
        return (object instanceof EditorActivity);
    }


    @Override
    public FxManager getFxmanager() {
        return _fxmanager;
    }


    @Override
    public RelativeLayout GetJumpLocationView() {
        return (RelativeLayout) findViewById(R.id.JumpLocationView);
    }

    @Override
    public ArrayList<UiMenuItem> getMruItemMenu() {
        if (!CmUtils.isTabletSize(this)) {
            if (_historyBarDriver != null) {
                return (_historyBarDriver.getMenuItems());
            }
        }
        return null;
    }

    public void setHelpItem(FxManagerDef.FxId fxid, View v, Rect anchorRect, FxManager.FxAnchorState minState) {
        _fxmanager.setHelpItem(fxid, v, anchorRect, minState);
    }

    /**
     * Checks storage permission, then collects the selected text and opens the send dialog once
     * collaboration data has arrived. The dialog's OK handler sends the document according to the
     * chosen target, type and page range.
     */
    public void showSendDialog(final PopupCommand id, boolean checkStoragePermission) {
        if (checkStoragePermission) {
            if (id == PopupCommand.SEND_TARGET_SERVICE_FILE) {
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Request code 11 marks the file-target request and 12 the album-target
                    // request, so a result handler can tell them apart.
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                }
                // The check runs again right after the request, and the method returns if
                // permission is still missing. requestPermissions does not block, so the user must
                // call this again after granting; nothing in this method resumes the send by
                // itself.
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            } else if (id == PopupCommand.SEND_TARGET_SERVICE_ALBUM) {
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                }
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }
        }
        // The dialog is built only after the collaboration layer reports that all data has been
        // received. A cancelled wait ends the send silently.
        NsCollaboCommand.execActionAterReceiveAllData(new INsCollaboAction() {
            @Override
            public void action(boolean isCancelled) {
                // cancel
                if (isCancelled) {
                    return;
                }

                // Stays empty unless non-empty text is found in the selection. Its emptiness then
                // decides whether the dialog offers the text options.
                Mutable<String> sendTextMutable = new Mutable<String>();
                NtEditorWindowController wndController = NtEditorWindowController.getInstance();
                NtNoteController noteController = wndController.getMainSheet();
                // With no main sheet there is no document to send, so no dialog is shown.
                if (noteController == null) {
                    return;
                }

                final NtDocument document = noteController.getDocument();


                // Application, WebDav and File
                if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id || PopupCommand.SEND_TARGET_SERVICE_WEBDAV == id || PopupCommand.SEND_TARGET_SERVICE_FILE == id) {

                    // check selected

                    NtUnitController focusUnit = noteController.getFocusUnit();
                    ArrayList<UnTextUnit> textUnits = null;

                    // A focused text unit gives one entry. A focused drawing unit gives every
                    // selected text unit within it. Any other unit, or none, leaves textUnits
                    // null.
                    if (focusUnit != null) {
                        if (focusUnit instanceof UnTextUnit) {
                            textUnits = new ArrayList<UnTextUnit>();
                            textUnits.add((UnTextUnit) focusUnit);
                        } else if (focusUnit instanceof DrUnUnitController) {
                            List<NtUnitController> selectedUntList = ((DrUnUnitController) focusUnit).getSelectedUnitControllers();
                            if (selectedUntList != null) {
                                for (NtUnitController selectedUnit : selectedUntList) {
                                    if (selectedUnit instanceof UnTextUnit) {
                                        // The list is created lazily, so a drawing selection with
                                        // no text units leaves it null and skips extraction.
                                        if (textUnits == null) {
                                            textUnits = new ArrayList<UnTextUnit>();
                                        }
                                        textUnits.add((UnTextUnit) selectedUnit);
                                    }
                                }
                            }
                        }
                    }

                    // set text
                    if (textUnits != null) {
                        String text = UnTextUnit.extractTextInTextUnits(textUnits);
                        // Both null and "" count as "no text", so textEnabled is false in either
                        // case.
                        if (null != text && 0 != text.length()) {
                            sendTextMutable.setValue(text);
                        }
                    }
                }

                // show dialog
                final SendDialog dlg = new SendDialog(id);
                dlg.textEnabled = null != sendTextMutable.getValue();
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                    @Override
                    public void onDialogClosed(String dialogTag, Bundle bundle, boolean ok) {

                        // Cancel or dismiss does nothing. Every branch below runs only on OK.
                        if (ok == false)
                            return;

                        if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            if (SendDialog.Type.Pdf == type) {
                                // A non-empty sendUserDicList switches each output to its
                                // multi-user variant. A null or empty list uses the
                                // single-document call. The same test repeats in every branch
                                // below.
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.shareAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.shareAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                SendDialog.Page page = dlg.getSelectedPage();
                                if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        // For the current page, the multi-user path passes the
                                        // same index as both from and to, giving a one-page range.
                                        // For example, page index 3 produces the range 3..3.
                                        int pageIndex = noteController.getCurrentPage().getPageIndex();
                                        NtShare.shareMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, pageIndex, pageIndex);
                                    } else {
                                        NtShare.shareCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page || SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.shareMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.sharePageImagesAsOneFile(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.Text == type) {
                                // May pass null when no text was found. The dialog is expected to
                                // withhold the Text type when textEnabled is false.
                                NtShare.shareAsText(sendTextMutable.getValue(), null);
                            } else if (SendDialog.Type.TextFile == type) {
                                NtShare.shareAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.shareAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.shareAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_FILE == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            SendDialog.Page page = dlg.getSelectedPage();

                            if (SendDialog.Type.Pdf == type) {
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.saveAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.saveAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                // Only the file target handles SelectedArea for Jpeg here. It
                                // reads the document through getDocument() rather than the
                                // captured main-sheet document.
                                if (SendDialog.Page.SelectedArea == page) {
                                    NtShare.saveSelectedAreaAsImage(getDocument(), null);
                                } else if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        int pageIndex = noteController.getCurrentPage().getPageIndex();
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, pageIndex, pageIndex);
                                    } else {
                                        NtShare.saveCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.saveAllPagesAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.saveSelectedPagesAsImage(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.Text == type || SendDialog.Type.TextFile == type) {
                                NtShare.saveAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.saveAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.saveAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_ALBUM == id) {
                            SendDialog.Page page = dlg.getSelectedPage();
                            // Album saving goes through editor commands rather than NtShare. Pages
                            // other than the three listed do nothing.
                            if (SendDialog.Page.SelectedArea == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, null);
                            } else if (SendDialog.Page.All == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, null);
                            } else if (SendDialog.Page.Current == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, null);
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_WEBDAV == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            if (SendDialog.Type.Pdf == type) {
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.ExportWebDavAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.ExportWebDavAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                SendDialog.Page page = dlg.getSelectedPage();
                                // For the current page, the WebDAV multi-user path passes
                                // dlg.fromPageIndex/toPageIndex, not the current page index used
                                // by the application and file targets.
                                if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.ExportWebDavMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.ExportWebDavCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page || SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.ExportWebDavMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.ExportWebDavPageImagesAsOneFile(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.TextFile == type || SendDialog.Type.Text == type) {
                                NtShare.ExportWebDavAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.ExportWebDavAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.ExportWebDavAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SENDWINDOW_PRINT == id) {

                            if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                NtShare.printAsMultiUserPdf(document, dlg.sendUserDicList, dlg.getPageRange());
                            } else {
                                NtShare.printAsPdf(document, dlg.getPageRange(), null);
                            }
                        }
                    }
                });

                // The dialog is shown on the UI thread because the collaboration callback is not
                // shown to run there.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        dlg.safeShow("SendDialog");
                    }
                });
            }
        }, this);

    }

    /**
     * Refreshes the text style bar and collaboration mode bar on the UI thread. Either bar may be
     * absent.
     */
    private void onFeatureConditionChanged(NtFeatureManager fman) {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                NtTextUnitInputStyleBar styleBar = getTextUnitInputStyleBar();
                if (styleBar != null) {
                    styleBar.resetButtonStyle();
                }

                NsCollaboModeViewBase bar = getCollaboModeBar();
                if (bar != null) {
                    bar.onFeatureConditionChanged(getActivity());
                }
            }
        });
    }


    @Override
    public void updatePageNavigationButtonsByShowSoftInput(boolean bShowSoftInput) {
        if (bShowSoftInput == true) {
            updatePageNavigationButtons();
        } else if (!isSoftInputVisible()) {
            hidePageNavigationButtons();
        }
    }

    @Override
    public ScOfflineEditModeInfoView getOfflineEditModeInfoView() {
        return _offlineEditModeInfoView;
    }

    @Override
    public ScEditLayerInfoView getEditLayerInfoView() {
        return _editLayerInfoView;
    }

    @Override
    public ScPersonalModeInfoView getPersonalModeInfoView() {
        return _personalModeInfoView;
    }

    @Override
    public void updateScoreInfoViewPosition() {
        if (_scoreInfoView != null) {
            _scoreInfoView.updatePosition();
        }
    }

    @Override
    public void hideEditLayerInfo() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _editLayerInfoView.hide();
            }
        });
    }

    /**
     * Show a small info-box.
     */
    @Override
    public void showEditLayerInfo(final String message, final int color) {
        // The top margin is cleared before showing so the box returns to its base position.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                editLayerInfoResetMargin();
                _editLayerInfoView.show(message, color);
            }
        });
    }

    /**
     * Editor Barが表示されているかどうかでInfo viewの表示位置を変化させる.
     * Editor Barが表示されていないときは, right marginを222dipにする.
     */
    public void updateEditLayerInfoPosition() {
        int rightMargin = (int) CmUtils.dipToPx(10.0f);
        Boolean showActionBar = isShowEditorBars();
        if (!showActionBar) {
            rightMargin = (int) CmUtils.dipToPx(222.0f);
        }
        _editLayerInfoView.setRightMargin(rightMargin);
        editLayerInfoResetMargin();
    }

    @Override
    public void editLayerInfoResetMargin() {
        // Only writes when the margin is non-zero, which avoids a redundant layout update.
        if (_editLayerInfoView.getTopMargin() != 0) {
            _editLayerInfoView.setTopMargin(0);
        }
    }

    @Override
    public void hidePersonalModeInfo() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _personalModeInfoView.hide();
            }
        });
    }

    /**
     * Show a small info-box.
     */
    @Override
    public void showPersonalModeInfo(final String personalName) {
        // The position is updated before showing so the box appears in its final place.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                updatePersonalModeInfoPosition();
                _personalModeInfoView.show(personalName);
            }
        });
    }

    @Override
    public void prevNextButtonEnabled(final boolean bEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _personalModeInfoView.prevNextButtonEnabled(bEnabled);
            }
        });
    }

}
