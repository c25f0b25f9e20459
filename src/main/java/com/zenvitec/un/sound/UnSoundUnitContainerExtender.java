/*
 * Supplies the sound-unit entries of a note's unit command menu and carries out those commands.
 * commandsForChildUnit offers a bar command, plus send-to-application and save-to-file entries
 * when the unit has a ticket. Each entry appears only when the unit can take focus and its command
 * manager reports the command enabled. performCommand routes these commands, and the add-from-file
 * command, to handlers. The send and save handlers pick one sound unit, reuse its cached audio
 * file or download it first, and pass it on as an m4a named from a string resource and the
 * document title. New units are placed near the centre of the visible page, shifted by a static
 * 3x3 grid index that every call shares, so units added one after another are offset from each
 * other.
 */
package com.zenvitec.un.sound;

import android.graphics.PointF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ノートの UnitContainer 用拡張機能
 *
 */
public class UnSoundUnitContainerExtender implements INtUnitContainerExtender {
    /**
     * Static grid position for the next added unit, each index kept in 0..2. It is shared by every
     * instance of this class, advanced by incrementIndexY after each addSoundUnit and reset by
     * clearIndex.
     */
    static int indexX_ = 0, indexY_ = 0;

    /**
     * Advances the grid row by row: Y counts 0, 1, 2 and then wraps to 0 and increments X, and X
     * wraps from 2 back to 0, giving a cycle of nine positions. For example, (X=0, Y=2) becomes
     * (1, 0), and (2, 2) becomes (0, 0).
     */
    static void incrementIndexY() {
        indexY_++;
        if (indexY_ == 3) {
            indexY_ = 0;
            indexX_++;
            if (indexX_ == 3) {
                indexX_ = 0;
            }
        }
    }

    /**
     * Resets both indexes, so the next added unit gets the grid offset (-10, -10) again.
     */
    static void clearIndex() {
        indexX_ = indexY_ = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController soundUnit) {
        // soundunit であれば
        if ("$soundunit".equals(soundUnit.getModel().getModelType())) {
            // The cast relies on the '$soundunit' model type check above. A unit of another type
            // gets null, while a sound unit that can't take focus gets an empty list.
            UnSoundUnit unSoundUnit = (UnSoundUnit)soundUnit;
            List<NtUnitCommandInfo> commands = new ArrayList<NtUnitCommandInfo>();

            if(unSoundUnit.canFocus()){
                // Each entry is offered only when the unit's command manager reports its command
                // as surely enabled; otherwise the entry is left out of the list.
                NtUnitCommandInfo soundunitBar = new NtUnitCommandInfo(NtCommand.CMD_SOUND_UNIT_BAR, CmUtils.loadString(R.string.SCHOOL_SOUND_BAR), null, true);
                // コマンドが使えるか
                if (soundUnit.getCommandManager().isCommandSurelyEnabled(soundunitBar.getCommand())) {
                    commands.add(soundunitBar);
                }

                // 送信メニュー
                if (unSoundUnit.getTicket() != null) { // チケットがあるとき
                    // Both the send and save entries need a ticket. Each is also skipped when the
                    // feature manager reports its AppUnavailableSendByApp or
                    // AppUnavailableSendByFile feature as available.
                    if( !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByApp) ){
                        //アプリで開く
                        NtUnitCommandInfo soundUnitSendToApp = new NtUnitCommandInfo(NtCommand.CMD_SOUND_UNIT_SEND_TO_APPLICATION, CmUtils.loadString(R.string.SendWindow_Application), null, true);
                        if (soundUnit.getCommandManager().isCommandSurelyEnabled(soundUnitSendToApp.getCommand())) {
                            commands.add(soundUnitSendToApp);
                        }
                    }

                    if( unSoundUnit.getTicket() != null && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile)){
                        // ファイルへ保存
                            NtUnitCommandInfo soundUnitSaveToFile = new NtUnitCommandInfo(NtCommand.CMD_SOUND_UNIT_SAVE_TO_FILE, CmUtils.loadString(R.string.Share_SaveToFile), null, true);
                            if (soundUnit.getCommandManager().isCommandSurelyEnabled(soundUnitSaveToFile.getCommand())) {
                                commands.add(soundUnitSaveToFile);
                            }
                    }
                }
            }
            return commands;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performCommand(NtCommand command, final CmContext context, NtUnitController unitContainer) {
        // Returns true for the four sound commands even when the handler returns early without
        // acting, for example with no single sound unit or no editor window. Any other command
        // returns false.
        switch (command) {
        case CMD_SOUND_UNIT_BAR:
            handleSoundUnitBar(context, unitContainer);
            return true;
        // 送信メニュー
        case CMD_SOUND_UNIT_SEND_TO_APPLICATION:
        	handleSendToApplication(context, unitContainer);
        	return true;
        case CMD_SOUND_UNIT_SAVE_TO_FILE:
            handleSaveToFile(context, unitContainer);
            return true;
        // Adding from a file does not use unitContainer; the import path comes from the context's
        // 'importFilePath' extra.
        case CMD_SOUND_UNIT_ADD_FROM_FILE:
        	handleAddSoundUnitFromFile(context);
            return true;
        default:
            return false;
        }
    }

    /**
     * 音声ユニット(soundUnit)を他アプリに共有する。
     */
    private void handleSendToApplication(final CmContext context, final NtUnitController unitController) {
        // Picks the target unit. It is the controller itself if that is a sound unit, or otherwise
        // the only selected unit when exactly one is selected and it is a sound unit. With zero or
        // several selected units the target stays null and the method does nothing.
        UnSoundUnit soundUnit = null;

        // 音声ユニットであれば
        if (unitController instanceof UnSoundUnit) {
            soundUnit = (UnSoundUnit)unitController;
        } else {
            // 複数選択時の処理
        	List<NtUnitController> list = unitController.getSelectedUnitControllers();
            // 選択したユニット数が1つの時
            if( list.size() == 1 ){
                NtUnitController uc = list.get(0);
                if( uc instanceof UnSoundUnit){
                	soundUnit = (UnSoundUnit)uc;
                }
            }
        }

        final UnSoundUnit unSoundUnit = soundUnit;

        if (unSoundUnit == null) {
            return;
        }

        // The editor window supplies the document title for the shared file name; without an
        // editor window nothing is shared.
        final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        if( editorWindowController == null ){
        	return;
        }

        final String fileCacheName = unSoundUnit.getCacheFileName();
        // The unit's cache file name locates its audio in the voice cache directory. The same name
        // is passed to the download below, so a call that finds the file already present skips the
        // download.
        final File cacheSoundFile = new File(VcUtil.getCacheDir(), fileCacheName);

        // キャッシュになかったらダウンロードする
        if( !cacheSoundFile.exists() ){

            // A non-null media id is used as the download id with isSchool set to true. Otherwise
            // the record id is used and isSchool stays false.
            String url = unSoundUnit.getUrl();
            String id;
            boolean isSchool = false;
            String mediaId = unSoundUnit.getMediaId();
            if( mediaId == null ){
                id = unSoundUnit.getRecordId();
            } else {
                id = mediaId;
                isSchool = true;
            }
            MediaUtil.downloadSoundFile(url, id, isSchool, fileCacheName, new VcRecordingsManager.IVcDownloadCompletionAction() {
                @Override
                public void onCompletion(File cacheFile, boolean modifiedModel, boolean canceled) {
                    // A null file means the download failed. The error text depends on whether the
                    // user is on-premise, and it is shown from a Runnable posted to the UI thread.
                    if( cacheFile == null ){
                        //ダウンロード失敗
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
                                if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().isOnPremise) {
                                    message = CmUtils.loadString(R.string.Voice_InvalidUrl_OnPremise);
                                } else {
                                    message = CmUtils.loadString(R.string.Voice_InvalidUrl);
                                }

                                VcUtil.VcResultCheck.showError(message);
                            }
                        });

                    }else{
                        String extension = CmUtils.getExtensionByMimeType("audio/x-m4a");
                        String name = String.format("%s[%s]%s",
                                CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON),
                                editorWindowController.getDocument().getDocumentTitle(),
                                extension);
                        NtShare.shareAsM4a(cacheSoundFile,name);
                    }
                }
            });

        }else{
            //キャッシュがあるので送信
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The audio is already cached, so it is shared right away on the UI thread,
                    // named the same way as after a download.
                    String extension = CmUtils.getExtensionByMimeType("audio/x-m4a");
                    String name = String.format("%s[%s]%s",
                            CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON),
                            editorWindowController.getDocument().getDocumentTitle(),
                            extension);
                    NtShare.shareAsM4a(cacheSoundFile,name);
                }
            });
        }
    }


    /**
     * 音声ユニット(soundUnit)をファイルに保存する。
     */
    private void handleSaveToFile(final CmContext context, final NtUnitController unitController) {
        // Picks the unit and gets the file exactly as handleSendToApplication does; only the last
        // call differs, using saveAsM4a instead of shareAsM4a.
        UnSoundUnit soundUnit = null;

        // 音声ユニットであれば
        if (unitController instanceof UnSoundUnit) {
            soundUnit = (UnSoundUnit)unitController;
        } else {
            // 複数選択時の処理
            List<NtUnitController> list = unitController.getSelectedUnitControllers();
            // 選択したユニット数が1つの時
            if( list.size() == 1 ){
                NtUnitController uc = list.get(0);
                if( uc instanceof UnSoundUnit){
                    soundUnit = (UnSoundUnit)uc;
                }
            }
        }

        final UnSoundUnit unSoundUnit = soundUnit;

        if (unSoundUnit == null) {
            return;
        }

        final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
        if( editorWindowController == null ){
            return;
        }

        final String fileCacheName = unSoundUnit.getCacheFileName();
        final File cacheSoundFile = new File(VcUtil.getCacheDir(), fileCacheName);

        // キャッシュになかったらダウンロードする
        if( !cacheSoundFile.exists() ){

            // A media id, when present, is used as the download id and sets isSchool; otherwise
            // the record id is used.
            String url = unSoundUnit.getUrl();
            String id;
            boolean isSchool = false;
            String mediaId = unSoundUnit.getMediaId();
            if( mediaId == null ){
                id = unSoundUnit.getRecordId();
            } else {
                id = mediaId;
                isSchool = true;
            }
            MediaUtil.downloadSoundFile(url, id, isSchool, fileCacheName, new VcRecordingsManager.IVcDownloadCompletionAction() {
                @Override
                public void onCompletion(File cacheFile, boolean modifiedModel, boolean canceled) {
                    // On a failed download the on-premise or standard invalid-URL message is shown
                    // on the UI thread, and nothing is saved.
                    if( cacheFile == null ){
                        //ダウンロード失敗
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
                                if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().isOnPremise) {
                                    message = CmUtils.loadString(R.string.Voice_InvalidUrl_OnPremise);
                                } else {
                                    message = CmUtils.loadString(R.string.Voice_InvalidUrl);
                                }

                                VcUtil.VcResultCheck.showError(message);
                            }
                        });

                    }else{
                        String extension = CmUtils.getExtensionByMimeType("audio/x-m4a");
                        String name = String.format("%s[%s]%s",
                                CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON),
                                editorWindowController.getDocument().getDocumentTitle(),
                                extension);
                        NtShare.saveAsM4a(cacheSoundFile,name);
                    }
                }
            });

        }else{
            //キャッシュがあるので保存
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // With a cached file there is no download; the save runs directly on the UI
                    // thread.
                    String extension = CmUtils.getExtensionByMimeType("audio/x-m4a");
                    String name = String.format("%s[%s]%s",
                            CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON),
                            editorWindowController.getDocument().getDocumentTitle(),
                            extension);
                    NtShare.saveAsM4a(cacheSoundFile,name);
                }
            });
        }
    }

    /**
     * Starts playback or recording for one sound unit. The unit is found by model type rather than
     * instanceof: it is the controller itself, or the only selected unit. A unit with a ticket
     * plays, and one without a ticket records. A unit that is already playing or recording is left
     * alone. In view or laser mode the action starts at once; in edit mode the editor switches to
     * select mode and focuses the unit instead.
     */
    private void handleSoundUnitBar(final CmContext context, final NtUnitController unitController) {
        UnSoundUnit soundUnit = null;
        // 音声ユニットであれば
        if ("$soundunit".equals(unitController.getModel().getModelType())) {
            //ユニットコントローラーがサウンドユニットの場合
            soundUnit =(UnSoundUnit) unitController;

        } else {
            // 複数選択時の処理
            List<NtUnitController> list = unitController.getSelectedUnitControllers();
            // 選択したユニット数が1つの時
            if( list.size() == 1 ){
                NtUnitController uc = list.get(0);
                if (soundUnit == null && "$soundunit".equals(uc.getModel().getModelType())) {
                    soundUnit = (UnSoundUnit)uc;
                }
            }
        }

        final UnSoundUnit unSoundUnit = soundUnit;
        if (unSoundUnit == null) {
            return;
        }

        // The editor window, main sheet and edit mode are read inside the UI-thread Runnable, so
        // they reflect the state at the time it runs.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
                NtNoteController noteController = editorWindow.getMainSheet();
                NtDocument.EditMode editMode = noteController.getEditMode();

                if (unSoundUnit.getTicket() != null) { // チケットがあるとき
                    // 再生にする
                        if( unSoundUnit.isPlaying() == false ){
                            // 再生
                            if( editMode == NtDocument.EditMode.VIEWMODE || editMode == NtDocument.EditMode.LASERMODE ){
                                unSoundUnit.play(false);
                            }else if( editMode == NtDocument.EditMode.EDITMODE ){
                                editorWindow.changeToSelectModeIfNoteSelectMode();
                                // The pause-when-focused flag is set before requestSetFocus, so it
                                // is already in place when the focus request is made. The
                                // recording branch below does not set this flag.
                                unSoundUnit.setPauseWhenFocused(true);
                                noteController.requestSetFocus(unSoundUnit);
                            }
                        }
                } else { // ticketがないとき
                    // 録音にする
                    if( unSoundUnit.isRecording() == false ){
                            // 録音
                            if( editMode == NtDocument.EditMode.VIEWMODE || editMode == NtDocument.EditMode.LASERMODE ){
                                unSoundUnit.record();
                            }else if( editMode == NtDocument.EditMode.EDITMODE ){
                                editorWindow.changeToSelectModeIfNoteSelectMode();
                                noteController.requestSetFocus(unSoundUnit);
                            }
                    }
                }
            }
        });
    }

    /**
     * Adds an empty sound unit with no import file, so no beginEdit/endEdit pair is opened.
     */
    static public void handleAddSoundUnit(final CmContext context) {
        UnSoundUnitContainerExtender.addSoundUnit(null,context);
    }

    /**
     * Creates the model in the document's model manager with a 20x20 size; pageController is not
     * used here.
     */
    static IModel createSoundUnitModel(NtDocument document, NtPageController pageController) {
        IModel soundUnitModel = UnSoundUnit.createSoundUnitModel(document.getModelManager());
        soundUnitModel.setProperty( "width", 20 );
        soundUnitModel.setProperty( "height", 20 );
        return soundUnitModel;
    }

    // 外部ファイルの共有から音声の追加
    static public void handleAddSoundUnitFromFile(final CmContext context) {

        // If the extra is absent, the null path makes addSoundUnit add a plain empty unit.
        String fullpath = (String) context.getExtData("importFilePath");

        UnSoundUnitContainerExtender.addSoundUnit(fullpath, context);
    }

    /**
     * Creates a sound unit, places it near the centre of the visible area and adds it to the
     * page's current root draw unit. When an import path is given, it also hands an existing file
     * to the new unit as a finished recording; if the file does not exist, the unit stays empty.
     * Only an import wraps the work in beginEdit/endEdit, and endEdit runs in finally so the edit
     * is closed even if adding throws.
     */
    static void addSoundUnit(final String importFilePath, CmContext context) {
        NtEditorWindowController noteWindowController = NtEditorWindowController.getInstance();
        noteWindowController.changeToSelectModeIfNoteSelectMode();
        NtNoteController mainSheetController = noteWindowController.getMainSheet();
        NtDocument document = mainSheetController.getDocument();
        NtPageController pageController = mainSheetController.getCurrentPage();
        // The cast requires the page's current root unit controller to be a DrUnUnitController.
        final DrUnUnitController drawUnitController = (DrUnUnitController) pageController.getCurrentRootUnitController();
        EditContext editContext = null;

        if (importFilePath != null) {
            editContext = mainSheetController.beginEdit(null);
        }
        try {
            IModel soundUnitModel = createSoundUnitModel(document, pageController);
            // 現在の表示座標のセンターにペーストする。
            PointF offset = new PointF(pageController.getViewportOffsetX(), pageController.getViewportOffsetY());
            float zoom = pageController.getZoom();
            INtEditor editorView = noteWindowController.getEditorDelegate();
            // Starts at the viewport centre and adds the page offset scaled by zoom. For example,
            // an 800x600 viewport with offset (100, 50) and zoom 2 gives (400+200, 300+100) =
            // (600, 400), which is then converted to stage and paper coordinates.
            PointF location = new PointF(editorView.getViewport().getWidth() / 2, editorView.getViewport().getHeight() / 2);
            location.x += offset.x * zoom;
            location.y += offset.y * zoom;

            PointF centerOfDisplay =  pageController.getStage().stageToSprite(location);
            // paperSpriteへ相対座標に変換
            PointF screenOfLT = pageController.getPaperSprite().globalToLocal(centerOfDisplay);
            // Applies the grid offset in paper coordinates with a step of 20: index 0 gives -10
            // and index 2 gives +30. For example, indexX_=1 and indexY_=2 shift the point by (+10,
            // +30).
            screenOfLT.x += (float)(indexX_ * 20 - 10);
            screenOfLT.y += (float)(indexY_ * 20 - 10);

            // Clamps each axis to at least 20, so the unit is never placed closer than 20 to the
            // paper's top-left origin.
            if(screenOfLT.x < (float)(20)) {
                screenOfLT.x = (float)(20);
            }

            if(screenOfLT.y < (float)(20)) {
                screenOfLT.y = (float)(20);
            }

            // A null context is replaced so the location and flags can be passed on. The unit is
            // added selected but not focused.
            if (context == null){
                context = new CmContext();
            }
            context.setExtData("location", screenOfLT);
            context.setExtData("toFocus", false);
            context.setExtData("toSelect", true);
            drawUnitController.addUnit(soundUnitModel, context);
            if (importFilePath != null)
            {
                File file = new File(importFilePath);

                if (file.exists())
                {
                    // The new model's controller is looked up from the page, which only works
                    // after addUnit has run.
                    UnSoundUnit soundUnitController = (UnSoundUnit) pageController.getControllerOf(soundUnitModel);
                    soundUnitController.recordingCompleted(file, false);
                }

            }
        } finally {
            if (importFilePath != null) {
                mainSheetController.endEdit(editContext);
            }
        }
        // Runs only when the try block completes. If adding throws, the document is not marked to
        // save on end and the grid does not advance.
        document.setSaveOnEnd(true);
        incrementIndexY();
    }
}
