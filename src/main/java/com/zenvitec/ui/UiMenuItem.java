/*
 * Holds the data for one menu entry: its kind, a caption given as text or as a string resource id,
 * icon resource ids or a drawable, a command object with its options, optional child entries, a
 * check-mark state, a subtitle and an optional color. Each constructor stores the values it takes
 * and then calls init, which resets the check state to hidden and turns color off. Submenu
 * constructors also store the child list, use PopupCommand.SUBMENU as the command and set the
 * have-submenu flag. Every other value is changed afterwards through the setters.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;

import java.util.ArrayList;

public class UiMenuItem {
	
	/**
	 * The kind stays NORMAL unless the kind-taking constructor or set_kind changes it; the
	 * custom-view constructor forces CUSTOM_VIEW.
	 */
	public enum MenuKind {
		NORMAL,			// 通常
		TOOLS,			// ツール
		VERSION_INFO,	// バージョン情報
		CUSTOM_VIEW,	// CustomView
		UNDO_REDO_COMB,	// Undo+Redo複合
		F_TOOLS,		// フリーハンドツール
		F_MODES,		// フリーハンドモード
		HASCHECK,		// チェック付き
	};

	// チェックマークの状態
	public enum MMJUIMenuCheckState {
		// 列挙型とint値の相互変換のため toValue, fromValue を持つ
		MMJUI_MENU_CHECKSTATE_HIDDEN ( -2 ),		///< 非表示
		MMJUI_MENU_CHECKSTATE_INDENT ( -1 ),
		MMJUI_MENU_CHECKSTATE_OFF ( 0 ),			///< オフチェック表示
		MMJUI_MENU_CHECKSTATE_ON ( 1 ),				///< オンチェック表示
		/**
		 * NONE (2) is also what fromValue returns for any int that matches no constant, so a
		 * result of NONE does not show whether 2 was passed.
		 */
		MMJUI_MENU_CHECKSTATE_NONE ( 2 ),
		
		;
        // コンストラクタ
		MMJUIMenuCheckState( int value)
		{
			_value = value;
		}

		// int値取得
		public int toValue()
		{
			return _value;
		}

		// enumを取得（該当なしの場合はNONE）
		public static MMJUIMenuCheckState fromValue( int value )
		{
			// The scan starts from NONE and checks every constant; since the int values are
			// distinct, at most one can match. For example, -1 gives INDENT, while 7 matches
			// nothing and leaves NONE.
			MMJUIMenuCheckState result = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
			for( MMJUIMenuCheckState item: values() )
			{
				if( item.toValue() == value )
				{
					result = item;
				}
			}

			return result;
		}

		private int _value = 0;
	};

	private MenuKind _kind = MenuKind.NORMAL;
	private String _caption = null;
	private Drawable _NormalIcon_drawable = null;
	/**
	 * The icon resource ids stay 0 when no icon-taking constructor or setter supplies them.
	 */
	private int _PushIcon_resid;
	private int _NormalIcon_resid;
	/**
	 * The child list is stored as the given reference; it stays null unless a submenu constructor
	 * or set_menus supplies one.
	 */
	private ArrayList<UiMenuItem> _menus;
	private Object _command;	// NTCommandとPopUpComandの2つがある。
	private Object _options;	// optionsはコマンド実行時の引数
	private boolean _isSubMenu = false;
	private int _captionid;
	private boolean _haveSubMenu = false;
	/**
	 * Every constructor ends in init, so this always starts as HIDDEN; a check mark appears only
	 * after set_checkState is called.
	 */
	private MMJUIMenuCheckState _checkState;

	// tag 何かのtagを入れたい時のプロパティ項目。色などの中身をまずタグで分けたい時に使用
	public int tag;
	
	/// サブタイトル列に表示する文字列
	private String _subTitle;
	
	/// サブタイトルテキストの外観
	private Typeface _subTitleTypeface;
	
	/**
	 * _Color only has meaning while _ColorEnable is true, and _ColorNormal records the flag passed
	 * with it; both are set only by set_color.
	 */
	private int _Color;
	private boolean _ColorEnable;
	private boolean _ColorNormal;
	
	// Constructer

	public UiMenuItem()
	{
		init();
	}
	public UiMenuItem(MenuKind kind)
	{
		_kind = kind;		
		init();
	}
	
	// NtCommand
	public UiMenuItem(NtCommand command, Object options, int captionid)
	{
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		
		init();
	}
	public UiMenuItem(NtCommand command, Object options, String caption)
	{
		set_command(command);
		set_options(options);
		set_caption(caption);
		
		init();
	}
	/**
	 * The cast selects set_command(Object), the only overload, exactly as the other constructors
	 * do without it.
	 */
	public UiMenuItem(NtCommand command, Object options, int captionid, int normalicon_resid, int pushicon_resid)
	{
		set_command((Object)command);
		set_options(options);
		set_captionid(captionid);
		set_PushIcon_resid(pushicon_resid);
		set_NormalIcon_resid(normalicon_resid);

		init();
	}
	
	// Object command
	public UiMenuItem(Object command, Object options, int captionid)
	{
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		
		init();
	}
	public UiMenuItem(Object command, Object options, String caption)
	{
		set_command(command);
		set_options(options);
		set_caption(caption);
		
		init();
	}
	public UiMenuItem(Object command, Object options, String caption, Drawable NorIcon)
	{
		set_command(command);
		set_options(options);
		set_caption(caption);
		set_NormalIcon_drawable(NorIcon);

		init();
	}
	
	// PopupCommand

	public UiMenuItem(PopupCommand command, Object options,int captionid,int normalicon_resid,int pushicon_resid)
	{
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		
		init();
	}
	public UiMenuItem(PopupCommand command, Object options, String caption,int normalicon_resid,int pushicon_resid)
	{
		set_command(command);
		set_options(options);
		set_caption(caption);
		
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);

		
		init();
	}
	// submenu
	public UiMenuItem(ArrayList<UiMenuItem> menus, int captionid, int normalicon_resid, int pushicon_resid)
	{
		set_menus(menus);
		// A submenu entry gets PopupCommand.SUBMENU as its command and no options, so _options
		// stays null.
		set_command(PopupCommand.SUBMENU);
		set_captionid(captionid);
		
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		
		set_haveSubMenu(true);
		init();
	}
	public UiMenuItem(ArrayList<UiMenuItem> menus, String caption, int normalicon_resid, int pushicon_resid)
	{
		set_menus(menus);
		set_command(PopupCommand.SUBMENU);
		set_caption(caption);
		
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		
		set_haveSubMenu(true);
		init();
	}
	
	// CustomView
	private View _customView = null;
	/**
	 * This entry has no caption: _caption stays null and _captionid stays 0, and get_customView
	 * returns the given view.
	 */
	public UiMenuItem(Object command, Object options, View customView)
	{
		set_command(command);
		set_options(options);
		_customView = customView;
		_kind = MenuKind.CUSTOM_VIEW;
		init();
	}
	
	public MenuKind get_kind() {
		return _kind;
	}

	/**
	 * init runs as the last step of every constructor, so any check state or color set before it
	 * inside a constructor would be overwritten.
	 */
	private void init() {
		set_checkState(MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_HIDDEN);

		// Color
		_ColorEnable = false;
	}

	// publics
	
	public String get_caption() {
		return _caption;
	}

	public void set_caption(String _caption) {
		this._caption = _caption;
	}

	public int get_PushIcon_resid() {
		return _PushIcon_resid;
	}

	public void set_PushIcon_resid(int _PushImage_resid) {
		this._PushIcon_resid = _PushImage_resid;
	}
	
	public int get_NormalIcon_resid() {
		return _NormalIcon_resid;
	}
	public void set_NormalIcon_drawable(Drawable d) {
		this._NormalIcon_drawable = d;
	}
	public Drawable get_NormalIcon_drawable() {
		return _NormalIcon_drawable;
	}
	public void set_NormalIcon_resid(int _NormalImage_resid) {
		this._NormalIcon_resid = _NormalImage_resid;
	}

	public ArrayList<UiMenuItem> get_menus() {
		return _menus;
	}

	public void set_menus(ArrayList<UiMenuItem> _menu) {
		this._menus = _menu;
	}
	public Object get_command() {
		return _command;
	}

	public void set_command(Object _command) {
		this._command = _command;
	}

	public boolean is_isSubMenu() {
		return _isSubMenu;
	}

	public void set_isSubMenu(boolean _isSubMenu) {
		this._isSubMenu = _isSubMenu;
	}

	public int get_captionid() {
		return _captionid;
	}

	public void set_captionid(int _captionid) {
		this._captionid = _captionid;
	}
	public void set_kind(MenuKind _kind) {
		this._kind = _kind;
	}
	public boolean is_haveSubMenu() {
		return _haveSubMenu;
	}

	public void set_haveSubMenu(boolean _haveSubMenu) {
		this._haveSubMenu = _haveSubMenu;
	}

	public Object get_options() {
		return _options;
	}

	public void set_options(Object _options) {
		this._options = _options;
	}

	public String get_subTitle() {
		return _subTitle;
	}

	public void set_subTitle(String _subTitle) {
		this._subTitle = _subTitle;
	}
	public Typeface get_subTitleTypeface() {
		return _subTitleTypeface;
	}
	public void set_subTitleTypeface(Typeface value) {
		_subTitleTypeface = value;
	}
	public MMJUIMenuCheckState get_checkState() {
		return _checkState;
	}
	
	public View get_customView() {
		return _customView;
	}
	
	public void set_checkState(MMJUIMenuCheckState _checkState) {
		this._checkState = _checkState;
	}
	
	/**
	 * Any call turns color display on; isNormal is only stored and read back through
	 * is_colorNormal.
	 */
	public void set_color( int color, boolean isNormal ){
		_ColorEnable = true;
		_Color = color;
		_ColorNormal = isNormal;
	}

	// nullの場合は色の代わりに「なし」をサブタイトルに表示する
	public void set_color( Integer nullcolor ){
		// A null argument only sets the subtitle to the "none" resource text and leaves
		// _ColorEnable, _Color and _ColorNormal as they were, so a color set earlier stays
		// enabled.
		if( nullcolor == null ){
			// No Context is passed in, so the string resource is read through the application
			// context.
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			String text = res.getString( R.string.TextUnitStyle_None );
			set_subTitle( text );
		}
		else
		{
			// A non-null value is unboxed and always stored with _ColorNormal false.
			_ColorEnable = true;		
			_Color = nullcolor;
			_ColorNormal = false;
		}
	}
	
	public int get_Color(){
		return _Color;
	}
	public boolean is_colorEnable(){
		return _ColorEnable;
	}
	public boolean is_colorNormal(){
		return _ColorNormal;
	}
}
