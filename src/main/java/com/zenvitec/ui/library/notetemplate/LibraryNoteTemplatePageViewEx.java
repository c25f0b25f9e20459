/*
 * Builds the page for choosing a note template. loadData fills m_pageDicArray once through
 * getItemList and then passes it to createContents. The first page holds the user templates. A
 * second page holds the shared templates, added only when a drive ID is found. Each page
 * dictionary carries a "type" and a "partsArray" of part dictionaries. _driveId is stored during
 * getItemList, and it decides how many category lists createPartViewArrayArray prepares and how
 * categoryNoFromPageType maps page types. Their results therefore change once loading has run.
 * selectPart hands the chosen part's entityId and driveId to m_handler.
 */
package com.zenvitec.ui.library.notetemplate;

import android.content.Context;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.library.item.LibraryPageViewEx;
import com.zenvitec.ui.library.item.LibraryPartView;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.ui.library.note.LibraryNotePartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  テンプレートノート選択ライブラリ・ページ・ビュー
 */
public class LibraryNoteTemplatePageViewEx extends LibraryPageViewEx {	
	
    // 基本アイテムサイズ
    public static final int THUMBNAIL_WIDTH = 130;
    /**
     * The base thumbnail box is 130 by 160. LibraryNoteTemplatePartView derives its scale as the
     * current thumbnail width divided by THUMBNAIL_WIDTH, so a 195-wide thumbnail gives a scale of
     * 1.5.
     */
    public static final int THUMBNAIL_HEIGHT = 160;
    
    // 最大表示数
    static final int THUMBNAIL_HORIZONTAL_MAX = 4;
    
    // ドライブID
    String _driveId;
    
	// コンストラクタ
	public LibraryNoteTemplatePageViewEx(Context context) {
		super(context);
	}
	
	/*==================================================================*/
	// Override methods
	
    // 基本サムネイルサイズ
    @Override
    protected Size getBasicThumbnailSize() {
    	// Returns a new Size on each call, built from the two fixed constants.
    	return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }
	
    // 水平方向の最大表示数（タブレット以外で縦向きの場合は半分）
	@Override
	protected int getHorizontalMaxCount() {
		// Tablets always get 4 columns. Other devices get 4 / 2 = 2 in portrait and 4 / 1 = 4 in
		// landscape.
		if (CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity()))
			return THUMBNAIL_HORIZONTAL_MAX;
		else
			return THUMBNAIL_HORIZONTAL_MAX / (isPortrait() ? 2 : 1);
	}
    
    // カテゴリー分PartViewを準備
    @Override
    protected List<List<LibraryPartView>> createPartViewArrayArray() {
    	
    	List<List<LibraryPartView>> view_array_array = new ArrayList<List<LibraryPartView>>();
    	
    	// List index 0 holds user templates and index 1 holds shared templates, matching the
    	// numbers returned by categoryNoFromPageType. Without a drive ID only the user list
    	// exists.
    	if (_driveId == null) {
    		// ビジネスオンデマンドなし
			view_array_array.add(new ArrayList<LibraryPartView>());	// ［ユーザーテンプレート］
    	}
    	else {
    		// ビジネスオンデマンドあり
			view_array_array.add(new ArrayList<LibraryPartView>());	// ［ユーザーテンプレート］
			view_array_array.add(new ArrayList<LibraryPartView>());	// ［共有テンプレート］
    	}
    
    	return view_array_array;
    }
    
    // カテゴリーのタイトルを適切な文字列に
    @Override
    protected int categoryTitleStringId(int categoryNo )
    {
    	// When hasDownload() is false, every category returns -1 and no title resource is chosen.
    	if (!hasDownload())
    		return -1;
    	
    	switch (categoryNo) {
	    	case 0:
	    		return R.string.NoteTemplate_Private;
	    	// Any category number other than 0, including out-of-range ones, gets the
	    	// shared-template title.
	    	default:
	    		return R.string.NoteTemplate_Share;
    	}
    }
    
    // カテゴリーのコメントを適切な文字列に
    @Override
    protected int categoryCommentStringId(int categoryNo) {
    	// No category has a comment string, whatever number is passed.
    	return -1;
    }
    
    // ライブラリ部品クラスを作成
    @Override
    protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
    	// ライブラリ部品Viewクラス作成
    	LibraryNoteTemplatePartView part_view = new LibraryNoteTemplatePartView(CmUtils.getApplicationContext());
    	// The part view is built with the application context, not the context argument, and
    	// receives this page so it can read its thumbnail size and orientation.
    	part_view.createContents(this, partDic);
    	return part_view;
    }
    // ページタイプからカテゴリーNoに
    @Override
    protected int categoryNoFromPageType(LbConstants.LbPageType pageType) {
    	
    	// Without a drive ID, LbPageType_SHARE maps to -1 just like the other unlisted types,
    	// because only one category list exists in that case.
    	if (_driveId == null) {
    		// ビジネスオンデマンドなし
			switch (pageType) {
			case LbPageType_USER:
				return 0;	// ユーザーテンプレート
			default:
				return -1;
			}
    	}
    	else {
    		// ビジネスオンデマンドあり
			switch (pageType) {
			case LbPageType_USER:
				return 0;	// ユーザーテンプレート
			case LbPageType_SHARE:
				return 1;	// 共有テンプレート
			default:
				return -1;
			}
    	}

    }
	
	/*==================================================================*/
	//
    // 修飾文字列更新
    @Override
    public void updatePartViewTitle( final LbConstants.LbPageType pageType, final int partNo) {
    	
    	// The page type is mapped to a list index with the same rules used when the lists were
    	// created.
    	final int section = categoryNoFromPageType(pageType);
    	
    	final List<LibraryPartView> partArray = getPartViewArray(section);
    	// partNo indexes the category's part list, so it must lie within that list's size.
    	LibraryNotePartView partView = (LibraryNotePartView)partArray.get(partNo);
    	if (partView != null) {
    		partView.updateTitle();
    	}
    }
    
	
	/*==================================================================*/
	// Local methods

    // データロード(遅延ロード、データがある場合はスルー)
    public void loadData(Context context, LibraryViewDialog libraryDlg) {
    	
    	// データがあるばあいはスルー
    	if (m_pageDicArray != null) {
    		// Once getItemList has assigned m_pageDicArray, later calls return here, even if that
    		// earlier load stopped partway on a CmException.
    		return;
    	}
    	
    	// アイテムリスト取得
    	getItemList();
    	
        // コンテンツ作成
        createContents(context, libraryDlg, m_pageDicArray, getWidth(), getHeight());
    }
    /**
     * Builds m_pageDicArray in order: the user page first, then the shared page if a drive ID is
     * known. Document IDs keep the order the query returned them in.
     */
    private void getItemList()
    {
         // ユーザーテンプレート取得
        try
        {
        	CabinetTreeItem parentItem = CabinetTreeItem.createAsTemplateFolder(null);
        	
        	m_pageDicArray = new ArrayList<>();
            
            List<Map<String, Object>> partsArray = new ArrayList<Map<String, Object>>();
            // User templates come from the template folder with a null drive, filtered to the
            // atdoc MIME type.
            List<String> documentIDList = CabinetUtils.getDocumentIDs(parentItem, "application/vnd.zenvitec.model.atdoc" );
            // 取得した順にアイコンを表示する
            int itemCount = documentIDList.size();
            for( int index = 0; index < itemCount; index++ )
            {
                // ドキュメントIDを取得
            	String documentId = documentIDList.get( index );
                
                // ドキュメント情報・サムネイルパスを得る
                DvmDriveManager driveManager = DvmDriveManager.getInstance();
                // The null drive argument selects the same manager that listed the user templates.
                DvmDocumentManager dvmDocManager = driveManager.getDvmDocumentManager( null );
                
                DvmDocumentMetaDataBean documentInfo = dvmDocManager.getDocumentInfo( documentId );
                String filePath = dvmDocManager.getDocumentIconImageFile( documentId );
        
                // 部品辞書を作成
                Map<String, Object> partDic = new HashMap<String, Object>();
                partDic.put("title", getTitle(documentInfo));
                partDic.put("entityId", documentId);
                partDic.put("imagePath", filePath );
                // User parts carry no "driveId" key, so selectPart passes null as the drive for
                // them.
                partDic.put("type", LbConstants.LbPageType.LbPageType_USER );
            
                partsArray.add( partDic );
            }
            
            // ページ辞書の配列に追加
            {
            	Map<String, Object> pageDic = new HashMap<String, Object>();
            	pageDic.put("type", LbConstants.LbPageType.LbPageType_USER );
            	pageDic.put("partsArray", partsArray );
            	// The user page is added even when no templates were found, so it always sits at
            	// index 0.
            	m_pageDicArray.add( pageDic );
            }
            
            // ビジネスオンデマンドがない場合はここまで
            String driveId = _driveId;
            if (driveId == null) {
                // With no stored ID, the drive of the folder currently shown in the folder tree is
                // used.
                driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
            }
            // With no drive at all, loading ends after the user page.
            if (driveId == null)
                return;
            // ドライブIDを記憶
            _driveId = driveId;

            // 共有テンプレート
            // ページ内の部品辞書配列を作成
            partsArray = new ArrayList<Map<String, Object>>();
            // Shared templates come through getSdTemplateDocumentList, which queries the given
            // drive's template folder.
            documentIDList = getSdTemplateDocumentList(CabinetTreeItem.createAsTemplateFolder(driveId), "application/vnd.zenvitec.model.atdoc");
            // 取得した順にアイコンを表示する
            itemCount = documentIDList.size();
            for( int index = 0; index < itemCount; index++ )
            {
                // ドキュメントIDを取得
            	String documentId = documentIDList.get( index );
                
                // ドキュメント情報・サムネイルパスを得る
                DvmDriveManager driveManager = DvmDriveManager.getInstance();
                DvmDocumentManager dvmDocManager = driveManager.getDvmDocumentManager( driveId );
                
                DvmDocumentMetaDataBean documentInfo = dvmDocManager.getDocumentInfo( documentId );
                String filePath = dvmDocManager.getDocumentIconImageFile( documentId );
        
                // 部品辞書を作成
                Map<String, Object> partDic = new HashMap<String, Object>();
                partDic.put("title", getTitle(documentInfo));
                // The drive ID is kept in each shared part so that selection and the part view can
                // reach the correct drive's document manager.
                partDic.put("driveId", driveId);
                partDic.put("entityId", documentId);
                partDic.put("imagePath", filePath );
                partDic.put("type", LbConstants.LbPageType.LbPageType_SHARE );
            
                partsArray.add( partDic );
            }
            
            // ページ辞書の配列に追加
            {
                Map<String, Object> pageDic = new HashMap<String, Object>();
                pageDic.put("type", LbConstants.LbPageType.LbPageType_SHARE );
                pageDic.put("partsArray", partsArray );
                m_pageDicArray.add( pageDic );
            }
        }
        catch (CmException e)
        {
            // The error is only logged, and any pages already added stay in m_pageDicArray.
            CmLog.error(e, "[SelectNote] :: ERROR getItemList:");
        }
    }
    @Override
    protected boolean isDownloadItem(final int categoryNo) {
    	// No category is treated as a download item.
    	return false;
    }
    /**
     * Only the listed cabinet item types are queried; any other type returns null. For accepted
     * types it builds search conditions for the MIME filter and asks that drive's document manager
     * for IDs, passing the fixed arguments 0 and 1000.
     */
    public List<String> getSdTemplateDocumentList(CabinetTreeItem parentItemInfo, String squeezeMimetype) throws CmException
    {
        // 問い合わせるドライブとアイテム種別の妥当性チェック
        switch (parentItemInfo.getType())
        {
        case ALL_NOTE:
        case LOCAL_ROOT:
        case LOCAL_FOLDER:
        case COPIED_SHARE:
        case TEMPLATE:
        case RECYCLE_BIN:
        case CRBOX_CLASS:
        case SHARED_DRIVE:
        case SHARED_DRIVE_OWN:
        case SHARED_DRIVE_FOLDER:
            break;
        default:
            return null;
        }
        
        DvmDocumentSearchConditions filetype = CabinetUtils.getSearchConditions(parentItemInfo, squeezeMimetype);
        
        // 問い合わせ
        DvmDriveManager driveManager = DvmDriveManager.getInstance();
        DvmDocumentManager docManager = driveManager.getDvmDocumentManager( parentItemInfo.getDriveId() );
        return docManager.getDocumentIDs(parentItemInfo.getTagsObject(), filetype, 0L, 1000L);
    }

    // タイトル取得
    private String getTitle(Object documentInfo) {
        // Takes the title from either metadata class, or uses a String as the title itself. Any
        // other type, including null, gives null.
        String title = null;

        if (documentInfo instanceof DmDocumentMetaData) {
        	DmDocumentMetaData docInfo = (DmDocumentMetaData)documentInfo;
        	title = docInfo.getTitle();
        }
        else if (documentInfo instanceof DvmDocumentMetaDataBean) {
        	DvmDocumentMetaDataBean docInfo = (DvmDocumentMetaDataBean)documentInfo;
        	title = docInfo.getTitle();
        }
        else if (documentInfo instanceof String) {
        	title = (String) documentInfo;
        }

        return title;
    }
    // 選択処理（選択されたテンプレートをハンドラに通知する）
    @Override
    public void selectPart(LibraryPartView partView) {
    	// User templates have no stored drive ID, so driveId is null for them.
    	String driveId = (String) partView.m_partDic.get("driveId");
    	String notebookId = (String) (partView.m_partDic.get("entityId"));
    	m_handler.onSelectedNoteTemplate(notebookId, driveId);	
    }

    // 削除処理
    @Override
    public void deletePart(final LibraryPartView partView) {
    }

}
