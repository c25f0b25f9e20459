/*
 * Models one node of the cabinet tree: a Type plus an optional path, drive id, group id, display
 * tag and owner name. Static factories build nodes, and getParent, getChildren and getDriveRoot
 * move through the tree by building fresh items from what DvmDriveManager and its document
 * managers report, so nodes are recreated on each call rather than stored. getUniquePath, equals
 * and hashCode identify a node. getTagId and getLabelName give its display text. Parcelable
 * support lets an item be written to and rebuilt from an Android Parcel.
 */
package com.zenvitec.ui.cabinet;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmDriveGroupBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmInvitedDriveBean;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity rests on type, driveId, groupId and absPath. tagId and ownerName are carried along but
 * never compared, so setTagId changes the label without changing how the item compares or hashes.
 */
public class CabinetTreeItem implements Parcelable {
	/**
	 * ツリー内のアイテムの型
	 */
	public enum Type {
		LOCAL_ROOT,					///< ローカルルートフォルダ
		ALL_NOTE,					///< 全てのノート 
		RECYCLE_BIN,				///< ごみ箱
		TEMPLATE,					///< テンプレートフォルダ
		LOCAL_FOLDER,				///< ローカルのフォルダ
		SHARED_DRIVE_PARENT,		///< 共有ファイル用のルート
		SHARED_DRIVE,				///< 共有ドライブ
		SHARED_DRIVE_OWN,			///< 自分の共有ドライブ
		SHARED_DRIVE_FOLDER,		///< 共有ドライブのフォルダ
		SHARED_DRIVE_INVITED,		///< メールで招待された共有ドライブ
		CRBOX,						///< CRBox
		CRBOX_CLASS,				///< CRBox子ドライブ
		CRBOX_OLD,					///< 過去CRBox
		CRBOX_YEAR,					///< 過去CRBox子グループ
		UNKNOWN,					///< 不明
		COPIED_SHARE				///< MMJCopiedShare
	};
	
	/**
	 * Appended after each folder name when getChildren builds shared-drive child paths. It is also
	 * one of the three path values (null, empty, this) that createFromAbsPath treats as a root.
	 */
	private static final String PATH_SEPARATOR = "/";
	/** 内部処理用の特殊なパス。ツリー構造としては表面化しない */
	private static final String PATH_CRBOX = "?com.zenvitec.ui.cabinet.CRBox.absPath";
	private static final String PATH_CRBOXOLD = "?com.zenvitec.ui.cabinet.CRBoxOld.absPath";
	private static final String PATH_CRBOXYEAR = "?com.zenvitec.ui.cabinet.CRBoxYear.absPath";
	private static final String PATH_SHARED_DRIVE_ROOT = "?com.zenvitec.ui.cabinet.sharedDriveRoot.absPath";
	private static final String PATH_ALL_NOTE = "?com.zenvitec.ui.cabinet.allNote.absPath";
	private static final String PATH_RECYCLE_BIN = "?com.zenvitec.ui.cabinet.recycleBin.absPath";
	private static final String PATH_TEMPLATE = "?com.zenvitec.ui.cabinet.template.absPath";
	private static final String PATH_COPIED_SHARE = "?com.zenvitec.ui.cabinet.copiedShare.absPath";

	/**
	 * Cached key text for hashCode, built on the first call. It stays valid because the four
	 * fields it reads are only assigned in constructors; setTagId touches only tagId. Copies and
	 * parcelled items start with it null and rebuild it on demand.
	 */
	private String mHashString = null;

	private Type type;		// ※追加したら必ずwriteToParcel()も見直しすること。
	private String absPath;	// ※追加したら必ずwriteToParcel()も見直しすること。
	private String driveId;	// ※追加したら必ずwriteToParcel()も見直しすること。
	private String tagId;	// ※追加したら必ずwriteToParcel()も見直しすること。
	private String groupId;	// ※追加したら必ずwriteToParcel()も見直しすること。
	/**
	 * Set only through createAsInvitedSharedDrive; every other factory passes null.
	 */
	private String ownerName;// ※追加したら必ずwriteToParcel()も見直しすること。
	
	// データの書き出し
	public void writeToParcel(Parcel dest, int flags) {
		// Strings in a Parcel are read back by position, so this write order must match the read
		// order in the Parcel constructor. The type travels as its enum name and is restored with
		// Type.valueOf, which throws IllegalArgumentException for a name it does not know.
		dest.writeString( this.type.name() );
		dest.writeString( this.absPath );
		dest.writeString( this.driveId );
		dest.writeString( this.tagId );
		dest.writeString( this.groupId );
		dest.writeString( this.ownerName );
	}
	/** 再生成用コンストラクタ */
	public CabinetTreeItem( Parcel in ) {
		// Reads the fields in the same order writeToParcel wrote them; tagId is restored as
		// stored, not recomputed through makeTagId.
		this.type = Type.valueOf( in.readString() );
		this.absPath = in.readString();
		this.driveId = in.readString();
		this.tagId = in.readString();
		this.groupId = in.readString();
		this.ownerName = in.readString();
	}
	public int describeContents() {
		return 0;
	}
	/**
	 * Android looks up this static CREATOR field to rebuild items, and arrays of items, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<CabinetTreeItem> CREATOR =
			new Parcelable.Creator<CabinetTreeItem>() {

		public CabinetTreeItem createFromParcel(Parcel in) {
			 return new CabinetTreeItem(in);
		}
		public CabinetTreeItem[] newArray(int size) {
			return new CabinetTreeItem[size];
		}
	};
	
	public Type getType() {
		return type;
	}
	
	public String getAbsPath() {
		return absPath; 
	}
	
	public String getDriveId() {
		// An empty drive id is reported as null, so callers and getUniquePath treat "" and null
		// alike. The field itself keeps "", which equals still tells apart from null.
		if (driveId != null && driveId.isEmpty()) {
			return null;
		}		
		return driveId;
	}
	
	public String getGroupId() {
		if (groupId != null && groupId.isEmpty()) {
			return null;
		}
		return groupId;
	}
	
	public String getTagId() {
		// Fixed nodes always show a localized resource string, whatever tagId holds. Folder, drive
		// and CRBox year nodes show the stored tag, which makeTagId or the factory argument
		// supplied.
		switch (type) {
		case LOCAL_ROOT:
			return CmUtils.loadString(R.string.UI_Cabinet_PrivateBox);
		case ALL_NOTE:
			return CmUtils.loadString(R.string.Cabinet_All);
		case RECYCLE_BIN:
			return CmUtils.loadString(R.string.Cabinet_RecycleBin);
		case TEMPLATE:
			return CmUtils.loadString(R.string.Cabinet_NoteTemplate_Title);
		case SHARED_DRIVE_PARENT:
			return CmUtils.loadString(R.string.UI_Cabinet_SharedBox);
		case CRBOX:
			return CmUtils.loadString(R.string.UI_Cabinet_ClassBox);
		case CRBOX_OLD:
			return CmUtils.loadString(R.string.UI_Cabinet_PastClassBox);
		case COPIED_SHARE:
			return CmUtils.loadString(R.string.Cabinet_CopiedShare);
		case LOCAL_FOLDER:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
		case CRBOX_YEAR:
		case CRBOX_CLASS:
		case SHARED_DRIVE_INVITED:
		case UNKNOWN:
		default:
			return tagId;
		}
	}
	public void setTagId(String tag) {
		this.tagId = tag;
	}
	
	public List<String> getTags() {
		return SdUtils.tagsFromPath(absPath);
	}
	
	public ArrayList<Object> getTagsObject() {
		return CabinetUtils.getTagNameList(absPath);
	}

	/**
	 * ドライブ情報の更新チェック要否.
	 * @return 必要ならtrue
	 */
	public boolean needUpdateDrive() {
		// Exactly the five container or invited types that isTagEdittingAcceptable also rejects
		// return false; every other type returns true.
		boolean res;
		switch (type) {
		case SHARED_DRIVE_PARENT:
		case CRBOX:
		case CRBOX_OLD:
		case SHARED_DRIVE_INVITED:
		case CRBOX_YEAR:
			res = false;
			break;
		default:
			res = true;
			break;
			
		}
		return res;
	}
	/**
	 * 文字列を返す.
	 * 重複が発生しないパス
	 * 共有ドライブは、「?com.zenvitec.ui.cabinet.sharedDriveRoot.absPath/ドライブID(絶対パス)」にする。
	 * 共有ファイル用のルートは、「?com.zenvitec.ui.cabinet.sharedDriveRoot.absPath」 にする。
	 * ローカルのアイテムは絶対パスにする
	 * 
	 */
	public String getUniquePath() {
		// Builds a key that differs between items the tree must keep apart, even when they have no
		// folder path. Local items use their plain path. Other fixed nodes use the internal PATH_
		// constants, with a drive or group id appended where one exists.
		switch (type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			return getAbsPath();
		case SHARED_DRIVE_PARENT:
			return PATH_SHARED_DRIVE_ROOT;
		case ALL_NOTE:
			return PATH_ALL_NOTE;
		case RECYCLE_BIN:
			// With no drive id the key is PATH_RECYCLE_BIN. With drive "d1" it is PATH_RECYCLE_BIN
			// + "/d1", so each drive's bin gets its own key apart from the local one.
			return getDriveId() != null? 
					String.format("%s/%s", PATH_RECYCLE_BIN, getDriveId()) : PATH_RECYCLE_BIN;
		case TEMPLATE:
			return getDriveId() != null? 
					String.format("%s/%s", PATH_TEMPLATE, getDriveId()) : PATH_TEMPLATE;
		case CRBOX:
			return getGroupId() != null?
					String.format("%s/%s", PATH_CRBOX, getGroupId()) : PATH_CRBOX;
		case CRBOX_OLD:
			return PATH_CRBOXOLD;
		case COPIED_SHARE:
				return PATH_COPIED_SHARE ;
		case SHARED_DRIVE_INVITED:
		case CRBOX_CLASS:
		case SHARED_DRIVE:
		case SHARED_DRIVE_FOLDER:
		case SHARED_DRIVE_OWN:
			// For example, drive "d1" with absPath "/a/b/" gives PATH_SHARED_DRIVE_ROOT +
			// "/d1/a/b/". A drive root, whose absPath is "/", gives PATH_SHARED_DRIVE_ROOT +
			// "/d1/". A null drive id is formatted as the text "null".
			return String.format("%s/%s%s", PATH_SHARED_DRIVE_ROOT, getDriveId(), getAbsPath());
		case CRBOX_YEAR:
			return getGroupId() != null?
					String.format("%s/%s", PATH_CRBOXYEAR, getGroupId()) : PATH_CRBOXYEAR;
		case UNKNOWN:
		default:
			// createAsUnknown leaves absPath null, so an UNKNOWN item made there returns null
			// here.
			return getAbsPath();
		}
	}

	/** 絶対パス・グループ情報のみ指定されたCabinetTreeItem */
	private CabinetTreeItem(Type type, String absPath, String driveId, 
			String grouptId, String ownerName) {
		// Derives the label from the other arguments. For drive types this asks DvmDriveManager
		// for the drive's name at construction time.
		this( type, absPath, driveId, makeTagId( type, absPath, driveId), grouptId, ownerName );
	}
	
	/**
	 * Container nodes get null, because getTagId supplies their labels from resources. Folders
	 * take the last element of their path. Drives take the drive's name. CRBOX_YEAR, UNKNOWN and
	 * invited drives get their tag passed in, or none.
	 */
	private static String makeTagId(Type type, String absPath, String driveId) {
		String tag = null;
		switch (type) {
		case LOCAL_ROOT:
		case ALL_NOTE:
		case RECYCLE_BIN:
		case TEMPLATE:
		case SHARED_DRIVE_PARENT:
		case CRBOX:
		case CRBOX_OLD:
		case COPIED_SHARE:
			tag =  null;
			break;
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER:
			// If the path splits into [a, b], the tag is "b". An empty or null tag list leaves the
			// tag null.
			List<String> tags = SdUtils.tagsFromPath(absPath);
			if(null != tags && !tags.isEmpty() ) {
				tag = tags.get(tags.size() -1);
			}
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case CRBOX_CLASS:
			// Reached only through createAsSharedDrive and createAsCRBoxClass, which both return
			// null before this point when getDriveById finds no drive.
			tag = DvmDriveManager.getInstance().getDriveById(driveId).getName();
			break;
		case CRBOX_YEAR:
		case UNKNOWN:
		case SHARED_DRIVE_INVITED:
		default:
			break;
		}
		return tag;
	}

	/**
	 * Stores every argument as given. Empty strings are kept here and only turned into null by
	 * getDriveId and getGroupId.
	 */
	private CabinetTreeItem(Type type, String absPath, String driveId, String tagId, 
			String grouptId, String ownerName) {
		this.type = type;
		this.absPath = absPath;		
		this.driveId = driveId;
		this.tagId = tagId;
		this.groupId = grouptId;
		this.ownerName = ownerName;
	}
	
	/** コピーコンストラクタ */
	private CabinetTreeItem(CabinetTreeItem src)  {
		// The enum is shared as is. Each string is duplicated through copyString, and mHashString
		// is left null so the copy rebuilds it.
		this.type = src.type;
		this.absPath = copyString( src.absPath );
		this.driveId = copyString( src.driveId );
		this.tagId = copyString( src.tagId );
		this.groupId = copyString( src.groupId );
		this.ownerName = copyString( src.ownerName );
	}

	/**
	 * Null stays null; otherwise it returns a new String instance with the same characters.
	 */
	private String copyString( String src ) {
		String dst = null;
		if( src != null ) {
			dst = new String( src );
		}
		return dst;
	}
	
	/**
	 * Joins the four identity fields with '/'. For example, SHARED_DRIVE_FOLDER with no group,
	 * drive "d1" and path "/a/" gives "SHARED_DRIVE_FOLDER//d1//a/". A null field and "" give the
	 * same text, which still fits equals, since equal items always produce equal text.
	 */
	public int hashCode() {
		
		if (mHashString == null) {
			
			StringBuilder sb = new StringBuilder();
			sb.append(type.toString());
			sb.append('/');
			sb.append(groupId != null ? groupId : "");
			sb.append('/');
			sb.append(driveId != null ? driveId : "");
			sb.append('/');
			sb.append(absPath != null ? absPath : "");
			mHashString = sb.toString();
		}
		return mHashString.hashCode();
	}
	
	/**
	 * Compares the same four fields hashCode uses. Two items that differ only in label or owner
	 * name are equal.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CabinetTreeItem)) return false;
		CabinetTreeItem obj = (CabinetTreeItem)o;
		if ((type != obj.type)
			|| !equalsString(driveId, obj.driveId)
			|| !equalsString(groupId, obj.groupId)
			|| !equalsString(absPath, obj.absPath)
			) {
			return false;
		}
		return true;
	}
	public static boolean equalsString(String str0, String str1) {
		// Null-tolerant string comparison: two nulls are equal, but null and "" are not.
		return (str0 == null && str1 == null) || (str0 != null && str1 != null && str0.equals(str1));
	}
	
	/** コピーの取得 */
	public static CabinetTreeItem getCopy(CabinetTreeItem item) {
		// item must be non-null, because the copy constructor reads its fields directly.
		return new CabinetTreeItem( item );
	}

	//
	// タグ名から作成
	// 
	/**
	 * タグ名からのCabinetTreeItem作成メソッド.
	 * @param tags タグ名一覧
	 * @return null以外ならCabinetTreeItem
	 */
	public static CabinetTreeItem createFromTags(List<?> tags) {
		return createFromTags( tags, null );
	}
	
	/**
	 * Every element of tags must be a String. The loop's cast is unchecked, so any other element
	 * throws ClassCastException while being copied into the List<String> that pathFromTags takes.
	 */
	public static CabinetTreeItem createFromTags(List<?> tags, String driveId) {
		List<String> stringList = new ArrayList<String>();
		for(String obj : (List<String>)tags ) {
			stringList.add(obj);
		}
		String absPath = SdUtils.pathFromTags( stringList );
		return createFromAbsPath( absPath, driveId );
	}
	
	// 
	// パスから作成
	// 
	/** パスから作成 */
	public static CabinetTreeItem createFromAbsPath(String path) {
		return createFromAbsPath(path, null);
	}
	/** パスから作成 */
	public static CabinetTreeItem createFromAbsPath(String path, String driveId) {
		CabinetTreeItem item = null;
		// Null, empty and "/" all mean a root. With no drive id that is the local root; otherwise
		// it is the root of the named drive.
		if (path == null || path.isEmpty() || path.equals(PATH_SEPARATOR)) {
			if (driveId == null || driveId.isEmpty()) {
				item = createAsLocalRoot();
			} else {
				// An unknown driveId gives null, like the other factory methods.
				DvmDriveBean drive = DvmDriveManager.getInstance().getDriveById(driveId);
				if (drive == null) return null;
				// A drive that belongs to a group is rooted as a CRBox class drive. A drive with
				// no group is rooted as a shared drive.
				if (drive.getGroupId() != null) {
					// CRBOXでのドライブとして考える
					item = createAsCRBoxClass(driveId, drive.getGroupId());
				} else {
					// 共有ファイルボックスでのドライブとして考える
					item = createAsSharedDrive(driveId);
				}
			}
		} else {
			// Any other path becomes a folder; createAsFolder chooses local or shared by whether
			// driveId is nonempty.
			item = CabinetTreeItem.createAsFolder(path, driveId);
		}
		return item;
	}

	/** ごみ箱アイテムの生成 */
	public static CabinetTreeItem createAsRecycleBin() {
		return createAsRecycleBin(null);
	} 
	public static CabinetTreeItem createAsRecycleBin(String driveId) {
		// Has no path and no stored tag. Its label comes from getTagId, and its unique path and
		// parent depend only on driveId.
		return new CabinetTreeItem(Type.RECYCLE_BIN, null, driveId, null, null );
	} 
	/** ローカルルートアイテムの生成 */
	public static CabinetTreeItem createAsLocalRoot() {
		// Uses "/" as its path, which is one of the root values createFromAbsPath maps back to
		// this item.
		return new CabinetTreeItem(Type.LOCAL_ROOT, "/", null, null, null );
	}
	/** 「すべてのノート」アイテムの生成 */
	public static CabinetTreeItem createAsAllNote() {
		return new CabinetTreeItem(Type.ALL_NOTE, null, null, null, null );
	} 
	/** テンプレートフォルダアイテムの生成 */
	public static CabinetTreeItem createAsTemplateFolder() {
		return createAsTemplateFolder(null);
	}
	/** テンプレートフォルダアイテムの生成 */
	public static CabinetTreeItem createAsTemplateFolder(String driveId) {
		return new CabinetTreeItem(Type.TEMPLATE, null, driveId, null, null );
	}
	/** ローカルのフォルダの生成 */
	public static CabinetTreeItem createAsFolder(String absPath) {
		return createAsFolder(absPath, null);
	}
	/** ローカルドライブのフォルダの生成 */
	public static CabinetTreeItem createAsFolder(String absPath, String driveId) {
		Type type = Type.LOCAL_FOLDER;
		// An empty drive id counts as no drive, matching how createFromAbsPath treats it.
		if (driveId != null && !driveId.isEmpty()) {
			// 共有ファイルボックス以下のフォルダ
			type = Type.SHARED_DRIVE_FOLDER;
		}
		return new CabinetTreeItem(type, absPath, driveId, null, null );
	}
	/** 共有ファイルボックスのドライブ一覧アイテムの生成 */
	public static CabinetTreeItem createAsSharedDriveRoot() {
		return new CabinetTreeItem(Type.SHARED_DRIVE_PARENT, null, null, null, null);
	}
	
	/** ドライブのアイテム生成 */
	public static CabinetTreeItem createAsSharedDrive(String driveId) {
		Type type = Type.SHARED_DRIVE;
		// Returns null when the manager does not know the drive. If the user is the drive's admin,
		// the item becomes SHARED_DRIVE_OWN.
		DvmDriveBean driveBean = DvmDriveManager.getInstance().getDriveById(driveId);
		if (driveBean == null) return null;
		if (driveBean.isAdmin()) {
			type = Type.SHARED_DRIVE_OWN;
		}
		return new CabinetTreeItem(type, "/", driveId, null, null);
	}
	/** メール経由で招待された共有ドライブ */
	public static CabinetTreeItem createAsInvitedSharedDrive(String driveId, String driveName, String ownerName) {
		// Passes the drive name straight in as the tag instead of looking it up, since makeTagId
		// gives SHARED_DRIVE_INVITED no tag.
		return new CabinetTreeItem(Type.SHARED_DRIVE_INVITED, "/", driveId, driveName, null, ownerName);
	}
	/** CRBoxのアイテム生成 */
	public static CabinetTreeItem createAsCRBox(String groupId) {
		return new CabinetTreeItem(Type.CRBOX, null, null, null, groupId, null);
	}
	/** 過去CRBoxのルートアイテム生成 */
	public static CabinetTreeItem createAsCRBoxOld() {
		return new CabinetTreeItem(Type.CRBOX_OLD, null, null, null, null, null);
	}
	/** 過去CRBoxのグループアイテム生成 */
	public static CabinetTreeItem createAsCRBoxYear(String group, String tagName) {
		// Stores the group id and uses tagName as the label that getTagId returns for this type.
		return new CabinetTreeItem(Type.CRBOX_YEAR, null, null, tagName, group, null);
	}
	/** 過去CRBoxのドライブアイテム生成 */
	public static CabinetTreeItem createAsCRBoxClass(String driveId, String groupId) {
		// Checks that the drive exists before the five-argument constructor, where makeTagId reads
		// the drive's name for the label.
		DvmDriveBean driveBean = DvmDriveManager.getInstance().getDriveById(driveId);
		if (driveBean == null) {
			return null;
		}
		return new CabinetTreeItem(Type.CRBOX_CLASS, "/", driveId, groupId, null);
	}
	/** MMJCopiedShareのアイテム生成. */
	public static CabinetTreeItem createAsCopiedShare() {
		return new CabinetTreeItem(Type.COPIED_SHARE, null, null, null, null);
	}
	/** 不明のアイテム生成 */
	public static CabinetTreeItem createAsUnknown() {
		return new CabinetTreeItem(Type.UNKNOWN, null, null, null, null);
	}
	
	public CabinetTreeItem getParent() {

		CabinetTreeItem item = null;
		
		// Builds the parent as a new item each time. Roots (LOCAL_ROOT, SHARED_DRIVE_PARENT,
		// CRBOX, CRBOX_OLD) and UNKNOWN return null.
		switch (type) {
		// ローカルルートは親が存在しない
		case LOCAL_ROOT:
			break;
		// 「すべてのノート」の親はルート
		case ALL_NOTE:
			item = createAsLocalRoot();
			break;
		// ごみ箱/テンプレートの親は、(ドライブ) / ルート
		case RECYCLE_BIN:
		case TEMPLATE:
			// A drive's recycle bin or template belongs under that drive; otherwise it sits under
			// the local root. createAsSharedDrive can still return null for a drive the manager
			// does not know.
			if (driveId != null) {
				item = createAsSharedDrive(driveId);
			} else {
				item = createAsLocalRoot();
			}
			break;
		// フォルダの親は、その上位のフォルダ。
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER: {
			// Drops the last path element and rebuilds the path. For example, "/a/b/" gives the
			// parent path for [a]. When nothing is left, createFromAbsPath maps a null, empty or
			// "/" result to the local root or, with a drive id, to that drive's root item.
			List<String> tags = SdUtils.tagsFromPath(absPath);
			if (tags.size() > 0) {
				tags.remove(tags.size() - 1);
			}
			String parentAbsPath = SdUtils.pathFromTags(tags);
			item = createFromAbsPath(parentAbsPath, driveId);
			break;
		}
		// 共有ファイル用のルートは親が存在しない
		case SHARED_DRIVE_PARENT:
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_INVITED:
		case CRBOX_CLASS: {
			// ドライブの親はDvmDriveManagerのgroupId
			String groupId = CabinetUtils.getDriveGroupId(this.driveId);
			// A drive in the active group hangs under the current CRBox. A drive in any other
			// group hangs under that group's past-CRBox year node, labelled with the group name. A
			// drive with no group sits under the shared drive root.
			if (groupId != null) {
				String tag = DvmDriveManager.getInstance().getGroupNameByGroupId(groupId);
				// This compares the drive's groupId looked up from the drive manager.
				if (equalsString(groupId, CabinetUtils.getActiveGroupId())) {
					item = createAsCRBox(groupId);
				} else {
					item = createAsCRBoxYear(groupId, tag);
				}
			} else {
				item = createAsSharedDriveRoot();
			}
			break;
		}
		// CRBox/過去CRBoxは親が存在しない
		case CRBOX:
		case CRBOX_OLD:
			break;
		case CRBOX_YEAR:
			// Mirrors getChildren of CRBOX_OLD, which lists the year nodes.
			item = createAsCRBoxOld();
			break;
			
		case UNKNOWN:
			break;
		case COPIED_SHARE:
			// Matches getChildren of LOCAL_ROOT, where the copied-share node is added.
			item = createAsLocalRoot();
			break;
		default:
			break;
		}
		return item;
	}
	
	public List<CabinetTreeItem> getChildren() throws CmException { 
		
		// Returns an empty list for leaf types. Only the DvmDocumentManager calls can raise the
		// declared CmException.
		List<CabinetTreeItem> children = new ArrayList<CabinetTreeItem>();
		
		switch (type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER: {
			// サブフォルダ
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			DvmDocumentManager odm = driveManager.getDvmDocumentManager(null);
			// Local children take the folder's own absolute path and no drive id, so they are
			// always LOCAL_FOLDER items.
			List<DvmFolderBean> folders = odm.getSubFolderList(this.absPath);
			for(DvmFolderBean folder : folders) {
				children.add(createAsFolder(folder.getAbsPath()));
			}
			// Order in the root: subfolders, then the optional copied-share node, then the recycle
			// bin last.
			if (type == Type.LOCAL_ROOT) {
				// MMJCopiedShareのアイテム生成
				if (!NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCopiedShareNote)) {
					if (NtUserDefaults.getInstance().getBoolValue("MMJCopiedShare", false)) {
						children.add(CabinetTreeItem.createAsCopiedShare());
					}
				}
				// ごみ箱
				children.add(CabinetTreeItem.createAsRecycleBin());
			}
			break;
		}
		case TEMPLATE:
			break;
		case SHARED_DRIVE_PARENT: {
			DvmDriveManager manager = DvmDriveManager.getInstance();
			// Invited drives come first, each with an owner name that falls back to a resource
			// string when blank. They are followed by the drives that getDrivesByGroupId returns
			// for a null group id.
			List<DvmInvitedDriveBean> inviteDrives = manager.getInvitedDriveList();
			if (inviteDrives != null) {
				for (DvmInvitedDriveBean inviteDrive : inviteDrives) {
					String ownerName = inviteDrive.getOwnerName();
					if(ownerName == null || ownerName.isEmpty()) {
						ownerName = CmUtils.loadString(R.string.Cabinet_SdMemberNoNickname);
					}
					children.add(createAsInvitedSharedDrive(
						inviteDrive.getDriveId(),
						inviteDrive.getName(),
						ownerName) );					
				}
			}
			List<DvmDriveBean> drives = manager.getDrivesByGroupId(null, true, true);
			for (DvmDriveBean drive : drives) {
				children.add(createAsSharedDrive(drive.getDriveId()));
			}
			break;
		}
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
		case CRBOX_CLASS: {
			// サブフォルダ
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			DvmDocumentManager odm = driveManager.getDvmDocumentManager(driveId);
			List<DvmFolderBean> folders = odm.getSubFolderList(this.absPath);
			for(DvmFolderBean folder : folders) {
				// The child path is this path plus the folder name plus the separator, so "/a/"
				// and folder "b" give "/a/b/". This relies on absPath ending with the separator,
				// as drive roots do with "/".
				children.add(createAsFolder(absPath + folder.getFolderName()
					+ PATH_SEPARATOR, driveId));
			}
			// ごみ箱
			if ( (type == Type.SHARED_DRIVE || type == Type.SHARED_DRIVE_OWN || type == Type.CRBOX_CLASS)
				&&( ScSchoolManager.sharedInstance().isTeacher() || driveId == null )
				) {
				children.add(CabinetTreeItem.createAsRecycleBin(driveId));
			}
			break;
		}
		case UNKNOWN:
			break;
		case CRBOX_OLD: {
			List<DvmDriveGroupBean> groups = 
				DvmDriveManager.getInstance().getDriveGroupAllWithOrderAscending(true, false);
			String currentGroupId = CabinetUtils.getActiveGroupId(); 
			// With no groups, or only the active group, there is no past CRBox to list, so the
			// list stays empty.
			if (groups == null || groups.size() == 0
				|| (groups.size() == 1 && equalsString(groups.get(0).getGroupId(), currentGroupId))) {
				// 過去CRBoxがまだ無い場合、現在のものしかない場合は、過去CRBoxが表示されない
				return children;
			}
			for (DvmDriveGroupBean group : groups ) {
				// The active group is shown under CRBOX, so it is skipped here. Each other group
				// becomes a year node labelled with its name.
				if (equalsString(currentGroupId, group.getGroupId()) ) continue;
				children.add(createAsCRBoxYear(group.getGroupId(), group.getName()));
			}
			break;
		}
		case CRBOX:
		case CRBOX_YEAR: {
			List<DvmDriveBean> drives = 
				DvmDriveManager.getInstance().getDrivesByGroupId(groupId, true, true);
			for(DvmDriveBean drive: drives ) {
				children.add( createAsCRBoxClass( drive.getDriveId(), groupId ) );
			}	
			break;
		}
		case SHARED_DRIVE_INVITED:
		case ALL_NOTE:
		case RECYCLE_BIN:
		case COPIED_SHARE:
			break;
		default:
			break;
		}
		return children;
	}
	
	/** 所属するドライブのルートを返すメソッド */
	public CabinetTreeItem getDriveRoot() {
		CabinetTreeItem root = null;
		// Local items map to the local root. Drive items are rebuilt as their drive's top item,
		// which can be null for an unknown drive. Container and virtual nodes have no drive root
		// and return null.
		switch (type) {
		case LOCAL_ROOT:
			root = CabinetTreeItem.createAsLocalRoot();
			break;
		case LOCAL_FOLDER:
			root = CabinetTreeItem.createAsLocalRoot();
			break;
		case CRBOX_CLASS:
			root = CabinetTreeItem.createAsCRBoxClass( this.driveId, this.groupId );
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
		case SHARED_DRIVE_INVITED:
			root = CabinetTreeItem.createAsSharedDrive(this.driveId);
			break;
		case SHARED_DRIVE_PARENT:
		case ALL_NOTE:
		case RECYCLE_BIN:
		case TEMPLATE:
		case CRBOX:
		case COPIED_SHARE:
			break;
		case CRBOX_OLD:
			break;
		case CRBOX_YEAR:
			break;
		case UNKNOWN:
			break;
		default:
			break;
		}
		return root;
	}
	/** 子孫ノートの数を取得する */
	public int getDescendantNoteCount() {
		long count = 0;
		switch(type) {
		case LOCAL_ROOT: {
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			DvmDocumentManager odm = driveManager.getDvmDocumentManager(null);
			// Round-trips the path through its tags before counting. The local document manager
			// (null drive id) serves both the root and local folders.
			count = getDocumentCountInFolder(SdUtils.pathFromTags(this.getTags()), odm );
			break;
		}
		case TEMPLATE:
			break;
		case LOCAL_FOLDER:{
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			DvmDocumentManager odm = driveManager.getDvmDocumentManager(null);
			count = getDocumentCountInFolder(SdUtils.pathFromTags(this.getTags()), odm );
			break;
		}	
		case SHARED_DRIVE_FOLDER:
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case CRBOX_CLASS: {
			DvmDriveManager driveManager = DvmDriveManager.getInstance();
			// Shared and class drives count through the document manager of their own drive id.
			DvmDocumentManager odm = driveManager.getDvmDocumentManager(driveId);
			count = getDocumentCountInFolder(SdUtils.pathFromTags(this.getTags()), odm );
			break;
		}
		case CRBOX_OLD:
			break;
		case ALL_NOTE:
		case RECYCLE_BIN:
		case SHARED_DRIVE_PARENT:
		case SHARED_DRIVE_INVITED:	
		case CRBOX:
		case CRBOX_YEAR:
		case UNKNOWN:
		case COPIED_SHARE:
		default:
			break;
		}
		// The long total is narrowed to int by the cast.
		return (int)count;
	}
	/**
	 * Recurses depth first: it adds each subfolder's whole subtree, then this folder's own
	 * documents. Recursion depth equals the folder nesting depth below path.
	 */
	private long getDocumentCountInFolder(String path, DvmDocumentManager odm ) {
		long count = 0;
		List<DvmFolderBean> folders = odm.getSubFolderList(path);
		for(DvmFolderBean folder:folders) {
			count += getDocumentCountInFolder(folder.getAbsPath(), odm );
		}
		DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions();
		conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Folders);
		conditions.setOnlyFolderTag(true);
		// Counts documents tagged with this path's elements, limited to the Folders search domain
		// with setOnlyFolderTag(true). Subfolder totals are added separately by the loop above.
		count += odm.getDocumentCount(new ArrayList<Object>( SdUtils.tagsFromPath(path)), conditions);
		return count;
	}
	/**
	 * 指定したノートがあるかを確認する.
	 * @param mimeType ノータイプ
	 * @return あるならtrue
	 */
	public boolean existNote(String mimeType) {
		DvmDriveManager driveManager = DvmDriveManager.getInstance();
		// A null drive id selects the local document manager, the same one local items use for
		// counting.
		DvmDocumentManager odm = driveManager.getDvmDocumentManager(driveId);
		List<String> mm = new ArrayList<String>();
		mm.add(mimeType);
		// Counts across the whole subtree under this item and answers true for any count above
		// zero.
		return getDocumentCountInFolderByMimeType(SdUtils.pathFromTags(this.getTags()), odm, mm) > 0;
	}
	/**
	 * 指定したノートの数を取得する.
	 * @param mimeType ノータイプ
	 * @return ノート数
	 */
	private long getDocumentCountInFolderByMimeType(String path, DvmDocumentManager odm,
			List<String> mimeType) {
		// Same recursion as getDocumentCountInFolder, with the search also limited to the given
		// MIME types at every level.
		long count = 0;
		List<DvmFolderBean> folders = odm.getSubFolderList(path);
		for(DvmFolderBean folder:folders) {
			count += getDocumentCountInFolderByMimeType(folder.getAbsPath(), odm, mimeType);
		}
		DvmDocumentSearchConditions conditions = new DvmDocumentSearchConditions();
		conditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Folders);
		conditions.setOnlyFolderTag(true);
		conditions.setMimeType(mimeType);
		count += odm.getDocumentCount(new ArrayList<Object>( SdUtils.tagsFromPath(path)), conditions);
		return count;
	}
	
	/** リスト表示に名前を表示するメソッド */
	public String getLabelName() {
		// Display text for lists is exactly getTagId, including its resource-string labels for
		// fixed nodes.
		return getTagId();
	}

	public String getOwnerName() {
		return ownerName;
	}

	/** 本アイテムのタグ編集可否を返す */
	public boolean isTagEdittingAcceptable() {
		boolean acceptable = true;
		
		Type type = getType();
		// Rejects exactly the five types for which needUpdateDrive is false; every other type,
		// UNKNOWN included, is accepted.
		switch( type ) {
		case SHARED_DRIVE_PARENT:
		case CRBOX:
		case CRBOX_OLD:
		case CRBOX_YEAR:
		case SHARED_DRIVE_INVITED:
			acceptable = false;
			break;
		default:
		}
		return acceptable ;
	}
	
	public boolean isSharedDrive() {
		// True for any item holding a nonempty drive id, which includes a drive's recycle bin and
		// template as well as drives and their folders.
		if(getDriveId() == null || getDriveId().isEmpty() ) return false;
		return true;
	}
	/** 同一ドライブか判定するメソッド */
	public boolean isSameDrive(CabinetTreeItem item) {
		if (item == null) return false;
		// Compares the normalized drive ids. Two local items (both null) count as the same drive,
		// and "" matches null.
		return equalsString( getDriveId(), item.getDriveId() );
	}
	
	/** 親子関係か判定するメソッド */
	public boolean isLineal(CabinetTreeItem item) {
		if (item == null) return false;
		// Goes only by path elements, ignoring type and drive id, so items with equal paths on
		// different drives count as lineal.
		List<String> selfTags = this.getTags();
		List<String> targetTags = item.getTags();
		// Compares path elements as a prefix, in order, so "/a/b/" and "/b/a/" are not related,
		// and the root (no elements) is related to everything.
		if (selfTags.size() > targetTags.size()) {
			return selfTags.subList(0, targetTags.size()).equals(targetTags);
		} else {
			return targetTags.subList(0, selfTags.size()).equals(selfTags);	
		}
	}
}
