/*
 * Shows a non-modal dialog that lists users grouped by status, with the layer name in its title.
 * The two-argument constructor stores the layer name and creates the adapter. setHelpUserList
 * rebuilds the adapter's rows as groups in the order help, not yet, do it, offline, each a header
 * row followed by one row per name. onCreateDialog attaches the same adapter to the list view, so
 * the data can be set before or after the dialog is shown. UserListAdapter styles each row from
 * its type string. The no-argument constructor sets neither the adapter nor the layer name.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.List;

public class ScMonitorInfoDialog extends UiDialog
{
	/**
	 * One row model for both header and user rows: type selects the styling in
	 * createClassListCtrl, name is a heading or a user name, and num is the group size on headers.
	 */
	class UserListItemData
	{
		public static final String	LISTITEMDATA_TYPE_SECTION_HELP	= "sectionHelp";
		public static final String	LISTITEMDATA_TYPE_USER_HELP		= "userHelp";
		public static final String	LISTITEMDATA_TYPE_SECTION_NOTYET= "sectionNotYet";
		public static final String	LISTITEMDATA_TYPE_USER_NOTYET	= "userNotYet";
		public static final String	LISTITEMDATA_TYPE_SECTION_DOIT	= "sectionDoIt";
		public static final String	LISTITEMDATA_TYPE_USER_DOIT		= "userDoIt";
		public static final String	LISTITEMDATA_TYPE_SECTION_OFFLINE	= "sectionOffline";
		public static final String	LISTITEMDATA_TYPE_USER_OFFLINE	= "userOffline";
		public String				type;
		public String				name;	// ユーザー姓名　or  セクション見出し
		public int					num;

		// [SectionHeader]コンストラクタ.
		public UserListItemData( String itemType, String itemName, int itemNum)
		{
			this.type	= itemType;
			this.name	= itemName;
			this.num	= itemNum;
		}
		// [UserName]コンストラクタ.
		public UserListItemData( String itemType, String itemName)
		{
			this.type	= itemType;
			this.name	= itemName;
			this.num	= -1;
		}
	}
	
	/**
	 コンストラクタ.
	 */
	public ScMonitorInfoDialog()	/* ダイアログ復帰時に呼び出される引数無しのコンストラクタ */ 
	{
	}
	/**
	 * The adapter is built here from the caller activity, before the dialog exists, so
	 * setHelpUserList can fill it before the dialog is shown.
	 */
	public ScMonitorInfoDialog( FragmentActivity callerActivity, String layerName )
	{
		setHideParentDialog( false );
		m_layerName		= layerName;
		// ListViewのAdapter生成
		m_listDataAdapter = new UserListAdapter( callerActivity );
	}

	// ---- ---- ---- ---- ----
	// METHOD : Dialog callback
	// ---- ---- ---- ---- ----
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// These options are set before super.onCreateDialog builds the dialog, so the base class
		// sees this layout and non-modal, closable, centred behaviour.
		this.mViewId		= R.layout.dialog_school_monitor_info;
		this.mDone			= false;
		this.mCancel		= false;
		this.mModal			= false;			/* モーダルOFF */
		this.mClose			= true;				/* クローズ要求で消える		*/
		this.mCentering		= true;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// ダイアログタイトルに対象レイヤー名を設定
		TextView tv = (TextView)dialog.findViewById( R.id.dlg_title );
		if( tv != null ){
			// The localized title uses "%@" markers. Replacing them with "%s" lets String.format
			// insert the layer name; for example, a format of "Monitor %@" with layer "A" gives
			// "Monitor A".
			tv.setText( String.format( CmUtils.loadString( R.string.School_MonitorInfoDlg_Title ).replace("%@", "%s"), this.m_layerName ) );
		}
		// ListViewのAdapterの設定
		m_listView = (ListView)dialog.findViewById( R.id.listView );
		// Rows already added by setHelpUserList show as soon as the adapter is attached.
		m_listView.setAdapter( m_listDataAdapter );

		// Activity復帰時で、保持されたインスタンスがあれば、復元処理実施.
		restoreInstanceStateIfAvailable( dialog );

		return dialog;
	}
	
	// 表示データセット
	public void setHelpUserList( List<String> helpUserList, List<String> doItUserList, List<String> notYetUserList, List<String> offlineUserList )
	{
		// リストクリア
		m_listDataAdapter.clear();
		// ヘルプ中／手を挙げている人　doit人　未入力／未着手人　オフラインユーザー
		m_helpUserList		= helpUserList;
		// Only the help list is read back from a field below; the other three groups use the
		// parameters directly.
		m_doItUserList		= doItUserList;
		m_notYetUserList	= notYetUserList;
		m_offlineUserList	= offlineUserList;

		// Helpセクション
		String	numStrForm	= CmUtils.loadString( R.string.School_MonitorInfoDlg_UserNum );		// 3人
		// The help header is always added. A null or empty list gives a header with count 0 and no
		// user rows.
		UserListItemData itemHelp = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_SECTION_HELP,  CmUtils.loadString( R.string.School_UserPersonalStatus_Help ), m_helpUserList != null ? m_helpUserList.size(): 0 );
		m_listDataAdapter.add( itemHelp );
		if( m_helpUserList != null ){
			for ( String userNameItem : m_helpUserList )
			{
				UserListItemData itemData = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_USER_HELP, userNameItem );
				m_listDataAdapter.add( itemData );
			}
		}
		// NotYetセクション
		UserListItemData itemNotYet = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_SECTION_NOTYET, CmUtils.loadString( R.string.School_UserPersonalStatus_NotYet ), notYetUserList != null ? notYetUserList.size() : 0 );
		// The not-yet group is added before the do-it group, so the displayed order differs from
		// the parameter order. Like help, its header appears even with no users.
		m_listDataAdapter.add( itemNotYet );
		if( notYetUserList != null ){
			for ( String userNameItem : notYetUserList )
			{
				UserListItemData itemData = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_USER_NOTYET, userNameItem );
				m_listDataAdapter.add( itemData );
			}
		}
		// doItセクション 
		UserListItemData itemDoIt = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_SECTION_DOIT, CmUtils.loadString( R.string.School_UserPersonalStatus_DoIt ), doItUserList != null ? doItUserList.size() : 0 );
		m_listDataAdapter.add( itemDoIt );
		if( doItUserList != null ){
			for ( String userNameItem : doItUserList )
			{
				UserListItemData itemData = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_USER_DOIT, userNameItem );
				m_listDataAdapter.add( itemData );
			}
		}
		// オフラインセクション 
		if( offlineUserList != null && offlineUserList.size() > 0 ){
			// Unlike the other three groups, the offline group is added only when it has at least
			// one name, so an empty offline list adds no header.
			UserListItemData	itemOffline = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_SECTION_OFFLINE, CmUtils.loadString( R.string.School_UserList_Section_Offline ), offlineUserList.size() );
			m_listDataAdapter.add( itemOffline );
			for ( String userNameItem : offlineUserList )
			{
				UserListItemData	itemData = new UserListItemData( UserListItemData.LISTITEMDATA_TYPE_USER_OFFLINE, userNameItem );
				m_listDataAdapter.add( itemData );
			}
		}
		// 更新.
		m_listDataAdapter.notifyDataSetChanged();
	}
	
	// ---- ---- ---- ---- ----
	// ListView Adapter
	// ---- ---- ---- ---- ----
	class UserListAdapter extends ArrayAdapter<UserListItemData>
	{
		// コンストラクタ.
		public UserListAdapter(Context context)
		{
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// ArrayAdapter's default view creation.
			super(context, 0);

			// The inflater is fetched once here and reused for every new row in getView.
			m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// [UserListAdapter]ビューを構成.
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UserListItemData itemData = getItem(position);
			View view = convertView;
			if ( view == null )
			{
				// A new row is inflated only when there is no recycled view. Because a recycled
				// view may come from any row type, createClassListCtrl resets every subview.
				view = m_layoutInflater.inflate( R.layout.dialog_school_monitor_user_list_item, null );
			}
			view = createClassListCtrl( view, itemData );

			return view;
		}

		// [UserListAdapter]ユーザー一覧アイテムビューを構成.
		View createClassListCtrl(View view, final UserListItemData itemData)
		{
			Resources resources = view.getResources();
			String itemType = itemData.type;
			boolean bSection= false;
			// アイテムの種類を判断.
			int textColor	= 0;
			int bgColor		= 0;
			// Every row is fully opaque except offline user rows, which are dimmed to 0.3 below.
			float nameAlpha	= 1.0f;
			// 各要別に調整.
			if ( itemType.equals( UserListItemData.LISTITEMDATA_TYPE_SECTION_HELP) )
			{
				bSection	= true;
				textColor	= com.zenvitec.video.R.color.white;
				bgColor		= R.color.school_status_color_help;
			}
			else if ( itemType.equals( UserListItemData.LISTITEMDATA_TYPE_USER_HELP) )
			{
				textColor	= R.color.school_status_color_help;
				bgColor		= R.color.school_userlist_bgcolor_normal;
				nameAlpha	= 1;
			}
			else if ( itemType.equals(UserListItemData.LISTITEMDATA_TYPE_SECTION_NOTYET) )
			{
				bSection	= true;
				textColor	= R.color.dialog_text;
				bgColor		= R.color.school_userlist_bgcolor_normal;
			}
			else if ( itemType.equals(UserListItemData.LISTITEMDATA_TYPE_USER_NOTYET) )
			{
				textColor	= R.color.dialog_text;
				bgColor		= R.color.school_userlist_bgcolor_normal;
				nameAlpha	= 1;
			}
			else if ( itemType.equals(UserListItemData.LISTITEMDATA_TYPE_SECTION_DOIT) )
			{
				bSection	= true;
				textColor	= com.zenvitec.video.R.color.white;
				// SCHOOL_STATUS_COLOR_DOIT is passed to getColor like the R.color ids, so it must
				// hold a colour resource id.
				bgColor		= ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
			}
			else if ( itemType.equals( UserListItemData.LISTITEMDATA_TYPE_USER_DOIT) )
			{
				textColor	= ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
				bgColor		= R.color.school_userlist_bgcolor_normal;
				nameAlpha	= 1;
			}
			else if ( itemType.equals( UserListItemData.LISTITEMDATA_TYPE_SECTION_OFFLINE) )
			{
				bSection	= true;
				textColor	= R.color.school_userlist_section_font_color_offline;
				bgColor		= R.color.school_status_color_offline;
			}
			else if ( itemType.equals( UserListItemData.LISTITEMDATA_TYPE_USER_OFFLINE) )
			{
				textColor	= R.color.school_userlist_section_font_color_offline;
				bgColor		= R.color.school_userlist_bgcolor_offline;		// オフラインユーザー背景色
				nameAlpha	= 0.3f;
			}
			// A type outside the eight constants leaves bgColor at 0, which is not a colour
			// resource id, so every row's type must be one of them.
			int colorBG = resources.getColor( bgColor );
			View bgView = view.findViewById( R.id.content_view );
			bgView.setBackgroundColor(colorBG);
			// 各ビュー初期化＋ＯＦＦ.
			View	nameHeader	= view.findViewById( R.id.name_view );		nameHeader.setAlpha( nameAlpha );		nameHeader.setVisibility(View.GONE);
			// All three subviews start hidden, so a recycled header row reused for a user row does
			// not keep its title or count visible.
			View	title		= view.findViewById( R.id.title_view);		title.setVisibility(View.GONE);
			View	numVisit	= view.findViewById( R.id.num_view );		numVisit.setVisibility(View.GONE);
			if ( bSection )		// セクションタイトルの表示＋更新
			{
				title.setVisibility(View.VISIBLE);
				int colorHeader = resources.getColor( textColor );
				((TextView)title).setTextColor( colorHeader );
				((TextView)title).setText(itemData.name);
				numVisit.setVisibility(View.VISIBLE);
				((TextView)numVisit).setTextColor( colorHeader );
				// Java's formatter does not accept the %ld conversion, so it is rewritten to %d. A
				// format of "%ld people" with num 3 then gives "3 people".
				String	numStrForm	= CmUtils.loadString( R.string.School_MonitorInfoDlg_UserNum ).replace("%ld", "%d");		// 3人
				String	numStr		= String.format( numStrForm, itemData.num );
				((TextView)numVisit).setText( numStr );
			}
			else				// ユーザ名の表示＋更新
			{
				// User rows show only the name, with the text colour and the alpha chosen above.
				nameHeader.setVisibility(View.VISIBLE);
				int colorHeader = resources.getColor( textColor );
				((TextView)nameHeader).setTextColor( colorHeader );
				((TextView)nameHeader).setText(itemData.name);
			}
			return view;
		}
	
		private LayoutInflater		m_layoutInflater;
	}
	
	// ---- ---- ---- ---- ----
	// MEMBER : フィールド.
	// ---- ---- ---- ---- ----
	private UserListAdapter			m_listDataAdapter;
	/**
	 * Set in onCreateDialog; it stays null until the dialog has been created.
	 */
	ListView	m_listView				= null;
	private String m_layerName;
	// ヘルプ中／手を挙げている人　doit人　未入力／未着手人　オフラインユーザー
	private List<String>	m_helpUserList	= null;
	private List<String>	m_doItUserList	= null;
	private List<String>	m_notYetUserList= null;
	private List<String>	m_offlineUserList	= null;
}
