/*
 * Holds the cabinet UI's shared constants: tag color indices, fixed counts and limits, and pixel
 * sizes read from dimension resources. Every resource-backed field is a static final set through
 * CmUtils.getApplicationContext() when the class is first initialised, so that call must already
 * return a usable context then. Those values stay fixed for the process and do not follow later
 * configuration changes. Plain literal ints are compile-time constants copied into callers, so
 * reading only those does not trigger that initialisation.
 */
package com.zenvitec.ui.cabinet;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

public final class CabinetDef {
	// cons
	public static final int	 CabinetTagColorRed  	= 0;
	public static final int	 CabinetTagColorPink 	= 1;
	public static final int	 CabinetTagColorPurple 	= 2;
	public static final int	 CabinetTagColorBlue 	= 3;
	public static final int	 CabinetTagColorSky 	= 4;
	public static final int	 CabinetTagColorEmerald = 5;
	public static final int	 CabinetTagColorGreen 	= 6;
	public static final int	 CabinetTagColorbrown 	= 7;
	public static final int	 CabinetTagColorGrey 	= 8;
	public static final int	 CabinetTagColorBlueGrey= 9;
	/**
	 * This is a count of colors, not a color; keep it equal to the highest index plus one when
	 * adding colors.
	 */
	public static final int	 CabinetTagColorNum  	= 10;
	
	/**
	 * A literal constant, so callers hold a copied value and must be recompiled when it changes.
	 */
	public static final int	 CON_SYNC_ON_IDLE_CHECK_DURATION_SPAN	= 10000;	//!< 同期:同期実行判定時間間隔

	/**
	 * getDimensionPixelSize converts the dimen to whole pixels for the current density, rounding
	 * and keeping non-zero values at least 1. For example, 10dp at density 2.0 gives 20, and 0.3dp
	 * at density 1.0 gives 1.
	 */
	static final int	 NORMAL_SELECTOR_WIDTH  = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_selector_width);		//!< Normal表示時のタイルセレクタの幅
	static final int	 NORMAL_THUMBNAIL_WIDTH = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_width);			//!< Normal表示時のサムネイルの幅
	static final int	 NORMAL_THUMBNAIL_HIGHT = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_hight);		//!< Normal表示時のサムネイルの高さ
	/**
	 * Public, unlike the full-size fields above, so it can be read outside this package. The
	 * EXCLUDE_SHADOW pair is resolved from its own dimens, not computed from the full size.
	 */
	public static final int	 NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_width_exclude_shadow);
	public static final int	 NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_hight_exclude_shadow);
	static final int	 ON_TOUCH_MARGIN = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_touch_margin);		//!< 通常モード－シングルライン用のタッチマージン


	// Detail表示モードサムネイル部のレイアウトサイズ指定
	// ノート更新日表示
	static final int DETAIL_DATE_TEXT_WIDTH				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_date_text_width);			//!< 更新日表示幅
	static final int DETAIL_DATE_TEXT_TOP_PADDING		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_date_text_top_padding);		//!< 更新日表示の上パディング
	static final int DETAIL_DATE_TEXT_RIGHT_PADDING		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_date_text_right_padding);		//!< 更新日表示の右パディング
	static final int SMALL_TAG_WIDTH					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_small_tag_width);			//!< 小タグの幅
	static final int SMALL_TAG_PADDING					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_small_tag_padding);			//!< 小タグの上・右パディング
	static final int DETAIL_THMBNAIL_V_PADDING			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_v_padding);		//!< サムネイル部縦方向のパディング
	static final int DETAIL_THMBNAIL_H_PADDING			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_thumbnail_h_padding);		//!< サムネイル部横方向のパディング
	/**
	 * This is the full detail thumbnail size. The two fields after it are separate dimens for the
	 * same thumbnail without shadow, so a change to one does not carry over to the other.
	 */
	static final int DETAIL_THUMBNAIL_HEIGHT			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_detail_thumbnail_height);	//!< 高さ
	static final int DETAIL_THUMBNAIL_WIDTH				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_detail_thumbnail_width);		//!< 幅
	static final int DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_detail_thumbnail_height_exclude_shadow);
	static final int DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW  = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_detail_thumbnail_width_exclude_shadow);

	//	ノート一覧画面におけるフォルダーパス表示部のレイアウトサイズ指定
	public static final int FOLDER_PATH_ICON_SIZE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_path_icon_size);		//   アイコンのサイズを指定する
	public static final int FOLDER_PATH_TEXT_WIDTH		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_path_view_width);	//   フォルダーパス表示部のテキストビューの幅を指定する
	public static final int FOLDER_PATH_PADDING_SIZE	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_path_padding_size);	//   最下位カレントフォルダーの右横のパディングサイズを指定する

	//   フォルダーツリー部のレイアウトサイズ指定
	public static final int	FOLDER_TREE_VIEW_HEIGHT		        = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_treeview_row_height);
	public static final int	FOLDER_TREE_DUMY_VIEW_SIZE	        = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_dumy_view_size);
	//   タイル・フォルダーツリー部のアイコン指定
	static final int FOLDER_TREE_ICON_SIZE				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_size);		// アイコンのサイズを指定する
	/**
	 * Badge geometry is given as separate pixel values rather than derived from
	 * FOLDER_TREE_ICON_SIZE, so resizing the icon needs the badge dimens adjusted as well.
	 */
	static final int FOLDER_TREE_ICON_BADGE_SIZE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_size);		// セクション数を表示するバッジのサイズを指定する
	static final int FOLDER_TREE_ICON_BADGE_X			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_top_x);			// バッジの左上隅のＸ座標を指定する
	static final int FOLDER_TREE_ICON_BADGE_Y			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_top_y);			// バッジの左上隅のＹ座標を指定する
	static final int FOLDER_TREE_ICON_BADGE_TEXT_SIZE	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_text);			// セクション数テキストのフォントサイズを指定する
	static final int FOLDER_TREE_ICON_BADGE_TEXT_X		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_text_x);		// 1桁所数テキスト表示、テキストの表示位置Ｘ座標を指定する
	static final int FOLDER_TREE_ICON_BADGE_TEXT_X2		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_text_x2);		// 2桁ケイト表示、テキストの表示位置Ｘ座標を指定する
	static final int FOLDER_TREE_ICON_BADGE_TEXT_Y		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_text_y);		// テキストの表示位置Ｙ座標を指定する
	static final int FOLDER_TREE_ICON_BADGE_SHADOW		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_icon_badge_shadow);		// バッジのテキスト表示エリアを指定する
	static final int FOLDER_TREE_INDENT_WIDTH			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_folder_tree_indent_width);			//   フォルダーツリー部のインデントの幅を指定する
	
	// フリック操作
	public static final int SEPARATOR_SWIPE_MIN_DISTANCE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_separator_swipe_min_distance);		//   フリック操作を有効とするためのタッチ開始位置から終了位置までの最小距離を指定する
	public static final int SEPARATOR_SWIPE_MAX_OFF_PATH		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_separator_swipe_max_off_path);		//   振り子運動の時の終点座標のY軸の範囲を指定する
	/**
	 * This is read through getDimensionPixelSize like the distances above, so the velocity
	 * threshold also scales with screen density.
	 */
	public static final int SEPARATOR_SWIPE_THRESHOLD_VELOCITY	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_separator_swipe_threshold_velocity); //   操作スピードの閾値を指定する
	//   フォルダーツリー部レイアウトサイズ指定
	static final int TREE_VIEW_WIDTH_MARGIN				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tree_view_width_margin);				//   ツリービューの横幅に追加する幅
	//   タグアイコンのサイズ指定
	public static final int	TAG_LIST_ICON_SIZE			    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tag_list_icon_size);			 	//   アイコンのサイズを指定する
	public static final int	TAG_LIST_PADDING_SIZE			    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tag_list_padding_size);			//   左横のパディングサイズを指定する
	public static final int	TAG_LIST_LABEL_PADDING_SIZE		    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tag_list_label_padding_size);		//   タグサンプルの右横のパディングサイズを指定する

	//ページサムネイル
	public static final int	PAGE_THUMBNAIL_ICON_SIZE			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.page_thumbnail_icon_size);
	/**
	 * Paired with PAGE_THUMBNAIL_ICON_SIZE but resolved from a different dimen, so the two can
	 * differ.
	 */
	public static final int	PAGE_THUMBNAIL_ICON_REAL_SIZE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.page_thumbnail_icon_real_size);
	public static final int	THUMB_VIEW_BETWEEN_THUMBS_AND_GRIP	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_between_thumbs_and_grip);
	public static final int	PAGE_THUMBNAIL_PAGENUMBER_TOP_MARGIN = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.page_thumbnail_pagenumber_top_margin);
	public static final int THUMB_VIEW_ARRANGE_POSITION_Y 		 = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_arrange_thumbnail_position_y);
	public static final int THUMB_VIEW_MARGIN 					 = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_margin);
	public static final int THUMB_VIEW_TOP_MARGIN 				 = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_top_margin);
	public static final int THUMB_VIEW_PAGE_MARGIN 				 = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_page_margin);
	public static final int	DETAIL_ITEM_WIDTH			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.detail_item_width);
	/**
	 * Tag width and height are independent dimens; nothing here keeps them in proportion.
	 */
	public static final int TAG_WIDTH = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tag_width);
	public static final int TAG_HEIGHT = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_tag_height);
	public static final int	THUMBS_VIEW_SCROLL_MARGIN	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_scroll_margin);

	//	アクションバータイトル部のタイトルの幅サイズの指定
	public static final int SIMPLE_MODE_TITLE_WIDTH					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_simple_mode_title_width);
	/**
	 * Portrait and landscape need separate fields because each value is resolved only once. A
	 * single orientation-qualified dimen would stay at whatever orientation was active when this
	 * class was first initialised.
	 */
	public static final int SIMPLE_MODE_TITLE_WIDTH_FULL_PORTRAIT	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_simple_mode_title_width_full_portrait);
	public static final int SIMPLE_MODE_TITLE_WIDTH_FULL_LANDSCAPE	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_simple_mode_title_width_full_landscape);
	public static final int SIMPLE_MODE_TITLE_WIDTH_PORTRAIT		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_simple_mode_title_width_portrait);
	public static final int SIMPLE_MODE_TITLE_WIDTH_LANDSCAPE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_simple_mode_title_width_landscape);

	// スクロール速度の指定値
	public static final int SCROLL_SPEED_SLOW = 8;
	/**
	 * These are plain numbers, not pixel dimens, so unlike the sizes here they do not scale with
	 * density; SCROLL_SPEED_FAST is about three times the slow value (25 against 8).
	 */
	public static final int SCROLL_SPEED_FAST = 25;
	
	static final int COM_MAX_DOCUMENT_TITLE_LENGTH		= 64;	//!< ドキュメントタイトルの最大文字数
	
	/**
	 * Resolved from a dimen, so it is a density-scaled pixel value.
	 */
	public static final int JUDGE_DRAG_MOVE_POINT = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.ui_judge_drag_move_point);

	/**
	 * Column counts are literals, not resources, so they do not follow screen-size qualifiers; the
	 * tablet landscape case has its own field.
	 */
	static final int NORMAL_VIEW_PORT_COLUMNS		= 2;	//!< 通常表示モード時の縦表示時のカラム数
	static final int NORMAL_VIEW_LAND_COLUMNS		= 3;	//!< 通常表示モード時の横表示時のカラム数
	static final int NORMAL_VIEW_LAND_COLUMNS_TABLET= 4;	//!< 通常表示モード時の横表示時のカラム数(タブレット用)

	/**
	 * Tag counts are plain literals, unlike SMALL_TAG_WIDTH, so they stay the same on every screen
	 * size.
	 */
	static final int NORMAL_VIEW_SMALL_TAG_COUNT	= 5;	//!< 通常表示モード時の小タグ表示数
	static final int DETAIL_VIEW_TAG_COUNT			= 5;	//!< 詳細表示モード時の大タグ表示数
	static final int DETAIL_VIEW_SMALL_TAG_COUNT	= 12;	//!< 詳細表示モード時の小タグ表示数
	
	//このクラスをインスタンス化させないための対策
	private CabinetDef(){}
}
