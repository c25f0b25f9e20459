/*
 * Static helpers for the school features: building class and group dictionaries, classifying layer
 * ids and the current page or layer, mapping page and layer types to label and icon resource ids,
 * and deciding which personal layers are visible. Current-state helpers walk from the editor
 * window to the main sheet, then the current page, then the current layer, and fall back to a
 * default at the first null link. outputTargetSchoolLayerInfo turns the presenter, personal mode
 * and the user's role into suffix maps. The isOutputTarget methods later test layer ids against
 * those maps with endsWith. The class keeps no state of its own; shared state lives in the
 * singletons it queries.
 */
package com.zenvitec.forSchool;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief 独自のユーティリティクラス
 * @note
 * - 独自のユーティリティ的な便利メソッドはこのクラスに集約する。
 */
public class ScSchoolUtils {

	/**
	 * True only when the whole string parses as a base-10 int, meaning an optional sign then
	 * digits within int range. Null, empty, space-padded, fractional or out-of-range input makes
	 * parseInt throw NumberFormatException and gives false. For example "12" and "-3" give true,
	 * while "1.5" and "2147483648" give false.
	 */
	public static boolean isDecimal( String str ) {
		try {
			Integer.parseInt( str );
		} catch( NumberFormatException nfe ) {
			return false;
		}
		return true;
	}

	/**
	 * Reorders the caller's own list in place using the default random source. An unmodifiable
	 * list makes Collections.shuffle throw UnsupportedOperationException.
	 */
	public static void shuffleArray( List<?> array ) {
		Collections.shuffle( array );
	}

	/**
	 * 個人向けレイヤーかどうかの判定
	 * @param layerId 個人向けレイヤーID
	 * @return true:個人向けレイヤー　false:個人向けレイヤーではない
	 */
	public static boolean isPersonalLayerId( String layerId ) {
		// Matches by substring anywhere in the id against three markers, for user, group and class
		// personal layers. The class marker is matched without a trailing underscore. layerId must
		// not be null, and the teacher-personal marker is not one of the three.
		return ( layerId.indexOf( "_[layer-forUser]_" ) != -1
				|| layerId.indexOf( "_[layer-forGroup]_" ) != -1
				|| layerId.indexOf( "_[layer-forClass]" ) != -1 ) ? true : false;
	}

	/**
	 * 教師作成の個人向けレイヤーかどうかの判定
	 * @param layerId 個人向けレイヤーID
	 * @return true:個人向けレイヤー　false:個人向けレイヤーではない
	 */
	public static boolean isTeacherPersonalLayerId( String layerId ) {
		// Substring test for the teacher-personal marker only; layerId must not be null.
		return ( layerId.indexOf( "_[layer-forTeacherPersonal]_" ) != -1 )? true : false;
	}

	/**
	 * クラス情報リストを取得する
	 * @return クラス情報リスト
	 * @note クラス情報は userdefaults に保存しておく。
	 */
	public static List<Map<String,Object>> getClassDicList() {
		// Reads the list stored under forSchoolClassDicList with an unchecked cast, so a wrongly
		// typed stored value fails only later, where its elements are used.
		List< Map<String,Object> > classDicList = (List<Map<String,Object>>)NtUserDefaults.getInstance().getListValue( "forSchoolClassDicList" );
		// When nothing is stored yet, a new empty list is returned but not written back to user
		// defaults. A caller that adds to it must save the list itself for the change to persist.
		if( classDicList == null ) {
			classDicList = new ArrayList<Map<String,Object>>();
		}
		return classDicList;
	}

	/**
	 * クラス情報辞書の初期値作成
	 * @return クラス情報辞書
	 * @note クラス情報には groupDicList の初期値を含める
	 */
	public static Map<String,Object> createInitClassDic() {
		// A new class entry with an empty name and the default 32-group list; nothing is saved
		// here.
		Map<String,Object> classDic = new HashMap<String,Object>();
		classDic.put( "className", "" );	// 初期クラスなのでクラス名は空
		classDic.put( "groupDicList", createInitGroupList() );

		return classDic;
	}

	/**
	 * グループリストの初期値生成
	 * @return [ teacher, 所属なし, team1...team30 ] で構成されたグループリスト
	 */
	public static List< Map<String,Object> > createInitGroupList() {
		// The resulting layout has the TEACHER group at index 0 and the unassigned group with an
		// empty id at index 1. Indexes 2 to 31 hold teams 1 to 30, so there are 32 entries in all.
		List< Map<String,Object> > groupList = new ArrayList< Map<String,Object> >();
		groupList.add( createGroupDicForTeacher() );	// 先生用グループ
		groupList.add( createGroupDicForNonGroup() );	// 所属なし用グループ
		String nameFormat = CmUtils.loadString( R.string.School_Team_Name_Default_Format ); // "グループ %d" など
		// i runs from 1 to 30 inclusive, and each name is the localized format applied to i. A
		// format containing %d therefore gives names ending in 1 through 30, and each of these
		// groups gets its own generated id.
		for( int i = 1; i < 31; i++ ) {
			groupList.add( createGroupDicWithGenerateId( String.format( nameFormat, i ) ) );
		}

		return groupList;
	}

	/**
	 * 先生用のグループの作成
	 * @return group-id が "TEACHER" となったグループ辞書
	 */
	public static Map<String,Object> createGroupDicForTeacher() {
		String groupId = "TEACHER";	// 先生は生成するのではなく固定IDを割り当てる。
		String groupName = "";	// 先生なのでグループ名は空文字。

		return createGroupDic( groupId, groupName );
	}

	/**
	 * 所属なし用のグループの作成
	 * @return group-id が空文字となったグループ辞書
	 */
	public static Map<String,Object> createGroupDicForNonGroup() {
		String groupId = "";	// 所属なしなので空文字
		String groupName = "";	// 所属なしなのでグループ名も空文字

		return createGroupDic( groupId, groupName );
	}

	/**
	 * 生徒用のグループの作成
	 * @param groupName 生徒用のグループ名
	 * @return group-id を新規生成し、指定したグループ名を持つグループ辞書
	 */
	public static Map<String,Object> createGroupDicWithGenerateId( String groupName ) {
		// Each call asks CmLocalIdManager for a new id of type group, so calling this twice with
		// one name creates two separate group entries.
		String localId = CmLocalIdManager.getInstance().generateSubIdWithType( "group" );
		String groupId = localId;
		String groupName2 = groupName;

		return createGroupDic( groupId, groupName2 );
	}

	/**
	 * グループ辞書の作成
	 * @param groupId グループID
	 * @param groupName グループ名
	 * @return グループ辞書
	 */
	public static Map<String,Object> createGroupDic( String groupId, String groupName ) {
		// Every group dictionary has exactly the three keys group-id, group-name and user-list.
		// Each call creates its own empty user list, so no two groups share a member list.
		Map<String,Object> groupDic = new HashMap<String,Object>();
		groupDic.put( "group-id", groupId );
		groupDic.put( "group-name", groupName );
		groupDic.put( "user-list", new ArrayList< Map<String,Object> >() );

		return groupDic;
	}

	/**
	 * グループリストからメンバー辞書の取得
	 * @param groupList グループリスト
	 * @param exclusionUseId 除外するユーザーID
	 * @return {
	 * 		"teacher" =&gt; [ ユーザー情報, ... ],
	 * 		"member" =&gt; [ ユーザー情報, ユーザー情報, ... ]
	 * }
	 */
	public static Map<String,Object> getMemberDicListFromGroupList( List< Map<String,Object> > groupList, String exclusionUseId ) {
		// Splits users into two output lists. Users of the group whose group-id is TEACHER go to
		// teacher, and users of every other group, including the unassigned one, go to member.
		// groupList itself must not be null. Example: groups TEACHER [T1], unassigned [S1] and a
		// team [S2, S3], with exclusion S2, give teacher [T1] and member [S1, S3].
		List< Map<String,String> > teacherList = new ArrayList< Map<String,String> >();
		List< Map<String,String> > memberList = new ArrayList< Map<String,String> >();

		for( Map<String,Object> groupDic : groupList ) {
			// Null entries in the group list are skipped rather than failing.
			if( groupDic == null ) {
				continue;
			}

			List< Map<String,String> > targetList = memberList;
			if( "TEACHER".equals( NsCollaboUtils.GetValue( groupDic, "group-id" ) ) ) {
				targetList = teacherList;
			}

			// A group without a user-list entry contributes nothing.
			List< Map<String,Object> >  userList = (List< Map<String,Object> >)NsCollaboUtils.GetValue( groupDic, "user-list" );
			if( userList != null ) {
				for( Map<String,Object> userDic : userList ) {
					String userName = (String)NsCollaboUtils.GetValue( userDic, "user-name" );
					String userId = (String)NsCollaboUtils.GetValue( userDic, "user-id" );
					String classNumber = (String)NsCollaboUtils.GetValue( userDic, "class-number" );
					// Users missing a name or an id are dropped. classNumber may still be null and
					// is copied as it is.
					if( userName == null || userId == null ) {
						continue;
					}

					// The excluded id is dropped from both lists, so excluding a teacher removes
					// them from teacher too. A null exclusion keeps everyone.
					if( exclusionUseId != null && userId.equals( exclusionUseId ) ) {
						// 除外対象だったらメンバー情報を作成しない。
						continue;
					}

					// Output entries use different key names from the stored user dictionaries:
					// user-name becomes nickname, user-id becomes userId and class-number becomes
					// classNumber. Every entry carries type dcUser.
					Map<String,String> memberDic = new HashMap<String,String>();
					memberDic.put( "type", "dcUser" );
					memberDic.put( "address", "" );	// アドレスは空文字をセット。
					memberDic.put( "userId", userId );
					memberDic.put( "nickname", userName );
					memberDic.put( "classNumber", classNumber );

					targetList.add( memberDic );
				}
			}
		}

		// Both keys are always present and hold empty lists when no user qualified.
		Map<String,Object> memberDicList = new HashMap<String,Object>();
		memberDicList.put( "teacher", teacherList );
		memberDicList.put( "member", memberList );

		return memberDicList;
	}

	/**
	 * 現在のページがクラスページかどうかを判定
	 * @return クラスページなら true, それ以外は false
	 */
	public static boolean isCurrentPageForClass() {
		// Returns false whenever the editor, main sheet or current page is missing. Only school
		// page type 3, the class page in this file's numbering, gives true.
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				NtPageController currentPageController = note.getCurrentPage();
				if( currentPageController != null
						&& currentPageController.getSchoolPageType() == 3 ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 教師作成の個人向けレイヤーかどうかを判定
	 * @return 教師作成の個人向けレイヤー かどうかの結果
	 */
	public static boolean isTeacherPersonalLayer() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				NtPageController pageController = note.getCurrentPage();
				// A purged page counts as no page and gives false. The layer type must be non-null
				// for the equals call.
				if( pageController != null && pageController.isPurged() == false ) {
					NtLayerController layerController = pageController.getCurrentLayer();
					if( layerController != null && layerController.getLayerType().equals( "system:teacher_personal" ) ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 個人向けレイヤーかどうかを判定
	 * @return 個人向けレイヤー かどうかの結果
	 */
	public static boolean isPersonalLayer() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				NtPageController pageController = note.getCurrentPage();
				if( pageController != null ) {
					NtLayerController layerController = pageController.getCurrentLayer();
					// Unlike isTeacherPersonalLayer, this does not check whether the page is
					// purged. Only the system:personal type matches, not system:personal_template.
					if( layerController != null && layerController.getLayerType().equals( "system:personal" ) ) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 現在のページが個人ページかグループページかクラスページかを判定
	 * @return 個人ページかグループページかクラスページなら true, それ以外は false
	 */
	public static boolean isCurrentPageForUserOrGroupOrClass() {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				NtPageController currentPageController = note.getCurrentPage();
				// Page types 1, 2 and 3 (user, group, class) give true. Type 0, any other value,
				// or a missing page gives false.
				if( currentPageController != null &&
				   ( currentPageController.getSchoolPageType() == 1
				  || currentPageController.getSchoolPageType() == 2
				  || currentPageController.getSchoolPageType() == 3 ) ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 個人向けレイヤー編集メニューのラベル値を取得
	 * @param fxId 該当するレイヤー編集メニューのFX-ID
	 * @return 個人向けレイヤー編集メニューのラベル値
	 */
	public static int getEditLayerPersonalMenuTitle( FxManagerDef.FxId fxId ) {
		// Consider a teacher outside personal and featured personal mode, on a collaborative
		// document and a non-class page. The personal and personal-template menus get the
		// individual label, and the teacher-personal menu gets the teacher-personal label. Any
		// other fxId in that case falls through to the default. Otherwise a group page gives the
		// group label and a class page gives the class label. Everything else, including a missing
		// editor, sheet or page, gives the individual label.
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				NtPageController pageController = note.getCurrentPage();
				if( pageController != null ) {
					ScSchoolManager sharedInstance = ScSchoolManager.sharedInstance();
					NtDocument doc = note.getDocument();
					// Page type 3 is the class page and 2 is the group page, matching the
					// numbering in the result description of outputTargetSchoolLayerInfo.
					boolean classPage = pageController.getSchoolPageType() == 3;
					boolean groupPage = pageController.getSchoolPageType() == 2;
					// The group-page label is reached only when this teacher condition fails. A
					// teacher on a collaborative group page therefore gets the individual or
					// teacher-personal label instead.
					if( sharedInstance.isTeacher() && !sharedInstance.isPersonalMode() && !sharedInstance.isFeaturedPersonalMode() && doc.isCollabo() && !classPage ) {
						if( fxId == FxManagerDef.FxId.FXUIID_SCHOOL_EDITLAYER_PERSONAL || fxId == FxManagerDef.FxId.FXUIID_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE ) {
							return R.string.MMJNT_LSTR_EDIT_INDIVIDUAL_LAYER;
						} else if( fxId == FxManagerDef.FxId.FXUIID_SCHOOL_EDITLAYER_TEACHER_PERSONAL ) {
							return R.string.MMJNT_LSTR_EDIT_TEACHER_PERSONAL_LAYER;
						}
					} else if( groupPage ) {
						return R.string.MMJNT_LSTR_EDIT_GROUP_LAYER;
					} else if( classPage ) {
						return R.string.MMJNT_LSTR_EDIT_CLASS_LAYER;
					}
				}
			}
		}

		// Default for every path that ends here.
		return R.string.MMJNT_LSTR_EDIT_INDIVIDUAL_LAYER;
	}

	/**
	 * 個人向けレイヤー編集 ボタンのラベル値を取得
	 * @return 個人向けレイヤー編集 ボタンのラベル値
	 */
	public static String getEditLayerPersonalLabel() {
		// Returns the localized string itself, not a resource id as the other label helpers do.
		return CmUtils.loadString( R.string.MMJNT_LSTR_STUDENT_EDITABLE_LAYER_AFTER_DELIVERY );
	}

	/**
	 * ユーザーIDの取得
	 * @return ログインしている生徒のユーザーID
	 */
	public static String getUserId() {
		// Only a logged-in user with userType 4, the student type per the inline comment, yields
		// an id. Other user types and no logged-in user give null, and isBelongClassStudent passes
		// that null on.
		CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		if( dcUserInfo != null ) {
			if( dcUserInfo.userType == 4 ) {	// 生徒
				return dcUserInfo.userId;
			}
		}

		return null;
	}

	/**
	 * ユーザー名の取得
	 * @return ログインしている生徒のユーザー名
	 */
	public static String getUserName() {
		// Same student-only rule as getUserId, but it returns the nickname instead of the id.
		CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		if( dcUserInfo != null ) {
			if( dcUserInfo.userType == 4 ) {	// 生徒
				return dcUserInfo.nickname;
			}
		}

		return null;
	}

	/**
	 * ページ情報の取得
	 * @param pageId ページID
	 * @return ページ情報
	 */
	public static NtPageController getPageController( String pageId ) {
		// Scans the main sheet's pages in order and returns the first whose id equals pageId.
		// pageId must not be null. Null comes back when there is no editor, no sheet or no
		// matching page.
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				for( int i = 0; i < note.getNumberOfPages(); i++ ) {
					NtPageController pageController = note.getPage( i );
					if( pageController != null && pageId.equals( pageController.getPageId() ) ) {
						return pageController;
					}
				}
			}
		}

		return null;
	}

	/**
	 * レイヤーIDを出力
	 * @return String -> Object を持つ Dictionary が返る<br>
	 *         visibleCommonLayer => 共通レイヤーを表示するかどうか<br>
	 *         visiblePersonalLayerIdSuffixDic => ページタイプ(1:個人 2:グループ 3:クラス) -> レイヤーID suffix<br>
	 *         userId => 対象ユーザー(指定なしの場合は空文字)<br>
	 *         visibleTeacherPersonalLayer => 教師個人向けレイヤー<br>
	 *         visibleTeacherPersonalLayerIdSuffixDic => 教師個人向けレイヤーID suffix
	 */
	public static Map<String, Object> outputTargetSchoolLayerInfo() {
		// Passes no explicit target user, so the target is derived from featured personal mode,
		// the presenter or personal mode.
		return outputTargetSchoolLayerInfo( null );
	}

	/**
	 * レイヤーIDを出力
	 * @param targetUserId 対象ユーザーID
	 * @return String -> Object を持つ Dictionary が返る<br>
	 *         visibleCommonLayer => 共通レイヤーを表示するかどうか<br>
	 *         visiblePersonalLayerIdSuffixDic => ページタイプ(1:個人 2:グループ 3:クラス) -> レイヤーID suffix<br>
	 *         userId => 対象ユーザー(指定なしの場合は空文字)<br>
	 *         visibleTeacherPersonalLayer => 教師個人向けレイヤー<br>
	 *         visibleTeacherPersonalLayerIdSuffixDic => 教師個人向けレイヤーID suffix
	 */
	public static Map<String, Object> outputTargetSchoolLayerInfo( final String targetUserId ) {
		// Passes no page controller, so the current page of the main sheet is used.
		return outputTargetSchoolLayerInfo( targetUserId, null );
	}

	/**
	 * レイヤーIDを出力
	 * @param targetUserId 対象ユーザーID
	 * @param pageController ページコントローラ
	 * @return String -> Object を持つ Dictionary が返る<br>
	 *         visibleCommonLayer => 共通レイヤーを表示するかどうか<br>
	 *         visiblePersonalLayerIdSuffixDic => ページタイプ(1:個人 2:グループ 3:クラス) -> レイヤーID suffix<br>
	 *         userId => 対象ユーザー(指定なしの場合は空文字)<br>
	 *         visibleTeacherPersonalLayer => 教師個人向けレイヤー<br>
	 *         visibleTeacherPersonalLayerIdSuffixDic => 教師個人向けレイヤーID suffix
	 */
	public static Map<String, Object> outputTargetSchoolLayerInfo( final String targetUserId, NtPageController pageController ) {
		// 出力対象を決定できた場合のみ true になる
		boolean visibleCommonLayer = false;
		// Keyed by school page type 1, 2 or 3, each holding the layer-id suffix to show for that
		// type. It stays empty when no target can be determined.
		Map<Integer, String> visiblePersonalLayerIdSuffixDic = new HashMap<Integer, String>();
		// Holds at most the visibleTeacherPersonalLayerId key, which
		// isOutputTargetTeacherPersonalLayerId reads.
		Map<String, String> visibleTeacherPersonalLayerIdSuffixDic = new HashMap<String, String>();

		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController != null ) {
			NtNoteController note = editorWindowController.getMainSheet();
			if( note != null ) {
				String userId = null;
				String groupId = null;
				String presenterUserId = null;
				boolean isGroup = false;

				// Target resolution order: an explicit targetUserId wins. Otherwise featured
				// personal mode, then the presenter, then personal mode are consulted, each only
				// while no id has been found yet. isGroup is read only from the two mode
				// dictionaries, so with an explicit target it stays false.
				if( targetUserId != null ) {
					presenterUserId = targetUserId;	// 指定があった場合は対象はその人
				} else {
					ScSchoolManager sharedInstance = ScSchoolManager.sharedInstance();
					// 限定個人モードの場合
					Map<String, Object> personalModeInfoDic = null;
					Map<String, Object> featuredPersonalModeInfoDic = sharedInstance.featuredPersonalModeInfoDic();
					if( featuredPersonalModeInfoDic != null ) {
						// The value is unboxed from the dictionary, so the dictionary must hold a
						// Boolean under isGroup.
						isGroup = (Boolean)NsCollaboUtils.GetValue( featuredPersonalModeInfoDic, "isGroup" );
						presenterUserId = (String)NsCollaboUtils.GetValue( featuredPersonalModeInfoDic, "personalId" );
					}

					// 1. プレゼンター の指定があるとき
					if( presenterUserId == null ) {
						// Consulted only when featured personal mode gave no id; the presenter's
						// dcUserId becomes the target.
						NsCollaboUserInfo userInfo = NsCollaboManager.getInstance().presenterUserInfo();
						if( userInfo != null ) {
							presenterUserId = userInfo.dcUserId;
						}

						// 2. 個人モード の指定があるとき
						if( presenterUserId == null ) {
							// Personal mode is the last fallback. If it also yields nothing,
							// presenterUserId stays null and the teacher or student branch below
							// runs.
							personalModeInfoDic = sharedInstance.personalModeInfoDic();
							if( personalModeInfoDic != null ) {
								isGroup = (Boolean)NsCollaboUtils.GetValue( personalModeInfoDic, "isGroup" );
								presenterUserId = (String)NsCollaboUtils.GetValue( personalModeInfoDic, "personalId" );
							}
						}
					}
				}

				if( presenterUserId != null ) {
					// A supplied page is used only if it is not purged; otherwise the main sheet's
					// current page is used.
					NtPageController currentPageController = pageController == null || pageController.isPurged()
							? note.getCurrentPage() : pageController;
					if( currentPageController != null ) {
						NtLayerController currentLayerController = currentPageController.getCurrentLayer();
						// With no explicit target, nothing is output while the current layer is
						// system:edit. visibleCommonLayer then stays false and both maps stay
						// empty.
						if( currentLayerController != null
						&& (targetUserId != null || !currentLayerController.getLayerType().equals( "system:edit" )) ) {

							// For a group target the id is used directly as the group id and
							// userId stays null. Only group and class suffixes can then be output.
							if( isGroup ) {
								// グループの場合はグループの個人向けレイヤーのみ
								groupId = presenterUserId;
							} else {
								// groupId を取得
								Map<String, Object> groupDic = note.getBelongGroupDic( presenterUserId );
								// A user with no group dictionary leaves both userId and groupId
								// null, so at most the class suffix is added below.
								if( groupDic != null ) {
									userId = presenterUserId;
									groupId = (String)NsCollaboUtils.GetValue( groupDic, "group-id" );
									// An empty group-id marks the unassigned group, so no group
									// suffix is produced for such a user.
									if( groupId != null && groupId.equals( "" ) ) {
										groupId = null;	// 所属なしユーザー
									}
								}
							}

							// 自動追従の場合
							boolean findAuto = targetUserId == null
									&& ( ( userId != null && currentPageController.getSchoolPageType() == 1
									&& !currentLayerController.getLayerType().equals( "system:personal" ) )
											|| ( groupId != null && currentPageController.getSchoolPageType() == 2
											&& !currentLayerController.getLayerType().equals( "system:personal" ) )
											|| ( currentPageController.getSchoolPageType() == 3
											&& !currentLayerController.getLayerType().equals( "system:personal" ) ) );
							// findAuto is true only without an explicit target, and only when the
							// current layer is not system:personal and the page type has a
							// matching target. The matches are a user on type 1, a group on type
							// 2, or any target on type 3. When it is true the suffix map stays
							// empty. Example: a grouped user as presenter on a type 2 page with
							// the common layer current gives findAuto true and no suffixes. The
							// same presenter with a personal layer current gets user, group and
							// class suffixes.
							if( !findAuto ) {
								if( userId != null ) {
									visiblePersonalLayerIdSuffixDic.put( 1, NtPageController.getPersonalLayerIdByUserId( "", userId ) );
								}
								if( groupId != null ) {
									visiblePersonalLayerIdSuffixDic.put( 2, NtPageController.getPersonalLayerIdByGroupId( "", groupId ) );
								}
								// The class suffix is added whenever suffixes are output, because
								// it does not depend on the target.
								visiblePersonalLayerIdSuffixDic.put( 3, NtPageController.getPersonalLayerIdForClass( "" ) );
							}

							// 生徒に対する教師作成の個人向けレイヤーは個人を選択しない限り選択しない
							if ( ScSchoolManager.sharedInstance().isTeacher()
							&& NtPageController.getTeacherPersonalLayerId( currentPageController.getPageId(), presenterUserId ) != null ) {
								// The teacher-personal suffix is built only for a teacher, and
								// only when a teacher-personal layer id exists for this page and
								// target.
								visibleTeacherPersonalLayerIdSuffixDic = outputTargetTeacherPersonalLayerIdDic( note, presenterUserId );
							}
							// Set for every resolved target with a usable layer, whether or not
							// any suffix was added.
							visibleCommonLayer = true;
						}
					}
				} else if( ScSchoolManager.sharedInstance().isTeacher() ) {
					// 現在表示されている個人向けレイヤーに対応するページタイプ
					NtPageController currentPageController = note.getCurrentPage();
					// A teacher with no target: the type of the current layer decides what is
					// followed.
					if( currentPageController != null ) {
						NtLayerController currentLayerController = currentPageController.getCurrentLayer();
						// The edit layer, any unhandled layer type, and a personal layer on a page
						// type outside 1 to 3 all leave visibleCommonLayer false.
						if( currentLayerController != null && !currentLayerController.getLayerType().equals( "system:edit" ) ) {
							if( currentLayerController.getLayerType().equals( "system:common" ) ) {
								// 対象レイヤーが共通レイヤーのときは、現在のページタイプによってレイヤー指定は変わる
								if( currentPageController.getSchoolPageType() !=  3 ) {
									// クラスページ以外の場合
									visiblePersonalLayerIdSuffixDic.put( 3, NtPageController.getPersonalLayerIdForClass( "" ) );
								}
								// Common layer visibility is set on class and non-class pages
								// alike.
								visibleCommonLayer = true;
							} else if( currentLayerController.getLayerType().equals( "system:personal" ) ) {
								// 対象レイヤーが個人向けレイヤーのときは、指定された個人の個人向けレイヤーを追従
								if( currentPageController.getSchoolPageType() ==  3 ) {
									// クラスレイヤーのときはクラスレイヤーのみ出力
									visiblePersonalLayerIdSuffixDic.put( 3, NtPageController.getPersonalLayerIdForClass( "" ) );
									visibleCommonLayer = true;
								} else if( currentPageController.getSchoolPageType() ==  2 ) {
									// グループレイヤーの場合は該当グループのレイヤーを取得
									String layerGroupId = NtPageController.getUserOrGroupIdFromPersonalLayerId( currentLayerController.getLayerId() );
									// The group id is parsed back from the current personal
									// layer's id. If parsing gives null the suffix map stays
									// empty, but the common layer is still marked visible.
									if( layerGroupId != null ) {
										visiblePersonalLayerIdSuffixDic = outputTargetPersonalLayerIdDicFromGroupId( layerGroupId );
									}
									visibleCommonLayer = true;
								} else if( currentPageController.getSchoolPageType() ==  1 ) {
									// ユーザレイヤーの場合は該当ユーザーのレイヤーを取得
									String layerUserId = NtPageController.getUserOrGroupIdFromPersonalLayerId( currentLayerController.getLayerId() );
									// Here the parsed id is a user id. The suffixes are the
									// user's, the user's group if any, and the class, built the
									// same way as for a student.
									if( layerUserId != null ) {
										visiblePersonalLayerIdSuffixDic = outputTargetPersonalLayerIdDic( note, layerUserId );
									}
									visibleCommonLayer = true;
								}
							} else if( currentLayerController.getLayerType().equals( "system:teacher_personal" ) ) {
								// 対象レイヤーが教師個人向けレイヤーのときは、該当ユーザーの教師個人向けレイヤーを追従
								String layerUserId = NtPageController.getUserIdFromTeacherPersonalLayerId( currentLayerController.getLayerId() );
								// The user id comes from the teacher-personal layer id; when it
								// cannot be parsed the map stays empty.
								if( layerUserId != null ) {
									visibleTeacherPersonalLayerIdSuffixDic = outputTargetTeacherPersonalLayerIdDic( note, layerUserId );
								}
								visibleCommonLayer = true;
							}
						}
					}
				} else {
					// ログインした自分の個人向けレイヤだけが可視となる
					userId = getUserId();
					visiblePersonalLayerIdSuffixDic = outputTargetPersonalLayerIdDic( note, userId );
					visibleCommonLayer = true;
				}
			}
		}

		// The result keys are fixed. userId echoes only an explicit target and is empty otherwise,
		// even when a target was derived.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "visibleCommonLayer", visibleCommonLayer );
		result.put( "visiblePersonalLayerIdSuffixDic", visiblePersonalLayerIdSuffixDic );
		result.put( "userId", ( ( targetUserId != null ) ? targetUserId : "" ) );
		// Computed apart from the branches above: true only for a teacher whose current layer, on
		// a non-purged current page, is system:teacher_personal.
		result.put( "visibleTeacherPersonalLayer", ( ScSchoolManager.sharedInstance().isTeacher() && isTeacherPersonalLayer() ) );
		result.put( "visibleTeacherPersonalLayerIdSuffixDic", visibleTeacherPersonalLayerIdSuffixDic );
		return result;
	}

	/**
	 * レイヤーIDを出力(個人向けレイヤー)
	 * @param note NtNoteController
	 * @param userId ユーザID
	 * @return Map
	 */
	private static Map<Integer, String> outputTargetPersonalLayerIdDic( NtNoteController note, String userId ) {
		// The class suffix is always added. The user suffix is added only when the user has a
		// group dictionary in the note, and the group suffix only when that group has a non-empty
		// id. Example: a user in the unassigned group gets keys 3 and 1, a user in a team gets 3,
		// 1 and 2, and a user in no group gets only 3.
		Map<Integer, String> dic = new HashMap<Integer, String>();

		dic.put( 3, NtPageController.getPersonalLayerIdForClass( "" ) );
		// groupId を取得
		Map<String, Object> groupDic = note.getBelongGroupDic( userId );
		if( groupDic != null ) {
			dic.put( 1, NtPageController.getPersonalLayerIdByUserId( "", userId ) );
			final String groupId = (String)NsCollaboUtils.GetValue( groupDic, "group-id" );
			if( groupId != null && !groupId.equals( "" ) ) {
				dic.put( 2, NtPageController.getPersonalLayerIdByGroupId( "", groupId ) );
			}
		}
		return dic;
	}

	/**
	 * レイヤーIDを出力(教師作成の個人向けレイヤー)
	 * @param note NtNoteController
	 * @param userId ユーザID
	 * @return Map
	 */
	private static Map<String, String> outputTargetTeacherPersonalLayerIdDic( NtNoteController note, String userId ) {
		Map<String, String> dic = new HashMap<String, String>();

		// note is not read. The single entry is the teacher-personal layer id built with an empty
		// page id and stored as a suffix.
		dic.put( "visibleTeacherPersonalLayerId", NtPageController.getTeacherPersonalLayerId( "", userId ) );
		return dic;
	}

	/**
	 *  レイヤーIDを出力(個人向けレイヤー) グループID指定版
	 * @param groupId グループID
	 * @return Map
	 */
	private static Map<Integer, String> outputTargetPersonalLayerIdDicFromGroupId( String groupId ) {
		// For a group target without a user, only keys 3 and 2 are set.
		Map<Integer, String> dic = new HashMap<Integer, String>();

		dic.put( 3, NtPageController.getPersonalLayerIdForClass( "" ) );
		dic.put( 2, NtPageController.getPersonalLayerIdByGroupId( "", groupId ) );

		return dic;
	}

	/**
	 * レイヤーIDが出力対象かどうかを判定
	 * レイヤーIDと辞書内のsuffixが被っている場合は出力対象と判定
	 * dicがnullの場合やsuffixが無い場合は出力しない
	 * @param layerId レイヤーID
	 * @param schoolPageType 学校向けページタイプ
	 * @param dic レイヤーID Suffix 辞書
	 * @return true:出力対象 false:出力対象外
	 */
	public static boolean isOutputTargetPersonalLayerId( final String layerId, final Integer schoolPageType, final Map<?, ?> dic ) {
		// Looks up the suffix by page type, so the key must be an Integer equal to the map's key.
		// A missing type or a null map gives false. Example: with map {3: s}, a layer id ending in
		// s is a target on page type 3 but not on type 1. layerId must not be null once a suffix
		// is found.
		if( dic != null ) {
			String suffix = (String) dic.get( schoolPageType );
			if( suffix != null && layerId.endsWith( suffix ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * レイヤーIDが出力対象かどうかを判定
	 * レイヤーIDと辞書内のsuffixが被っている場合は出力対象と判定
	 * dicがnullの場合やsuffixが無い場合は出力しない
	 * @param layerId レイヤーID
	 * @param dic レイヤーID Suffix 辞書
	 * @return true:出力対象 false:出力対象外
	 */
	public static boolean isOutputTargetTeacherPersonalLayerId( final String layerId, final Map<?, ?> dic ) {
		if( dic != null ) {
			// Same suffix test against the single visibleTeacherPersonalLayerId entry, so the page
			// type plays no part.
			String suffix = (String) dic.get( "visibleTeacherPersonalLayerId" );
			if( suffix != null && layerId.endsWith( suffix ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 現在表示しているレイヤーのアイコン画像を取得
	 * @param pageController ページコントローラ
	 * @return アイコン画像のリソースID
	 */
	public static int getCurrentLayerImage( NtPageController pageController ) {
		// A null or purged page, or no current layer, shows the edit icon. The common type gets
		// the common icon, and the personal-template, personal and teacher-personal types share
		// the personal icon. Every other type, including system:edit, falls back to the edit icon.
		if( pageController != null && pageController.isPurged() == false ){
			NtLayerController layer = pageController.getCurrentLayer();
			if( layer == null ) {
				return R.drawable.school_layer_edit;
			}

			String layerType = layer.getLayerType();
			if( layerType.equals( "system:common" ) ) {
				return R.drawable.school_layer_common;
			} else if( layerType.equals( "system:personal_template" ) || layerType.equals( "system:personal" ) ||
					layerType.equals( "system:teacher_personal" ) ) {
				return R.drawable.school_layer_personal;
			}
		}

		return R.drawable.school_layer_edit;
	}

	/**
	 * 現在表示しているレイヤーのテキストを取得
	 * @param pageController ページコントローラ
	 * @return テキストのリソースID
	 */
	public static int getCurrentLayerText( NtPageController pageController ) {
		// Unknown layer types keep this default. The personal and personal-template types take
		// their label from the page type through getEditLayerName.
		int resourceId = R.string.EditLayer_Edit;
		if( pageController != null && pageController.isPurged() == false ) {
			NtLayerController layer = pageController.getCurrentLayer();
			if( layer == null ) {
				return R.string.EditLayer_Edit;
			}

			String layerType = layer.getLayerType();
			if( layerType.equals( "system:common" ) ) {
				resourceId = R.string.MMJNT_LSTR_SHARED_LAYER;		// 「共有レイヤー」
			} else if( layerType.equals( "system:edit" ) ) {
				resourceId = R.string.MMJNT_LSTR_BASIC_LAYER;		// 「基本レイヤー」
			} else if( layerType.equals( "system:personal_template" ) ) {
				resourceId = getEditLayerName(pageController.getSchoolPageType());
			} else if( layerType.equals( "system:personal" ) ) {
				resourceId = getEditLayerName(pageController.getSchoolPageType());
			} else if( layerType.equals( "system:teacher_personal" ) ) {
				resourceId = R.string.MMJNT_LSTR_TEACHER_PERSONAL_LAYER;		// 「教師作成の個人向けレイヤー」
			}
		}

		return resourceId;
	}

	/**
	 * 現在表示しているレイヤーのサブテキストを取得
	 * @param pageController ページコントローラ
	 * @return サブテキストのリソースID
	 */
	public static int getCurrentLayerSubText( NtPageController pageController ) {
		// Short sub-label by layer type. For the personal and personal-template types, page type 2
		// gives group, 3 gives class, and any other page type, including 1 and 0, gives
		// individual.
		int resourceId = R.string.EditLayer_Edit;
		if( pageController != null && pageController.isPurged() == false ) {
			NtLayerController layer = pageController.getCurrentLayer();
			if( layer == null ) {
				return R.string.EditLayer_Edit;
			}

			String layerType = layer.getLayerType();
			if( layerType.equals( "system:common" ) ) {
				resourceId = R.string.MMJNT_LSTR_SHARED;
			} else if( layerType.equals( "system:edit" ) ) {
				resourceId = R.string.MMJNT_LSTR_BASIC;
			} else if( layerType.equals( "system:personal_template" ) ) {
				if( pageController.getSchoolPageType() == 2 ) {
					resourceId = R.string.MMJNT_LSTR_GROUP;
				} else if( pageController.getSchoolPageType() == 3 ) {
					resourceId = R.string.MMJNT_LSTR_CLASS;
				} else {
					resourceId = R.string.MMJNT_LSTR_INDIVIDUAL;
				}
			} else if( layerType.equals( "system:personal" ) ) {
				if( pageController.getSchoolPageType() == 2 ) {
					resourceId = R.string.MMJNT_LSTR_GROUP;
				} else if( pageController.getSchoolPageType() == 3 ) {
					resourceId = R.string.MMJNT_LSTR_CLASS;
				} else {
					resourceId = R.string.MMJNT_LSTR_INDIVIDUAL;
				}
			} else if( layerType.equals( "system:teacher_personal" ) ) {
				resourceId = R.string.MMJNT_LSTR_TEACHER_PERSONAL ;
			}
		}

		return resourceId;
	}

	/**
	 * 先生のモード切り替えのメニューが有効(surely)かどうかを判定
	 * @return true:有効 false:無効
	 */
	public static boolean isSchoolTeacherModeCommandSurelyEnabled( NtCommandManager cmdm ) {
		// 先生モードのメニューを全て判定 全て無効=>無効 一つでも有効=>有効
		return ( cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_TEACHERMODE_FREE )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_TEACHERMODE_MONITORING ) );
	}

	/**
	 * 教材作成のページタイプのメニューが有効(surely)かどうかを判定
	 * @return true:有効 false:無効
	 */
	public static boolean isSchoolPageTypeCommandSurelyEnabled( NtCommandManager cmdm ) {
		// 教材作成のメニューを全て判定 全て無効=>無効 一つでも有効=>有効
		return ( cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_PAGETYPE_NORMAL )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_USER )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP )
				|| cmdm.isCommandSurelyEnabled( NtCommand.CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS ) );
	}

	/**
	 * 共有ドライブメンバーからクラス番号を取得する
	 * @param driveId ドライブID
	 * @return ユーザーID -> クラス番号
	 */
	public static Map<String, String> getUserClassNumberMap( final String driveId ) {
		// Never returns null: a null drive id, a failed lookup or a missing member list all give
		// an empty map.
		Map<String, String> classNumberMap = new HashMap<String, String>();
		if ( driveId == null ) {
			return classNumberMap;
		}
		List<Map<String, Object>> memberList = null;
		// Any Throwable from the drive lookup is logged and treated as having no members.
		try {
			SdDriveDocumentManager document = DvmDriveManager.getInstance().getDocumentManagerByDriveId( driveId );
			if ( document != null ) {
				memberList = document.memberList();
			}
		}
		catch( Throwable e ) {
			CmLog.error( e, "addMemberFromSharedDrive." );
		}
		if ( memberList == null ) {
			return classNumberMap;
		}

		Integer status;
		// Members with no status are skipped. Status 0 is rewritten to 1, so status 0 and 1 are
		// both included and any other status is left out. Example: A with status 1 and class
		// number 3, B with status 2, and C with status 0 and no class number give {A: 3, C: empty
		// string}.
		for( Map<String, Object> member : memberList ) {
			status = (Integer)member.get( "status" );
			if ( status == null ) {
				continue;
			}
			if ( status.intValue() == 0 ) {
				status = 1;
			}
			if ( status.intValue() == 0 ||
					status.intValue() == 1 ) {

				final String userId = (String)member.get( "id" );

				String classNumber = (String)member.get( "classNumber" );
				if ( classNumber == null ) {
					classNumber = "";	// 未設定のときは空文字
				}

				// A later member with the same id overwrites the earlier entry. A member without
				// an id is stored under the null key, which HashMap allows.
				classNumberMap.put( userId, classNumber );
			}
		}

		return classNumberMap;
	}

	/**
	 * クラスノートにすでに参加しているかどうか
	 * @return 参加している場合はtrue
	 */
	public static boolean alreadyJoinedClassNote( final String userId ) {
		// Returns false when no editor, sheet or page is open, before any membership check.
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController == null ) {
			return false;
		}
		NtNoteController note = editorWindowController.getMainSheet();
		if( note == null ) {
			return false;
		}
		NtPageController pageController = note.getCurrentPage();
		if( pageController == null ) {
			return false;
		}
		final int schoolPageType = pageController.getSchoolPageType();
		// Only on user or group pages (types 1 and 2) does bit value 8 of the collaboration user
		// mode count as joined. On other page types, or when the bit is clear, having a group
		// dictionary in the note decides.
		if ( schoolPageType == 1 ||
				schoolPageType == 2 ) {
			// 個人ページまたはグループページはモードを見る
			if( ( NsCollaboManager.getInstance().collaboUserMode() & 8 ) != 0 ) {
				return true;
			}
		}

		Map<String, Object> userInfoDic = note.getBelongGroupDic( userId );
		if ( userInfoDic != null ) {
			// 所属済み
			return true;
		}

		return false;
	}

	/**
	 * 所属クラスがある生徒か判定
	 * @return 所属クラスのある生徒 : true 所属クラスのない生徒 : false
	 */
	public static boolean isBelongClassStudent() {
		// getUserId returns null for anyone but a student, and that null is passed on unchanged.
		return isBelongClassStudentWithUserId( ScSchoolUtils.getUserId() );
	}

	/**
	 * True when the note has a group dictionary for the given user. False when no editor or main
	 * sheet is open or no dictionary is found.
	 */
	public static boolean isBelongClassStudentWithUserId( final String userId ) {
		NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if( editorWindowController == null ) {
			return false;
		}
		NtNoteController note = editorWindowController.getMainSheet();
		if( note == null ) {
			return false;
		}
		Map<String, Object> dic = note.getBelongGroupDic( userId );

		return ( dic != null ) ? true : false;
	}

	/**
	 * 編集レイヤーの種類を取得
	 * @param schoolPageType 学校向けページ時のタイプ
	 * @return 編集レイヤーの種類のリソースID
	 */
	public static int getEditLayerName( int schoolPageType ) {
		// Maps page types 1, 2 and 3 to the individual, group and class layer names; any other
		// value, such as 0, also gets the individual name.
		int resourceId = R.string.MMJNT_LSTR_INDIVIDUAL_LAYER;
		switch(schoolPageType) {
			case 1:
				resourceId = R.string.MMJNT_LSTR_INDIVIDUAL_LAYER;
				break;
			case 2:
				resourceId = R.string.MMJNT_LSTR_GROUP_LAYER;
				break;
			case 3:
				resourceId = R.string.MMJNT_LSTR_CLASS_LAYER;
				break;
		}
		return resourceId;
	}

	/**
	 * 学校向けページタイプ時のボタン画像を取得
	 * @param schoolPageType 学校向けページ時のタイプ
	 * @return 画像のリソースID
	 */
	public static int getSchoolPageTypeBtnImage( int schoolPageType ) {
		// Page type 0 or any unknown value shows the normal page image.
		int resourceId = R.drawable.school_page_normal;
		switch(schoolPageType) {
			case 1:
				resourceId = R.drawable.school_page_user;
				break;
			case 2:
				resourceId = R.drawable.school_page_group;
				break;
			case 3:
				resourceId = R.drawable.school_page_class;
				break;
		}
		return resourceId;
	}

	/**
	 * 学校向けページタイプ時のボタンタイトルを取得
	 * @param schoolPageType 学校向けページ時のタイプ
	 * @return ボタンタイトルのリソースID
	 */
	public static int getSchoolPageTypeBtnTitle( int schoolPageType ) {
		// Unknown types, including 0, give the normal page title.
		int resourceId = R.string.School_Label_Pagetype_Normal;
		switch(schoolPageType) {
			case 1:
				resourceId = R.string.School_Label_Pagetype_Personal_User;
				break;
			case 2:
				resourceId = R.string.School_Label_Pagetype_Personal_Group;
				break;
			case 3:
				resourceId = R.string.School_Label_Pagetype_Personal_Class;
				break;
		}
		return resourceId;
	}

	/**
	 * 学校向けページタイプ時のボタンサブタイトルを取得
	 * @param schoolPageType 学校向けページ時のタイプ
	 * @return ボタンサブタイトルのリソースID
	 */
	public static int getSchoolPageTypeSubBtnTitle( int schoolPageType ) {
		// Types outside 1 to 3 give the lecture page subtitle.
		int resourceId = R.string.SCHOOL_LECTURE_PAGE;
		switch(schoolPageType) {
			case 1:
				resourceId = R.string.MMJNT_LSTR_INDIVIDUAL;
				break;
			case 2:
				resourceId = R.string.MMJNT_LSTR_GROUP;
				break;
			case 3:
				resourceId = R.string.MMJNT_LSTR_CLASS;
				break;
		}
		return resourceId;
	}

	/**
	 * 配布物対応時のボタン表示状態に応じた画像を取得
	 * @param selected 選択状態かどうか
	 * @param isJa 日本語用の画像を使うかどうか
	 * @return ボタンの画像ID
	 */
	public static int getStatusDoItImage( boolean selected, boolean isJa ) {
		// The language flag takes precedence: when isJa is true the Japanese pair replaces the
		// default pair, so the four input combinations map to four images.
		int resourceId = ( selected ) ? R.drawable.school_doit_on : R.drawable.school_doit;

		if ( isJa ) {
			resourceId = ( selected ) ? R.drawable.school_doit_on_jp : R.drawable.school_doit_jp;
		}

		return resourceId;
	}

	/**
	 * ヘルプ表示ボタン表示状態に応じた画像を取得
	 * @param selected 選択状態かどうか
	 * @return ボタンの画像ID
	 */
	public static int getStatusHelpImage( boolean selected ) {
		// The selected state picks the highlighted help image; otherwise the plain one is used.
		return ( selected ) ? R.drawable.school_help_on : R.drawable.school_help;

	}
}
