/*
 * Lists background images from the library manager and applies the one the user picks, either as
 * the current sheet's paper background or as a new cover page. selectPart turns the chosen entry
 * into a UiPaperSettingsParam (m_param) and a BGImageParams. For a sheet it runs the paper
 * background command; otherwise addCover builds page creation parameters, stores them in a
 * CmContext and runs the cover insert command through applySheetTemplate. m_param is shared by the
 * setters, the footer's album dialog and the saved instance state. Most store, download and edit
 * hooks of the library base are fixed values or no-ops, so the dialog shows one page with no
 * store.
 */
package com.zenvitec.ui.library.bgimage;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPageController.BGImageParams;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.library.item.LibraryPageView;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryStoreViewDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryBgImageViewDialog extends LibraryViewDialog {
    
    public    static  String  TAG = "LibraryBgImageViewDialog";

    /**
     * Returns 0 when the key is missing and also when the value is not a Double. For example, an
     * Integer 595 gives 0, not 595.
     */
    private static double getDoubleValue(Map<String, Object> partDic, String key) {
        if (!partDic.containsKey(key)) {
            return 0;
        }

        Object   obj = partDic.get(key);

        if (obj instanceof Double) {
            return ((Double)obj).doubleValue();
        } else {
            return 0;
        }
    }

    /** シートテンプレートを表紙として挿入する */
    public static void addCover(Map<String, Object> partDic, BGImageParams bgImageParams,CmContext cmContext) {
        // The sheet template is looked up by a fixed system template id and is the same for every
        // cover.
        File              xsheetFile      = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile("com.zenvitec.noteanytime.sheet.system001.002");

        NtPageController  page            = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage();

        // The cast needs the "imageStyle" value to be a UnBGImageUnit.Style or null; any other
        // type throws ClassCastException here.
        Object            obj             = partDic.get("imageStyle");
        UnBGImageUnit.Style    style           = (UnBGImageUnit.Style)obj;
        // The current page's sizes are the defaults and are kept only for TILED images.
        double            paperWidth      = page.getPaperWidth();
        double            paperHeight     = page.getPaperHeight();
        double            printWidth      = page.getPrintWidth();
        double            printHeight     = page.getPrintHeight();
        NtPageController.CreateModelParams   coverParam      = null;

        // Every non-tiled style takes all four sizes from partDic, with 0 for each missing or
        // non-Double key. For example, CENTER with paperWidth 210.0 and no paperHeight gives a
        // width of 210.0 and a height of 0.
        if (partDic != null && style != UnBGImageUnit.Style.TILED) {
            paperWidth  = LibraryBgImageViewDialog.getDoubleValue(partDic, "paperWidth");
            paperHeight = LibraryBgImageViewDialog.getDoubleValue(partDic, "paperHeight");
            printWidth  = LibraryBgImageViewDialog.getDoubleValue(partDic, "printWidth");
            printHeight = LibraryBgImageViewDialog.getDoubleValue(partDic, "printHeight");
        }
        coverParam = new   NtPageController.CreateModelParams();
        coverParam.AutoPaper = 0;
        coverParam.PaperWidth    = paperWidth;
        coverParam.PaperHeight   = paperHeight;
        coverParam.PrintWidth    = printWidth;
        coverParam.PrintHeight   = printHeight;
        coverParam.TextSetting   = null;
        coverParam.BgImageParams = bgImageParams;

        // The change type and cover parameters are put into the shared context, so the command run
        // by applySheetTemplate gets them in the same CmContext as the template file.
        LibrarySheetViewDialog.SheetChangeType  sheetChangeType = LibrarySheetViewDialog.SheetChangeType.AddCover;
        cmContext.setExtData("sheetChangeType", sheetChangeType);
        cmContext.setExtData("coverParam", coverParam);
        applySheetTemplate(xsheetFile, sheetChangeType,cmContext);
    }

    /**
     * Works like addCover, except the current page's paper and print sizes are always used,
     * whatever the image style.
     */
    public static void addCoverFromLibrary(CmContext cmContext, BGImageParams bgImageParams) {
        File              xsheetFile      = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile("com.zenvitec.noteanytime.sheet.system001.002");

        NtPageController  page            = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage();

        double            paperWidth      = page.getPaperWidth();
        double            paperHeight     = page.getPaperHeight();
        double            printWidth      = page.getPrintWidth();
        double            printHeight     = page.getPrintHeight();
        NtPageController.CreateModelParams   coverParam      = null;

        coverParam = new   NtPageController.CreateModelParams();
        coverParam.AutoPaper = 0;
        coverParam.PaperWidth    = paperWidth;
        coverParam.PaperHeight   = paperHeight;
        coverParam.PrintWidth    = printWidth;
        coverParam.PrintHeight   = printHeight;
        coverParam.TextSetting   = null;
        coverParam.BgImageParams = bgImageParams;

        LibrarySheetViewDialog.SheetChangeType  sheetChangeType = LibrarySheetViewDialog.SheetChangeType.AddCover;
        cmContext.setExtData("sheetChangeType", sheetChangeType);
        cmContext.setExtData("coverParam", coverParam);

        applySheetTemplate(xsheetFile, sheetChangeType, cmContext);
    }

    /** 選択されたテンプレートシートを反映する（表紙追加） */
    private static void applySheetTemplate(File storageFile, LibrarySheetViewDialog.SheetChangeType sheetChangeType, CmContext cmContext) {

        // The template file and change type are written even when no editor window exists, so in
        // that case the context keeps them and no command runs.
        cmContext.setExtData("storageFile",     storageFile);
        cmContext.setExtData("sheetChangeType", sheetChangeType);

        // シートを反映させるコマンドを実行
        NtEditorWindowController win = NtEditorWindowController.getInstance();
        if (win != null) {
            win.getCommandManager().execCommand(NtCommand.CMD_COVER_SELECT_AND_INSERT_DONE, cmContext);
        }
    }

    /**
     * Nothing shown assigns this flag after it starts as true; if it were false, loadPageData
     * would give an empty list.
     */
    private boolean m_isInitializeSettingFinished = true;
    /**
     * True applies the choice as the paper background and false inserts a cover. It also picks the
     * dialog title and is passed to the image manager and to PaperBackground.
     */
    private boolean m_isSheet = true;
    /**
     * Working paper settings that the setters, selectPart and the album dialog read and write;
     * they are saved and restored as a parcelable under TAG.
     */
    private UiPaperSettingsParam m_param = new UiPaperSettingsParam();
    private UiButton m_selectFromAlbumButton;
    private PaperBackground m_dlgPaperBackground;
    /**
     * Rebuilt on every selectPart and passed to addCover when a cover is inserted.
     */
    private BGImageParams m_bgImageParams;
    /**
     * Created in onCreateDialog; setBackground refreshes its bitmap only after it exists.
     */
    private ImageView m_preview;
    
    //
    // LibraryBgImageViewDialog インターフェース
    //
    
    public LibraryBgImageViewDialog() {
        // Turns off the store, which fits the download hooks below that return empty results.
        setUseStore(false);
    }

    public void setIsSheet(boolean isSheet){
        this.m_isSheet = isSheet;
    }

    public void setParam(UiPaperSettingsParam param)
    {
        // param をコピーしておく
        if (param.bgImage != null) {
            // When param has no bitmap, the earlier m_param.bgImage is left as it was, unlike
            // setBackground, which clears it.
            this.m_param.bgImage = Bitmap.createBitmap(param.bgImage);
        }
        this.m_param.bgImageLayout = param.bgImageLayout;
        this.m_param.bgImageJpeg = param.bgImageJpeg;
        this.m_param.bgImageUsed = param.bgImageUsed;
        this.m_param.bgImageResHigh = param.bgImageResHigh;
        this.m_param.bgImageUri = param.bgImageUri;
        this.m_param.bgImagePresetNo = param.bgImagePresetNo;
    }


    public void setBgImageParams(BGImageParams bgImageParams){
        if (bgImageParams == null) {
            return;
        }
        // ImageBlob is dereferenced here without a check, so a non-null params object must carry a
        // non-null blob.
        m_param.bgImageLayout = bgImageParams.Style_2;
        // bgImageJpeg is cleared only for PNG data; for any other mime type its earlier value is
        // kept.
        if ("image/png".equals(bgImageParams.ImageBlob.getMimeType())) {
            // PNG の場合は JPEG として扱わない
            m_param.bgImageJpeg = false;
        }
        m_param.bgImageUsed = true;
        m_param.bgImage = ImageUtils.createBitmapFromBlob(bgImageParams.ImageBlob, 64, 64, ImageUtils.getBitmapSizeFromBlob(bgImageParams.ImageBlob));
        // The preset number is reset to -1 and the URI cleared, so neither one still points at an
        // earlier choice.
        m_param.bgImagePresetNo = -1;
        m_param.bgImageUri = null;
    }

    
    // 背景へ設定値を適用
    public void setBackground(UiPaperSettingsParam param)
    {
        // 設定値をコピー
        this.m_param.bgImageUsed = param.bgImageUsed;
        this.m_param.bgImageResHigh = param.bgImageResHigh;
        this.m_param.bgImageJpeg = param.bgImageJpeg;
        this.m_param.bgImageLayout = param.bgImageLayout;
        this.m_param.bgImageUri = param.bgImageUri;
        this.m_param.bgImagePresetNo = param.bgImagePresetNo;
        
        // The bitmap is kept only when the image is in use and present. If bgImageUsed is false,
        // any bitmap in param is dropped.
        if (param.bgImageUsed && (param.bgImage != null)) {
            this.m_param.bgImage = Bitmap.createBitmap(param.bgImage);
        }
        else {
            this.m_param.bgImage = null;
        }
        
        // プレビューにも反映
        if (m_preview != null) {
            if (this.m_param.bgImage != null) {
                m_preview.setImageBitmap(this.m_param.bgImage);
            }
            else {
                m_preview.setImageBitmap(null);
            }
        }
    }

    public void configurePage(){
        // Reloads the base class's page data, so m_isSheet must be set before this is called.
        m_libraryPageDataArray = loadPageData();
    }

    @Override
    protected List<Map<String,Object>> loadPageData(){
        // The manager is asked for either sheet or cover images, depending on m_isSheet.
        return m_isInitializeSettingFinished
                ? LbLibraryBgImageManager.getInstance().loadPageDataArray(m_isSheet)
                : new ArrayList<Map<String,Object>>();
    }

    @Override
    protected int pageDataArrayIndexFromPageIndex(int pageIndex) {
        // Both index mappings return 0 and getPageCount returns 1, so every item sits on the one
        // page.
        return 0;
    }
    
    @Override
    protected int pageIndexFromPageDataArrayIndex(int pageDataArrayIndex) {
        return 0;
    }
    
    @Override
    protected int getPageCount() {
        return 1;
    }
    
    @Override
    protected int maxDisplayCount() {
        // No limit on how many items are shown.
        return Integer.MAX_VALUE;
    }
    
    @Override
    protected int systemOptionKeyCurrentPageDefault() {
        return 2;
    }
    
    @Override
    protected String systemOptionKeyCurrentPage() {
        // The key names differ from the last-access key below, so the current page and the last
        // access id are stored apart.
        return "LibraryBgImageCurrentPage";
    }
    
    @Override
    protected String systemOptionKeyLastAccessId() {
        return "LibraryBgImageLastaccessId";
    }
    
    @Override
    protected boolean needActivityDisposeByActivityRecover() {
        return false;
    }
    
    @Override
    protected boolean useArrangementMode() {
        return false;
    }
    
    @Override
    protected int tabButtonStringId() {
        // Both tab string ids are 0, so no tab text resource is given.
        return 0;
    }
    
    @Override
    protected int getTabButtonStringId() {
        return 0;
    }
    
    @Override
    protected boolean useFooter() {
        // The footer is turned on; setupFooter fills it with the album button.
        return true;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity	activity	        = getActivity();

        //------------------------------------------------------------
        // 再構築処理のための保存パラメータを復元（ダイアログが生成される前に行う）
        if (savedInstanceState != null) {
            // Saved values are restored before super.onCreateDialog builds the content.
            // configurePage is run because setIsSheet and the setters are not called again after
            // recreation.
            m_param = (UiPaperSettingsParam) savedInstanceState.getParcelable(TAG);
            m_isSheet = savedInstanceState.getBoolean("isSheet");
            // データ設定
            configurePage();
        }

        Dialog          dialog              = super.onCreateDialog(savedInstanceState);

        //プレビュー用のイメージを保持
        if(m_preview == null)
        {
            // One preview is kept per fragment instance; later dialog creations reuse it.
            m_preview = new ImageView(activity);
        }

        // m_preview is never null here, so the null check only matters for the bitmap.
        if (m_preview != null && m_param.bgImage != null) {
            m_preview.setImageBitmap(m_param.bgImage);
        } else {
            m_preview.setImageBitmap(null);
        }

        // 復元処理
        restoreInstanceStateIfAvailable(dialog);
        
        return dialog;
    }
    
    @Override
    protected void setupFooter(Context context) {
        Resources resources =   getResources();
        
        //
        // Footer > Select from album button
        //
        
        m_selectFromAlbumButton =   new UiButton(1, context);
        m_selectFromAlbumButton.setMainTitle(resources.getText(R.string.SheetBackGround_Image_Album));
        m_selectFromAlbumButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v)	{
                // A new PaperBackground is made on each click and given the same m_param object
                // and sheet mode this dialog uses.
                m_dlgPaperBackground = new PaperBackground();
                m_dlgPaperBackground.setIsSheet(m_isSheet);
                m_dlgPaperBackground.set_param(m_param);
                m_dlgPaperBackground.show(getFragmentManager(), "PaperBackground");
            }
        });
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                     RelativeLayout.LayoutParams.MATCH_PARENT,
                                                     RelativeLayout.LayoutParams.WRAP_CONTENT);
        _footer.addView(m_selectFromAlbumButton, params);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 再構築用のパラメータを保存
        if (outState != null) {
            // The flag marks the state for rebuilding; "isSheet" and TAG are the keys that
            // onCreateDialog reads back.
            outState.putBoolean(Key_ReconstructDialogFlag, true);
            outState.putBoolean("isSheet", m_isSheet);
            outState.putParcelable(TAG, m_param);
        }
    }
    
    @Override
    protected LibraryPageView createViewClass(Context context, boolean isStore, Map<String, Object> pageDic) {
        // The scroll view's size sets the item size; before layout, Android reports 0 for both
        // values.
        LibraryPageView view = new LibraryBgImagePageView(context);
        view.createContents(context, this, pageDic, m_scrollView.getWidth(), m_scrollView.getHeight());
        return view;
    }
    
    @Override
    protected int dialogTitleId(boolean instance) {
        // Sheet mode shows the background property title; cover mode shows the cover insert title.
        return(m_isSheet ? R.string.Menu_Background_Prop : R.string.SelectCoverAndInsertMenu);
    }
    
    @Override
    protected List<Map<String, Object>> pageDataArrayArrayForPageViewEx() {
        // No extended page views: the data list is empty and the factory returns null.
        return new ArrayList<Map<String,Object>>();
    }
    
    @Override
    protected LibraryPageViewEx createViewExClass(Context context, List<Map<String, Object>> pageDataArray) {
        return null;
    }
    
    @Override
    protected LibraryStoreViewDialog createLibraryStoreViewDialog() {
        return super.createLibraryStoreViewDialog();
    }
    
    @Override
    protected Map<String, Object> downloadProductDic(String contentsId, String productId) {
        // Download and update hooks return empty maps and false, which matches the store being
        // turned off.
        return new HashMap<String, Object>();
    }
    
    @Override
    protected Map<String, Object> registerDounloadContent(File downloadFile,
            Map<String, Object> jsonPartDic,
            Map<String, Object> productDic,
            String contentsId,
            boolean isFree,
            LbConstants.DownloadMode downloadMode,
            String contentsServer) {
        return new HashMap<String, Object>();
    }
    
    @Override
    protected boolean isNeedUpdate(String contentsId,
            Map<String, Object> contents, boolean isFree) {
        return false;
    }
    
    @Override
    protected void savePageDataArray() {
    }
    
    @Override
    protected void deleteItem(String contentsId) {
    }
    
    @Override
    protected void addBookmarkAfterExec(String contentsId,
            boolean on,
            boolean isFree) {
    }
    
    @Override
    protected void updateItemName(String contentsId, String name) {
    }
    
    @Override
    protected void updateTextLabel() {
    }
    
    @Override
    public void partInfo(Map<String, Object> contents) {
    }
    
    @Override
    public void selectPart(Map<String, Object> contents) {
        // The name from selectPartInner is stored as "entityId" in the dialog's m_context, not in
        // the new context built below.
        String  imageName = selectPartInner(contents, true);

        String  filePath = null;
        
        // A non-String "imagePath" is treated like a missing one, which selects the no-image
        // branch.
        if (contents.containsKey("imagePath")) {
            Object  obj = contents.get("imagePath");
            if (obj instanceof String) {
                filePath = (String)obj;
            }
        }
        
        // TILED is used when "imageStyle" is absent; a key that is present but holds null makes
        // style null.
        UnBGImageUnit.Style  style = UnBGImageUnit.Style.TILED;

        if (contents.containsKey("imageStyle")) {
            style = (UnBGImageUnit.Style)contents.get("imageStyle");
        }

        m_context.setExtData("entityId", imageName);

        // With no path, the image is cleared and the params describe an empty CENTER background at
        // full opacity.
        if (filePath == null) {
            // カスタム画像　＝　なしを選択した
            m_param.bgImageUsed = false;
            m_param.bgImage = null;
            m_bgImageParams = new BGImageParams();
            m_bgImageParams.ImageBlob =   null;
            m_bgImageParams.Opacity   =   1.0f;
            m_bgImageParams.Style_2    =   UnBGImageUnit.Style.CENTER;
            m_bgImageParams.Color     =   null;
            m_bgImageParams.ColorOpacity = 1.0f;
        }
        else {
            // The file is decoded into a bitmap and then encoded back into a blob for
            // BGImageParams. bgImageJpeg is cleared and high resolution is set.
            m_param.bgImage = ImageUtils.createBitmapFromFile(filePath, 0, 0, null);
            m_param.bgImageUsed = true;
            m_param.bgImageResHigh = true;
            m_param.bgImageJpeg = false;
            m_param.bgImageLayout = style;
            m_bgImageParams = new BGImageParams();
            m_bgImageParams.ImageBlob =   ImageUtils.createBlobFromBitmap(m_param.bgImage);
            m_bgImageParams.Opacity   =   1.0f;
            m_bgImageParams.Style_2    =   style;
            m_bgImageParams.Color     =   null;
            m_bgImageParams.ColorOpacity = 1.0f;
        }

        NtEditorWindowController win = NtEditorWindowController.getInstance();
        // A fresh context carries only m_param, so the command does not see the "entityId" set on
        // m_context.
        CmContext context = new CmContext();
        context.setExtData("UiPaperSettingsParam", m_param);
        if (m_isSheet) {
            win.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, context);
        }else{
            // Contents is copied so that adding the resolved style does not change the caller's
            // map. addCover then keeps the current page sizes for TILED, and for any other style
            // reads the sizes from this copy.
            Map<String, Object> coverDic = new HashMap<String, Object>(contents);
            coverDic.put("imageStyle", style);
            addCover(coverDic,m_bgImageParams,context);
        }

    }
}
