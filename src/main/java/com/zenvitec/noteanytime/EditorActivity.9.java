package com.zenvitec.noteanytime;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class EditorActivity extends AppCompatActivity
        implements
            MenuEventListener,
            ActionBarButton.IActionBarContainer, 
            INtEditor,
            HistoryBarDriver.OnHistoryBarHeightChangeListener
{
    // ----- Constant ------------------------------------------------------------------------
    public static enum RequestCode {
        AddImageUnit(1),
        EditImage(2),
        AddByCamera(4),				
        GetImage(5),					
        InAppPurchase(6),			
        AddWebPage(7),
        UpdateWebPage(8),			
        DocThumbnailImage(9),		
        ExtensionKit(10),			
        ExtensionKitCallGooglePlay(11),
        AddFromAlbum(12),
        AddVideoUnit(13),
        AddVideoByCamera(14),
        Unknown(-1);

        private int _intValue;
        RequestCode(int intValue) 
        {
            _intValue = intValue;
        }
        
        public int intValue() 
        {
            return _intValue;
        }
        
        /**
         * Maps a result request code back to its enum. Codes not in the table, such as 3, give
         * Unknown instead of throwing.
         */
        public static RequestCode valueOf(int intValue) 
        {
            for (RequestCode item : RequestCode.values()) {
                if (item.intValue() == intValue) {
                    return item;
                }
            }
            return RequestCode.Unknown;
        }
    }

    // ----- Instance Field ------------------------------------------------------------------
    FrameLayoutDetectableSoftInput _detectableSI;

    NtEditorWindowController _editorWindow;

    FirstJob _firstJob = new FirstJob();

    NtSetTextLocation _textUnitLocation;

    @Override
    public void addWebPage() 
    {
        closeDetailWindowAndEnsurePenMode();

        this.prepareWebPage(null, null, false, false);
    }

    @Override
    public void prepareWebPage(final String unitId, String initUrl, boolean isReplace, boolean readOnly)
    {
        // The captured blob is cleared before launching, so a result cannot pick up a capture from
        // an earlier session.
        WebPageActivity.capturedBlob = null;
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // With no URL given, the customizable default URL is used when that feature is on. A blank
        // or missing setting, or the feature being off, falls back to the Google home page.
        if (initUrl == null) {
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppWebUnitDefaultUrl)) {
                initUrl = NtFeatureManager.getCustomizeSettingString("MMJAppWebUnitDefaultUrl");
                if (initUrl == null || initUrl.trim().length() == 0) {
                    initUrl = "https://www.google.com";
                }
            } else {
                initUrl = "https://www.google.com";
            }
        }
        RequestCode requestCode = RequestCode.AddWebPage;
        intent.putExtra("url", initUrl);
        // A unit id means an existing web unit is being updated, so the request code switches to
        // UpdateWebPage and onActivityResult can tell the two cases apart.
        if (unitId != null) {
            intent.putExtra("unitId", unitId);
            requestCode = RequestCode.UpdateWebPage;
        }
        intent.putExtra("isReplace", isReplace);
        intent.putExtra("readOnly", readOnly);

        openActivity(requestCode, intent);
    }

    /**
     * Ｄｏｃが持つ表紙の画像を設定する。
     * 
     * 画像選択ダイアログを表示し、選んだ画像をＤｏｃの表紙に設定する。
     */
    @Override
    public void selectDocThumbnailImage()
    {
        // The chooser is launched from the current editor activity, which is not necessarily this
        // instance.
        EditorActivity editor = (EditorActivity)NtEditorWindowController.getCurrentActivity();

        // 画像選択ダイアログを表示して画像を選択してもらう
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
		
        String title = this.getResources().getString(R.string.Documentsetting_Thumbnail);
        Intent chooser = Intent.createChooser(intent, title);
		
        editor.openActivity(RequestCode.DocThumbnailImage, chooser);
    }

    @Override
    public void selectImageForPaperBackground()
    {    
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
		
        String title = this.getResources().getString(R.string.SheetBackGround_Image);
        Intent chooser = Intent.createChooser(intent, title);
		
        this.openActivity(RequestCode.GetImage, chooser);
    }

    @Override
    public void addPartsFromLibrary(final CmContext options) {
        final FragmentManager fm = getSupportFragmentManager();

        // 二度押し制御
        if (fm.findFragmentByTag("NtEditorWindowController#handlePutInParts") != null) {
            return;
        }
        closeDetailWindowAndEnsurePenMode();

        // ライブラリの初期化を終えていることを確認する
        if (NtUserDefaults.getInstance().getIntValue("LibraryItemVersion", -1) != 4) {
            Resources res = getResources();
            AlertDialog.Builder builder =
                CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
            builder.setTitle(res.getString(R.string.Library_Title));
            builder.setMessage(res.getString(R.string.Library_Msg_Initializing));
            builder.setPositiveButton(res.getString(R.string.Msg_OK), null);
            UiAlertDialog dialog = new UiAlertDialog(builder);
            dialog.show(fm, "NtEditorWindowController#handlePutInParts");
            return;
        }

        // 後段の処理で必要となるデータを事前準備する。
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run ()
            {
                // ライブラリの情報をロードしておく
                final List pageData = LbLibraryItemManager.getInstance().loadPageDataArray();

                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run ()
                    {
                        LibraryViewDialog dialog = new LibraryViewDialog(pageData);
                        dialog.setCmContext(options);
                        dialog.show(fm, "NtEditorWindowController#handlePutInParts");
                    }
                });

            }
        }, null, null);
    }

    @Override
    public void addShape(CmContext options)
    {
        final FragmentManager fm = this.getSupportFragmentManager();

        // 二度押し制御
        if (fm.findFragmentByTag("NtEditorWindowController#handlePutInShape") != null) {
            return;
        }

        // 詳細ウィンドウを閉じて必要ならペンを選択しておく
        closeDetailWindowAndEnsurePenMode();

        // デフォルト値をとりだす
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        ArrayList<Float> pattern = null;
        List linePattern = defaults.getListValue("ShapeLineDash");
        if (linePattern != null) {
            pattern = new ArrayList<Float>(linePattern.size());
            for (int i = 0; i < linePattern.size(); i++) {
                pattern.add(CmUtils.toFloat(linePattern.get(i)));
            }
        }
        List<Integer> lineColors = defaults.getListValue("ShapeLineColors");
        float lineAlpha       = defaults.getFloatValue("ShapeLineAlpha", 1.0f);
        float lineWidth       = defaults.getFloatValue("ShapeLineWidth", 1.0f);
        String fillType       = defaults.getStringValue("ShapeFillType");
        List <Integer> fColors= defaults.getListValue("ShapeFillColors");
        float fillAlpha       = defaults.getFloatValue("ShapeFillAlpha", 1.0f);
        String arrowType      = defaults.getStringValue("ShapeArrowType");
        String arrowKinds     = defaults.getStringValue("ShapeArrowKinds");

        // 線種の設定がなければ standard1、あれば standard2 のペンを使う
        String penId = (pattern == null ? "com.zenvitec.pen.builtin.standard1": "com.zenvitec.pen.builtin.standard2");
        NtSystemPenSettings penSettings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
        NtPenStyle style = penSettings.getPenTemplateById(penId).getDefaultStyle();

        // line
        if (lineColors == null) {
            lineColors = new ArrayList<Integer>() {{
                add(Color.argb(255, 0, 0, 0));
            }}; // 黒で初期化
            lineAlpha = 1.0f;
            lineWidth = 1.0f;
        }
        // lineColors is never null at this point. The first ink color also becomes the line color,
        // so the list must not be empty.
        if (lineColors != null) {
            style.setInkColors(lineColors);
            style.setLineColor((Integer) style.getInkColors().get(0));
            style.inkType = "standard";
            style.lineAlpha = lineAlpha;
            style.lineWidth = lineWidth;
            style.lineDash = pattern;
        }

        // fill
        if (fColors == null) {
            ArrayList<Integer> defaultFillColors = new ArrayList<Integer>() {{
                add(Color.argb(255, 0xff, 0xd4, 0xd4));
            }};     // 薄いピンクで初期化
            style.fillType = "none";
            style.setFillColors(defaultFillColors);
            style.fillAlpha = 1.0f;
            NtInkManager.saveColorHistory(defaultFillColors, "ShapeFillColorHistory");
        }
        if (fColors != null) {
            // When no fill type is stored, more than one fill color implies a gradation and a
            // single color implies a solid standard fill.
            if (fillType == null) {
                style.fillType = (fColors.size() > 1 ? "gradation":"standard");
            } else {
                style.fillType = fillType;
            }
            style.setFillColors(fColors);
            style.fillAlpha = fillAlpha;
        }

        // arrow
        style.hasArrow = true;
        // A missing arrow type also resets the arrow kinds to "default", ignoring any stored
        // kinds.
        if (arrowType==null) {
            arrowType = "none";
            arrowKinds = "default";
        }
        if (arrowType != null) {
            style.arrowType = arrowType;
            style.arrowKinds = arrowKinds;
        }

        // 設定を渡して挿入動作開始
        ShapeList shapeList = new ShapeList(style);
        shapeList.setCmContext(options);
        shapeList.show(fm, "NtEditorWindowController#handlePutInShape");
    }

    /**
     * ペンモードに変更し、ペンツールを選択する
     */
    private void ensureEditMode()
    {
        // モード変更
        CmContext options = new CmContext();
        options.setExtData("index", NtNoteController.NoteMode.PEN);
        _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);

        // ペンを選択
        _editorWindow.getCommandManager().execCommand(NtCommand.CMD_NAV_PENTOOL, null);
    }

    /**
     * 他のアプリから渡された内容を、種類に応じたジョブとして登録または実行する
     */
    private void setPasteObjectJob(final Intent intent) {
        String mimeType = intent.getType();
        // When the intent carries no type, the MIME type is taken from the resolved content. If
        // that is also null, the equalsIgnoreCase calls below throw.
        if (mimeType == null) {
            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            mimeType = content.getMimeType();
        }

        if (CmUtils.isImage(mimeType)) {
            // 型が画像ならばイメージユニットを挿入する
            final NtDocument document = this.getDocument();
            // Images cannot be imported into a collaborative document. The user is told on the UI
            // thread, and no job is queued.
            if (document != null && document.isCollabo()) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run () {
                        CmUtils.confirmDialog(document.getEditorDelegate().getActivity(), R.string.Message_CannotImportToCollaboDocument, R.string.Title_Import, null);
                    }
                });
                return;
            }
            this.ensureEditMode();

            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            CmContext options = new CmContext();
            options.setExtData("imageSource", content);
            // addOrExecute either queues the command until the editor is ready or runs it at once.
            // ensureEditMode runs first so the unit is added in pen mode.
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT, options);

        } else if (mimeType.equalsIgnoreCase("text/plain")) {
            // 型がテキストならテキストユニットを挿入する
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            // When EXTRA_TEXT is absent, the text is read from the attached file. A missing file,
            // unreadable contents or any exception ends the import silently, and the content is
            // disposed in every case.
            if (text == null) {
                // テキストがnullの場合は、渡されたファイルから読み込む
                IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
                try {
                    File file = content.getFile();
                    if (file == null) {
                        return;
                    }
                    String str = CmUtils.readStringFromFile(file);
                    if (str == null) {
                        return;
                    }
                    text = str;
                } catch (Exception e) {
                    return;
                } finally {
                    content.dispose();
                }
            }

            this.ensureEditMode();

            CmContext options = new CmContext();
            options.setExtData("insText", text);
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT, options);

        } else if (mimeType.equalsIgnoreCase("application/vnd.zenvitec.atdoc.page")) {
            // ページのUriを渡された場合はページを挿入する
            Uri uri = intent.getData();
            if (uri == null) return;

            this.ensureEditMode();

            CmContext options = new CmContext();
            options.setExtData("insPage", uri);
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_PAGE, options);
        } else if (CmUtils.isAudio(mimeType)) {
            this.ensureEditMode();

            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            CmContext options = new CmContext();
            // This assumes the audio content resolves to a local file; getFile() is used without a
            // null check.
            options.setExtData("importFilePath", content.getFile().getPath());
            _firstJob.addOrExecute(NtCommand.CMD_SOUND_UNIT_ADD_FROM_FILE, options);
        }
    }

    //------- キー入力に関するメソッド
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys go to the Mazec input method first; a consumed key stops all further handling.
        if (NtMazecImsManager.isUseMazec()) {
            if (NtMazecImsManager.getInstance().onKeyDown(keyCode, event)) {
                return true;
            }
        }

        boolean ctrl = event.isCtrlPressed();
        if (ctrl) {
            if (keyCode == KeyEvent.KEYCODE_V) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_PASTE, new CmContext());
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_X) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_CUT, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_COPY, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_Z) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_UNDO, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_Y) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_REDO, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_A) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SELECT_ALL, null);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // On phones the MENU key is ignored while the collaboration message bar is shown. On
            // tablets it is always handled. An already open menu is closed instead of opening the
            // main menu.
            if (CmUtils.isTabletSize(this) || !((NsCollaboModeDialog)getCollaboModeBar()).isShow()) {
                // コラボメッセージ表示中は、MENUキーを受け付けない。
                if (!NtEditorWindowController.closeMenu()) {
                    openMainMenu(null);
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            handleEscapeKey();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first closes one transient UI element. Only when nothing was open and no user
            // view is showing does it leave for the cabinet. Otherwise it falls through to the
            // default handling.
            if (handleEscapeKey()) {
                return true;
            }

            if (!isUserViewOpen()) {
                this.returnToCabinet();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes at most one thing per key press, in priority order: the text location picker, the
     * menu, the phone collaboration bar, then the detail window. Returns false when nothing was
     * open.
     */
    private boolean handleEscapeKey()
    {
        // テキスト位置指定中
        if (_textUnitLocation != null && _textUnitLocation.isVisible()) {
            _textUnitLocation.cancel();
            return true;
        }

        if (NtEditorWindowController.closeMenu()) {
            return true;
        }

        // コラボメッセージ表示
        if (!CmUtils.isTabletSize(this)) {
            NsCollaboModeDialog collaboModeBar = (NsCollaboModeDialog)getCollaboModeBar();
            if (collaboModeBar.isShow()) {
                collaboModeBar.onBackKeyDown();
                return true;
            }
        }

        // 詳細ウィンドウ表示中
        if (isDetailWindowOpen()) {
            closeDetailWindow();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (NtMazecImsManager.isUseMazec()) {
            if (NtMazecImsManager.getInstance().onKeyUp(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Does nothing when there is no main sheet.
     */
    void zoomAt(float aScale, PointF aCenterSp) {
        NtNoteController noteController = getMainSheet();
        if (noteController != null) {
            Viewport viewport = noteController.getViewport();
            // The requested factor is relative to the current zoom; the absolute result is clamped
            // to the viewport's [min, max] zoom range.
            float scale = noteController.getZoom() * aScale;
            scale = Math.min(viewport.getMaxZoomScale(), scale);
            scale = Math.max(viewport.getMinZoomScale(), scale);
            // aScale is recomputed from the clamped scale so the offset maths below uses the
            // factor actually applied. Example: zoom 1.0, request 4.0, max 3.0 gives scale 3.0 and
            // aScale 3.0; without this the offset would be computed for 4x while the view only
            // zooms 3x.
            aScale = scale / noteController.getZoom();

            Stage stage = viewport.getStage();
            NtPageController pageController = noteController.getCurrentPage();

            // 中心を基準にズーム
            PointF offset = viewport.getContentOffset();
            // The content offset is in stage coordinates, while aCenterSp and the page offset are
            // in sprite coordinates, so the offset is converted first.
            PointF spOffset = stage.stageToSprite(offset);
            // Zoom about aCenterSp: after scaling by aScale, a point's distance to the center
            // shrinks by 1/aScale, so the new top-left offset is center + (old - center) / aScale.
            // Example: center.x=100, old offset.x=0, aScale=2 gives 100 + (0-100)/2 = 50, which
            // keeps the content point under x=100 fixed on screen.
            spOffset.x = aCenterSp.x + (spOffset.x - aCenterSp.x) / aScale;
            spOffset.y = aCenterSp.y + (spOffset.y - aCenterSp.y) / aScale;

            // The zoom must be set before the page offset, because the offset was computed for the
            // new scale.
            noteController.setZoom(scale, true);
            pageController.setViewportOffset(spOffset, false);
        }
    }

    private String getMemoryInfo()
    {
        ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityMgr.getMemoryInfo(memInfo);
        return String.format(Locale.US, "Memory Available=%d, threshold=%d (lowMemory=%s)",
                memInfo.availMem, memInfo.threshold, Boolean.toString(memInfo.lowMemory));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Logging and the memory warning are guarded, so a failure here is logged and never
        // escapes the low-memory callback.
        try {
            CmLog.info("onLowMemory..." + this.getMemoryInfo());
            NtNoteController sheet = this.getMainSheet();
            if (sheet != null) {
                sheet.onMemoryWarning();
            }
        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The level is passed as a format argument; the memory info is concatenated into the
        // format string itself.
        CmLog.info("onTrimMemory(%d)...before" + this.getMemoryInfo(), level);
        NtNoteController sheet = this.getMainSheet();
        if (sheet != null) {
            sheet.onMemoryWarning();
        }
        CmLog.info("onTrimMemory(%d)...after " + this.getMemoryInfo(), level);
    }

    @Override
    public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener l) {
        _detectableSI.setOnShowHideSoftInputListener(l);
    }

    @Override
    public boolean isSoftInputVisible() {
        return _detectableSI.isSoftInputVisible();
    }

    @Override
    public void setSoftInputDetectable(boolean enabled) {
        _detectableSI.setDetectable(enabled);
    }
}
