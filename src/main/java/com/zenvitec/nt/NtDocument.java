/*
 * Manages one open note's editing session. init loads the model through a document editor, checks
 * the password and model version, builds the controller tree and starts idle auto-save. destroy
 * saves, tears the controllers down and closes the editor. processInhibitCommand decides whether a
 * command is disabled by running layers in turn: a base switch, undo/redo state, a collabo or
 * non-collabo switch, then the note controller, and a later layer can only add an inhibition.
 * Auto-save runs from onIdle and onSuspend behind a counter shared with suppressAutoSave and
 * permitAutoSave. Static helpers export the model to zipped archives, import archives or state
 * files into storage, and clean up titles.
 */
package com.zenvitec.nt;

import static com.zenvitec.media.voice.controller.VcRecordingsManager.VC_DOWNLOAD_SUCCESS;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ctold.CtDocTagManager;
import com.zenvitec.ctold.CtFactory;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.ICvProcessCollaboSettings;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.forSchool.ui.ScUserListSectionData;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.video.VfVideoFileManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef.VcConvOption;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager.VC_DOWNLOAD_STATUS;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboManager.ConnectStatus;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.NtCommandManager.Grayout;
import com.zenvitec.nt.NtEditorWindowController.DiscardOption;
import com.zenvitec.nt.NtEditorWindowController.EditOperation;
import com.zenvitec.nt.cabinet.sync.CabinetSyncOnIdle;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Document bound to one editor window. The note controller held in _rootController receives
 * forwarded commands, and from the end of init until destroy this object is also registered as the
 * task manager's idle listener.
 */
public class NtDocument extends DfDocument implements ICommandProcessor, CmTaskManager.IOnIdleProcess {

    /**
     * Upper bound in chars that getValidDocumentTitle cuts titles to; when the last kept char
     * would be a high surrogate the limit drops by one so the pair is not split.
     */
    public static final int MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH = 64;

    /**
     * Option key read by importDocumentBinary; a true value keeps the imported document in memory
     * as a temporary editor instead of writing it to storage.
     */
    public static final String OPTKEY_TEMPORARY = "NtDocument:temporary";

    /**
     * Static registry of temporary editors keyed by document id and shared by all instances. An
     * entry stays until popTemporaryDocument removes it. It is a plain HashMap with no locking of
     * its own.
     */
    private static Map<String, NtDocumentEditor> _temporaryDocumentEditors = new HashMap<String, NtDocumentEditor>();

    /**
     * Tool modes carry fixed integer codes, so callers map to and from ints through intValue and
     * valueOf(int) rather than through ordinal().
     */
    public enum ToolMode {
        NONE(0),
        PEN(1),
        ERASER(2),
        SELECT(3),
        TEXT(4),
        SPREAD(5),
        ARRANGE(6),

        INVALID_MODE(-1);

        public int intValue() { return _intValue; }

        /**
         * Linear search over values(). An unknown code yields INVALID_MODE instead of an
         * exception: 4 gives TEXT, 9 gives INVALID_MODE. This overloads, and does not replace, the
         * generated valueOf(String).
         */
        public static ToolMode valueOf(int value) {
            ToolMode[] values = ToolMode.values();
            int len = values.length;
            for (int i = 0; i < len; i++) {
                ToolMode mode = values[i];
                if (mode.intValue() == value) {
                    return mode;
                }
            }
            return INVALID_MODE;
        }


        private ToolMode(int value) { _intValue = value; }
        private int _intValue;
    }


    /**
     * Edit modes with fixed integer codes; VIEWMODE is the one that disables undo and redo in this
     * class.
     */
    public enum EditMode {
        EDITMODE(1),
        VIEWMODE(2),
        LASERMODE(3),

        INVALID_MODE(-1);

        public int intValue() { return _intValue; }

        /**
         * Same lookup as ToolMode.valueOf(int): 2 gives VIEWMODE, 0 gives INVALID_MODE.
         */
        public static EditMode valueOf(int value) {
            EditMode[] values = EditMode.values();
            int len = values.length;
            for (int i = 0; i < len; i++) {
                EditMode mode = values[i];
                if (mode.intValue() == value) {
                    return mode;
                }
            }
            return INVALID_MODE;
        }


        private EditMode(int value) { _intValue = value; }
        private int _intValue;
    }


    /**
     * Created in init from the root model and the document id. destroy makes it non-directable
     * (collabo notes only), closes it and sets it to null.
     */
    private CtDocTagManager docTagManager = null;

    /**
     * Set only in init. It is true when the editor's mimeType metadata equals the collabo model
     * type, and it chooses the collabo or non-collabo branch throughout.
     */
    private boolean m_isCollabo = false;
    /**
     * Created in init from the root model and the edit operation; destroy calls its destroy in the
     * finally block and sets the field to null.
     */
    private VcRecordingsManager _recordingsManager = null;
    /**
     * Not cleared by destroy, so getEditorDelegate still works for the error dialog that destroy
     * may post.
     */
    private INtOwnerView _ownerView = null;
    private NtDocumentEditor _documentEditor = null;
    private NtEditorWindowController _windowController = null;

    /**
     * Casts the root controller to the note controller; this is null before init and after
     * destroy.
     */
    public NtNoteController getMainSheet() {
        return (NtNoteController)_rootController;
    }

    public INtAppFrame              getAppFrame()               { return getMainSheet(); }
    /**
     * Null when no owner view has been set yet.
     */
    public INtEditor                getEditorDelegate()         { return _ownerView != null ? _ownerView.getEditor() : null; }

    /**
     * Null once destroy has cleared the window controller.
     */
    public NtCommandManager getCommandManager() {
        return _windowController != null ? _windowController.getCommandManager() : null;
    }

    public NtDocumentEditor         getDocumentEditor()         { return _documentEditor; }
    public NtEditorWindowController getWindowController()       { return _windowController; }

    public String getDocumentID() {
        return _documentEditor != null ? _documentEditor.getDocumentID() : null;
    }

    public String getDriveID() {
        return _documentEditor != null ? _documentEditor.getDriveID() : null;
    }

    public CtDocTagManager getDocTagManager() {
        return docTagManager;
    }

    public VcRecordingsManager getRecordingsManager() { return _recordingsManager; }

    /**
     * Encryptor for a password-protected note. init obtains it, setPassword replaces it,
     * clearPassword drops it, and the instance export passes it to the archive writer.
     */
    private PBE _encryptor;



    /**
     * Logs the command and forwards it to the note controller; this class adds no handling of its
     * own.
     */
    public boolean performCommand(NtCommand command, CmContext context) {
        CmLog.info("NtDocument : %s ",command.toString());
        return getMainSheet().performCommand(command, context);
    }

    /**
     * Reports false when the note controller is gone, so enabling is not handled without one.
     */
    public boolean processEnableCommand(NtCommand command, boolean isEnabled) {

        NtNoteController m_controller = getMainSheet();

        if( m_controller != null ) {
            return m_controller.processEnableCommand(command, isEnabled);
        }

        return false;
    };


    public boolean processSelectCommand(NtCommand command, int index) {
        return getMainSheet().processSelectCommand(command, index);
    }

    /**
     * Returns true when the command must be disabled. Each layer runs only if the earlier ones
     * left the command allowed: this base switch, then the undo/redo check, then the collabo or
     * non-collabo special switch, then the note controller. A later layer can turn false into true
     * but never the reverse.
     */
    public boolean processInhibitCommand(NtCommand command) {
        boolean bResult = true;

        switch(command) {

        // This group and the next return at once, so the special switches and the note controller
        // are never consulted for them.
        case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
        case CMD_COLLABO_SERVICEINFO:
        case CMD_LOOK_STORE:
            return true;

        case CMD_COLLABO_BECOME_PRESENTER:
        case CMD_COLLABO_BECOME_CLERK:
        case CMD_COLLABO_RESIGN_CLERK:

        case CMD_COLLABO_ROOM_EDIT:
        case CMD_COLLABO_MOVE_TO_SHARELAYER:
            return true;

        // Editing commands share one rule: they are inhibited when the document is read-only, when
        // the note controller is missing, or when the note is in jump-setting mode. The settings
        // commands add a template check below.
        case CMD_SET_NOTEMODE:
        case CMD_CAN_NOTEMODE_PEN:
        case CMD_CAN_NOTEMODE_ERASER:
        case CMD_CAN_NOTEMODE_SELECT:
        case CMD_CAN_NOTEMODE_TEXT:
        case CMD_DETAIL_WINDOW:
        case CMD_SHOW_WRIST_GUARD:

        case CMD_NEW_PAGE:
        case CMD_SELECTFORM_NEW_PAGE:
        case CMD_SELECTDOC_NEW_PAGE:
        case CMD_IMPORT_DOCUMENT:
        case CMD_IMPORT_PDF:
        case CMD_COPY_CURRENT_DOC:
        case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
        case CMD_PAGE_CUT:
        case CMD_PAGE_PASTE:
        case CMD_PAGE_DELETE:
        case CMD_PAGE_MOVE:
        case CMD_DELETE_JUMP:

        case CMD_MEMORY_LOCATION:
        case CMD_MOVE_JUMP:
        case CMD_PUTIN_PARTS:
        case CMD_PUTIN_SHAPE:
        case CMD_SELECT_PHOTOLIBRARY:
        case CMD_TAKE_A_PICTURE:
        case CMD_READ_WEBPAGE:

        case CMD_PAPER_SELECT:
        case CMD_APPLY_SHEETTEMPLATE:
        case CMD_PAPER_SETTING:
        case CMD_PAPER_SIZE_SETTING:
        case CMD_PAPER_BACK_SETTING:
        case CMD_COVER_SELECT_AND_INSERT:
        case CMD_PDF_LOCATION:

        case CMD_DOCUMENT_SETTING:
        case CMD_DOCUMENT_SETTING2:
        case CMD_NOTETEMPLATE_SETTING:

        case CMD_VC_START_RECORDING:
        case CMD_VC_ADD_INDEX:

        case CMD_SCHOOL_PAGETYPE_NORMAL:
        case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
        case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
        case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:

        case CMD_ADD_TEXTUNIT_FOR_LABEL:

        case CMD_SCHOOL_PERSONAL_MODE:
        case CMD_SCHOOL_HIDE_STUDENT_NAME:
        case CMD_SCHOOL_SHOW_STUDENT_NAME:

        case CMD_VIDEO_SELECT_PHOTOLIBRARY:
        case CMD_VIDEO_TAKE_A_VIDEO:
        case CMD_VIDEO_ADD_FROM_MEDIASERVER:

        case CMD_QR_CODE_READER:
        {
            // When the QR reader feature is unavailable, the reader is disabled before any
            // read-only check.
            if (NtCommand.CMD_QR_CODE_READER == command
                && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUseQRCodeReader)) {
                bResult = true;
                break;
            }
            boolean isInhibited = true;
            NtNoteController noteController = getMainSheet();
            // Starts inhibited; only a writable document with a controller can reach false.
            if (!_documentEditor.isReadOnly() && noteController != null) {
                isInhibited = false;
                NtNoteController.NoteMode noteMode = noteController.getCurrentNoteMode();
                if (noteMode == NtNoteController.NoteMode.JUMP_SETTING) {
                    isInhibited = true;
                }

                // Settings commands also depend on the document's storage metadata, looked up
                // through the drive's document manager.
                if (NtCommand.CMD_DOCUMENT_SETTING == command
                    || NtCommand.CMD_DOCUMENT_SETTING2 == command
                    || NtCommand.CMD_NOTETEMPLATE_SETTING == command) {

                    DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(getDriveID());
                    String documentId = getDocumentEditor().getDocumentID();
                    DvmDocumentMetaDataBean metaDataBean = dm.getDocumentInfo(documentId);

                    // The template-settings command needs a template document. The other two
                    // settings commands are blocked for a template that is not in the trash. So an
                    // untrashed template allows only template settings, and a normal document
                    // allows only the other two.
                    if (NtCommand.CMD_NOTETEMPLATE_SETTING == command) {
                        if (metaDataBean == null || !metaDataBean.isTemplate()) {
                            isInhibited = true;
                        }
                    } else {
                        if (metaDataBean != null && metaDataBean.isTemplate() && !metaDataBean.isTrashed()) {
                            isInhibited = true;
                        }
                    }
                }
            }
            bResult = isInhibited;
            break;
        }
        // Flip units only need a writable document and a controller; unlike the group above,
        // jump-setting mode does not block them.
        case CMD_FLIP_UNIT_ADD:
        {
            NtNoteController noteController = getMainSheet();
            // Double negation: the result is true unless the document is writable and a controller
            // exists.
            bResult = !(!_documentEditor.isReadOnly() && noteController != null);
            break;
        }

        case CMD_IMPORT_AUDIO:
        case CMD_SOUND_UNIT_ADD:
        case CMD_SOUND_UNIT_ADD_FROM_FILE:
        {
            // When the voice-unavailable feature is on, audio commands are blocked outright.
            // Otherwise the same read-only and jump-setting rule as above decides.
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                bResult = true;
            }
            else {
                boolean isInhibited = true;
                NtNoteController noteController = getMainSheet();
                if (!_documentEditor.isReadOnly() && noteController != null) {
                    isInhibited = false;
                    NtNoteController.NoteMode noteMode = noteController.getCurrentNoteMode();
                    if (noteMode == NtNoteController.NoteMode.JUMP_SETTING) {
                        isInhibited = true;
                    }
                    if (NtCommand.CMD_DOCUMENT_SETTING == command
                        || NtCommand.CMD_DOCUMENT_SETTING2 == command
                        || NtCommand.CMD_NOTETEMPLATE_SETTING == command) {

                        DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(getDriveID());
                        String documentId = getDocumentEditor().getDocumentID();
                        DvmDocumentMetaDataBean metaDataBean = dm.getDocumentInfo(documentId);

                        if (NtCommand.CMD_NOTETEMPLATE_SETTING == command) {
                            if (metaDataBean == null || !metaDataBean.isTemplate()) {
                                isInhibited = true;
                            }
                        } else {
                            if (metaDataBean != null && metaDataBean.isTemplate() && !metaDataBean.isTrashed()) {
                                isInhibited = true;
                            }
                        }
                    }
                }
                bResult = isInhibited;
            }
            break;
        }

        // Commands not listed start out allowed and are left to the later layers.
        default:
            bResult = false;
            break;
        }


        // Undo and redo are blocked in view mode, without a controller or model manager, or when
        // the model manager has nothing to undo or redo.
        if (!bResult) {
            NtNoteController mainSheet = getMainSheet();
            switch(command)   {
                case CMD_UNDO:
                    bResult = mainSheet == null
                        || mainSheet.getEditMode() == EditMode.VIEWMODE
                        || _modelManager == null || !_modelManager.canUndo();
                    break;
                case CMD_REDO:
                    bResult = mainSheet == null
                        || mainSheet.getEditMode() == EditMode.VIEWMODE
                        || _modelManager == null || !_modelManager.canRedo();
                    break;
                default:
                    break;
            }
        }

        // Collabo notes and normal notes have separate special rule sets, and only one of them
        // runs for a given document.
        if( !bResult ) {
            if( isCollabo() ) {
                bResult = processInhibitCommandForCollaboSpecial(command);
            } else {
                bResult = processInhibitCommandForAntiCollaboSpecial(command);
            }
        }

        // The note controller has the last word, but it can only add an inhibition.
        if( !bResult ) {
            NtNoteController m_controller = getMainSheet();
            if( m_controller != null ) {
                bResult = m_controller.processInhibitCommand(command);
            }
        }

        return bResult;
    }


    /**
     * Returns the application context rather than an activity, so it does not depend on which
     * editor activity is showing.
     */
    @Override
    public Context getAndroidContext() {
        return CmUtils.getApplicationContext();
    }

    public boolean isCollabo() {
        return m_isCollabo;
    }

    /**
     * Checks the model against the current format and converts it in place when needed. After
     * NeedConvert, the conversion must end as Compatible, or AP0023 is thrown. CantRead throws
     * AP0091 for an invalid company id and AP0015 otherwise. Any other result is returned
     * unchanged, so callers learn of failure only through the exception.
     */
    private static ModelCompatibilityResultWrapper checkAndConvertModelVersion(
        IModelManager modelManager) {
        ModelCompatibility mc = NtFactoryMaps.createModelCompatibility();
        ModelTraverser trav = NtFactoryMaps.createModelCompatibilityTraverser();

        ModelCompatibilityResultWrapper  result = mc.checkCompatibility(modelManager, trav);

        if (result.result == ModelCompatibility.Result.NeedConvert) {
            result = mc.convert(modelManager, trav);

            if (result.result != ModelCompatibility.Result.Compatible) {
                throw new CmException("AP0023", "converting version was failed.", NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
            }

        } else if (result.result == ModelCompatibility.Result.CantRead) {
            if (result.isInvalidCompanyId) {
                throw new CmException("AP0091", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.", NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue());
            } else {
                throw new CmException("AP0015", "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.", NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
            }
        }

        return result;
    }



    /**
     * Sets the document up for editing and must be called on a background thread. Order matters:
     * the password and version checks come before the controllers are created, and super.init
     * creates _rootController before the zoom and localInfo code reads it. The idle listener and
     * auto-save are enabled only after the state is saved. Throws CmException when password entry
     * is cancelled, when a protected note is restored, or when the model is incompatible.
     */
    public void init(NtDocumentEditor documentEditor,
                     IOwnerView ownerView,
                     NtEditorWindowController windowController,
                     SizeF displaySize,
                     EditOperation editOperation,
                     int currentPageNumber,
                     ControllerContext context) {

        // Raises the auto-save counter so idle saves cannot run on a half-built document; the
        // matching permitAutoSave comes at the very end of init.
        suppressAutoSave();

        _ownerView = (INtOwnerView)ownerView;

        // Guard: init throws IllegalThreadStateException unless it runs on a task-manager
        // background thread.
        if (!CmTaskManager.getInstance().isBackgroundThread()) {
            CmLog.error("必ずサブスレッドからコールしてください。そうしないとデッドロックします。");
            throw new IllegalThreadStateException("NtDocument#init(): please call from sub-thread.");
        }
        _windowController = windowController;

        _documentEditor = documentEditor;
        // New and template-based operations mark the document as coming from a template. The flag
        // seeds the use-system-text-settings option once and is reset later in init.
        if (editOperation == EditOperation.New
            || editOperation == EditOperation.Template
            || editOperation == EditOperation.FirstNew
            || editOperation == EditOperation.TemplateForBlankPaper
            || editOperation == EditOperation.ImportAudioNew) {
            _fromTemplate = true;
        }
        IModelManager modelManager = documentEditor.getModelManager();
        // Only this exact mimeType makes the note collabo; a missing or different mimeType leaves
        // it a normal note.
        String mimeType = CmUtils.as(_documentEditor.metaDataForKey("mimeType"), String.class);
        if (mimeType != null) {
            if ("application/vnd.zenvitec.model.atshare".equals(mimeType)) {
                m_isCollabo =true;
            }
        }

        ScSchoolManager.sharedInstance().updateSchoolUserLicense();
        // The collabo mode bar is opened on the UI thread for every document, collabo or not.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                _windowController.openCollaboModeBar();
            }
        });

        INtEditor mainController = windowController.getEditorDelegate();
        EditorActivity editorActivity = null;
        if (mainController != null) {
            editorActivity = (EditorActivity)mainController.getActivity();
        }

        // Collabo notes hide the edit area and get a direction manager, which the tag manager uses
        // further down; normal notes show the edit area.
        if (isCollabo()) {
            if (editorActivity != null) {
                editorActivity.setEditAreaVisibility(false);
            }
            m_directionManager = new NsDirectionManager(this);

            NsCollaboCommand.onCollaboDocumentOpening(documentEditor);
            ScSchoolCommand.onCollaboDocumentOpening(documentEditor);
        } else {
            if (editorActivity != null) {
                editorActivity.setEditAreaVisibility(true);
            }
            NsCollaboCommand.onNormalDocumentOpening(documentEditor);
            ScSchoolCommand.onNormalDocumentOpening(documentEditor);
        }

        // The root model's password property holds a hash, and its presence is what marks the note
        // as protected.
        Object password = modelManager.getRootModel().getPropertyAsObject("password");
        if (password != null && password instanceof String) {
            String passwordHash = (String) password;
            // An encryptor that the editor already holds is moved here and removed from the
            // editor, so the user is not prompted again.
            _encryptor = documentEditor.getEncryptor();
            if (_encryptor != null) {
                documentEditor.setEncryptor(null);
            } else {
                // Restoring a protected note never prompts: the user is told, and the open is
                // aborted with an exception.
                if (editOperation == EditOperation.Restore) {
                    CmUtils.modalConfirmDialog(_ownerView.getEditor().getActivity(), R.string.Msg_ProtectedNoteHasBeenSaved, 0);
                    throw new CmException("AP0065", "password authentication is omitted.", NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                }
                try {
                    // Prompts for the password and checks it against the stored hash; a null
                    // result means the user cancelled.
                    _encryptor = UiPasswordDialog.checkPassword(passwordHash);
                } catch (Exception ex) {
                    CmLog.error(ex, "NtDocument.init");
                    throw new CmException("fatal error during password checking.", ex);
                }
                if (_encryptor == null) {
                    throw new CmException("AP0029", "password authentication is canceled.", NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                }
            }
        }

        // Only the exceptions matter here; the returned result is not used.
        checkAndConvertModelVersion(modelManager);

        // A negative page number keeps the stored current page. Pages are counted by walking the
        // root's children, and an out-of-range index is ignored: with 3 pages, a currentPageNumber
        // of 5 leaves currentPage unchanged.
        if (currentPageNumber >= 0) {
            IModel rootModel = modelManager.getRootModel();
            IModel pageModel  = rootModel.getFirstChild();
            int numberOfPages = 0;
            while (pageModel != null) {
            	numberOfPages++;
            	pageModel = pageModel.getNextSibling();
            }
            if (currentPageNumber < numberOfPages) {
                rootModel.setProperty("currentPage", currentPageNumber);
            }
        }

        // The recordings manager is built from the root model and the edit operation before the
        // controllers exist.
        _recordingsManager = VcRecordingsManager.create(modelManager.getRootModel(), editOperation);


        ControllerFactory controllerFactory = NtFactoryMaps.createControllerFactory();
        SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();

        IModel rootModel = modelManager.getRootModel();
        String docID = documentEditor.getDocumentID();
        // The tag manager is bound to the root model and the document id. For collabo notes it is
        // made directable through the direction manager created above, which is why that manager
        // must exist first.
        docTagManager = CtFactory.instance().createDocTagManager(rootModel, docID);
        if (this.isCollabo()) {
            docTagManager.makeDirectable(this.getDirectionManager(), "TagManagerHandler");
        }

        // Creates the controller tree, including _rootController, from the factories built above;
        // everything below that touches _rootController depends on this call.
        super.init(ownerView, modelManager, controllerFactory, settingsFactory, displaySize, context);
        VfVideoFileManager.getInstance().attachDocument(this, rootModel);

        // Screen sizes are normalised to a short and a long side, so a rotation alone does not
        // look like a device change: 1080x1920 and 1920x1080 both give short 1080 and long 1920.
        int screenShort, screenLong;
        if (displaySize.width > displaySize.height) {
            screenShort = (int)displaySize.height;
            screenLong = (int)displaySize.width;
        } else {
            screenShort = (int)displaySize.width;
            screenLong = (int)displaySize.height;
        }

        // Decides whether to delete the saved zoom so that the view starts from its default.
        boolean resetZoom = false;
        // For a reopened document, the zoom is reset when there is no update time, when the update
        // is more than three days old (259,200,000 ms), when the update time is in the future, or
        // when the saved localInfo came from another platform or screen size. Missing localInfo
        // keeps the zoom.
        if (editOperation == EditOperation.Edit || editOperation == EditOperation.FromHistory) {
            Date updateDate =this.getDocumentUpdateTime();
            if (updateDate == null) {
                resetZoom = true;
            } else {
                Date now = new Date();
                long duration = now.getTime() - updateDate.getTime();
                // A negative duration means the update time is later than now, for example after
                // the clock has moved back.
                if (duration > (1000 * 60 * 60 * 24 * 3) || duration < 0) {
                    resetZoom = true;
                } else {
                    Map<String, Object> localInfo = this._rootController.getModel().getPropertyAsDictionary("localInfo");
                    if (localInfo != null) {
                        if (!"android".equals(CmUtils.toString(localInfo.get("platform")))) {
                            resetZoom = true;
                        } else {
                            int oldScreenShort = CmUtils.toInt(localInfo.get("screenShort")).intValue();
                            int oldScreenLong = CmUtils.toInt(localInfo.get("screenLong")).intValue();
                            if (screenLong != oldScreenLong || screenShort != oldScreenShort) {
                                resetZoom = true;
                            }
                        }
                    }
               }
            }
        } else {
            // These copy-like operations always reset the zoom; other operations, such as New,
            // keep whatever zoom the model holds.
            if (   editOperation == EditOperation.Copy
                || editOperation == EditOperation.StartGuide
                || editOperation == EditOperation.Collaborize
                || editOperation == EditOperation.UncollaborizeForCollaborize
                || editOperation == EditOperation.DeliverCollaborize
                || editOperation == EditOperation.TemplateForBlankPaper
                || editOperation == EditOperation.CopyForBlankPaper) {
                resetZoom = true;
            }
        }
        if (resetZoom) {
                _rootController.getModel().deleteProperty("zoom");
        }

        // Records the current platform and screen sizes so that the next open can compare against
        // them.
        Map<String, Object> localInfo = new HashMap<String, Object>(3);
        localInfo.put("platform", "android");
        localInfo.put("screenShort", screenShort);
        localInfo.put("screenLong", screenLong);
        this._rootController.getModel().setProperty("localInfo", localInfo);

        // Adds the root controller to the owner view; this has to follow super.init, which creates
        // the controller.
        ownerView.addMainView(_rootController);

        bindToWindow();

        // The use-system-text setting is seeded from _fromTemplate only when the setting does not
        // exist yet. The flag is cleared right after, so it affects only this init.
        NtDocumentSettings settings = (NtDocumentSettings)getDocumentSettingsForType("MMJNtDocumentSettings");
        if (! settings.isExistUseSystemTextSettings()) {
            settings.setUseSystemTextSettings(_fromTemplate);
        }
        _fromTemplate = false;

        // Undo performers must be registered before the undo version check and any undo use;
        // destroy unregisters them.
        NtFactoryMaps.registerUndoPerformers(this, true);

        // Stored undo data with an incompatible version is cleared. When there was something to
        // undo, save-on-end is set first so that those edits are still written at close.
        if (!_modelManager.checkUndoVersion()) {

            CmLog.debug("checkUndoVersion returns false. clearing undos...");

            if (_modelManager.canUndo()) {
                setSaveOnEnd(_modelManager, true);
            }
            _modelManager.clearAllUndo();
        }

        settings.getTextUnitFontFamily();

        // The note controller finishes its own setup for the given operation once settings and
        // undo state are ready.
        getMainSheet().initSheet(editOperation);

        // Refreshes the undo/redo buttons, the voice navigation button, the title and the edit
        // mode from the now-initialised controllers.
        updateUndoRedoCommandState();

        updateVoiceNavigationButton();

        showDocumentTitle(this.getDocumentTitle());

        getWindowController().notifyEditModeChanged(getMainSheet().getEditMode());

        // Writes the changes made during init (current page, zoom removal, localInfo) to the state
        // data before auto-save is allowed.
        modelManager.ensureSavedToStateData(new ModelManagerSaveContext());

        // From here on onIdle is called, and with the counter lowered auto-save can proceed.
        CmTaskManager.getInstance().addOnIdleListener(this);
        permitAutoSave();

        if (isCollabo()) {
            NsCollaboCommand.onCollaboDocumentOpened(_documentEditor);
            ScSchoolCommand.onCollaboDocumentOpened();
        } else {
            NsCollaboCommand.onNormalDocumentOpened(_documentEditor);
        }
    }

    /**
     * Returns the stored hash, not a clear-text password.
     */
    public String getPassword() {
        return getPasswordHash(this.getMainSheet().getModelManager());
    }
    public static String getPasswordHash(IModelManager modelMgr) {
        return modelMgr.getRootModel().getPropertyAsString("password");
    }

    /**
     * The hash goes into the model; the clear password only builds a new encryptor, which later
     * exports use.
     */
    public void setPassword(String password, String hash) {
        setPasswordHash(hash, getMainSheet().getModelManager());
        _encryptor = new PBE(password);
    }

    /**
     * Stores the given string as the root model's password property; setPassword passes the hash
     * here.
     */
    public static void setPasswordHash(String password, IModelManager modelMgr) {
        modelMgr.getRootModel().setProperty("password", password);
    }

    /**
     * Removes the hash from the model and drops the encryptor, so later exports are not encrypted
     * with it.
     */
    public void clearPassword() {
        getMainSheet().getModelManager().getRootModel().deleteProperty("password");
        _encryptor = null;
    }

    public PBE getEncryptor() {
        return _encryptor;
    }

    /**
     * Tears the document down: it stops idle handling, unregisters undo performers, saves, closes
     * the tag manager and destroys the controllers. The finally block clears references, destroys
     * the recordings manager and closes the document editor unless dontCloseDocumentEditor is set.
     * Save and close failures are logged or shown in a dialog, never thrown.
     */
    public void destroy(DiscardOption discardOption, boolean dontCloseDocumentEditor) {

        boolean needsSave = false;

        try {
            // Idle callbacks stop first so that no auto-save runs during teardown.
            CmTaskManager.getInstance().removeOnIdleListener(this);

            NtSystemSettings.getInstance().cleanup(new ModelManagerCleanupContext());

            if (_modelManager != null) {
                NtFactoryMaps.registerUndoPerformers(this, false);
            }
            if (_documentEditor != null && _modelManager != null) {
                // Saving is needed only for writable documents, and only when the caller refuses
                // to discard (No) or chooses Auto while there are undo entries or the save-on-end
                // flag is set. For example, Auto with an empty undo stack and no flag gives false,
                // so closeDocument is told not to save.
                needsSave = !_documentEditor.isReadOnly()
                    && (NtEditorWindowController.DiscardOption.No == discardOption
                        || (NtEditorWindowController.DiscardOption.Auto == discardOption
                            && (_modelManager.canUndo() || isSaveOnEnd())));

                if (needsSave) {
                    // The thumbnail is refreshed only when the document will be saved.
                    updateCurrentPageThumbnail();

                }
            }
            // Models are saved whatever needsSave says; failures are logged so that teardown
            // continues.
            try {
                this.saveModels();
            } catch(Throwable ex) {
                CmLog.error(ex, "NtDocument.destroy saveModels error");


            } finally {
                // The tag manager is made non-directable before it is closed, while the direction
                // manager still exists; that manager is disposed further down.
                if (this.isCollabo()) {
                    if (docTagManager != null) {
                        docTagManager.unmakeDirectable();
                    }
                }
                if (docTagManager != null) {
                    docTagManager.close();
                    docTagManager = null;
                }
            }

            if (this.isCollabo()) {
                NsCollaboCommand.onCollaboDocumentClosed();
                ScSchoolCommand.onCollaboDocumentClosed();
            }

            // Controllers get a pre-destroy call with a context marked closed, and the same
            // context is reused for destroyController.
            ControllerContext controllerContext = null;
            if (_rootController != null) {
                controllerContext = createControllerContext(null);
                controllerContext.setClosed(true);
                _rootController.preDestroyController(controllerContext);
            }

            // The direction manager is disposed between pre-destroy and destroy of the controller
            // tree.
            if (this.isCollabo()) {
                if (this.m_directionManager != null) {
                    this.m_directionManager.dispose();
                    this.m_directionManager = null;
                }
            }

            if (_rootController != null) {
                _rootController.destroyController(controllerContext);
                _rootController = null;
            }
            VfVideoFileManager.getInstance().detachDocument(this);
        } finally {
            CmLog.debug("MMJNtDocument#destroy: doSave = " + needsSave);

            // Keeps the editor in a local because the field is cleared before closeDocument runs.
            final NtDocumentEditor currentDocEditor = _documentEditor;
            _documentEditor = null;

            _windowController = null;
            // Any edit context still open is dropped without committing its undo data.
            _currentEditContext = null;
            _editContextExtraInfoStack = null;

            // Failures in the base teardown are logged so that the recordings manager and the
            // editor still get closed.
            try {
                super.destroy();
            } catch (Throwable th) {
                CmLog.error(th, "failed to destroy controller trees.");
            }


            if (_recordingsManager != null) {
                _recordingsManager.destroy();
                _recordingsManager = null;
            }

            // closeDocument receives needsSave; a false result posts a save-error dialog to the UI
            // thread. getEditorDelegate still works here because _ownerView is not cleared.
            if (!dontCloseDocumentEditor && !CabinetUtils.closeDocument(currentDocEditor, needsSave)) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        INtEditor editor = getEditorDelegate();
                        CmUtils.confirmDialog(editor.getActivity(), R.string.Msg_Error_Save_Note, R.string.Msg_Error_Save_Note_Title, null);
                    }
                });
            }

        }
    }

    /**
     * Closes the document editor as well, as the full destroy does when dontCloseDocumentEditor is
     * false.
     */
    public void destroy(DiscardOption discardOption) {
        destroy(discardOption, false);
    }


    /**
     * Asking a normal note for the collabo share settings only logs an error; the base lookup
     * still runs and returns its result.
     */
    public ISettings getDocumentSettingsForType(String kind) {
        if ("MMJNsShareSettings".equals(kind)) {
            if (!this.isCollabo()) {
                CmLog.error("Access to collabo settings on normal note.");
            }
        }

        return super.getDocumentSettingsForType(kind);
    }


    /**
     * Runs the save through a runnable posted to the UI thread. When the note controller exists,
     * the base save is wrapped in its before and after hooks. Exceptions are logged, not thrown,
     * so callers cannot see a failed save.
     */
    public void saveModels() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {

                    NtNoteController controller = getMainSheet();
                    if (controller != null) {
			            controller.onStateDataSaving();
                        NtDocument.super.saveModels();
                        controller.onStateDataSaved();
                    } else {
                        NtDocument.super.saveModels();
                    }

                } catch(Exception ex) {
                    CmLog.error(ex, 	"NtDocument.saveModels");
                }
            }
        });
    }



    /**
     * Counts the reasons to skip auto-save; while it is above zero, _autoSave returns at once.
     * _autoSave also raises it for its own run, so a concurrent or nested call is skipped.
     */
    private int _suppressAutoSave = 0;
    /**
     * Saves the models, and then the system settings, unless suppressed; hasThumbnail first
     * refreshes the current page thumbnail. The check and the increment happen together under the
     * lock, so two threads cannot both pass. The finally block lowers the count even when saving
     * throws.
     */
    private void _autoSave(boolean hasThumbnail) {
        synchronized (this) {
            if (_suppressAutoSave > 0) {
                return;
            }
            _suppressAutoSave++;
        }

        try {
            if (hasThumbnail) {
                NtPageController currentPage = getMainSheet().getCurrentPage();
                if (currentPage != null) {
                    currentPage.updateThumbnail(false);
                }
            }
            saveModels();


            NtSystemSettings settings = NtSystemSettings.getInstance();
            if (settings != null) {
                settings.ensureSaved(new ModelManagerSaveContext());
            }

        } finally {
            synchronized(this) {
                _suppressAutoSave--;
            }
        }
    }

    /**
     * Each call must be matched by one permitAutoSave: after two suppress calls, two permits are
     * needed before idle saving resumes.
     */
    public void suppressAutoSave() {
        synchronized(this) {
            _suppressAutoSave++;
        }
    }

    public void permitAutoSave() {
        synchronized(this) {
            _suppressAutoSave--;
        }
    }

    /**
     * Delays the decrement by the given milliseconds through a background task; zero or a negative
     * delay lowers the counter at once.
     */
    public void permitAutoSave(int delayMilliseconds) {
        if (delayMilliseconds > 0) {
            CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    permitAutoSave();
                }
            }, delayMilliseconds, null);
        } else{
            permitAutoSave();
        }
    }


    /**
     * Called by the task manager while this document is registered. It lets recordings use the
     * idle time, runs the cabinet sync hook, then auto-saves with a thumbnail refresh.
     */
    public void onIdle() {

        getMainSheet().getRecordingsController().onIdle(this);

        CabinetSyncOnIdle.getInstance().doSyncOnIdle();

        _autoSave(true);
    }


    /**
     * Saves without a thumbnail refresh when the app is suspended. When the task manager is busy,
     * the save is handed to a background task that posts it to the UI thread and there also resets
     * any in-progress drawing. Otherwise it saves right away.
     */
    public void onSuspend() {


        final CmTaskManager tm = CmTaskManager.getInstance();
        if(tm.isBusy()){
            tm.ensureRunOnBackground(new Runnable() {

                @Override
                public void run() {
                    tm.safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                           _autoSave(false);
                            tm.touch();

                            final NtEditorWindowController windowController = NtEditorWindowController.getInstance();
                            if(windowController != null){
                                windowController.resetUserDrawing();
                            }
                        }
                    });
                }
            }, null, null);
        }else{
           _autoSave(false);
           tm.touch();
        }
    }



    /**
     * Refreshes the current page's thumbnail, passing false as _autoSave does.
     */
    public void updateCurrentPageThumbnail() {
        NtPageController currentPage = getMainSheet().getCurrentPage();
        currentPage.updateThumbnail(false);
    }


    /**
     * Sets the undo and redo buttons from the model manager's history; view mode disables both.
     * Without a model manager, controller or command manager, the buttons are left as they are.
     */
    public void updateUndoRedoCommandState() {
        if (_modelManager == null) {
            return;
        }
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet == null) {
            return;
        }
        NtCommandManager commandManager = getCommandManager();
        if (commandManager == null) {
            return;
        }
        boolean isViewMode = (mainSheet.getEditMode() == EditMode.VIEWMODE);
        boolean shouldActiveUndo = !isViewMode && _modelManager != null && _modelManager.canUndo();
        boolean shouldActiveRedo = !isViewMode && _modelManager != null && _modelManager.canRedo();
        commandManager.enableCommand(NtCommand.CMD_UNDO, (shouldActiveUndo) ? Grayout.AUTO : Grayout.DISABLE);
        commandManager.enableCommand(NtCommand.CMD_REDO, (shouldActiveRedo) ? Grayout.AUTO : Grayout.DISABLE);
    }

    /**
     * Deselects the voice navigation command on the UI thread, so the button starts in its off
     * state when a document opens.
     */
    public void updateVoiceNavigationButton() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                getCommandManager().selectCommand(NtCommand.CMD_VC_NAVIGATION, false);
            }
        });
    }

    /**
     * Stores the save-on-end flag in the root's ?editstatus submodel; a missing submodel or any
     * other error is only logged.
     */
    public static void setSaveOnEnd(IModelManager modelManager, boolean flag) {
        try {
            IModel rootModel = modelManager.getRootModel();
            IModel editstatus = rootModel.getPropertyAsModel("?editstatus");
            editstatus.setProperty("isSaveOnEnd", flag);
        } catch (Exception ex) {
            CmLog.error(ex, "NtDocument.setSaveOnEnd");
        }
    }
    /**
     * Reads the flag back; it is false when ?editstatus is missing or reading fails.
     */
    public static boolean isSaveOnEnd(IModelManager modelManager) {
        boolean isSaveOnEnd = false;
        try {
            IModel rootModel = modelManager.getRootModel();
            IModel editstatus = rootModel.getPropertyAsModel("?editstatus");
            if (editstatus != null) {
                isSaveOnEnd = editstatus.getPropertyAsBool("isSaveOnEnd", false);
            }
        } catch (Exception ex) {
            CmLog.error(ex, "NtDocument.isSaveOnEnd");
        }
        return isSaveOnEnd;
    }
    public boolean isSaveOnEnd() {
        return isSaveOnEnd(_modelManager);
    }
    public void setSaveOnEnd(boolean flag) {
        setSaveOnEnd(_modelManager, flag);
    }

    /**
     * Does nothing once the window controller is cleared, for example after destroy.
     */
    private void showDocumentTitle(final String title) {
        if (_windowController != null) {
            _windowController.notifyTitleUpdated(title);
        }
    }

    /**
     * Works like init's undo clearing: when there is undo history, save-on-end is set so those
     * edits are still saved, then the history is cleared and the buttons are refreshed.
     */
    public void clearUndo() {
        IModelManager modelManager = getModelManager();
        if (modelManager.canUndo()) {
            setSaveOnEnd(true);
        }
        modelManager.clearAllUndo();
        updateUndoRedoCommandState();
    }

    /**
     * Metadata changes create no undo entries, so save-on-end is set to make sure they are written
     * at close. The window title and the media upload manager are told the new title.
     */
    public void setDocumentTitle(String title) {
        _documentEditor.setMetaData("title", title);
        setSaveOnEnd(true);

        showDocumentTitle(title);

        MediaUploadManager2.SharedInstance().notifyDocumentTitleChanged(_documentEditor, title);
    }

    public String getDocumentTitle() {
        return (String) _documentEditor.metaDataForKey("title");
    }

    /**
     * Trial mode always shows the trial title; an empty or missing title shows the no-title text.
     */
    public String getDocumentTitleForUi() {
        if (NtTrialManager.getInstance().isTrialMode()) {
            return CmUtils.loadString(R.string.Trial_Document_Title);
        }
        String title = getDocumentTitle();
        if (title == null || title.length() == 0) {
            return CmUtils.loadString(R.string.Cabinet_NoTitle);
        }
        return title;
    }

    /**
     * Reads the template metadata flag; isTemplate changes also set save-on-end so they are
     * written at close.
     */
    public boolean getDocumentTemplate() {
        return CmUtils.toBool(_documentEditor.metaDataForKey("template"));
    }
    public void setDocumentTemplate(boolean isTemplate) {
        _documentEditor.setMetaData("template", isTemplate);
        setSaveOnEnd(true);
    }

    /**
     * The create and update metadata hold Unix timestamps that are converted to Date; the update
     * time drives init's zoom reset.
     */
    public Date getDocumentCreateTime() {
        return TimeUtils.unixtime2datetime(CmUtils.toDouble(_documentEditor.metaDataForKey("create")));
    }
    public String getDocumentCreate() {
        return TimeUtils.getDateTimeText(getDocumentCreateTime());
    }
    public Date getDocumentUpdateTime() {
        return TimeUtils.unixtime2datetime(CmUtils.toDouble(_documentEditor.metaDataForKey("update")));
    }
    public String getDocumentUpdate() {
        return TimeUtils.getDateTimeText(getDocumentUpdateTime());
    }

    /**
     * Unchecked cast of the tags metadata; setDocumentTags stores the list as given and sets
     * save-on-end.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getDocumentTags() {
        return (List<Object>) _documentEditor.metaDataForKey("tags");
    }
    public void setDocumentTags(List<Object> tags) {
        _documentEditor.setMetaData("tags", tags);
        setSaveOnEnd(true);
    }

    public boolean isReadOnly() {
        return _documentEditor.isReadOnly();
    }


    /**
     * One edit context is shared by nested beginEdit and endEdit pairs; the stack keeps the outer
     * extra info for each nested beginEdit.
     */
    private EditContext _currentEditContext = null;
    private Stack<Object> _editContextExtraInfoStack = null;

    /**
     * Nested calls reuse one EditContext: the first call creates it, and each later call pushes
     * the current extra info and replaces it. For example, beginEdit(A) followed by beginEdit(B)
     * leaves extra info B, with A on the stack.
     */
    public EditContext beginEdit(Object extraInfo) {
        if (_currentEditContext == null) {
            _currentEditContext = new EditContext();
        } else {
            if (_editContextExtraInfoStack == null) {
                _editContextExtraInfoStack = new Stack<Object>();
            }
            _editContextExtraInfoStack.push(_currentEditContext.getExtraInfo());
        }
        _currentEditContext.setExtraInfo(extraInfo);
        return _currentEditContext;
    }

    /**
     * Inner calls only pop and restore the outer extra info. The outermost call (empty stack)
     * commits the context's undo data to the model manager, refreshes undo/redo, destroys the
     * context and resets the state. In the example above, the first endEdit restores A and the
     * second commits. Every beginEdit needs exactly one endEdit.
     */
    public void endEdit(EditContext editContext) {
        if (_editContextExtraInfoStack != null && _editContextExtraInfoStack.size() > 0) {
            Object extraInfo = _editContextExtraInfoStack.pop();
            editContext.setExtraInfo(extraInfo);
            return;
        }

        IModel undoData = editContext.detachUndo();
        if (undoData != null) {
            _modelManager.addUndo(undoData);
            updateUndoRedoCommandState();
        }
        editContext.destroy();
        _editContextExtraInfoStack = null;
        _currentEditContext = null;
    }


    /**
     * PDF creation is refused only when the document has a front cover, the
     * no-front-cover-on-printing setting is on and there are fewer than two pages. A cover with
     * one page gives false; two pages give true.
     */
    public boolean canCreatePdf() {

        NtDocumentSettings docSettings = (NtDocumentSettings)getDocumentSettingsForType("MMJNtDocumentSettings");

        boolean hasCover = docSettings.hasFrontCover();
        boolean hasFrontCoverOnPrinting = docSettings.getNoFrontCoverOnPrinting();
        int pageCount = getMainSheet().getNumberOfPages();
        if (hasCover && hasFrontCoverOnPrinting      && pageCount < 2           ) return false;
        return true;
    }

    /**
     * Collects the attachment tickets reachable from the pages, skipping layers that the filter
     * rejects. Private layers are dropped when dropPrivateLayer is set, unless their id ends with
     * keptPrivateLayerSuffix. The school-layer rules apply only with dropForSchoolLayer and use
     * the visibility data in schoolLayerInfo. Layers of any other type are kept.
     */
    public static HashSet<String> attachmentTicketsForExportingAsHayabusadoc(IModel rootModel,
                                                                             final boolean dropPrivateLayer,
                                                                             final String keptPrivateLayerSuffix,
                                                                             final boolean dropForSchoolLayer,
                                                                             Map<String, Object> schoolLayerInfo) {
        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser();

        boolean commonLayerVisible = false;
        Map<?, ?> personalSuffixDic = null;
        Map<?, ?> teacherPersonalSuffixDic = null;
        // When schoolLayerInfo is null, the common layer counts as hidden and no personal suffixes
        // exist, so with dropForSchoolLayer every common, personal and teacher personal layer is
        // dropped.
        if (schoolLayerInfo != null) {
            if (schoolLayerInfo.containsKey("visibleCommonLayer")) {
                commonLayerVisible = ((Boolean) NsCollaboUtils.GetValue(schoolLayerInfo, "visibleCommonLayer")).booleanValue();
            }
            personalSuffixDic = (Map<?, ?>) NsCollaboUtils.GetValue(schoolLayerInfo, "visiblePersonalLayerIdSuffixDic");
            teacherPersonalSuffixDic = (Map<?, ?>) NsCollaboUtils.GetValue(schoolLayerInfo, "visibleTeacherPersonalLayerIdSuffixDic");
        }
        // Copied into finals so that the anonymous filter can capture them.
        final boolean visibleCommonLayer = commonLayerVisible;
        final Map<?, ?> visiblePersonalLayerIdSuffixDic = personalSuffixDic;
        final Map<?, ?> visibleTeacherPersonalLayerIdSuffixDic = teacherPersonalSuffixDic;

        // Decides for each layer whether its attachments are exported.
        NtLayerFilterTraverseRouter.FilterProc filterProc = new NtLayerFilterTraverseRouter.FilterProc() {
            @Override
            public boolean perform(IModel pageModel, IModel layerModel) {
                // A layer without a layerType matches no branch and is kept.
                String layerType = layerModel.getPropertyAsString("layerType");
                if ("system:private".equals(layerType)) {
                    if (dropPrivateLayer) {
                        String layerId;
                        // With a null suffix, every private layer is dropped when dropPrivateLayer
                        // is set.
                        boolean kept = keptPrivateLayerSuffix != null
                            && (layerId = layerModel.getPropertyAsString("layerId")) != null
                            && layerId.endsWith(keptPrivateLayerSuffix);
                        if (!kept) {
                            return false;
                        }
                    }
                } else if ("system:common".equals(layerType)) {
                    if (dropForSchoolLayer && !visibleCommonLayer) {
                        return false;
                    }
                } else if ("system:personal_template".equals(layerType)) {
                    if (dropForSchoolLayer && !ScSchoolManager.sharedInstance().isTeacher()) {
                        return false;
                    }
                } else if ("system:personal".equals(layerType)) {
                    if (dropForSchoolLayer) {
                        boolean kept = false;
                        if (visiblePersonalLayerIdSuffixDic != null) {
                            // The page type, which defaults to the user setting or 1, picks the
                            // suffix; the int is boxed to an Integer key for the map lookup. For
                            // example, page type 2 keeps a personal layer only if the map has a
                            // suffix under 2 and the layer id ends with it.
                            int pageType = pageModel.getPropertyAsInt("forSchoolPageType",
                                NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1));
                            String suffix = (String) visiblePersonalLayerIdSuffixDic.get(pageType);
                            if (suffix != null) {
                                String layerId = layerModel.getPropertyAsString("layerId");
                                kept = layerId != null && layerId.endsWith(suffix);
                            }
                        }
                        if (!kept) {
                            return false;
                        }
                    }
                } else if ("system:teacher_personal".equals(layerType) && dropForSchoolLayer) {
                    boolean kept = false;
                    if (visibleTeacherPersonalLayerIdSuffixDic != null) {
                        String suffix = null;
                        if (visibleTeacherPersonalLayerIdSuffixDic.containsKey("visibleTeacherPersonalLayerId")) {
                            suffix = (String) visibleTeacherPersonalLayerIdSuffixDic.get("visibleTeacherPersonalLayerId");
                        }
                        if (suffix != null) {
                            String layerId = layerModel.getPropertyAsString("layerId");
                            kept = layerId != null && layerId.endsWith(suffix);
                        }
                    }
                    if (!kept) {
                        return false;
                    }
                }
                return true;
            }
        };
        // The router is installed at the $page level, so the filter decides per layer of each
        // page.
        traverser.installTraverseRouter(new NtLayerFilterTraverseRouter(filterProc), "$page");
        return AttachmentsManager.collectTicket(rootModel, traverser, NtFactoryMaps.createAttachmentsModelVisitor(), null);
    }


    /**
     * Prepares recordings before the archive export. Collabo exports always use SHARED, which
     * first requires a successful media upload; INCLUDED requires every recording to be
     * downloaded. Either failure appends an error message and returns false without exporting. A
     * non-null options map from the caller is filled in place.
     */
    public boolean exportAsHayabusadoc(Map<String, Object> options,
                                       IModelManager modelManager,
                                       boolean needConvert,
                                       File hayabusadocFile,
                                       Map<String, String> psnMushroom,
                                       StringBuffer message,
                                       PBE encryptor,
                                       INtProgressUI progressUI,
                                       final boolean isForCollabo,
                                       final boolean dropPrivateLayer,
                                       VcConvOption included_recordings,
                                       final Map<String, Object> outputTargetSchoolLayerInfo) {

        Map<String, Object> newOptions = options;
        if(newOptions == null){
            newOptions = new HashMap<String, Object>();
        }
        if(outputTargetSchoolLayerInfo != null){
            newOptions.put("schoolLayerInfo", outputTargetSchoolLayerInfo);
        }
        {
            // isForCollabo overrides the caller's recordings choice.
            final VcConvOption recordings = isForCollabo ? VcConvOption.SHARED : included_recordings;
            newOptions.put("included-recordings", recordings);

            if (recordings == VcConvOption.SHARED) {
                final boolean isPreviousOpt = true;
                if (!MediaUploadManager2.SharedInstance().uploadFiles(isPreviousOpt)) {
                    if (message != null) {
                        final String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2);
                        message.append(msg);
                    }
                    return false;
                }
            } else if (recordings == VcConvOption.INCLUDED) {
                // The status starts as success and the download call reports any failure into it.
                VC_DOWNLOAD_STATUS result = new VC_DOWNLOAD_STATUS(VC_DOWNLOAD_SUCCESS);
                _recordingsManager.downloadAllRecordingsIfNeeded(result);

                if (result._status != VC_DOWNLOAD_SUCCESS) {
                    if (message != null) {
                        String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2);
                        message.append(msg);
                    }
                    return false;
                }
            }

        }
        // Hands the prepared options to the static export, which adds the common options and
        // writes the file.
        return exportAsHayabusadoc(newOptions, modelManager, needConvert, hayabusadocFile, psnMushroom, message,
                                    encryptor, progressUI, isForCollabo, dropPrivateLayer);
    }

    /**
     * Builds the final options and writes the model as a zipped archive: AtCollabo for collabo
     * exports, Hayabusadoc otherwise. message is cleared first and receives one error text on any
     * failure; the return value reports success.
     */
    public static boolean exportAsHayabusadoc(Map<String, Object> options,
                                       IModelManager modelManager,
                                       boolean needConvert,
                                       File hayabusadocFile,
                                       Map<String, String> psnMushroom,
                                       StringBuffer message,
                                       PBE encryptor,
                                       INtProgressUI progressUI,
                                       final boolean isForCollabo,
                                       final boolean dropPrivateLayer) {
        Map<String, Object> newOptions = options;
        // Only a missing options map gets a default recordings option, chosen by whether sync is
        // in use; a given map keeps whatever it holds.
        if(newOptions == null){
        	newOptions = new HashMap<String, Object>();
            VcConvOption recordings = (CabinetUserUtils.isUseSync()) ? VcConvOption.SHARED : VcConvOption.INCLUDED;
            newOptions.put("included-recordings", recordings);
        }
        newOptions.put("dropPrivateLayer", dropPrivateLayer);

        {
            final String appVersion = CmUtils.getProductVersion();
            final String appName = CmUtils.loadString(com.zenvitec.video.R.string.app_name);

            // Generator details name the app and its version in the archive.
            HashMap<String, String> generatorCreator = new HashMap<String, String>();
            generatorCreator.put("name", appName + " " + appVersion);
            generatorCreator.put("product", "Android-Share-G-ClassRoom");
            generatorCreator.put("version", appVersion);

            newOptions.put("generator", generatorCreator);
        }

        if (psnMushroom != null) {
            newOptions.put("PoisonousMushroom", psnMushroom);
        }

        if (message != null) {
            // Earlier message content is discarded so that the buffer reflects only this export.
            message.delete(0, message.length());
        }

        // needConvert first converts the model to the current version; any throwable aborts the
        // export with false.
        if(needConvert) {
            try {
                checkAndConvertModelVersion(modelManager);
            } catch (Throwable ex) {
                CmLog.error(ex, "exportAsHayabusadoc/checkAndConvertModelVersion");
                if (message != null) {
                    String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2);
                    message.append(msg);
                }
                return false;
            }
        }

        CvResult.Export result = CvZippedXMLConvertUtils.exportModelManager(
            modelManager, hayabusadocFile, (isForCollabo) ? CvZippedXMLKind.AtCollabo : CvZippedXMLKind.Hayabusadoc, newOptions, encryptor, progressUI
        );

        if (result == CvResult.Export.Success) {
            return true;
        } else {
            if (message != null) {
                String msg = CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2);
                message.append(msg);
            }
            CmLog.error("failed to export document: " + result.toString());
            return false;
        }

    }

    /**
     * Exports this open document. It refreshes the thumbnail, saves, and when there are unsaved
     * changes stamps overwriteUpdateDate with the current time. forceAtdoc makes a collabo note
     * export as a normal archive, which also turns on the school-layer filtering of attachments.
     * It uses this document's encryptor and skips version conversion.
     */
    public boolean exportAsHayabusadoc(File hayabusadocFile,
                                       Map<String, String> psnMushroom,
                                       StringBuffer message,
                                       INtProgressUI progressUI,
                                       boolean dropPrivateLayer,
                                       boolean forceAtdoc,
                                       VcConvOption included_recordings,
                                       Map<String, Object> outputTargetSchoolLayerInfo) {
        updateCurrentPageThumbnail();
        saveModels();

        Map<String, Object> newOptions = new HashMap<String, Object>();
        if (_modelManager.canUndo() || isSaveOnEnd()) {
            newOptions.put("overwriteUpdateDate", TimeUtils.currentUnixTimestamp());
        }
        boolean isForCollabo = !forceAtdoc && isCollabo();
        newOptions.put("attachmentTickets",
            attachmentTicketsForExportingAsHayabusadoc(getModelManager().getRootModel(), dropPrivateLayer, null,
                !isForCollabo, outputTargetSchoolLayerInfo));
        return exportAsHayabusadoc(newOptions, _modelManager, false, hayabusadocFile, psnMushroom, message,
                                    _encryptor, progressUI, isForCollabo, dropPrivateLayer, included_recordings,
                                    outputTargetSchoolLayerInfo);
    }

    /**
     * Imports a state file into the default document manager's storage; returns the new document
     * id, or null when the file is null or the import fails.
     */
    public static String importStateFile(final File tempStateFile, ArrayList<Object> tags) {
        String newDocumentId = null;
        if (tempStateFile != null) {
            DvmDocumentManager currentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);

            ArrayList<Object> metaTags = tags;
            // Without tags, the current folder path becomes the tags when there is no current
            // drive, and an empty list is used otherwise; the folder list is copied into a new
            // Object list.
            if (metaTags == null) {
                if (DvmDriveManager.getInstance().getCurrentDrive() == null) {
                    List<String> curDirectoryWithUserDrive = DvmDriveManager.getInstance().getCurrentFolder();
                    ArrayList<Object> listCut = new ArrayList<Object>(curDirectoryWithUserDrive.size());
                    for (Object item : curDirectoryWithUserDrive) {
                        listCut.add(item);
                    }
                    metaTags = listCut;
                } else {
                    metaTags = new ArrayList<Object>();
                }
            }
            DvmDMResultWithDocId result = currentManager.importDocumentBinaryToStorage(
                    tempStateFile.getAbsolutePath(), null, metaTags, false);
            if (result.succeeded()) {
                newDocumentId = result.getDocumentId();
            }
        }
        return newDocumentId;
    }

    /**
     * Converts an archive into a temporary .state file and imports that as a document, returning
     * its id, or null. A .btshare extension selects the collabo archive kind. The temporary file
     * is deleted in every case, after its model manager is closed and after importDocumentBinary
     * has read it.
     */
    public static String importHayabusaDoc(File tempFile, INtProgressUI progress, ArrayList<Object> tags, Map<String, Object> optionsForConvert, boolean enablePoisnous, final boolean duplicateCheckRequired) throws Exception {
        CvZippedXMLKind archiveType = CvZippedXMLKind.Hayabusadoc;
        String ext = CmUtils.getExtension(tempFile.getName());
        if (ext != null && ".btshare".equals(ext)) {
            archiveType = CvZippedXMLKind.AtCollabo;
        }

        // For example, note.btshare becomes note.state in the temporary data directory.
        final String targetFileName = CmUtils.stripExtension(tempFile.getName()) + ".state";
        File tempDirectory = CmUtils.getTemporaryDataDirectory();
        File newStateFile = new File(tempDirectory, targetFileName);

        String logicalName = "$freenote";
        try {
            if (optionsForConvert == null) {
                optionsForConvert = new HashMap<String, Object>();
            }
            // Starts an empty map under uploadRequiredMedias; importDocumentBinary registers
            // whatever it holds once the document id exists.
            optionsForConvert.put("uploadRequiredMedias", new HashMap<String, Object>());
            final Map<String, Object> optionsCopy = optionsForConvert;
            // Runs on the imported root model. The archive's companyId must be non-empty and equal
            // to the signed-in user's company, or AP0092 is thrown. With duplicateCheckRequired,
            // an existing share note for the same company and room makes it store that note's id
            // in the options and throw AP0094.
            optionsForConvert.put("ProcessCollaboSettingsDelegate", new ICvProcessCollaboSettings() {
                @Override
                public void processCollaboSettings(IModel rootModel) {
                    String importCompanyUserId = rootModel.getPropertyAsString("companyId");
                    CsDCUserInfoSettings dcUserSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                    CsDCUserInfo userInfo =  dcUserSetting.getUserInfo();
                    final String myCompanyId = userInfo.companyId;
                    if (importCompanyUserId == null ||    importCompanyUserId.length() == 0   || !importCompanyUserId.equals(myCompanyId)) {
                        throw new CmException("AP0092", "invalid company ID", NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue());
                    }
                    if(duplicateCheckRequired){
                        String roomId = rootModel.getPropertyAsString("roomIdForBiz");
                        String existDocId =  DvmUtil.searchShareNote(myCompanyId, roomId);

                        if(existDocId != null){
                            optionsCopy.put("duplicatedCollaboNoteID", existDocId);
                            throw new CmException("AP0094", "share note is duplicated.", NtErrorCode.ERROR_IMPORT_COLLABO_NOTE_DUPLICATED.intValue());
                        }
                    }
                }
            });

            // A null manager ends the import with null; the outer finally still deletes the file.
            IModelManager modelMgrStateData = ModelManagerFactory.newModelManager(newStateFile, logicalName);
            if (modelMgrStateData == null) {
                return null;
            }
            try {
                CvResult.Import convStatus = CvZippedXMLConvertUtils.importArchivedDoc(tempFile, modelMgrStateData, archiveType, optionsForConvert, progress);
                if (convStatus == CvResult.Import.Success) {
                    if (enablePoisnous) {
                        Object data = optionsForConvert.get("PoisonousMushroom");
                        if (data != null && data instanceof Map) {
                            PmCentre.eat((Map)data);
                        }
                    }
                    // The converted model is flushed to the state file before the file is
                    // imported.
                    modelMgrStateData.ensureSavedToStateData(new ModelManagerSaveContext());
                    return importDocumentBinary(newStateFile, tags, optionsForConvert);
                }else{
                    // On failure, a converterErrorCode equal to the duplicate-note code returns
                    // the id stored by the delegate, after fetching that document's contents, so
                    // the caller gets the existing note's id instead of null.
                    final Object errCodePropObj = optionsForConvert.get("converterErrorCode");
                    if(errCodePropObj != null
                        && CmUtils.toInt(errCodePropObj).intValue() == NtErrorCode.ERROR_IMPORT_COLLABO_NOTE_DUPLICATED.intValue()){
                        final String duplicatedCollaboDocId = (String)optionsForConvert.get("duplicatedCollaboNoteID");
                        DvmUtil.getDocumentContents(null, duplicatedCollaboDocId);

                        return duplicatedCollaboDocId;
                    }
                    return null;
                }
            } finally {
                // Closed before the outer finally deletes the file.
                modelMgrStateData.close();
            }
        } finally {
            newStateFile.delete();
        }
    }

    /**
     * optionsForImportTemplate must not be null, since it is read unconditionally. A temporary
     * import keeps the document in memory only: it generates a new id, registers the editor under
     * it, then opens the state file, and the caller takes the editor back with
     * popTemporaryDocument. Otherwise the file goes to storage and the upload-required medias are
     * registered with the new id and title.
     */
    public static String importDocumentBinary(File statePath, ArrayList<Object> tags, Map<String, Object> optionsForImportTemplate) {
        boolean isTmpImport = CmUtils.toBool(optionsForImportTemplate.get(OPTKEY_TEMPORARY));

        DvmDriveManager driveManager = DvmDriveManager.getInstance();
        DvmDocumentManager dvmDocumentManager = driveManager.getDvmDocumentManager(null);


        if (isTmpImport) {
            String newDocID = dvmDocumentManager.generateDocumentId();
            NtDocumentEditor docEditor = new NtDocumentEditor();
            // The editor is registered before it opens the state file, so the registry holds it
            // even if opening throws.
            pushTemporaryDocument(newDocID, docEditor);

            docEditor.openStateFile(newDocID, null, statePath, false );
            docEditor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());

            return newDocID;
        } else {
            ArrayList<Object> metaTags = tags;
            if (metaTags == null) {
                if (DvmDriveManager.getInstance().getCurrentDrive() == null) {
                    List<String> curDirectoryWithUserDrive = DvmDriveManager.getInstance().getCurrentFolder();
                    ArrayList<Object> listCut = new ArrayList<Object>(curDirectoryWithUserDrive.size());
                    for (Object item : curDirectoryWithUserDrive) {
                        listCut.add(item);
                    }
                    metaTags = listCut;
                } else {
                    metaTags = new ArrayList<Object>();
                }
            }
            DvmDMResultWithDocId result = dvmDocumentManager.importDocumentBinaryToStorage(statePath.getAbsolutePath(), null, metaTags, false);
            if (result.succeeded()) {
                String docID = result.getDocumentId();

                Map<String, Object> medias;
                // Medias are registered only when the options carry the key, using the title from
                // storage.
                if (optionsForImportTemplate.containsKey("uploadRequiredMedias")) {
                    medias = (Map<String, Object>) optionsForImportTemplate.get("uploadRequiredMedias");
                } else {
                    medias = null;
                }
                if (medias != null) {
                    DvmDocumentMetaDataBean dvmDocAttrs = dvmDocumentManager.getDocumentInfo(docID);
                    MediaUtil.registUploadRequiredMedias(medias, docID, dvmDocAttrs.getTitle());
                }

                return docID;
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the current selection as a rasterised image. Returns false without a controller, when
     * the current root unit cannot rasterise, or when rasterising or writing fails.
     */
    public boolean exportCurrentSelectionAsImage(File exportPath, float imageScale) {
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet == null) {
            return false;
        }
        DrUnUnitController drController = (DrUnUnitController) mainSheet.getCurrentRootUnitController();
        if (drController != null && drController.canRasterizeSelection()) {
            byte[] image = drController.rasterizeSelection(imageScale, true);
            if (image == null) {
                return false;
            } else {
                return CmUtils.saveBufferToFile(exportPath, image);
            }
        }
        return false;
    }

    /**
     * Only a collabo note whose collabo manager reports PRIVATE mode counts as private.
     */
    public boolean isPrivate() {
        if (!isCollabo()) {
            return false;
        }
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager == null) {
            return false;
        }
        return collaboManager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE;
    }

    /**
     * Teachers export their own snapshot and others the school snapshot, both told whether the
     * collabo note is in private mode. The bitmap is saved as JPEG at quality 100 and recycled
     * afterwards, so it cannot be reused.
     */
    public boolean exportPageAsImage(NtPageController targetPage, File exportPath, float imageScale) {
        Bitmap toWriteBitmap = null;
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            toWriteBitmap = targetPage.takeMySnapshotForSchool(imageScale, isPrivate());
        } else {
            toWriteBitmap = targetPage.takeSnapshotForSchool(imageScale, isPrivate());
        }

        boolean result = ImageUtils.saveBitmapToImageFile(
            toWriteBitmap, exportPath, Bitmap.CompressFormat.JPEG, 100);
        toWriteBitmap.recycle();

        return result;
    }

    /**
     * Returns false without a controller or a current page.
     */
    public boolean exportCurrentPageAsImage(File exportPath, float imageScale) {
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet == null) {
            return false;
        }
        NtPageController currPage = mainSheet.getCurrentPage();
        if (currPage == null) {
            return false;
        }

        return exportPageAsImage(currPage, exportPath, imageScale);
    }

    static public String getValidDocumentTitle(String title) {
        return getValidDocumentTitle(title, null);
    }
    /**
     * title must not be null. Removes the two characters in the reject string, inserting
     * replaceStr for each one when given, then cuts to MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH chars.
     * If the last kept char would be a high surrogate, the cut moves one earlier: a 70-char title
     * with a high surrogate at index 63 becomes 63 chars.
     */
    static public String getValidDocumentTitle(String title, String replaceStr) {
        StringBuilder validTitle = new StringBuilder();
        int length = title.length();
        for (int index = 0; index < length; index++) {
            char c = title.charAt(index);
            final String reverseReject = "/¥";
            if (!(reverseReject.indexOf(c) >= 0)) {
                validTitle.append(c);
            }else{
                if (replaceStr != null) {
                    validTitle.append(replaceStr);
                }
            }
        }

        int extendedMaxLength = MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH;
        final String title_ = validTitle.toString();
        String title_output = "";
        if (title_.length() > extendedMaxLength) {
            char lastOne = title_.charAt(extendedMaxLength - 1);
            if (!Character.isHighSurrogate(lastOne)) {
                title_output = title_.substring(0, extendedMaxLength);
            } else {
                title_output = title_.substring(0, extendedMaxLength - 1);
            }
        } else {
            title_output = title_;
        }

        return title_output;
    }

    /**
     * Builds a file-name-safe title. null counts as empty. Every surrogate char is dropped, so
     * characters outside the basic plane vanish, and the characters reserved in file names
     * (backslash, slash, *, ?, :, <, >, double quote, |, yen sign) are removed. An empty result, .
     * or .. is replaced by the current date string, as happens for a title made only of emoji.
     */
    static public String getDocumentTitleForFileName(String title) {
        StringBuilder validTitle = new StringBuilder();
        int length = title != null ? title.length() : 0;
        for (int index = 0; index < length; index++) {
            char c = title.charAt(index);
            if (Character.isLowSurrogate(c) || Character.isHighSurrogate(c)) {
                continue;
            }
            final String reverseReject = "\u00a5\\/*?:<>\"|";
            if(!(reverseReject.indexOf(c) >= 0)) {
                validTitle.append(c);
            }
        }

        String title_ = validTitle.toString();
        if (title_ == null || title_.isEmpty() || ".".equals(title_) || "..".equals(title_)) {
            title_ = CmUtils.getDateStringNow();
        }
        return title_;
    }

    public String getDocumentTitleForFileName() {
        String title = this.getDocumentTitle();
        return getDocumentTitleForFileName(title);
    }

    /**
     * Exists only for collabo notes, from init until destroy disposes it.
     */
    public NsDirectionManager getDirectionManager() {
        return m_directionManager;
    }

    private NsDirectionManager m_directionManager = null;

    public static boolean isAzami() {
        return true;
    }
    public static void setAsAzami() {
    }

    /**
     * Inhibition rules for collabo notes, run by processInhibitCommand after the base rules allow
     * the command; true means disabled. Many cases read the collabo manager's bit fields: the
     * presenter cases test user mode bit 4 as presenter, 0x10 as clerk and role bit 1 as admin.
     */
    public boolean processInhibitCommandForCollaboSpecial(NtCommand command){
        final ScSchoolManager shManager = ScSchoolManager.sharedInstance();
        // Students cannot use any send command while the deadline mode is DONTSEE; the list of
        // send commands comes from the command manager.
        if (!shManager.isTeacher()) {
            for (int i = 0; i < NtCommandManager.SEND_COMMAND_IDS.length; i++) {
                if (command == NtCommandManager.SEND_COMMAND_IDS[i] && shManager.deadlineMode() == ScSchoolManager.DeadlineMode.DONTSEE) {
                    return true;
                }
            }
        }

        switch (command) {
        case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
        case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
            // Distribution by application depends only on the feature flag.
            return NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByApp);

        case CMD_COLLABO_BECOME_PRESENTER:
        case CMD_SCHOOL_BECOME_PRESENTER_CHECK:
        {
            NsCollaboManager m_csManager = NsCollaboManager.getInstance();
            final int mode = m_csManager.collaboUserMode();
            final int role = m_csManager.collaboUserRole();
             boolean isOnline = m_csManager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE;
             boolean isNotPresenter = ((mode & 4) == 0);
             boolean isNotClerk = ((mode & 0x10) == 0);
             boolean isAdmin = ((role & 1) != 0);

             return !(isOnline && isNotPresenter && isNotClerk && isAdmin);
        }
        case CMD_COLLABO_BECOME_CLERK:
        {
            NsCollaboManager m_csManager = NsCollaboManager.getInstance();
            final int mode = m_csManager.collaboUserMode();
            final int role = m_csManager.collaboUserRole();
            boolean isOnline = m_csManager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE;
            boolean isNotPresenter = ((mode & 4) == 0);
            boolean isNotClerk = ((mode & 0x10) == 0);
            boolean isAdmin = ((role & 1) != 0);

            return !(isOnline && isNotPresenter && isNotClerk && isAdmin);
        }
        case CMD_COLLABO_RESIGN_CLERK:
        {
            NsCollaboManager m_csManager = NsCollaboManager.getInstance();
            // Resigning as clerk depends only on the collabo manager's enableCommand answer for
            // this flag set.
            return !m_csManager.enableCommand(false, false, true, false, false, true, false, false);
        }

        // These operations are always disabled on collabo notes.
        case CMD_COLLABO_ROOM_EDIT:
        case CMD_COPY_CURRENT_DOC:
        case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
        case CMD_PAGE_CUT:
        case CMD_PAPER_SELECT:
        case CMD_PAPER_SIZE_SETTING:
        case CMD_PAPER_BACK_SETTING:
        case CMD_COVER_SELECT_AND_INSERT:
        case CMD_PDF_LOCATION:
        case CMD_COLLABO_NEW_DOCUMENT:
        case CMD_COLLABO_NEW_DOCUMENT_FOR_STUDENT:
        case CMD_COLLABO_DISTRIBUTE:
        case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
        case CMD_COLLABO_DISTRIBUTE_BY_FILE:
        case CMD_SCHOOL_MANAGE_CLASS_LIST:
            return true;

        case CMD_COLLABO_MOVE_TO_SHARELAYER:
        {
            NsCollaboManager  m_csManager = NsCollaboManager.getInstance();
            // Moving to the share layer is disabled in COLLABO mode or when enableCommand refuses.
            // In offline edit mode it is also disabled on pages that are not enabled for offline
            // editing.
            boolean bRet = m_csManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO
                || !m_csManager.enableCommand(false, true, true, true, false, true, true, false);
            ScOfflineEditManager offlineMgr = ScOfflineEditManager.sharedInstance();
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (m_csManager.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT) {
                if (noteController.isOfflineEditMode()) {
                    if(!offlineMgr.isOfflineEditEnabledPage(currentPage)) {
                        return true;
                    }
                }
            }
            return bRet;
        }

        case CMD_SET_NOTEMODE:
        case CMD_CAN_NOTEMODE_PEN:
        case CMD_CAN_NOTEMODE_ERASER:
        case CMD_CAN_NOTEMODE_SELECT:
        case CMD_CAN_NOTEMODE_TEXT:
        case CMD_DETAIL_WINDOW:
        case CMD_SHOW_WRIST_GUARD:
        {
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            ScOfflineEditManager offlineMgr = ScOfflineEditManager.sharedInstance();
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            // Drawing modes are allowed in three cases, with && binding tighter than ||: offline
            // editing on a page enabled for it, PRIVATE mode, or user mode bit 8. Anything else
            // disables them.
            if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT
                    && noteController.isOfflineEditMode() && offlineMgr.isOfflineEditEnabledPage(currentPage)
                || collaboManager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE
                || (collaboManager.collaboUserMode() & 8) != 0) {
                return false;
            }
            return true;
        }

        case CMD_NEW_PAGE:
        case CMD_SELECTFORM_NEW_PAGE:
        case CMD_IMPORT_PDF:
        {
            // Page creation and PDF import also need page-operation rights for students; teachers
            // skip that check.
            boolean bRet = !NsCollaboManager.getInstance().enableCommand(false, true, true, true, false, true, false, false);
            if (!ScSchoolManager.sharedInstance().isTeacher()
                && !NsCollaboManager.getInstance().allowToOperationPage()) {
                return true;
            }
            return bRet;
        }

        case CMD_SELECTDOC_NEW_PAGE:
        case CMD_IMPORT_DOCUMENT:
        case CMD_PAGE_PASTE:
        case CMD_PAGE_DELETE:
        case CMD_PAGE_MOVE:
        {
            // These page edits ask the collabo manager about the current page or layer; students
            // again need page-operation rights.
            boolean bRet = !NsCollaboManager.getInstance()
                .enableCommandDependCurrentPageOrLayer(false, false, true, true, true, false, true, false, false);
            if (!ScSchoolManager.sharedInstance().isTeacher()
                && !NsCollaboManager.getInstance().allowToOperationPage()) {
                return true;
            }
            return bRet;
        }

        case CMD_PUTIN_PARTS:
        case CMD_PUTIN_SHAPE:
        case CMD_SELECT_PHOTOLIBRARY:
        case CMD_TAKE_A_PICTURE:
        case CMD_READ_WEBPAGE:
        case CMD_ADD_TEXTUNIT_FOR_LABEL:
        case CMD_VIDEO_SELECT_PHOTOLIBRARY:
        case CMD_VIDEO_TAKE_A_VIDEO:
        case CMD_VIDEO_ADD_FROM_MEDIASERVER:
        case CMD_VC_NAVIGATION:
        case CMD_QR_CODE_READER:
        case CMD_FLIP_UNIT_ADD:
        case CMD_IMPORT_AUDIO:
        case CMD_SOUND_UNIT_ADD:
        case CMD_SOUND_UNIT_ADD_FROM_FILE:
        {
            // Insert commands check the QR feature, then COLLABO mode with enableCommand, then the
            // voice feature for audio, and finally, in offline edit mode, whether the current page
            // is enabled for offline editing.
            if (command == NtCommand.CMD_QR_CODE_READER
                && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUseQRCodeReader)) {
                return true;
            }
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO
                && !collaboManager.enableCommand(false, true, true, true, false, true, true, false)) {
                return true;
            }
            if ((command == NtCommand.CMD_IMPORT_AUDIO
                    || command == NtCommand.CMD_SOUND_UNIT_ADD
                    || command == NtCommand.CMD_SOUND_UNIT_ADD_FROM_FILE)
                && NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
                return true;
            }
            ScOfflineEditManager offlineMgr = ScOfflineEditManager.sharedInstance();
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT
                && noteController.isOfflineEditMode() && !offlineMgr.isOfflineEditEnabledPage(currentPage)) {
                return true;
            }
            return false;
        }

        case CMD_VC_START_RECORDING:
        case CMD_VC_ADD_INDEX:
        {
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            // When not online, only the share note owner may record. Online, free-room students
            // pass a different flag set to enableCommand than everyone else.
            if (collaboManager.connectStatus() != ConnectStatus.ONLINE) {
                return !NsCollaboCommand.isShareNoteOwner();
            }
            boolean isFreeRoomStudent = !ScSchoolManager.sharedInstance().isTeacher() && "free".equals(collaboManager.roomMode());
            return !collaboManager.enableCommand(false, true, true, true, isFreeRoomStudent, true, true, isFreeRoomStudent);
        }

        case CMD_PAGE_JUMP_HEAD:
        case CMD_PAGE_BACKW:
        case CMD_PAGE_FORW:
        case CMD_PAGE_JUMP_TAIL:
        case CMD_PAGE_JUMP:
        case CMD_PAGE_JUMP_SPECIFIED:
        case CMD_JUMP_BACKW:
        case CMD_JUMP_FORW:
        case CMD_JUMP_JUMP:
        case CMD_JUMP_LIST_MODE:
        case CMD_CHANGE_VIEW_LOCATION:
        case CMD_ZOOM_ENTIRE_PAPER:
        case CMD_ZOOM_FIT_PAPER_WIDTH:
        case CMD_SHOW_SEARCH_TEXT_BAR:
        {
            NsCollaboManager  collaboManager = NsCollaboManager.getInstance();
            // Navigation is free outside COLLABO mode. In COLLABO mode, a refused student is still
            // allowed when they hold bit 4 for the current page or layer.
            boolean canNavi = true;
            if (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO) {
            	canNavi = collaboManager.enableCommand(true, true, true, true, true, true, false, false);
            }
            if (false == canNavi) {
                if (!ScSchoolManager.sharedInstance().isTeacher()) {
                    if ((collaboManager.collaboUserModeWithDependCurrentPageOrLayer(true) & 4) != 0) {
                        return false;
                    }
                }
            }
            return canNavi == false;
        }

        case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
            // A new normal document is blocked during offline editing; a new collabo document
            // needs a teacher and a network.
            return getMainSheet().isOfflineEditMode();
        case CMD_COLLABO_NEW_COLLABO_DOCUMENT:
            return !ScSchoolManager.sharedInstance().isTeacher() || !LbInAppPurchaseUtils.isNetworkAvailable();

        case CMD_COLLABO_RECEIVE_ALL_DATA:

            return (NsCollaboManager.getInstance().connectStatus() != ConnectStatus.ONLINE);
        case CMD_START_OFFLINE_EDIT:
        {
            // Each line can only turn the result to true. The note must be enabled for offline
            // editing, the status view must be enabled, the mode must not already be OFFLINE_EDIT,
            // the room must be open and the user must have joined the class note.
            boolean retVal = ScOfflineEditManager.sharedInstance().isOfflineEditEnabledNote(getMainSheet()) == false;
            retVal = !ScOfflineEditManager.isEnabledStatusView()? true: retVal;
            NsCollaboManager  collaboManager = NsCollaboManager.getInstance();
            retVal = (collaboManager.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT)? true: retVal;
            retVal = collaboManager.isRoomClosed()? true: retVal;
            retVal = ScSchoolUtils.alreadyJoinedClassNote(ScSchoolUtils.getUserId()) == false ? true : retVal;
            if (retVal){
                return true;
            }

            return false;
        }
        case CMD_END_OFFLINE_EDIT:
        {
            NsCollaboManager  collaboManager = NsCollaboManager.getInstance();
            String roomMode = collaboManager.roomMode();
            // Allowed only online in a free room, while in offline edit mode, for a joined user
            // whose mode for the current page or layer has bit 8.
            boolean retVal = !(collaboManager.connectStatus() == ConnectStatus.ONLINE && (roomMode != null && roomMode.equals("free")));
            retVal = ScOfflineEditManager.sharedInstance().isOfflineEditMode() == false ?  true: retVal;
            retVal = ScSchoolUtils.alreadyJoinedClassNote(ScSchoolUtils.getUserId()) == false ? true : retVal;
            retVal = (collaboManager.collaboUserModeWithDependCurrentPageOrLayer(false) & 8) == 0 ? true : retVal;
            if (retVal) {
                return true;
            }

            return false;

        }
        case CMD_COLLABO_DISABLE_WRITE_ACCESS: {
            // Only an online teacher can switch write access: disabling needs the room in free
            // mode, enabling needs it in readonly mode.
            boolean isTeacher = ScSchoolManager.sharedInstance().isTeacher();
            NsCollaboManager  collaboManager = NsCollaboManager.getInstance();
            boolean online = (collaboManager.connectStatus() == ConnectStatus.ONLINE);
            String roomMode = collaboManager.roomMode();
            if (online && isTeacher && (roomMode.equals("free"))) {
                return false;
            }

            return true;
        }
        case CMD_COLLABO_ENABLE_WRITE_ACCESS: {
            boolean isTeacher = ScSchoolManager.sharedInstance().isTeacher();
            NsCollaboManager  collaboManager = NsCollaboManager.getInstance();
            boolean online = (collaboManager.connectStatus() == ConnectStatus.ONLINE);
            collaboManager.collaboUserMode();
            String roomMode = collaboManager.roomMode();
            if (online && isTeacher && (roomMode.equals("readonly"))) {
                return false;
            }
            return true;
        }
        case CMD_COLLABO_CONTEXTMENU_USERLIST:{

            // The user-list menu is disabled only when every entry is disabled, checked by calling
            // this method for each entry; && stops at the first allowed entry.
            if (
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP) &&
                this.processInhibitCommandForCollaboSpecial(NtCommand.CMD_SCHOOL_GROUPING_STUDENT)
            ) {
                return true;
            }

            return false;

        }
        case CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER: {

            {

                // Teacher only, with the window controller and share bar present and a selected
                // user who is not yet presenter. A teacher selecting themselves also needs the
                // current page to be for class. Featured personal mode or screen lock blocks it.
                final ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
                if (!schoolManager.isTeacher()) {
                    return true;
                }

                NtEditorWindowController eCtlr = NtEditorWindowController.getInstance();
                if (eCtlr == null) {
                    return true;
                }
                NsCollaboModeViewBase sharebar = eCtlr.getCollaboModeBar();
                if (sharebar == null) {
                    return true;
                }



                NsCollaboUserInfo userInfo = sharebar.selectedUserInfo();
                if (userInfo != null && (userInfo.userMode & 4) == 0) {
                    String userId = ScSchoolUtils.getUserId();
                    if (schoolManager.isTeacher()) {
                        if ((userInfo.dcUserId != null && userId != null) && userInfo.dcUserId.equals(userId)) {
                            if (!ScSchoolUtils.isCurrentPageForClass()) {
                                return true;
                            }
                        }
                    }
                } else {
                    return true;
                }

                if ((schoolManager.isFeaturedPersonalMode())
                        || schoolManager.isScreenLock()) {
                    return true;
                }

                return false;

            }
        }
        case CMD_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER: {
            {
                // Needs a selected user who is presenter; a teacher may resign anyone, others only
                // themselves.
                NtEditorWindowController eCtlr = NtEditorWindowController.getInstance();
                if (eCtlr == null) {
                    return true;
                }
                NsCollaboModeViewBase sharebar = eCtlr.getCollaboModeBar();

                if (sharebar == null) {
                    return true;
                }



                NsCollaboUserInfo userInfo = sharebar.selectedUserInfo();
                if (userInfo == null || (userInfo.userMode & 4) == 0) {
                    return true;
                }

                final ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
                if (!(schoolManager.isTeacher() || userInfo.isMyself)) {
                    return true;
                }

                return false;

            }
        }
        case CMD_COLLABO_RESIGN_PRESENTER:
        case CMD_SCHOOL_RESIGN_PRESENTER_CHECK:
        {
            // The plain resign command is never available to teachers. A student who still holds
            // bit 4 for the current page or layer may resign even when enableCommand refuses.
            if (command == NtCommand.CMD_COLLABO_RESIGN_PRESENTER && ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            boolean bRet = !NsCollaboManager.getInstance().enableCommand(false, true, false, false, false, false, false, false);
            if (bRet && !ScSchoolManager.sharedInstance().isTeacher()
                && (NsCollaboManager.getInstance().collaboUserModeWithDependCurrentPageOrLayer(true) & 4) != 0) {
                return false;
            }
            return bRet;
        }
        case CMD_COLLABO_MANAGE_MEMBER:
        {
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            int role = collaboManager.collaboUserRole();
            boolean online = (collaboManager.connectStatus() == ConnectStatus.ONLINE);
            // Member management needs an online user with role bit 1.
            return !(online && (role & 1) != 0);
        }
        case CMD_COLLABO_COMMAND_USE_SETTING:
        {
            // Needs online, the class-box member feature and a teacher; the teacher check returns
            // early, the other two only set the result.
            boolean bRet = false;
            if (NsCollaboManager.getInstance().connectStatus() != ConnectStatus.ONLINE) {
                bRet = true;
            }
            if (!NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember)) {
                bRet = true;
            }
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            return bRet;
        }
        case CMD_SCHOOL_PAGETYPE_NORMAL:{
            // Teacher only. The command for the page's current type is disabled (normal 0,
            // personal user 1, group 2, class 3), as is any change in PRIVATE mode or when
            // enableCommand refuses.
            if (!ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 0) {
                return true;
            }
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            return !(collaboManager.collaboMode() != NsCollaboManager.CollaboMode.PRIVATE
                && collaboManager.enableCommand(false, false, true, true, false, false, false, false));
        }
        case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 1) {
                return true;
            }
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            return !(collaboManager.collaboMode() != NsCollaboManager.CollaboMode.PRIVATE
                && collaboManager.enableCommand(false, false, true, true, false, false, false, false));
        }
        case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 2) {
                return true;
            }
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            return !(collaboManager.collaboMode() != NsCollaboManager.CollaboMode.PRIVATE
                && collaboManager.enableCommand(false, false, true, true, false, false, false, false));
        }
        case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 3) {
                return true;
            }
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            return !(collaboManager.collaboMode() != NsCollaboManager.CollaboMode.PRIVATE
                && collaboManager.enableCommand(false, false, true, true, false, false, false, false));
        }
        // Each edit-layer command is disabled when the current layer already has its type, so it
        // only switches to that layer; a purged page disables them all.
        case CMD_SCHOOL_EDITLAYER_COMMON:  {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (currentPage.isPurged()) {
                return true;
            }
            return currentPage.getCurrentLayer().getLayerType().equals("system:common");
        }
        case CMD_SCHOOL_EDITLAYER_EDIT: {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (currentPage.isPurged()) {
                return true;
            }
            return currentPage.getCurrentLayer().getLayerType().equals("system:edit");
        }
        case CMD_SCHOOL_EDITLAYER_PERSONAL: {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (currentPage.isPurged()) {
                return true;
            }
            // Outside class pages (type 3), the personal layer needs some personal layer info:
            // from the presenter, from featured personal mode or from personal mode.
            if (currentPage.getSchoolPageType() != 3) {
                ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
                if (schoolManager.presenterPersonalLayerInfo() == null
                    && schoolManager.featuredPersonalModePersonalLayerInfo() == null
                    && schoolManager.personalModePersonalLayerInfo() == null) {
                    return true;
                }
            }
            return currentPage.getCurrentLayer().getLayerType().equals("system:personal");
        }
        case CMD_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE: {
            // Disabled on any collabo note; on other documents it follows the purged-page and
            // current-layer checks below.
            if (isCollabo()) {
                return true;
            }
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (currentPage.isPurged()) {
                return true;
            }
            return currentPage.getCurrentLayer().getLayerType().equals("system:personal_template");
        }
        case CMD_SCHOOL_EDITLAYER_TEACHER_PERSONAL: {
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if (!schoolManager.isTeacher()) {
                return true;
            }
            NtNoteController noteController = getMainSheet();
            NtPageController currentPage = noteController.getCurrentPage();
            if (currentPage.isPurged()) {
                return true;
            }
            // Disabled when the current layer already is teacher_personal, when the collabo
            // manager reports no collabo, or when the current page is for class.
            boolean usable = currentPage.getCurrentLayer().getLayerType().equals("system:teacher_personal");
            if (!NsCollaboManager.getInstance().isCollabo() || ScSchoolUtils.isCurrentPageForClass()) {
                usable = true;
            }
            // Personal mode disables it whatever the layer checks above found.
            if (schoolManager.isPersonalMode()) {
                return true;
            }
            return usable;
        }
        case CMD_SCHOOL_TEACHERMODE_FREE:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NsCollaboManager cm = NsCollaboManager.getInstance();
            // Free mode needs an existing presenter and role bit 1.
            if (!cm.existPresenter() || (cm.collaboUserRole() & 1) == 0) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_TEACHERMODE_PRESENTER:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NsCollaboManager cm = NsCollaboManager.getInstance();
            // A presenter can pick presenter mode only to leave the screen lock; others need to be
            // online with role bit 1.
            if (cm.isPresenter()) {
                if (ScSchoolManager.sharedInstance().screenLocked()) {
                    return false;
                }
                return true;
            }
            int role = cm.collaboUserRole();
            final boolean online = (cm.connectStatus() == ConnectStatus.ONLINE);
            if (!online) {
                return true;
            }
            if ((role & 1) == 0) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_TEACHERMODE_LOCK:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NsCollaboManager cm = NsCollaboManager.getInstance();
            // A presenter can lock only when not already locked; others need to be online with
            // role bit 1.
            if (cm.isPresenter()) {
                if (ScSchoolManager.sharedInstance().screenLocked() == true) {
                    return true;
                }
                return false;
            }
            int role = cm.collaboUserRole();
            boolean isOnline = (cm.connectStatus() == ConnectStatus.ONLINE);
            if (!isOnline) {
                return true;
            }
            if ((role & 1) == 0) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_TEACHERMODE_MONITORING:
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            return false;
        case CMD_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER:
        {
            // Needs enableCommand, a teacher and a page that is not purged whose current layer is
            // personal.
            if (!NsCollaboManager.getInstance().enableCommand(false, true, true, true, false, true, false, false)
                    || ScSchoolManager.sharedInstance().isTeacher() == false) {
                return true;
            }
            NtNoteController controller = getMainSheet();
            NtPageController page = controller.getCurrentPage();
            if (page.isPurged()) {
                return true;
            }
            return !(page.getCurrentLayer().getLayerType().equals("system:personal"));
        }
        case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean online2 = (cm2.connectStatus() == ConnectStatus.ONLINE);
            // Needs online, and either screen lock or no presenter.
            if (!online2 || (!ScSchoolManager.sharedInstance().isScreenLock() && cm2.existPresenter())) {
                return true;
            }
            boolean inhibit = false;
            NtNoteController mainSheet =getMainSheet();
            int type = mainSheet.personalModeType();
            // Personal mode type 0 limits this to teachers.
            if (type == 0) {
                if (!ScSchoolManager.sharedInstance().isTeacher()) {
                    return true;
                }
            }
            NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
            ScUserListItemData userDic = collaboModeBar.getSelectedUserDic();
            if (userDic == null) {
                return true;
            }
            String userId = userDic.dcUserId;
            if (userId == null || mainSheet == null || mainSheet.getBelongGroupDic(userId) == null) {
                return true;
            }

            // When the selected user already is the personal-mode target, inhibit is set, but the
            // later checks still run and may return true first.
            Map<String, Object> personalInfo = ScSchoolManager.sharedInstance().personalModeInfoDic();
            if (personalInfo != null && !(Boolean) NsCollaboUtils.GetValue(personalInfo, "isGroup")) {
                String key = (String) NsCollaboUtils.GetValue(personalInfo, "personalId");
                if ((key != null) && key.equals(userId)) {
                    inhibit=true;
                }
            }
            NsCollaboUserInfo tInfo = userDic.userInfo;
            // Students cannot pick themselves.
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                if (tInfo != null) {
                    if (tInfo.isMyself) {
                        return true;
                    }
                }
            }
            NtPageController pageCtlr = mainSheet.getCurrentPage();
            // Normal and class pages do not allow it; group pages need the user to have a
            // non-empty group id.
            if (pageCtlr.getSchoolPageType() == 0 ||
                    pageCtlr.getSchoolPageType() == 3) {
                return true;
            }
            if (pageCtlr.getSchoolPageType() == 2) {
                String groupId = (String) NsCollaboUtils.GetValue(mainSheet.getBelongGroupDic(userId), "group-id");
                if ((groupId == null) || groupId.equals("")) {
                    return true;
                }
            }
            return inhibit;
        }
        case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean online2 = (cm2.connectStatus() == ConnectStatus.ONLINE);
            if (!online2 || (!ScSchoolManager.sharedInstance().isScreenLock() && cm2.existPresenter())) {
                return true;
            }
            NtNoteController mainSheet = getMainSheet();
            int type = mainSheet.personalModeType();
            if (type == 0) {
                if (!ScSchoolManager.sharedInstance().isTeacher()) {
                    return true;
                }
            }
            NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
            ScUserListSectionData userDic = collaboModeBar.getSelectedGroupDic();
            if (userDic == null) {
                return true;
            }

            String groupId = userDic.groupId;
            Map<String, Object> personalInfo = ScSchoolManager.sharedInstance().personalModeInfoDic();
            // Disabled when the selected group already is the group personal-mode target.
            if (personalInfo != null && (Boolean) NsCollaboUtils.GetValue(personalInfo, "isGroup")) {
                String key = (String)NsCollaboUtils.GetValue(personalInfo, "personalId");
                if ((key != null) && key.equals(groupId)) {
                    return true;
                }
            }
            return false;
        }
        case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean online2 = (cm2.connectStatus() == ConnectStatus.ONLINE);
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            if (online2 == false) {
                return true;
            }
            // Featured personal mode needs an online teacher, and no presenter unless featured
            // mode is already on.
            if (cm2.existPresenter() && !ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
                return true;
            }
            boolean inhibit = false;

            NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
            ScUserListItemData userDic = collaboModeBar.getSelectedUserDic();
            if (userDic == null) {
                return true;
            }
            NtNoteController mainSheet = getMainSheet();
            String userId = userDic.dcUserId;
            if (userId != null) {
                // Only the teacher themselves or a user with a group entry go on; anyone else
                // falls through to true.
                if (mainSheet != null && ((ScSchoolUtils.getUserId().equals(userId)) || (mainSheet.getBelongGroupDic(userId) != null))) {
                    Map<String, Object> personalInfo = ScSchoolManager.sharedInstance().featuredPersonalModeInfoDic();
                    if (personalInfo != null && !(Boolean) NsCollaboUtils.GetValue(personalInfo, "isGroup")) {
                        String key = (String) NsCollaboUtils.GetValue(personalInfo, "personalId");
                        if ((key != null) && key.equals(userId)) {
                            inhibit=true;
                        }
                    }

                    // Class pages refuse it, normal pages allow only the teacher themselves, and
                    // group pages need a group id.
                    NtPageController pageCtlr = mainSheet.getCurrentPage();
                    if (pageCtlr.getSchoolPageType() == 3) {
                        return true;
                    }
                    if (pageCtlr.getSchoolPageType() == 0) {
                        if (!ScSchoolUtils.getUserId().equals(userId)) {
                            return true;
                        }
                    }
                    if (pageCtlr.getSchoolPageType() == 2) {
                        String groupId = (String) NsCollaboUtils.GetValue(mainSheet.getBelongGroupDic(userId), "group-id");
                        if ((groupId == null) || (groupId.equals(""))) {
                            return true;
                        }
                    }
                    ScSchoolManager shMan = ScSchoolManager.sharedInstance();
                    NsCollaboManager cm3 = NsCollaboManager.getInstance();
                    // Screen lock blocks it, and so does another presenter already running
                    // featured mode.
                    if (shMan.screenLocked() || !cm3.isPresenter() && shMan.isFeaturedPersonalMode() && cm3.existPresenter()) {
                        return true;
                    }
                    return inhibit;
                }
            }
            return true;
        }
        case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean online2 = (cm2.connectStatus() == ConnectStatus.ONLINE);
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            if (online2 == false) {
                return true;
            }
            if (cm2.existPresenter() && !ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
                return true;
            }

            NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
            ScUserListSectionData userDic = collaboModeBar.getSelectedGroupDic();
            // With no group selected, only the teacher selecting themselves goes on.
            if (userDic == null) {
                ScUserListItemData tmpUsrDic = collaboModeBar.getSelectedUserDic();
                if (tmpUsrDic == null) {
                    return true;
                }
                String tmpUserId = tmpUsrDic.dcUserId;
                if (!(ScSchoolUtils.getUserId().equals(tmpUserId))) {
                    return true;
                }
            }
            boolean inhibit = false;
            Map<String, Object> personalInfo = ScSchoolManager.sharedInstance().featuredPersonalModeInfoDic();
            if (personalInfo != null && (Boolean) NsCollaboUtils.GetValue(personalInfo, "isGroup")) {
                String key = (String)NsCollaboUtils.GetValue(personalInfo, "personalId");
                if (userDic != null && (key != null) && key.equals(userDic.groupId)) {
                    inhibit=true;
                }
            }
            ScSchoolManager shMan = ScSchoolManager.sharedInstance();
            if (shMan.screenLocked()) {
                return true;
            }
            NtNoteController mainSheet = getMainSheet();
            NtPageController pageCtlr = mainSheet.getCurrentPage();
            // Allowed only on group pages (type 2).
            if (pageCtlr.getSchoolPageType() != 2) {
                return true;
            }
            NsCollaboManager cm3 = NsCollaboManager.getInstance();
            if (!cm3.isPresenter() && shMan.isFeaturedPersonalMode() && cm3.existPresenter()) {
                return true;
            }
            return inhibit;
        }
        // Grouping needs an online teacher, a selected user with a group entry, and a group page
        // that is not purged, with no personal mode, presenter or featured mode active.
        case CMD_SCHOOL_GROUPING_STUDENT: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            if ((cm2.connectStatus() != ConnectStatus.ONLINE)) {
                return true;
            }
            NsCollaboModeViewBase collaboModeBar = NtEditorWindowController.getInstance().getCollaboModeBar();
            ScUserListItemData userDic = collaboModeBar.getSelectedUserDic();
            if (userDic == null) {
                return true;
            }
            NtNoteController mainSheet = getMainSheet();
            String userId = userDic.dcUserId;
            if (userId == null || (mainSheet == null) || (mainSheet.getBelongGroupDic(userId) == null)) {
                return true;
            }

            NtPageController pageCtlr = mainSheet.getCurrentPage();
            if (pageCtlr.isPurged()) {
                return true;
            }
            if (pageCtlr.getSchoolPageType() != 2) {
                return true;
            }
            ScSchoolManager shMan = ScSchoolManager.sharedInstance();
            if (shMan.isPersonalMode()
                        || cm2.existPresenter()
                        || shMan.isFeaturedPersonalMode()) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_RESET_PERSONAL_STATUS: {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            if ((cm2.connectStatus() != ConnectStatus.ONLINE)) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_PERSONAL_MODE_TEACHER_ONLY:
        {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            // Each personal-mode command is disabled when the type already equals its own number
            // (0, 1 or 2); otherwise an online teacher is required.
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher() || cm2.connectStatus() != ConnectStatus.ONLINE;
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 0) {
                return true;
            }
            return inhibit;
        }
        case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT:
        {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher() || cm2.connectStatus() != ConnectStatus.ONLINE;
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 1) {
                return true;
            }
            return inhibit;
        }
        case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT:
        {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher() || cm2.connectStatus() != ConnectStatus.ONLINE;
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 2) {
                return true;
            }
            return inhibit;
        }
        // Hide and show act as a pair: each needs an online teacher and is disabled when names are
        // already in the state it sets.
        case CMD_SCHOOL_HIDE_STUDENT_NAME:
        {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean ret = false;
            if (!ScSchoolManager.sharedInstance().isTeacher() || cm2.connectStatus() != ConnectStatus.ONLINE) {
                ret = true;
            }
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet.hiddenStudentName()) {
                ret = true;
            }
            return ret;
        }
        case CMD_SCHOOL_SHOW_STUDENT_NAME:
        {
            NsCollaboManager cm2 = NsCollaboManager.getInstance();
            boolean ret = false;
            if (!ScSchoolManager.sharedInstance().isTeacher() || cm2.connectStatus() != ConnectStatus.ONLINE) {
                ret = true;
            }
            NtNoteController mainSheet = getMainSheet();
            if (!mainSheet.hiddenStudentName()) {
                ret = true;
            }
            return ret;
        }

        case CMD_SCHOOL_DEADLINEMENU_START:
        {
            // Deadline commands need an online teacher and follow the deadline status. START works
            // only from PREVSTART. END needs the after mode enabled and PREVSTART or RUNNING.
            // RESTART works only from END. PREVSTART needs the before mode enabled and RUNNING or
            // END.
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager shManagerEx = ScSchoolManager.sharedInstance();
            if (!shManagerEx.isTeacher()) {
                return true;
            }
            if (shManagerEx.deadlineStatus() != ScSchoolManager.DeadlineStatus.PREVSTART
                        ) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_DEADLINEMENU_END:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager shManagerEx = ScSchoolManager.sharedInstance();
            if (!shManagerEx.isTeacher()) {
                return true;
            }
            if (!shManagerEx.enableAfterMode()) {
                return true;
            }
            ScSchoolManager.DeadlineStatus status = shManagerEx.deadlineStatus();
            if (status != ScSchoolManager.DeadlineStatus.PREVSTART
                        && status != ScSchoolManager.DeadlineStatus.RUNNING
                        ) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_DEADLINEMENU_RESTART:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager shManagerEx = ScSchoolManager.sharedInstance();
            if (!shManagerEx.isTeacher()) {
                return true;
            }
            if (shManagerEx.deadlineStatus() != ScSchoolManager.DeadlineStatus.END) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_DEADLINEMENU_PREVSTART:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager shManagerEx = ScSchoolManager.sharedInstance();
            if (!shManagerEx.isTeacher()) {
                return true;
            }
            if (!shManagerEx.enableBeforeMode()) {
                return true;
            }
            ScSchoolManager.DeadlineStatus status = shManagerEx.deadlineStatus();
            if (status != ScSchoolManager.DeadlineStatus.RUNNING
                        && status != ScSchoolManager.DeadlineStatus.END
                        ) {
                return true;
            }
            return false;
        }
        case CMD_SCHOOL_DEADLINEMENU_SETTING:
        case CMD_SCHOOL_DEADLINEMENU_LOGLIST:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager shManagerEx = ScSchoolManager.sharedInstance();
            if (!shManagerEx.isTeacher()) {
                return true;
            }
            return false;
        }

        // Reporting by a student needs online, scoring enabled, a student in the class and bit
        // 0x10 of mode2; it is disabled for status NONE, REPORTED or SCORED. The unreport variant
        // below needs bit 0x40 and is disabled for NONE, SCORED or NOTREPORT.
        case CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if ((schoolManager.scoreEnabled() == false) || schoolManager.isTeacher()) {
                return true;
            }
            if ((schoolManager.mode2() & 0x10) == 0) {
                return true;
            }
            if (!ScSchoolUtils.isBelongClassStudent()) {
                return true;
            }
            ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus)NsCollaboUtils.GetValue(schoolManager.scoreStatusInfoDic(), "status");
            switch (status) {
                case NONE:
                case REPORTED:
                case SCORED:
                    return true;
                default:
                    break;
            }
            return false;
        }
        case CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if ((schoolManager.scoreEnabled() == false) || schoolManager.isTeacher()) {
                return true;
            }
            if ((schoolManager.mode2() & 0x40) == 0) {
                return true;
            }
            if (!ScSchoolUtils.isBelongClassStudent()) {
                return true;
            }
            ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus)NsCollaboUtils.GetValue(schoolManager.scoreStatusInfoDic(), "status");
            switch (status) {
                case NONE:
                case SCORED:
                case NOTREPORT:
                    return true;
                default:
                    break;
            }
            return false;
        }
        // The teacher variants check the student shown in the personal-mode info view instead of
        // the caller, and need a teacher with scoring enabled.
        case CMD_SCHOOL_SCOREMENU_REPORT:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if ((schoolManager.scoreEnabled() == false) || (schoolManager.isTeacher() == false)) {
                return true;

            }
            if ((schoolManager.mode2() & 0x10) == 0) {
                return true;
            }
            String personalId = schoolManager.personalIdForPersonalModeInfoView();
            if (personalId == null) {
                return true;
            }
            if (!ScSchoolUtils.isBelongClassStudentWithUserId(personalId)) {
                return true;
            }
            ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus)NsCollaboUtils.GetValue(schoolManager.scoreStatusInfoDic(), "status");
            switch (status) {
                case NONE:
                case REPORTED:
                case SCORED:
                    return true;
                default:
                    break;
            }
            return false;
        }
        case CMD_SCHOOL_SCOREMENU_UNREPORT:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if ((schoolManager.scoreEnabled() == false) || (schoolManager.isTeacher() == false)) {
                return true;
            }
            if ((schoolManager.mode2() & 0x40) == 0) {
                return true;
            }
            String personalId = schoolManager.personalIdForPersonalModeInfoView();
            if (personalId == null) {
                return true;
            }
            if (!ScSchoolUtils.isBelongClassStudentWithUserId(personalId)) {
                return true;
            }
            ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus)NsCollaboUtils.GetValue(schoolManager.scoreStatusInfoDic(), "status");
            switch (status) {
                case NONE:
                case SCORED:
                case NOTREPORT:
                    return true;
                default:
                    break;
            }
            return false;
        }
        case CMD_SCHOOL_SCOREMENU_SCORE:
            // Scoring shares its rule with the static helper, which uses the student being viewed.
            return processInhibitCommandForShareMenuScore(null);
        case CMD_SCHOOL_SCOREMENU_SCORELIST:
        {
            if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                return true;
            }
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if ((schoolManager.scoreEnabled() == false) || (schoolManager.isTeacher() == false)) {
                return true;
            }
            return false;
        }
        case CMD_SEND_TARGET_SERVICE_MAIL:
        case CMD_SEND_TARGET_SERVICE_APPLICATION:
        case CMD_SEND_TARGET_SERVICE_FILE:
        case CMD_SEND_TARGET_SERVICE_ITUNES:
        case CMD_SEND_TARGET_SERVICE_WEBDAV:
        case CMD_SEND_TARGET_SERVICE_ALBUM:
        case CMD_SEND_TARGET_SERVICE_PDFPREVIEW:
        case CMD_SEND_TARGET_SERVICE_PRINTER:
            // Sending to any target is blocked during offline editing.
            return getMainSheet().isOfflineEditMode();
        case CMD_CAN_NOTEMODE_LASER:
        {
            // Laser is disabled in PRIVATE mode, when enableCommand refuses, and during offline
            // editing.
            NsCollaboManager ncm = NsCollaboManager.getInstance();
            boolean bRet = ncm.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE
                || !ncm.enableCommand(false, true, true, true, false, true, true, false);

            NtNoteController noteController = getMainSheet();
            if (ncm.collaboMode() == NsCollaboManager.CollaboMode.OFFLINE_EDIT) {
                if (noteController.isOfflineEditMode()) {
                        return true;
                }
            }
            return bRet;
        }
        default:
            break;
        }

        return false;
    }

    /**
     * Rules for normal notes, run by processInhibitCommand when the note is not collabo; true
     * means disabled. Because the labels are ordinals, adding or reordering NtCommand constants
     * shifts which commands they hit.
     */
    boolean processInhibitCommandForAntiCollaboSpecial(NtCommand command){
        // Commands are matched by their ordinal here.
        int ordinal = command.ordinal();

        switch (ordinal) {
        case 245:
            // Delegates to whichever rule the ordinal of CMD_COLLABO_NEW_DOCUMENT selects.
            return processInhibitCommandForAntiCollaboSpecial(NtCommand.CMD_COLLABO_NEW_DOCUMENT);

        case 247:
        {
            // Teacher only, and only when the window's current document is not a template.
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtEditorWindowController eCtlr = NtEditorWindowController.getInstance();
            if (eCtlr != null && eCtlr.getDocument() != null && !eCtlr.getDocument().getDocumentTemplate()) {
                return false;
            }
            return true;
        }
        case 248:
        {
            // Students only, outside simple UI mode and with the student-creation feature, again
            // only for a non-template document.
            if (!ScSchoolManager.sharedInstance().isTeacher() && !FxManager.isSimpleUiMode()
                && NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentCreateSchoolNote)) {
                NtEditorWindowController eCtlr = NtEditorWindowController.getInstance();
                if (eCtlr != null && eCtlr.getDocument() != null && !eCtlr.getDocument().getDocumentTemplate()) {
                    return false;
                }
            }
            return true;
        }

        case 249:
        case 250:
        case 251:
        case 252:
        case 253:
        case 255:
        case 256:
        case 257:
        case 258:
        case 259:
        case 261:
        case 262:
        case 263:
        case 264:
        case 265:
        case 266:
        case 267:
        case 269:
        case 270:
        case 271:
        case 272:
        case 273:
        case 274:
        case 275:
        case 276:
        case 277:
        case 278:
        case 279:
        case 280:
        case 281:
        case 282:
        case 283:
        case 284:
        case 285:
        case 286:
        case 346:
        case 348:
        case 350:
        case 351:
        case 352:
        case 353:
        case 354:
        case 355:
        case 357:
        case 358:
        case 359:
        case 360:
        case 361:
        case 363:
        case 364:
        case 378:
            // These ordinals are always disabled on normal notes.
            return true;

        // Each of these four needs a teacher and a current page whose school page type differs
        // from the number tested here, 0 to 3.
        case 342:
            return !ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 0;
        case 343:
            return !ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 1;
        case 344:
            return !ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 2;
        case 345:
            return !ScSchoolManager.sharedInstance().isTeacher()
                || getMainSheet().getCurrentPage().getSchoolPageType() == 3;

        case 347:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtPageController currentPage = getMainSheet().getCurrentPage();
            // Disabled for purged pages and when the current layer already is system:edit.
            return currentPage.isPurged()
                || currentPage.getCurrentLayer().getLayerType().equals("system:edit");
        }
        case 349:
        {
            if (!ScSchoolManager.sharedInstance().isTeacher()) {
                return true;
            }
            NtPageController currentPage = getMainSheet().getCurrentPage();
            // Disabled for non-teachers, purged pages, pages whose type is not 1, 2 or 3, and when
            // the current layer already is personal_template; && binds before ||.
            return currentPage.isPurged()
                || currentPage.getSchoolPageType() != 1
                    && currentPage.getSchoolPageType() != 2
                    && currentPage.getSchoolPageType() != 3
                || currentPage.getCurrentLayer().getLayerType().equals("system:personal_template");
        }
        case 356:
            return !ScSchoolManager.sharedInstance().isTeacher();

        case 375:
        {
            // Read-only documents disable it. Otherwise it mirrors the collabo personal-mode rule
            // without the online check, here for types 0, 1 and 2 in turn.
            if (isReadOnly()) {
                return true;
            }
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher();
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 0) {
                return true;
            }
            return inhibit;
        }
        case 376:
        {
            if (isReadOnly()) {
                return true;
            }
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher();
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 1) {
                return true;
            }
            return inhibit;
        }
        case 377:
        {
            if (isReadOnly()) {
                return true;
            }
            boolean inhibit = !ScSchoolManager.sharedInstance().isTeacher();
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null && mainSheet.personalModeType() == 2) {
                return true;
            }
            return inhibit;
        }

        // Hide and show student names form a pair: each needs a teacher and is disabled when names
        // are already in the state it sets.
        case 406:
            return !ScSchoolManager.sharedInstance().isTeacher() || getMainSheet().hiddenStudentName();
        case 407:
            return !ScSchoolManager.sharedInstance().isTeacher() || !getMainSheet().hiddenStudentName();

        default:
            break;
        }

        return false;
    }

    /**
     * Starts inhibited. Scoring is allowed only for an online teacher with scoring enabled and a
     * target in the class whose status is neither NONE nor NOTREPORT. A null targetUserId falls
     * back to the student shown in the personal-mode info view.
     */
    public static boolean processInhibitCommandForShareMenuScore(String targetUserId) {
        boolean inhibit = true;
        if (NsCollaboManager.getInstance().connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) {
            ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
            if (schoolManager.scoreEnabled() && schoolManager.isTeacher()) {
                if (targetUserId == null) {
                    targetUserId = schoolManager.personalIdForPersonalModeInfoView();
                }
                if (targetUserId != null && ScSchoolUtils.isBelongClassStudentWithUserId(targetUserId)) {
                    ScSchoolManager.ScoreStatus status = (ScSchoolManager.ScoreStatus)NsCollaboUtils.GetValue(schoolManager.scoreStatusInfoDic(targetUserId), "status");
                    switch (status) {
                        case NONE:
                        case NOTREPORT:
                            break;
                        default:
                            inhibit = false;
                            break;
                    }
                }
            }
        }
        return inhibit;
    }

    /**
     * A later push with the same id replaces the earlier editor in the registry.
     */
    private static void pushTemporaryDocument(String docId, NtDocumentEditor documentEditor) {
        _temporaryDocumentEditors.put(docId, documentEditor);
    }

    /**
     * Removes and returns the editor registered by a temporary import, or null for an unknown id,
     * so each id can be taken only once.
     */
    public static NtDocumentEditor popTemporaryDocument(String docId) {
        return _temporaryDocumentEditors.remove(docId);
    }

}
