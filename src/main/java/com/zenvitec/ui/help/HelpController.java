/*
 * Lays out and shows help balloons over UI parts, chosen by the help groups a caller requests.
 * showHelp or restoreVisibleList add groups to m_dispGroup. delayDisp then gets the help view from
 * FxManager and calls layout, retrying until the view is tall enough. layout turns the groups into
 * a list of ids and builds a HelpItem for each matching UI part. It then pushes each balloon clear
 * of m_escapeViews inside the bounds from calcAvoidArea, in passes by anchor: TOP, BOTTOM, RIGHT,
 * then CENTER. m_state follows the fade-in and hide steps, and tapping a balloon's link opens a
 * support page and hides everything.
 */
package com.zenvitec.ui.help;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManager.FxHelpId;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class HelpController {
	/**
	 * Order in which makeChkList walks the groups; the ids it returns follow this order, not the
	 * order in which groups were requested.
	 */
	public FxHelpId[] helpgrouplist =
		{
		FxHelpId.MMJFX_HELP_GROUP_BASE,
		FxHelpId.MMJFX_HELP_GROUP_VIEW,
		FxHelpId.MMJFX_HELP_GROUP_PEN,
		FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE,
		FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK,
		FxHelpId.MMJFX_HELP_GROUP_SHARE_NEW,
		FxHelpId.MMJFX_HELP_GROUP_SHARE,
		FxHelpId.MMJFX_HELP_GROUP_SHAREVIEW_GUIDE
		};

	/**
	 * Each id array ends with FXUIID_NON, which makeChkList uses as its stop marker; an array
	 * without it would be read past its end.
	 */
	static FxId[] basehelp =
		{
		FxId.FXUIID_BACK_CABINET,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_NON
		};

	static FxId[] viewhelp =
		{
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HIDE_BAR,
		FxId.FXUIID_PAGE_TAB,
		FxId.FXUIID_NON
		};

	static FxId[] viewhelpforschool =
		{
		FxId.FXUIID_HIDE_BAR,
		FxId.FXUIID_PAGE_TAB,
		FxId.FXUIID_NON
		};

	static FxId[] penhelp =
		{
		FxId.FXUIID_WRISTGUARD,
		FxId.FXUIID_DETAILWINDOW,
		FxId.FXUIID_NON
		};

	static FxId[] cabinetbasehelp =
		{
		FxId.FXUIID_CABINET_ADD_MENU,
		FxId.FXUIID_CABINET_CREATE_NOTE,
		FxId.FXUIID_CABINET_SYNC_BTN,
		FxId.FXUIID_NON
		};

	static FxId[] cabinetbackhelp =
		{
		FxId.FXUIID_CABINET_COMMAND_MENU,
		FxId.FXUIID_CABINET_SEARCH_MENU,
		FxId.FXUIID_CABINET_EDIT_BTN,
		FxId.FXUIID_NON
		};

	static FxId[] sharehelp =
		{
		FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN,
		FxId.FXUIID_COLLABO_SHARE_MODE_BTN,
		FxId.FXUIID_COLLABO_USER_VIEW,
		FxId.FXUIID_COLLABO_CHAT_VIEW,
		FxId.FXUIID_COLLABO_BAR_OPEN_BTN,
		FxId.FXUIID_COLLABO_BAR_CLOSE_BTN,
		FxId.FXUIID_NON
		};
	static FxId[] sharehelpforschool =
		{
		FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE,
		FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER,
		FxId.FXUIID_SCHOOL_BTNMENU_TEACHERMODE,
		FxId.FXUIID_COLLABO_BAR_OPEN_BTN,
		FxId.FXUIID_NON
		};

	static FxId[] sharenewhelp =
		{
		FxId.FXUIID_COLLABO_MENU,
		FxId.FXUIID_COLLABO_NEW_DOCUMENT,
		FxId.FXUIID_NON
		};
	static FxId[] sharenewhelpforschool=
		{
		FxId.FXUIID_SCHOOL_NEW_DOCUMENT,
		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,
		FxId.FXUIID_NON
		};

	static FxId[] shareviewguidehelp =
		{
		FxId.FXUIID_CABINET_VIEW_CHANGE,
		FxId.FXUIID_CABINET_SHAREVIEW_BODY,
		FxId.FXUIID_CABINET_COMMAND_MENU,
		FxId.FXUIID_NON
		};

	/**
	 * Held weakly; every use calls get() and skips its work when the manager is gone.
	 */
	WeakReference<FxManager> _fxmanager;
	/**
	 * Obtained lazily from FxManager.getHelpView in addSubView; stays null until updateViewOrShow
	 * finds a live manager.
	 */
	CustomHelpView m_view;
	HelpControllerState m_state;
	/**
	 * Assigned only by layout after sorting, so it is null until the first layout; drawRect and
	 * clearData rely on one having run.
	 */
	ArrayList<HelpItem> m_helpList;

	/**
	 * Both are reset to empty rects by each calcAvoidArea call; layout disables items whose view
	 * center lies inside either, and adds m_mazecRect to the escape list only when it is not
	 * empty.
	 */
	Rect m_mazecRect;
	Rect m_styleBarRect;
	boolean m_needsort;

	/**
	 * Requested help groups; showHelp keeps out duplicates, but restoreVisibleList appends without
	 * checking.
	 */
	ArrayList<FxHelpId> m_dispGroup;

    /**
     * Rects in m_view coordinates that balloons must not overlap; cleared at the start of each
     * layout and grown as each balloon is placed, so later items avoid earlier ones.
     */
    ArrayList<Rect> m_escapeViews;

	/**
	 * Bounds in m_view coordinates set by calcAvoidArea; chkUiArea moves rects inside them and
	 * chkIntersets rejects any rect that crosses them.
	 */
	float  m_maxx;
	float  m_maxy;

	float m_minx;
	float  m_miny;

	private boolean MMJCM_IS_PAD() {
		// タブレットUIか
		UiCurrentActivityManager uiCurrentActivityManager = UiCurrentActivityManager.getInstance();
		return CmUtils.isTabletSize(uiCurrentActivityManager.getCurrentActivity());
	}

	/**
	 * updateViewSub moves to WHILE_SHOW, then to SHOW when the fade-in ends, or to HIDE when
	 * nothing was placed; hideHelp and linktap pass through WHILE_HIDE to HIDE.
	 */
	enum HelpControllerState {
		MMJFX_ENUM_HC_NON,					// 未使用
		MMJFX_ENUM_HC_WHILE_HIDE,			// 終了動作中
		MMJFX_ENUM_HC_HIDE,					// 消去中
		MMJFX_ENUM_HC_WHILE_ITEM_UPDATE,	// Updata中
		MMJFX_ENUM_HC_WHILE_SHOW,			// 表示開始中
		MMJFX_ENUM_HC_SHOW,					// 表示中
	};

	public HelpController(WeakReference<FxManager> fxmanager) {
		_fxmanager = fxmanager;
		m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		m_dispGroup = new ArrayList<FxHelpId>();
		m_escapeViews = new ArrayList<Rect>();
		m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		m_needsort = true;
	}

	/**
	 * A group that is already requested is ignored; otherwise a visible view starts fading out and
	 * is laid out again with the new group included.
	 */
	public void showHelp(FxHelpId hid){
		if( m_dispGroup.indexOf(hid)>=0 )
			return;
		m_dispGroup.add(hid);
		updateViewPre();
		delayDisp();
	}

	void clearData(){
		m_dispGroup.clear();
		m_helpList.clear();
	}

	public boolean isShown() {
		if(m_view==null)
			return false;
		return m_view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Fades a visible view to transparent over 250 ms and sets it INVISIBLE when the animation
	 * ends; an absent or hidden view is left alone.
	 */
	void updateViewPre(){
		if( m_view==null || m_view.getVisibility() != View.VISIBLE )
			return;
		AlphaAnimation AlphaAnime = new AlphaAnimation(1, 0);
		AlphaAnime.setDuration(250);
		AlphaAnime.setFillAfter(true);
		AlphaAnime.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				m_view.clearAnimation();
				m_view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		m_view.startAnimation(AlphaAnime);
	}
	void updateView(){
		if( m_view==null || m_view.getVisibility() != View.VISIBLE )
			return;
		updateViewSub();
	}
	void updateViewOrShow(){
		if( m_view==null ){
			addSubView();
			// A view obtained just now starts in the NON state.
			m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		}
		if( m_view==null )
			return;
		updateViewSub();
	}

	/**
	 * Requires m_view to be non-null, as each caller checks. Children from the last layout are
	 * removed first; if layout places at least one balloon, the view fades in over 250 ms,
	 * otherwise it is hidden at once.
	 */
	void updateViewSub(){
		m_view.removeAllViews();
		if( layout()>0 ){
			m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_SHOW;
			AlphaAnimation AlphaAnime = new AlphaAnimation(0, 1);
			AlphaAnime.setDuration(250);
			AlphaAnime.setFillAfter(true);
			m_view.setVisibility(View.VISIBLE);
			m_view.invalidate();
			AlphaAnime.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					m_view.clearAnimation();
					m_state = HelpControllerState.MMJFX_ENUM_HC_SHOW;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			m_view.startAnimation(AlphaAnime);
		}else{
			m_view.setVisibility(View.INVISIBLE);
			m_state = HelpControllerState.MMJFX_ENUM_HC_HIDE;
		}
	}
	void addSubView(){
		FxManager f = _fxmanager.get();
		if( f!=null ){
			m_view = f.getHelpView();
			m_view.setHelpController(this);
		}
	}

	/**
	 * Walks the sorted list from last to first, so earlier items are drawn last and end up on top;
	 * a null entry stops the loop and hidden items are skipped.
	 */
	public void drawRect(Canvas cvs, Rect bounds){
		for( int i=m_helpList.size()-1; i>=0; i-- ){
			HelpItem item = m_helpList.get(i);;
			if( item==null )
				break;
			if( !item.isVisible() )
				continue;
			item.drawRect(cvs,bounds);
		}
	}

	/**
	 * Resets the avoid rects and sets the placement bounds from the help view size. The top is
	 * lowered by the app bar height while editor bars show, and on tablets the editor's collabo
	 * bar width is taken off the right. Requires m_view to be non-null.
	 */
	void calcAvoidArea(){
		FxManager fxm = _fxmanager.get();
		if( fxm==null )
			return;
		FragmentActivity activity = fxm.GetActivity();
		m_styleBarRect = new Rect();
		m_mazecRect = new Rect();

		m_minx = 0;
		m_maxx = m_view.getWidth();
		m_miny = 0;
		// On tablet-size screens the bottom 30 px of the view are kept free of balloons.
		m_maxy = m_view.getHeight() - (CmUtils.isTabletSize(activity)?30:0);
		{
			boolean iseditor = activity instanceof  EditorActivity;
			if( iseditor==true ){
				EditorActivity admn = (EditorActivity)activity;
				if(admn.isShowEditorBars() )
					m_miny = admn.getTopAppBarHeight();
			}
			if( MMJCM_IS_PAD() && iseditor ) {
				// タブレットUIの時はコラボモードバーの幅分を差し引く
				EditorActivity editorActivity = (EditorActivity) activity;
				NsCollaboModeViewBase collaboBar = editorActivity.getCollaboModeBar();
				if (collaboBar != null) {
					View collaboView = collaboBar.getView();
					if (collaboView != null) {
						int collaboWidth = collaboView.getWidth();
						m_maxx -= collaboWidth;
					}
				}
			}
		}
	}

	ArrayList<HelpItem> getHelpItemList(){
		// Builds one HelpItem per UI part from FxManager whose id is in the requested list;
		// returns null when the manager is gone, which makes layout report zero.
		ArrayList<FxId> chkList = makeChkList();
		FxManager fxm = _fxmanager.get();
		if( fxm==null )
			return null;
		ArrayList<FxItem> list  = fxm.getUiPartList();
		ArrayList<HelpItem> helpList = new ArrayList<HelpItem>();
		for( int i=0; i<list.size(); i++ ){
			FxItem item = list.get(i);
			if( chkList.indexOf(item.fxid)<0 )
				continue;
			HelpItem help = new HelpItem(item);
			helpList.add(help);
		}
		// The create-note button comes from the note list fragment rather than getUiPartList; it
		// gets an empty anchor rect and the CENTER anchor, so the CENTER pass places it.
		if(chkList.indexOf(FxId.FXUIID_CABINET_CREATE_NOTE)>=0){
			FragmentActivity a = fxm.GetActivity();
			if( a!=null ){
				NoteListViewFragment listFragment = MainActivity.getNoteListViewFragment(a);
				if( listFragment!=null ){
					View btnview = listFragment.getNewNoteView();
					if( btnview!=null ){
						HelpItem help = new HelpItem(FxId.FXUIID_CABINET_CREATE_NOTE);
						help.uiPartView = btnview;
						help.anchorRect = new Rect();
						help.anchorState = FxManager.FxAnchorState.CENTER;
						help.anchorStateReal = FxManager.FxAnchorState.CENTER;
						helpList.add(help);
					}
				}
			}
		}


		return helpList;
	}

	ArrayList<FxId> makeChkList(){
		//helpgrouplistのより、どの項目群をチェック、表示するかを決定する。
		boolean chkall= m_dispGroup.indexOf(FxHelpId.MMJFX_HELP_GROUP_ALL)<0 ? false : true;
		ArrayList<FxId> list = new ArrayList<FxId>();
		for( int i=0; i< helpgrouplist.length; i++ ){
			FxHelpId id = helpgrouplist[i];
			if( (chkall!=true) && (m_dispGroup.indexOf(id)==-1) )
				continue;
			FxId[] grouplist = null;
			// For VIEW, SHARE_NEW and SHARE the school variants of the arrays are the ones used.
			switch( id ){
			case MMJFX_HELP_GROUP_BASE:
				grouplist = basehelp;
				break;
			case MMJFX_HELP_GROUP_VIEW:
				grouplist = viewhelpforschool;
				break;
			case MMJFX_HELP_GROUP_PEN:
				grouplist = penhelp;
				break;
			case MMJFX_HELP_GROUP_CABINET_BASE:
				grouplist = cabinetbasehelp;
				break;
			case MMJFX_HELP_GROUP_CABINET_BACK:
				grouplist = cabinetbackhelp;
				break;
			case MMJFX_HELP_GROUP_SHARE_NEW:
				grouplist = sharenewhelpforschool;
				break;
			case MMJFX_HELP_GROUP_SHARE:
				grouplist = sharehelpforschool;
				break;
			case MMJFX_HELP_GROUP_SHAREVIEW_GUIDE:
				grouplist = shareviewguidehelp;
				break;
			default:
				break;
			}
			if( grouplist != null ){
				// Copies ids up to the FXUIID_NON marker; for example, CABINET_BASE adds the
				// add-menu, create-note and sync ids. An id in two requested groups is added
				// twice, which is harmless because callers only use indexOf.
				for( int j=0; grouplist[j] != FxId.FXUIID_NON; j++ )
					list.add(grouplist[j]);
			}
		}
		return list;
	}

	/**
	 * Returns the number of balloons placed; updateViewSub shows the view only when this is above
	 * zero.
	 */
	int layout(){   // アイテム配置
		calcAvoidArea();   //みんなが表示禁止にする場所の情報を収集する。

		ArrayList<HelpItem> list = getHelpItemList();
		if( list==null )
			return 0;
		for( HelpItem item : list ){
			item.layout(m_view,item.anchorState );
		}
		{   // m_escapeViews を指定する
			// Each visible CENTER part reserves a 40x40 square at its center. Example: a 60x40
			// view at (100,300) has center (130,320), giving the rect (110,300)-(150,340).
			m_escapeViews.clear();
			for( int i=0; i<list.size(); i++ ){
				HelpItem item = list.get(i);
				if( item==null )
					break;
				if( item.anchorState != FxManager.FxAnchorState.CENTER )
					continue;
				View v = item.uiPartView;
				if( v.getVisibility() !=View.VISIBLE )
					continue;
				PointF p = CmUtils.transformPoint(new PointF(0,0), v, m_view);
				RectF rc=new RectF(p.x, p.y,p.x + v.getWidth(), p.y + v.getHeight());
				PointF cp = new PointF(rc.centerX(), rc.centerY());
				rc.left = cp.x - 20f;
				rc.top = cp.y - 20f;
				rc.right = rc.left + 40f;
				rc.bottom = rc.top + 40f;
				m_escapeViews.add( new Rect((int)rc.left,(int)rc.top,(int)rc.right,(int)rc.bottom));
			}
			if( !m_mazecRect.isEmpty() )
				m_escapeViews.add(m_mazecRect);
		}
		// The sort order fixes which item of each anchor pass claims space first, and so which
		// later items are pushed away.
		Collections.sort(list, new HelpItemSortComparator());
		m_helpList = list;
		for( HelpItem item1 : list ){
			// Clears the finished flag on every item; only a pass below that places the balloon
			// sets it again.
			item1.layoutFin(false);

			View v = item1.uiPartView;;
			if( v.getVisibility() !=View.VISIBLE ){
				item1.enabled(false);
				continue;
			}
			Rect vrc = new Rect(0,0,v.getWidth(),v.getHeight());
			Rect cvrc = convertRect( vrc, v,m_view);
			Point center = new Point(cvrc.centerX(), cvrc.centerY());
			// Parts whose center falls inside the mazec area or the style bar get no balloon.
			if( m_mazecRect.contains(center.x,center.y) ){
				item1.enabled(false);
				continue;
			}
			if( m_styleBarRect.contains(center.x,center.y) ){
				item1.enabled(false);
				continue;
			}
		}
		for( HelpItem item1 : m_helpList ){
			if( item1.anchorState != FxManager.FxAnchorState.TOP )
		    	continue;
			if( item1.isVisible()==false )
				continue;
			Rect item1rc = item1.frame();
			Rect area = chkUiArea(item1rc);

			// TOP balloons are pushed downward past taken rects; an empty result means no room,
			// and the item is disabled.
			Rect tmp = chkIntersets(area,HC_DIR_DOWN);
			if( tmp.isEmpty() ){
				item1.enabled(false);
				continue;
			}else{
				if( item1rc.equals(tmp)==false )
				item1.setRect(tmp);
			}
			m_escapeViews.add(tmp);
			item1.layoutFin(true);
		}

		for( HelpItem item1 : m_helpList ){
			if( item1.anchorState != FxManager.FxAnchorState.BOTTOM )
		    	continue;
			if( item1.isVisible()==false )
				continue;
			Rect item1rc = item1.frame();
			Rect area = chkUiArea(item1rc);
			// BOTTOM balloons are pushed upward past taken rects.
			Rect tmp = chkIntersets(area,HC_DIR_UP);
			if( tmp.isEmpty() ){
				item1.enabled(false);
				continue;
			}else{
				if( item1rc.equals(tmp)==false )
				item1.setRect(tmp);
			}

			m_escapeViews.add(tmp);
			item1.layoutFin(true);
		}
		for( HelpItem item1 : m_helpList ){
			if( item1.anchorState != FxManager.FxAnchorState.RIGHT )
		    	continue;
			if( item1.isVisible()==false )
				continue;
			Rect item1rc = item1.frame();
			Rect area = chkUiArea(item1rc);
			// RIGHT balloons try a push left and a push down, and the down result is used when
			// left fails or moves at least as far.
			Rect tmp = chkIntersets(area,HC_DIR_LEFT);
			Rect tmp2 = chkIntersets(area,HC_DIR_DOWN);
			if( tmp2.isEmpty() && tmp.isEmpty() ){
				item1.enabled(false);
				continue;
			}else if( tmp2.isEmpty()==false ){
				// Example: at left 500 and top 100, a left result at 380 gives len1 120 and a down
				// result at top 160 gives len2 60, so down wins.
				int len1 = Math.abs(item1rc.left-tmp.left);
				int len2 = Math.abs(tmp2.top-item1rc.top);
				if( tmp.isEmpty() || len1>=len2 ){
					tmp = tmp2;
				}
			}
			if( item1rc.equals(tmp)==false )
				item1.setRect(tmp);

			m_escapeViews.add(tmp);
			item1.layoutFin(true);
		}

		for( HelpItem item : m_helpList ){
			// 中央
			if( item.anchorState != FxManager.FxAnchorState.CENTER )
			    continue;
			// CENTER balloons try TOP, BOTTOM, RIGHT, then LEFT placement and keep the first that
			// fits. The index matches HC_DIR_DOWN 0, HC_DIR_UP 1, HC_DIR_RIGHT 2 and HC_DIR_LEFT
			// 3, so a TOP layout is pushed down, BOTTOM up, RIGHT right and LEFT left.
			FxAnchorState[] stateary = new FxAnchorState[]{FxManager.FxAnchorState.TOP,FxManager.FxAnchorState.BOTTOM,FxManager.FxAnchorState.RIGHT,FxManager.FxAnchorState.LEFT};
			if( item.isVisible() ){
				// 配置方向の添字をそのまま回避方向として使う
				for(int state=0; state<4; state++ ){
					item.layout(m_view, stateary[state]);
					Rect rc = chkUiArea(item.frame());
					Rect rc2 = chkIntersets(rc,state);
					if( rc2.isEmpty() )
						continue;;
					item.setRect(rc2);
					m_escapeViews.add(rc2);
					item.anchorStateReal = stateary[state];
					item.layoutFin(true);
					break;
				}
				// No direction fit, so the item is disabled.
				if( !item.layoutFin() )
					item.enabled(false);
			}
		}

		// 吹き出し表示
		int cnt=0;
		for( HelpItem item : m_helpList ){
			if( item.layoutFin()!=true ) {
				continue;
			}
			// クリック時のイベントの登録
			View linkBtn = item.layoutButton(m_view);
			if( linkBtn!=null ){
				FxId fxid = item.fxid;
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						linktap(fxid);
					}
				};
				linkBtn.setOnClickListener(listener);
			}
			cnt++;
		}
		return cnt;
	}

	// ヘルプ補足案内ページ表示
	void linktap(FxId fxid){
		// helpPageKey yields null for ids it has no case for. After opening the page, all groups
		// are dropped and the view is hidden without animation.
		String helpLink = helpPageKey(fxid);
		FxManager fxm = _fxmanager.get();
		if( fxm != null ){
			fxm.showSupportWeb(helpLink);
		}
		clearData();
		m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE;
		HideAll();
	}

	/**
	 * Modifies rc in place and returns it. The right edge is checked before the left and the top
	 * before the bottom, so a rect wider or taller than the area ends up aligned to the left or
	 * top bound. Example: with m_maxx 800, a rect from 700 to 900 is given left 600.
	 */
	Rect chkUiArea( Rect rc ){
		if( m_maxx < rc.right )
			FxManager.MoveRect(rc, (int)(m_maxx-rc.width()), rc.top);
		if( m_minx > rc.left )
			FxManager.MoveRect(rc, (int)m_minx, rc.top);
		if( m_miny > rc.top )
			FxManager.MoveRect(rc, rc.left, (int)m_miny);
		if( m_maxy < rc.bottom )
			FxManager.MoveRect(rc, rc.left, (int)(m_maxy-rc.height()) );
		return rc;
	}
	/**
	 * HC_DIR_DOWN is 0 because HC_DIR_UP is initialized first; these values double as the CENTER
	 * pass index in layout.
	 */
	static int HC_DIR_UP=1;
	static int HC_DIR_DOWN=HC_DIR_UP-1;
	static int HC_DIR_RIGHT=2;
	static int HC_DIR_LEFT=3;

	/**
	 * Works on a copy, so source is not moved. Each escape rect the copy hits shifts it past that
	 * rect in one direction, and a recursive call then checks the whole list again. An empty rect
	 * from a deeper call, meaning out of bounds, is returned at once. The final result is an empty
	 * Rect when it crosses any bound.
	 */
	Rect chkIntersets( Rect source, int dir ){
		Rect rc = new Rect(source);
		for( Rect item : m_escapeViews ){
			if( Rect.intersects(item, rc)==true ){
				rc = dirFunc(dir,item,rc);
				rc = chkIntersets(rc,dir);
				if( rc.isEmpty() )
					return rc;
			}
		}
		if( m_maxy < rc.bottom ||
		    m_minx>rc.left     ||
			m_miny>rc.top		||
			m_maxx < rc.right
				)	{
			return new Rect();
		}

		return rc;
	}
	/**
	 * Moves source in place to sit one pixel beyond item1: DOWN puts top at item1.bottom+1, UP
	 * puts bottom at item1.top-1, RIGHT puts left at item1.right+1, and any other value puts right
	 * at item1.left-1. Example: with item1.bottom 200 and a source top of 150, DOWN offsets by 51
	 * to a top of 201.
	 */
	Rect dirFunc( int dir, Rect item1, Rect source ){
		if( dir == HC_DIR_DOWN ){
			int itemY = item1.bottom;
			int u = source.top;
			source.offset(0,(itemY+1)-u);
		}else if( dir == HC_DIR_RIGHT ){
			int itemX = item1.right;
			int l = source.left;
			source.offset((itemX+1)-l,0);
		}else if( dir == HC_DIR_UP ){
			int itemY = item1.top-source.height()-1;
			int u = source.top;
			source.offset(0,itemY-u);
		}else {
			int itemX = item1.left-source.width()-1;
			int l = source.left;
			source.offset(itemX-l, 0);
		}

		return source;
	}

	/**
	 * Loads the balloon text for an id, or returns null for ids with no case.
	 */
	static String helpMessage( FxId fxid ){
		String str = null;
		switch( fxid ){
		case FXUIID_BACK_CABINET:                  //!< 戻るボタン
			str = CmUtils.loadString(R.string.Help_Back_To_Cabinet);
			break;
		case FXUIID_SEND_MENU:                     //!< 送るメニュー
			str = CmUtils.loadString(R.string.Help_Send_Memu);
			break;
		case FXUIID_MAIN_MENU:					//!< メインメニュー
			str = CmUtils.loadString(R.string.Help_Command_Memu);
			break;
		case FXUIID_WRISTGUARD:                    //!< リストガード
			str = CmUtils.loadString(R.string.Help_WristGuard);
			break;
		case FXUIID_DETAILWINDOW:                  //!< ディテールウィンドウ
			str = CmUtils.loadString(R.string.Help_DetailWindow);
			break;
		case FXUIID_HIDE_BAR:                      //!< 隠しバー
			str = CmUtils.loadString(R.string.Help_Hide_Bar);
			break;
		case FXUIID_PAGE_TAB:                      //!< ページタブ
			str = CmUtils.loadString(R.string.Help_Page_Tab);
			break;
		case FXUIID_CABINET_ADD_MENU:              //!< グループ作成ボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_Make_Folder);
			break;
		case FXUIID_CABINET_CREATE_NOTE:           //!< 新規ノート作成
			str = CmUtils.loadString(R.string.Help_Cabinet_New_Note);
			break;
		case FXUIID_CABINET_SYNC_BTN:              //!< 同期ボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_Sync_Btn);
			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			// On-premise users get the on-premise variant of the sync button text.
			if( settings.getUserInfo().isOnPremise !=false )
				// オンプレ
				str = CmUtils.loadString(R.string.Help_Cabinet_Sync_Btn_ONP);
			break;
		case FXUIID_CABINET_COMMAND_MENU:          //!< コマンドメニュー
			str = CmUtils.loadString(R.string.Help_Cabinet_Command_Memu_Biz);
			break;
		case FXUIID_CABINET_SORT_BTN:              //!< 「Sort」ボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_Sort);
			break;
		case FXUIID_CABINET_SEARCH_MENU:           //!< 絞り込みボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_Narrow);
			break;
		case FXUIID_CABINET_EDIT_BTN:              //!< 編集ボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_Edit_Btn);
			break;
		case FXUIID_COLLABO_MENU:                  //!< 「Join」ボタン
			str = CmUtils.loadString(R.string.Help_Share_Memu);
			break;
		case FXUIID_COLLABO_NEW_DOCUMENT:          //!< 「 + 」ボタン
			str = CmUtils.loadString(R.string.Help_Start_Share);
			break;
		case FXUIID_COLLABO_SHARE_MODE_BTN:			//!< シェアモードへの変更ボタン
		case FXUIID_COLLABO_PRIVATE_MODE_BTN:		//!< プライベートモードへの変更ボタン
			str = CmUtils.loadString(R.string.Help_Change_Share_Mode);
			break;
		case FXUIID_COLLABO_USER_VIEW:             //!< ユーザ一覧
			str = CmUtils.loadString(R.string.Help_Share_User_List);
			break;
		case FXUIID_COLLABO_CHAT_VIEW:             //!< チャットビュー
			str = CmUtils.loadString(R.string.Help_Share_Chat_List);
			break;
		case FXUIID_COLLABO_BAR_OPEN_BTN:          //!< 「Bar Open」ボタン
		case FXUIID_COLLABO_BAR_CLOSE_BTN:         //!< 「Bar Close」ボタン
			str = CmUtils.loadString(R.string.Help_Share_Bat_Open_Close);
			break;
		case FXUIID_CABINET_VIEW_CHANGE:             //!< Changeボタン
			str = CmUtils.loadString(R.string.Help_Cabinet_View_Change);
			break;
		case FXUIID_CABINET_SHAREVIEW_BODY:             //!< 文章
			str = CmUtils.loadString(R.string.Help_Shareview);
			break;
		case FXUIID_SCHOOL_BTNMENU_EDITLAYER:// 制作者・生徒：「レイヤー変更」ボタン
			str = CmUtils.loadString(R.string.Help_School_BtnMenu_EditLayer);
			break;
		case FXUIID_SCHOOL_BTNMENU_PAGETYPE:// ページ変更
			str = CmUtils.loadString(R.string.Help_School_BtnMenu_PageType);
			break;
		case FXUIID_SCHOOL_BTNMENU_TEACHERMODE:// 創作者　閲覧モード変更ボタン
			str = CmUtils.loadString(R.string.Help_School_BtnMenu_TeacherMode);
			break;
		case FXUIID_SCHOOL_NEW_DOCUMENT:          //!< 「 + 」ボタン
			str = CmUtils.loadString(R.string.Help_School_New_Document);
			break;
		case FXUIID_SCHOOL_MANAGE_CLASS_LIST:     //!< 「 クラス名」ボタン
			str = CmUtils.loadString(R.string.Help_School_Manage_Class_List_Btn);
			break;
		default:
			break;
		}
		return str;
	}
	/**
	 * Maps an id to the key passed to FxManager.showSupportWeb; the bar open and close buttons
	 * share one key, as do both collabo mode buttons.
	 */
	String helpPageKey( FxManagerDef.FxId fxid ){
		String key = null;
		switch( fxid ){
		case FXUIID_HIDE_BAR:                      //!< 隠しバー
			key = "hide_bar";
			break;
		case FXUIID_MAIN_MENU:					//!< メインメニュー
			key = "editor_menu";
			break;
		case FXUIID_WRISTGUARD:                    //!< リストガード
			key = "wristguard";
			break;
		case FXUIID_DETAILWINDOW:                  //!< ディテールウィンドウ
			key = "detailwindow";
			break;
		case FXUIID_PAGE_TAB:                      //!< ページタブ
			key = "page_tab";
			break;

		case FXUIID_BACK_CABINET:                  //!< 戻るボタン
			key = "back_cabinet";
			break;
		case FXUIID_SEND_MENU:                     //!< 送るメニュー
			key = "send_menu";
			break;
		case FXUIID_CABINET_ADD_MENU:              //!< グループ作成ボタン
			key = "cabinet_add_menu";
			break;
		case FXUIID_CABINET_CREATE_NOTE:           //!< 新規ノート作成
			key = "cabinet_create_note";
			break;
		case FXUIID_CABINET_SYNC_BTN:              //!< 同期ボタン
			key= "cabinet_sync_btn";
			break;
		case FXUIID_CABINET_COMMAND_MENU:          //!< コマンドメニュー
			key = "cabinet_menu";
			break;
		case FXUIID_CABINET_SORT_BTN:              //!< 「Sort」ボタン
			key = "cabinet_sort_btn";
			break;
		case FXUIID_CABINET_SEARCH_MENU:           //!< 絞り込みボタン
			key = "cabinet_search";
			break;
		case FXUIID_CABINET_EDIT_BTN:              //!< 編集ボタン
			key = "cabinet_edit_btn";
			break;

		case FXUIID_COLLABO_MENU:                  //!< 「Join」ボタン
			key = "collabo_menu";
			break;
		case FXUIID_COLLABO_NEW_DOCUMENT:          //!< 「 + 」ボタン
			key="collabo_new_note";
			break;
		case FXUIID_COLLABO_SHARE_MODE_BTN:			//!< シェアモードへの変更ボタン
		case FXUIID_COLLABO_PRIVATE_MODE_BTN:		//!< プライベートモードへの変更ボタン
			key="collabo_mode_chg_btn";
			break;
		case FXUIID_COLLABO_USER_VIEW:             //!< ユーザ一覧
			key = "collabo_user_view";
			break;
		case FXUIID_COLLABO_CHAT_VIEW:             //!< チャットビュー
			key = "collabo_chat_view";
			break;
		case FXUIID_COLLABO_BAR_OPEN_BTN:          //!< 「Bar Open」ボタン
			key = "collabo_bar_open_btn";
			break;
		case FXUIID_COLLABO_BAR_CLOSE_BTN:         //!< 「Bar Close」ボタン
			key= "collabo_bar_open_btn";
			break;
		case FXUIID_CABINET_VIEW_CHANGE:             //!< Changeボタン
			key = "cabinet_view_change";
			break;
		case FXUIID_CABINET_SHAREVIEW_BODY:             //!< 文章
			key = "cabinet_shareview";
			break;

		case FXUIID_SCHOOL_BTNMENU_EDITLAYER:// 制作者・生徒：「レイヤー変更」ボタン
			key = "class_layer_chg";
			break;
		case FXUIID_SCHOOL_BTNMENU_PAGETYPE:// ページ変更
			key = "class_page_chg";
			break;
		case FXUIID_SCHOOL_BTNMENU_TEACHERMODE:// 創作者　閲覧モード変更ボタン
			key = "class_mode_chg";
			break;
		case FXUIID_SCHOOL_NEW_DOCUMENT:          //!< 「 + 」ボタン
			key="create_class_note";
			break;
		case FXUIID_SCHOOL_MANAGE_CLASS_LIST:     //!< 「 クラス名」ボタン
			key= "class_info";
			break;
		default:
			break;
		}
		return key;
	}
	public void hideHelp() {
		// Acts only once the fade-in has finished; while the help is still appearing the call is
		// ignored.
		if( m_state!=HelpControllerState.MMJFX_ENUM_HC_SHOW )
			return;
		if( m_state!=HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE ){
			if( m_view.getVisibility()!=View.VISIBLE )
				return;
			clearData();
			m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE;
			HideAll();
		}
	}
	/**
	 * Hides immediately without animation, and only when the caller has set WHILE_HIDE first.
	 */
	void HideAll() {
		if( m_state!=HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE )
			return;
		{  // hide all

			m_view.setVisibility(View.INVISIBLE);
			m_view.invalidate();

		}
		m_state = HelpControllerState.MMJFX_ENUM_HC_HIDE;
	}
	public View getView(){
		return m_view;
	}

	/**
	 * Translates only the top-left corner into v2 coordinates; width and height are kept
	 * unchanged.
	 */
	private Rect convertRect( Rect rc, View v1, View v2 ){
		PointF p= new PointF(rc.left,rc.top);
		p = CmUtils.transformPoint(p, v1, v2);
		return new Rect((int)p.x,(int)p.y,(int)p.x+rc.width(),(int)p.y+rc.height());
	}

	/**
	 * Returns the requested groups as ints, in request order, for restoreVisibleList to rebuild.
	 */
	public int[] getVisibleList(){
		int cnt = m_dispGroup.size();
		int[] retlist = new int[cnt];
		for( int i=0; i< cnt; i++ ){
			retlist[i]=m_dispGroup.get(i).intValue();
		}
		return retlist;
	}

	public void restoreVisibleList( int[] inlist ){
		if( inlist==null )
			return;
		for( int i=0; i<inlist.length; i++ ){
			// Appends without the duplicate check that showHelp does, so restoring into a
			// non-empty list can repeat groups.
			m_dispGroup.add(FxHelpId.valueOf(inlist[i]));
		}
		delayDisp();
	}
	/**
	 * Lays out at once and, while the view is still under 100 px tall, runs the whole step again
	 * every 500 ms on the CmTaskManager handler; this repeats for as long as the height stays
	 * below 100.
	 */
	private void delayDisp(){
		updateViewOrShow();
		if( m_view==null )
			return;
		// ビューの高さが確定するまで再試行する
		if( m_view.getHeight()<100 ){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					delayDisp();
				}
			};
			CmTaskManager.getInstance().getHandler().postDelayed(runnable, 500);
		}
	}
	public void update() {
		// Re-lays out only a visible view; a hidden one stays hidden.
		if( m_view!=null && m_view.getVisibility() == View.VISIBLE )
			updateViewSub();
	}
}
