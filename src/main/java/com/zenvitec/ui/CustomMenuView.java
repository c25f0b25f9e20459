/*
 * Draws and runs two kinds of popup menu inside a full-size overlay frame. The action menu is a
 * scrollable balloon placed against an anchor rectangle; it can step into nested item lists, with
 * a back button and a title. The context menu is a horizontal strip of segments, split into groups
 * that a More segment cycles through, with optional vertical submenus. ShowActionMenu or
 * ShowContextMenu first closes any open menu, builds the item views and sets _viewState; onLayout
 * then places the children from the anchor and from sizes held in MenuUtils. Items share the outer
 * Paint, density and push flag, so only one item is pressed at a time.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.menu.MenuUtils;
import com.zenvitec.ui.menu.MenuUtils.Def;
import com.zenvitec.ui.menu.UiContextMenuViewGroup;
import com.zenvitec.ui.menu.UiContextSubMenuContainer;
import com.zenvitec.ui.menu.UiMenuFrameView;
import com.zenvitec.ui.menu.UiMenuModeLayoutView;
import com.zenvitec.ui.menu.UiMenuScrollView;
import com.zenvitec.ui.menu.UiMenuToolLayoutView;
import com.zenvitec.ui.menu.UiMenuVersionView;

import java.util.ArrayList;
import java.util.List;

/**
 * カスタムメニューを表示するためのビュー
 *
 */
public class CustomMenuView extends FrameLayout implements MenuEventListener {

	// 機能ID
	FxManagerDef.FxId _fxid = FxManagerDef.FxId.FXUIID_NON;

	/**
	 * Static, so it reaches the menu only through mOwner, which dispose clears on detach; after
	 * that onDown returns false and onScroll leaves the items alone.
	 */
	private static class OnCustomGestureListener extends GestureDetector.SimpleOnGestureListener {

		CustomMenuView mOwner;

		OnCustomGestureListener(CustomMenuView owner) {
			mOwner = owner;
		}

		void dispose() {
			mOwner = null;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			super.onDown(e);
			// The down event counts as handled only while an owner is attached.
			return mOwner != null;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// タッチ状態を一旦解除する。
			if (mOwner != null && mOwner._menuContainer != null) {
				// Walks every child of the submenu container and casts each to MenuItemView. A
				// pressed item is reset through clearState, which also drops _ispush and the
				// shared push flag, so the ACTION_UP that ends the scroll no longer selects it.
				for (int ii = 0; ii < mOwner._menuContainer.getChildCount(); ii++) {
					MenuItemView view = (MenuItemView)mOwner._menuContainer.getChildAt(ii);
					if (view._ispush) {
						// 当たり判定処理は生かしたまま、描画状態だけ全部解除
						view.clearState();
					}
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * メニューの中の個々の項目のビュー
	 */
	public class MenuItemView extends View implements OnTouchListener {
		/**
		 * Background images built by updateImage for the current size and style. onDraw uses them
		 * only when both are non-null, and draws _push while the finger is inside.
		 */
		private Bitmap _normal;
		private Bitmap _push;
		/**
		 * True only for views made by the two-argument constructor, which are context strip
		 * segments. It keeps _realrect fixed at layout, and a tap goes to onSelect with the item
		 * instead of running the command.
		 */
		private boolean isContextMenu=false;
		/**
		 * Marks that this view captured the ACTION_DOWN. It stays true while the finger wanders
		 * outside, so _ispush_inside alone decides the drawn state and whether ACTION_UP selects.
		 */
		private boolean _ispush=false;
		private boolean _ispush_inside=false; // 押下後にItemに押下状態が統いているかどうか
		/**
		 * Drawing and hit rectangle. For context segments, composeMenu shifts it sideways with
		 * set_left, so it also records the segment's offset inside its group.
		 */
		private Rect _realrect=new Rect();
		/**
		 * Scratch rectangle for the color swatch, reused so onDraw allocates nothing for it.
		 */
		private RectF _tmpRect = new RectF();
		private MenuEventListener _menuEventListener=null;
		/**
		 * Null means the More segment of a context strip.
		 */
		private UiMenuItem _item;
		private MMJUIMenuStyle _style; // アクションシートメニューか, コンテキストメニューか,
		/**
		 * Text x offset and item size from MenuUtils, fixed in the constructor; onMeasure reports
		 * these whatever the parent's specs are.
		 */
		private int _layouttextleft;
		private int _layoutwidth;
		private int _layoutheight;

		/**
		 * コンストラクタ
		 */
		public MenuItemView(Context context, UiMenuItem item) {
			// Used for context strip segments; a null item gives CTX_MORE. A missing caption is
			// loaded from its resource id, with a fixed fallback text when the id is not found, so
			// a segment always has a caption to draw.
			super(context);
			this.setOnTouchListener(this);
			_item=item;
			_style = MMJUIMenuStyle.CTX_NORMAL;
			if(_item==null) {
				_style = MMJUIMenuStyle.CTX_MORE;
			} else {
				if(_item.get_caption()==null) {
					Resources r=_context.getResources();
					try {
						_item.set_caption(r.getString(_item.get_captionid()));
					} catch (Resources.NotFoundException e) {
						_item.set_caption("文字列がない？");
					}
				}
			}
			
			// The layout values are read after the style is final, since MenuUtils computes them
			// per style. _realrect then starts at the origin with the item's own width and height.
			_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
			_layoutwidth = _mutl.getItemW(_item, _style);
			_layoutheight = _mutl.getItemH(_style);

			_realrect.left=0;
			_realrect.top=0;
			_realrect.right=_layoutwidth;
			_realrect.bottom=_layoutheight;
			isContextMenu=true;
		}

		/**
		 * コンストラクタ
		 */
		public MenuItemView(Context context, UiMenuItem item, int nest, int index, MMJUIMenuStyle style) {
			// Used for action-menu rows. The style is adjusted in order: a SUBMENU command gives
			// ACTION_HASSUBMENUS, then any nest level above zero overrides it with ACTION_SUBMENU,
			// so rows in a nested list never use the has-submenus style.
			super(context);
			this.setOnTouchListener(this);
			_item=item; _style = style;
			if(item.get_command()==PopupCommand.SUBMENU) {
				_style = MMJUIMenuStyle.ACTION_HASSUBMENUS;
			}
			if(_item.get_caption()==null) {
				// A zero caption id counts as no caption; the caption stays null and onDraw draws
				// no main text.
				if(_item.get_captionid()!=0) {
					Resources r=_context.getResources();
					_item.set_caption(r.getString(_item.get_captionid()));
				}
			}
			if(nest>0) {
				_style = MMJUIMenuStyle.ACTION_SUBMENU;
			}
			_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
			_layoutheight = _mutl.getItemH(_style);
			_layoutwidth = _mutl.getItemW(item, _style);
			// Minimum row width: the floor tests the style argument, so undo/redo combo rows get
			// 140 dp and all other rows 250 dp. A narrower computed width is raised to the floor;
			// a wider one is kept.
			final int MENU_W = (int)CmUtils.dipToPx((style==MMJUIMenuStyle.UNDO_REDO_COMBO_MENU)? 140:250);
			if(_layoutwidth < MENU_W) {
				_layoutwidth = MENU_W;
			}
		}

		/**
		 * コンストラクタ
		 */
		public MenuItemView(Context context, UiMenuItem item, MMJUIMenuStyle style, int index) {
			// Used for context submenu rows. This constructor leaves isContextMenu false, so a tap
			// runs the item's command through the non-context branch of onTouch; rows are at least
			// 140 dp wide.
			super(context);
			this.setOnTouchListener(this);
			_item=item; _style = style;
			if(_item.get_caption()==null) {
				Resources r=_context.getResources();
				_item.set_caption(r.getString(_item.get_captionid()));
			}
			_layouttextleft = _mutl.getTextLayoutLeftPos(_item, _style);
			_layoutwidth = _mutl.getItemW(_item, _style);
			_layoutheight = _mutl.getItemH(_style);
			final int MENU_W = (int)CmUtils.dipToPx(140);
			if(_layoutwidth < MENU_W) {
				_layoutwidth = MENU_W;
			}
		}

		public UiMenuItem get_item() {
			return _item;
		}

		/**
		 * メニューイベントのリスナーを設定
		 */
		public void setMenuEventListener(MenuEventListener listener) {
			_menuEventListener=listener;
		}

		/**
		 * アイテム描画スタイル設定
		 * @param style スタイル
		 */
		public void layoutByStyle(MMJUIMenuStyle style) {
			// Changes only the style used for drawing and images; the layout sizes computed in the
			// constructor stay as they were.
			_style = style;
		}

		/**
		 * True for the More segment; composeMenu uses it to give a last segment CTX_MORE.
		 */
		public boolean isMore() {
			return(_style == MMJUIMenuStyle.CTX_MORE);
		}

		/**
		 * 必要なサイズ
		 * @param style スタイル
		 * @return 必要なサイズ 
		 */
		public int desiredSizeByStyle(MMJUIMenuStyle style) {
			// Width MenuUtils gives this item under the given style, without changing this view;
			// composeMenu sums these widths to split the strip into groups.
			return _mutl.getItemW(_item, style);
		}

		/**
		 * ビューの表示処理コールバック
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// paint belongs to the outer menu and is shared by every item, so each drawing step
			// below sets its own text size, color and typeface before use.
			paint.setAntiAlias(true);
			if(_normal!=null&&_push!=null) {
				canvas.drawBitmap((_ispush_inside) ? _push : _normal, 0, 0, paint);
			}

			if(_item!=null) {
				String text=_item.get_caption();
				if(text!=null) {
					// テキストを描画
					float ofs_left = _layouttextleft;
					// The baseline centres the nominal text height in the row: with a 100 px row,
					// FONT_SIZE 30 and density 1, it is (100 + 30 - 8) / 2 = 61.
					float ofs_top = (_realrect.height() + FONT_SIZE * _density - 8)/ 2.0f;
					// 文字サイズを、はみ出さないようにちょっとずつ小さくする
					float textSize = FONT_SIZE * _density;	// 元の文字サイズ
					// Up to three tries shrink the text by 0.8 until it fits right of ofs_left.
					// The size is set before measuring, so a caption that never fits is drawn at
					// the third size: 30, then 24, then 19.2 at density 1.
					for(int ii=0; ii<3; ii++) {
						paint.setTextSize(textSize);
						// 文字列の幅との関係
						if(paint.measureText(text) + ofs_left < _realrect.width()) {
							break;
						} else {
							textSize *= 0.8;
						}
					}

					// Action-menu styles draw black text; context styles draw white text.
					if(!MenuUtils.isActionMenuColor(_style)) {
						paint.setColor(Color.WHITE);
					} else {
						paint.setColor(Color.BLACK);
					}
					canvas.drawText(text, ofs_left, ofs_top, paint);
				}

				String rightItem=_item.get_subTitle();
				Typeface rightItemFont=null;
				if(rightItem!=null) {
					// The subtitle may use its own typeface. The previous one is restored
					// afterwards because the Paint is shared with the other items.
					Typeface backup=paint.getTypeface();
					rightItemFont=_item.get_subTitleTypeface();
					if(rightItemFont!=null) {
						paint.setTypeface(rightItemFont);
					}
					float ofs_top = (_realrect.height() + FONT_SIZE * _density - 8)/ 2.0f;
					paint.setTextSize(FONT_SIZE * _density);
					paint.setColor(Color.WHITE);
					// Right-aligned: x is the right edge minus the measured subtitle width minus
					// the title margin scaled by density.
					canvas.drawText(rightItem, _realrect.right - paint.measureText(rightItem) - MenuUtils.MNU_TITLE_MARGIN_R * _density, ofs_top, paint);
					paint.setTypeface(backup);
				}

				if(_item.is_colorEnable()) {
					int color=_item.get_Color();
					// The swatch sits against the right margin, COLOR_WIDTH wide, inset top and
					// bottom by a quarter of the height: an 80 px row gives top 20 and bottom 60.
					_tmpRect.right = _realrect.right - MenuUtils.MNU_TITLE_MARGIN_R * _density; _tmpRect.left = _tmpRect.right - _mutl.COLOR_WIDTH; _tmpRect.top = _realrect.height() / 4; _tmpRect.bottom = _realrect.bottom - _tmpRect.top;
					paint.setColor(color); canvas.drawRoundRect(_tmpRect, 4, 4, paint);

					if(_item.is_colorNormal()) {
						float ofs_top = (_realrect.height() + FONT_SIZE * _density - 8) / 2.0f;
						paint.setTextSize(FONT_SIZE * _density);
						paint.setColor(Color.WHITE);
						// The normal-state prefix is drawn just left of the swatch, separated by
						// SPACE.
						float len = paint.measureText(_normalstring);
						canvas.drawText(_normalstring, _tmpRect.left - len - _mutl.SPACE, ofs_top, paint);
					}
				}

				// 分割ライン表示
				if(MenuUtils.isActionMenuColor(_style)) {
					// Action rows get a line along their bottom edge. Context segments of
					// left-round or normal style get one along their right edge; right-round,
					// both-round and More segments get none.
					float w=2 * _density;
					paint.setColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
					paint.setStrokeWidth(w);
					canvas.drawLine(0, _realrect.bottom - w, _realrect.right, _realrect.bottom - w, paint);
				} else {
					if(_style == MMJUIMenuStyle.CTX_LEFT_ROUND || _style == MMJUIMenuStyle.CTX_NORMAL) {
						float w=2 * _density;
						paint.setColor(Color.argb(0xff, 0x68, 0x70, 0x7c));
						paint.setStrokeWidth(w); 
						canvas.drawLine(_realrect.width() - w, 0, _realrect.width() - w, _realrect.bottom, paint);
					}
				}
			}						
		}

		/**
		 * ビューの大きさを決めるコールバック
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Reports the size computed in the constructor whatever the parent asks for, so the
			// item never stretches to fill its container.
			setMeasuredDimension(_layoutwidth, _layoutheight);
		}

		/**
		 * onLayoutのコールバック
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Context segments keep the rectangle set by the constructor and set_left, since it
			// also carries their offset in the group. Other items take the size they were actually
			// laid out at.
			super.onLayout(changed, left, top, right, bottom);

			// コンテキストメニュー以外の場合は、Layoutが呼び出された時点のサイズを_realrectにする
			if(!isContextMenu){
				_realrect.left = 0;
				_realrect.top = 0;
				_realrect.right = right - left;
				_realrect.bottom = bottom - top;
			}

			// 画像はサイズに依存するので、Layoutが呼び出された時点のこのサイズでつくる
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// The bitmaps are rebuilt through CmTaskManager.safeRunOnUIThread on every
					// layout, so a size change always produces images of the new size.
					updateImage();
				}
			});
		}

		void updateImage() {
			// Builds both background bitmaps at the current _realrect size. The reference width is
			// the width divided by density. The cap height is SMNU_H for context submenus, MNU_H
			// for the four action styles, and CTX_H for every other style.
			float view_width=(float)_realrect.width(); 
			float view_height=(float)_realrect.height();
			float ref_width=(view_width  / _density);
			int cap_h=MenuUtils.CTX_H;
			if(_style==MMJUIMenuStyle.CTX_SUBMENU) {
				cap_h=MenuUtils.SMNU_H;
			} else if(_style == MMJUIMenuStyle.ACTION_SUBMENU || _style == MMJUIMenuStyle.ACTION_NORMAL || _style == MMJUIMenuStyle.ACTION_HASSUBMENUS || _style == MMJUIMenuStyle.ACTION_HASCHECK) {
				cap_h=MenuUtils.MNU_H;
			}
			// 通常画像の作成
			try {
				// The final argument selects the pressed variant; both calls share every other
				// parameter, so the two images line up.
				_normal=_mutl.CreateBitmapImage2(_item, _style, Math.round(view_width), Math.round(view_height), (int)ref_width, cap_h, false, false);
				_push=_mutl.CreateBitmapImage2(_item, _style, Math.round(view_width), Math.round(view_height), (int)ref_width, cap_h, false, true);
			} catch(Exception e) {
				// Any failure leaves both images null, which onDraw treats as no background, so an
				// old and a new image are never mixed.
				_normal=null;
				_push=null;
			}
		}

		public Rect get_realrect() {
			return _realrect;
		}

		public void set_realrect(Rect rect) {
			// Copies the values into the existing rectangle; the caller's Rect itself is not kept.
			this._realrect.set(rect);
		}

		public void set_left(int width) {
			// Shifts both edges right by the given amount and keeps the width; composeMenu passes
			// the segment's running x in its group.
			_realrect.left+=width;
			_realrect.right+=width;
		}

		/**
		 * タッチ処理のコールバック
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Coordinates are relative to this view and truncated to whole pixels for the bounds
			// checks in ACTION_MOVE.
			int X = (int) event.getX();
			int Y = (int) event.getY();
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				CmTaskManager.getInstance().touch();
				// The outer push flag is shared by all items, so another item cannot start a press
				// while one is held.
				if(!_viewgroup.isPush()) {
					_viewgroup.setPush(true);
					_ispush=true;
					_ispush_inside=true;	// 初期ON
					if(MenuUtils.isActionMenuColor(_style)) {
						this.setBackgroundColor(Color.argb(0xff, 0xd9, 0xd9, 0xd9));
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				CmTaskManager.getInstance().touch();
				// Selection needs both a captured press and the finger still inside; an UP after
				// leaving the bounds only clears the state.
				if(_ispush && _ispush_inside) {
					_ispush=false;
					if(MenuUtils.isActionMenuColor(_style)) {
						this.setBackgroundColor(Color.TRANSPARENT);
					}
					_viewgroup.setPush(false);
					playSoundEffect(SoundEffectConstants.CLICK);
					// Context segments pass the tapped view and item to their listener, which
					// composeMenu sets to the outer menu. A segment that opens a submenu keeps
					// _ispush_inside true, so it stays drawn pressed while its submenu is open.
					if(isContextMenu) {
						if(_item!=null&&_item.is_haveSubMenu()) {
							// なにもしない
						} else {
							_ispush_inside=false;
						}
						if(_menuEventListener!=null) {
							_menuEventListener.onSelect(this, _item, null);
						}
						invalidate();
					} else {
						_ispush_inside=false;
						// Action rows and context submenu rows land here. A SUBMENU command
						// replaces the list with the item's children, and SUBMENU_BACK returns one
						// level, both without closing. Any other command first closes the menu,
						// except on undo/redo combo rows, then sends the command and options with
						// a null view.
						if(_item!=null&&_item.get_command() == PopupCommand.SUBMENU) {
							chgNextMenu(_item.get_menus(), _menuEventListener, _item.get_caption());
							
						} else if(_item!=null&&_item.get_command() == PopupCommand.SUBMENU_BACK) {
							chgBackMenu(_menuEventListener);
						} else if(_menuEventListener!=null){
							if(_style != MMJUIMenuStyle.UNDO_REDO_COMBO_MENU)	{// UNDO_REDO_COMBO_MENUは、閉じない
								_viewgroup.CloseMenu();
							}
							_menuEventListener.onSelect(null, _item.get_command(), _item.get_options());
							return true;
						}
					}
				} else {
					if(_ispush) {
						// タッチキャンセル
						this.clearState();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the press without selecting.
				if(_ispush) {
					this.clearState();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(_ispush){
					// Leaving the bounds changes only the drawn state; _ispush stays set, so
					// moving back inside restores the pressed look. The edges themselves count as
					// inside.
					if(X<0||Y<0||v.getWidth()<X||v.getHeight()<Y) { 
						_ispush_inside=false; // 枠の外に出たので、描画状態を通常に戻す
						if(MenuUtils.isActionMenuColor(_style)) {
							this.setBackgroundColor(Color.TRANSPARENT);
						}
						invalidate();
					}
					if(X>=0&&Y>=0&&v.getWidth()>=X&&v.getHeight()>=Y) { 
						_ispush_inside=true; // 枠の内に入った。描画状態を押下状態にもどす
						if(MenuUtils.isActionMenuColor(_style)) {
							this.setBackgroundColor(Color.argb(0xff, 0xd9, 0xd9, 0xd9));
						}
						invalidate();
					}
				}
				break;
			}
			// Every event is consumed, so the item keeps receiving the move and up events of its
			// gesture.
			return true;
		}
		
		/**
		 * 選択された項目のメニューアイテムを返す
		 */
		public UiMenuItem GetMenuItem() {
			return _item;
		}

		/**
		 * 描画方式を返す
		 */
		public MMJUIMenuStyle get_style() {
			return _style;
		}

		public void set_style(MMJUIMenuStyle _style) {
			this._style = _style;
		}

		public boolean is_ispush() {
			return _ispush;
		}

		/**
		 * タッチ状態をつくりなおす(未選択に戻す)
		 */
		public void clearState() {
			// Does nothing unless this view holds the press; otherwise it also releases the shared
			// push flag so another item can be pressed.
			if(_ispush) {
				_ispush = false;
				_ispush_inside = false;
				_viewgroup.setPush(false);
				this.setBackgroundColor(Color.TRANSPARENT);
				invalidate();
			}
		}
	}

	/**
	 * Read by onLayout and repositionFrame. With MENU_RIGHT, the frame's right edge is placed left
	 * of the anchor and the frame is centred on it vertically; MENU_UP places the frame above the
	 * anchor.
	 */
	public enum MenuDirection {
		/** メニューが下側に出現. */
		MENU_DOWN,
		/** メニューが上側に出現. */
		MENU_UP,
		/** メニューが右側に出現. */
		MENU_RIGHT
	}

	/** コンテキストメニューの矢印の向き. (UP:上向き,DOWN:下向き) */
 	enum MMJUIContextMenuArrowDirection {
		/**
		 * UP places the strip below the anchor; DOWN places it above the anchor, or in the display
		 * centre when neither side has room. DEFAULT is never assigned in this class.
		 */
		MMJUI_CONTEXTMENU_DIRECTION_DEFAULT,
		MMJUI_CONTEXTMENU_DIRECTION_UP,		// 上
		MMJUI_CONTEXTMENU_DIRECTION_DOWN	// 下
	}; 
	
	/**
	 * 画面の状態.
	 */
 	enum ViewState {
		/**
		 * onTouch lets touches pass through in CONTEXTOPEN and GUIDANCEMESSAGEVIEWOPEN and
		 * consumes them in the other open states.
		 */
		CLOSE,
		ACTIONOPEN,
		CONTEXTOPEN,
		THUMBVIEWOPEN,
		/** ガイダンスメッセージ表示中. */
		GUIDANCEMESSAGEVIEWOPEN
	};
	
	/**
	 * Scale factor densityDpi / 320 and the raw densityDpi, both set once in init; a 640 dpi
	 * display gives _density 2.0.
	 */
	float	_density, _densitydpi;
	/**
	 * Always true, so composeMenu drops the side margin of the context strip.
	 */
	private boolean ismobile() {return true;}
	/**
	 * Layout helper shared with the menu containers. This class writes sizes and rectangles into
	 * it before layout and reads them back in onLayout.
	 */
	MenuUtils _mutl=null;

	public enum MMJUIMenuStyle {
		/** アクションメニューのサブメニュー. */
		ACTION_SUBMENU,
		/** コンテキストメニューの通常項目. */
		CTX_NORMAL,
		/** 左だけ丸. */
		CTX_LEFT_ROUND,
		/** 右だけ丸. */
		CTX_RIGHT_ROUND,
		/** More以降. */
		CTX_MORE,
		/** サブメニュー. */
		CTX_SUBMENU,
		/** アクションメニュー. */
		ACTION_NORMAL,
		/** アクションメニュー(サブメニュー持つ). */
		ACTION_HASSUBMENUS,
		/** 左右とも丸. */
		CTX_BOTH_ROUND,
		/** Undo,Redo 1つのメニューに. */
		UNDO_REDO_COMBO_MENU,
		/** 右側にチェックが表示されるタイプ */
		ACTION_HASCHECK
	}
	
	/** テキストベースラインまでのサイズ. */
	private float FONT_SIZE = 30.0f;

	/** ビュー自身. */
	CustomMenuView _viewgroup=this;
	/** フレームの箇所. */
	UiMenuFrameView _wakuView=null;
	/** 選択のコンテナ.*/
	UiContextSubMenuContainer _menuContainer=null;
	/** スクロールコンテナ.*/
	UiMenuScrollView _scrollView=null;

	/**
	 * The context segment whose submenu is showing, or null. Its pressed look is cleared when
	 * another submenu or the More segment is chosen.
	 */
	MenuItemView _beforSubMenu;

	/**
	 * Top-left of the context submenu frame, set by showSubMenus and read by onLayout;
	 * repositionFrame also writes it from the anchor.
	 */
	Point	_menuPoint=new Point();

	/** 画面の状態. */
	private ViewState _viewState = ViewState.CLOSE;

	/** 画面領域. */
	Rect _displayArea=new Rect();

	/** タッチリスナー. */
	private OnCustomTouchListener mOnCustomTouchListener = null;

	/** ジェスチャリスナー. */
	GestureDetector _scrollGesture;
	/**
	 * Kept so onDetachedFromWindow can clear its owner reference.
	 */
	private OnCustomGestureListener mOnCustomGestureListener = null;

	/** Moreボタンのビュー. */
	private ArrayList<Object> m_mores;
	/** メニューを構成するビューグループ. */
	private ArrayList<UiContextMenuViewGroup> m_contexts;

	/** ビューグループ数. */
	private int m_contextcount;
	/** ビューグループIndex */
	private int m_currentIndex;
	/** メニューIndex */
	private int m_menuIndex;
	/** ノーマルメニューの接頭語. */
	private String _normalstring;
	/** メニューのタイトル. */
	private ArrayList<String> m_titles;
	/** 階層状態のタイトル表示エリア. */
	private Rect m_titleArea=new Rect();
	/** 階層状態のタイトル描画用矩形. */
	private Rect m_titleRect=new Rect();
	/** 階層状態のタイトル領域セパレーター表示位置. */
	private Rect m_titleSepArea=new Rect();
	/** 階層状態のタイトル領域セパレーターの幅. */
	private int m_titleSepWidth=0;
	/** 階層状態のタイトルベースラインまでの位置. */
	private int m_titleBaseLinePos;		
	/** 階層状態のタイトル描画（テキスト）. */
	private Paint m_titlePaint;		
	/** 階層状態のタイトルセパレーター画像. */
	private Bitmap m_titleSepBitmap;
	/** 吹き出しの描画. */
	private Paint m_balloonPaint;
	/** 階層状態の戻るボタン. */
	private ImageButton m_backButton;
	/** 吹き出しのパス. */
	private Path m_balloonPath;
	/** メニュー階層ごとの項目リスト. */
	private ArrayList<List<UiMenuItem>> m_menus;
	/** 方向. */
	MenuDirection _menuDir=MenuDirection.MENU_DOWN;
	/** アンカー位置. */
	private Rect _anchor=new Rect();
	/**
	 * Scratch rectangles; _tempRect is the source area of the title separator bitmap in onDraw.
	 */
	private Rect _tempRect= new Rect();
	private Rect _tempRect2= new Rect();

	/** コンテキストメニューの矢印の向き. */
	MMJUIContextMenuArrowDirection m_visibleDirection=MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_UP;
	
	/** メニュー選択リスナー. */
	private MenuEventListener _menuEventListener; 
	/**
	 * Optional; called each time CloseMenu removes children.
	 */
	private MenuCloseEventListener _menuCloseEventListener;
	/** anchor情報バックアップ. */
	View	_anchorView;

	/** 1画面に表示する最大子要素数（-1なら無制限）*/
	private int _maxVisibleItemCount;

	/** 表示位置に合わせる要素のIndex（-1ならスクロールしない）*/
	private int _visibleItemIndex;

	/**
	 * Shared by the onDraw of every MenuItemView.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Context _context;

	/** メニュー項目押下中 */
	boolean _menuPush = false;

	/**
	 * All three constructors run init, so the helper objects exist before any Show call.
	 */
	public CustomMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomMenuView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 初期化
	 * @param context コンテキスト
	 */
	private void init(Context context) {
		// ソフトウェアレイヤーで描画する
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// onDrawを呼び出させるためのおまじない
		setWillNotDraw(false);

		// The touch listener is a static wrapper that holds this view only until detach.
		setOnTouchListener(mOnCustomTouchListener = new OnCustomTouchListener(this));

		_context = context;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp=wm.getDefaultDisplay();
		DisplayMetrics metrics=new DisplayMetrics();
		disp.getMetrics(metrics);
		// Both fields take densityDpi; dividing _density by 320 gives the scale used for every
		// size below, so FONT_SIZE 30 becomes 45 px at 480 dpi.
		_density = _densitydpi = metrics.densityDpi;
		_density/=320;
		_mutl=new MenuUtils(_context,_density,_densitydpi);
		this.m_mores=new ArrayList<Object>();
		this.m_contexts=new ArrayList<UiContextMenuViewGroup>();
		// Prefix drawn beside the color swatch of items whose color is in the normal state.
		_normalstring=_context.getResources().getString(R.string.ContextMenu_NormalPrefix);
		this.m_titles=new ArrayList<String>();
		// アクションモード時の戻るボタン生成
		m_backButton = new ImageButton(context);
		// The back button is built once and hidden. ShowActionMenu adds it as a child on each
		// show, and chgNextMenu and chgBackMenu switch its visibility.
		m_backButton.setBackgroundResource(R.drawable.control_button_normal);
		m_backButton.setImageResource(R.drawable.menu_back);
		m_backButton.setVisibility(View.GONE);
		// タイトル描画用エリア＆データ
		m_titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Title text is 0.9 times the item font. m_titleRect.bottom gets the text height from the
		// font metrics (ascent magnitude plus descent), and m_titleBaseLinePos the descent that
		// onDraw subtracts from the area bottom.
		m_titlePaint.setTextSize(FONT_SIZE*_density*(float)0.9);
		Paint.FontMetrics metrics2=m_titlePaint.getFontMetrics();
		m_titleRect.bottom = (int)(Math.abs(metrics2.top)+metrics2.bottom);
		m_titleBaseLinePos = (int)metrics2.bottom;
		// Separator thickness: 4 units scaled by density.
		m_titleSepWidth = (int)(4*_density);
		// タイトルセパレータの画像読み込み
		m_titleSepBitmap=HoverCm.getRealSizeImage(R.drawable.menu_back_sep);
		// メニュージェスチャー
		mOnCustomGestureListener = new OnCustomGestureListener(this);
		// The gesture listener clears pressed items on scroll; it is kept in a field so detach can
		// dispose it.
		_scrollGesture = new GestureDetector(context, mOnCustomGestureListener);
		// 吹き出し描画用
		m_balloonPath=new Path();
		m_balloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		m_balloonPaint.setStyle(Paint.Style.FILL);
		// Fill paint for the action balloon; MenuUtils' shadow paint is drawn under the same path
		// in onDraw.
		m_balloonPaint.setColor(MenuUtils.ACT_BACK_COLOR);
		
		// -1 means no item limit and no initial scroll until an action menu sets them.
		_maxVisibleItemCount = -1;
		_visibleItemIndex = -1;
	}
	
	/**
	 * リスナーの参照を解放する
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Breaks both listener wrappers' links back to this view, so events arriving after detach
		// are ignored.
		super.onDetachedFromWindow();
		if(mOnCustomTouchListener != null) {
			setOnTouchListener(null);
			mOnCustomTouchListener.dispose();
			mOnCustomTouchListener = null;
		}
		if(mOnCustomGestureListener != null) {
			mOnCustomGestureListener.dispose();
			mOnCustomGestureListener = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Only the action menu draws here: the balloon path built in onLayout, shadow first and
		// then fill. In a nested level it also draws that level's title, clipped to its area, and
		// the separator bitmap scaled into m_titleSepArea. Context strips draw themselves as
		// children.
		if(ViewState.ACTIONOPEN==_viewState)
		{
			canvas.drawPath(m_balloonPath, _mutl._paintShadow);
			canvas.drawPath(m_balloonPath, m_balloonPaint);
			if(0<m_menuIndex){
				canvas.save();
				canvas.clipRect(m_titleArea);
				// The title of level n is stored at index n - 1, since the root level has no
				// title.
				canvas.drawText(m_titles.get(m_menuIndex-1),m_titleArea.left,m_titleArea.bottom-m_titleBaseLinePos,m_titlePaint);
				canvas.restore();
				_tempRect.set(0, 0, m_titleSepBitmap.getWidth(), m_titleSepBitmap.getHeight());
				canvas.drawBitmap(m_titleSepBitmap, _tempRect, m_titleSepArea, m_balloonPaint);
			}
		}
	}

	/**
	 * ビューの大きさを決めるコールバック
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the whole space offered and passes the same specs to each child, whose own
		// onMeasure decides its size.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));

		final int count=getChildCount();
		for(int i=0;i<count;i++)
		{
			final View v=getChildAt(i);
			v.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * レイアウトコールバック
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		// The layout bounds become the display area that repositionFrame hands to MenuUtils.
		_displayArea.left=left;
		_displayArea.right=right;
		_displayArea.top=top;
		_displayArea.bottom=bottom;

		int count=getChildCount();
		if(count==0){return;}

		for(int i=0;i<count;i++)
		{
			final View v=getChildAt(i);
			if(v.getVisibility()==View.GONE) continue; // visible で無い場合 layoutをすると無駄になるので

			final int h=v.getMeasuredHeight();
			final int w=v.getMeasuredWidth();
			if(v instanceof UiMenuScrollView)
			{
				if(_viewState==ViewState.ACTIONOPEN)
				{
					// Frame size is the group size from MenuUtils plus frame padding and shadow on
					// both sides; a nested level adds a title band above the frame.
					final int shadow=(int)_mutl.rv(Def.ACT_SHADOW_M);
					final int fpad=(int)_mutl.rv(Def.ACT_FRAME_M);
					final int padding=fpad+shadow; // FramePadding + ShadowSize
					int titlemargin=0;
					if(0<m_menuIndex)
					{
						titlemargin=(int)(_mutl.rv(Def.ACT_SUB_TITLE_H));
					}
					int shadow2=(int)(2*_density);
					Size s=_mutl.get_contextSubMenuGroupSize();
					int l=0;
					int tt=0;

					int frwidth=(s.width+ (padding + padding));
					int count2=m_menus.get(m_menuIndex).size();
					int frheight=0;
					// 項目数が最大表示数を超える場合は、最大表示数分の高さにする
					if(0<_maxVisibleItemCount && _maxVisibleItemCount<count2)
					{
						// With a positive limit below the item count, the height is scaled to the
						// visible share: a 1000 px group of 10 items limited to 4 gives 400 px,
						// plus padding.
						frheight=((s.height*_maxVisibleItemCount/count2)+ (padding + padding)-shadow2);
					} else {
						frheight=(s.height+ (padding + padding)-shadow2);
					}
					// The frame is never wider than the right bound.
					if(frwidth>right)
					{
						frwidth=right;
					}
					// MENU_DOWN centres the frame under the anchor, ACT_ANCHOR_SPACE below it.
					// MENU_RIGHT puts the frame's right edge that space left of the anchor,
					// centred vertically. MENU_UP puts its bottom that space above the anchor.
					l=_anchor.centerX()-(frwidth/2);
					tt=_anchor.bottom+(int)_mutl.rv(Def.ACT_ANCHOR_SPACE);

					switch(_menuDir)
					{
					case MENU_RIGHT:
						l=_anchor.left-(int)_mutl.rv(Def.ACT_ANCHOR_SPACE)-frwidth;
						tt=_anchor.centerY()-(frheight/2);
						break;
					case MENU_UP:
						tt=_anchor.top-(int)_mutl.rv(Def.ACT_ANCHOR_SPACE)-frheight;
						break;
					default:
						break;
					}

					// Clamping order: the top is raised to the bound, the bottom (title band
					// included) is cut at the bound, the frame is pushed left to meet the right
					// bound, and finally the left edge is raised to 0, so on a narrow area the
					// left edge wins.
					if(tt<top)
					{
						tt=top;
					}
					int ttt=tt+frheight+titlemargin;				
					if(ttt>bottom)
					{
						ttt=bottom;
					}
					if((l+frwidth)>right)
					{
						l=right-frwidth;
					}
					if(l<0)
					{
						l=0;
					}
					// The scroll view sits inside the padding and below the title band, and the
					// frame view covers the padded area below the band. The balloon path spans the
					// title band too and is inset only by the frame padding.
					v.layout(l+padding, tt+padding+titlemargin,(l+frwidth)-padding, ttt-padding+shadow2);
					_wakuView.layout(l, tt+titlemargin,(l+frwidth), ttt);
					switch(_menuDir)
					{
					case MENU_RIGHT:
						// MENU_RIGHT aims the arrow at the anchor's vertical centre. The other
						// directions use its horizontal centre, and the last flag differs between
						// MENU_DOWN and MENU_UP.
						_mutl.makeBalloonPathForRight(m_balloonPath,l+fpad,tt+fpad,(l+frwidth)-fpad,ttt-fpad,_anchor.centerY());
						break;
					case MENU_DOWN:
						_mutl.makeBalloonPath(m_balloonPath,l+fpad,tt+fpad,(l+frwidth)-fpad,ttt-fpad,_anchor.centerX(),false);
						break;
					default:
						_mutl.makeBalloonPath(m_balloonPath,l+fpad,tt+fpad,(l+frwidth)-fpad,ttt-fpad,_anchor.centerX(),true);
						break;
					}

					if(0<titlemargin)
					{
						// Title band: the back button sits at the frame corner, inset by
						// ACT_BACK_M plus shadow. The separator spans the frame just below the
						// button, and the title is centred in the remaining width but kept right
						// of the button.
						final int bp=(int)(_mutl.rv(Def.ACT_BACK_M)+shadow);
						int l2=l+bp;
						int t2=tt+bp;
						int w2=(int)_mutl.rv(Def.ACT_BACK_W);
						int h2=(int)_mutl.rv(Def.ACT_BACK_H);
						m_backButton.layout(l2,t2,l2+w2,t2+h2);
						m_titleSepArea.left=l+shadow;
						m_titleSepArea.right=l+frwidth-shadow;
						m_titleSepArea.top=(int)(t2+h2+_mutl.rv(Def.ACT_BACK_M)+m_titleSepWidth/2);
						m_titleSepArea.bottom=m_titleSepArea.top+m_titleSepWidth;
						int tm=(h2-m_titleRect.height())/2;
						int tw=m_titleRect.width();
						int w3=frwidth-bp-bp;
						tw=Math.min(tw,w3-w2-fpad);
						// Example: a 500 px frame with inset 20 leaves 460. With a 60 px button,
						// padding 10 and a 100 px title, the width is min(100, 390) = 100 and the
						// offset is max(180, 70) = 180 from the button's left.
						int l3=Math.max((w3-tw)/2,(w2+fpad));
						m_titleArea.set(l3+l2 , t2+tm,l3+l2+tw, t2+tm+m_titleRect.height());
					}
				} else {
					// コンテキストは寸法決まっているので固定
					Point	p=_menuPoint;
					// Context submenus use the point and group size set by showSubMenus, cut to
					// the right and bottom bounds and moved left to fit, but not past 0.
					Size	s=_mutl.get_contextSubMenuGroupSize();
					if(s.width>right)
					{
						s.width=right;
					}
					int bb=p.y+s.height;
					
					if(bb>bottom){bb=bottom;}
					int l=p.x;
					if((p.x+s.width)>right)
					{
						l=(right-s.width);
					}
					if(l<0) l=0;
					v.layout(l, p.y, l+s.width, bb);
				}				
			} else if(v instanceof UiContextMenuViewGroup) {
				// Each strip group is placed at the point composeMenu gave it, at its measured
				// size.
				UiContextMenuViewGroup svg=(UiContextMenuViewGroup)v;
				int x = svg.GetPoint().x;
				int y = svg.GetPoint().y;
				svg.layout(x, y, x+w, y+h);
			}
		}
		
		//　スクロールを戻す
		if(0<=_visibleItemIndex)
		{
			// Scrolls once so the requested item's top is at the top of the scroll view, then
			// clears the index so later layouts keep the user's scroll position.
			View v = _menuContainer.getChildAt(_visibleItemIndex);
			_scrollView.scrollTo(0, v.getTop());
			_visibleItemIndex = -1;
		}
	}
	
	/**
	 * メニュー項目からメニューのビューを構築する。
	 * @param items メニュー項目
	 * @param listener　メニューを選択した時のコールバックリスナー
	 * @param nest	現在の階層位置
	 * @param index 追加を始める位置
	 * @return 次の位置
	 */
	private int CreateMenu(List<UiMenuItem> items,MenuEventListener listener, int nest, int index) {
		// Each item kind becomes one view inserted at index, so starting at 0 keeps the list
		// order, and index advances once per item. Only row kinds get the listener; tool, mode and
		// version views are built from this view or the context, and custom views are appended at
		// the end.
		for(int ii=0; ii<items.size();ii++)
		{
			UiMenuItem item=items.get(ii);
			if (item.get_kind() == UiMenuItem.MenuKind.NORMAL){
				MenuItemView txtview = new MenuItemView(_context, item, nest, index, MMJUIMenuStyle.ACTION_NORMAL);
				txtview.setMenuEventListener(listener);
				_menuContainer.addView(txtview, index);
			} else if (item.get_kind() == UiMenuItem.MenuKind.HASCHECK){
				MenuItemView txtview = new MenuItemView(_context, item, nest, index, MMJUIMenuStyle.ACTION_HASCHECK);
				txtview.setMenuEventListener(listener);
				_menuContainer.addView(txtview, index);
			} else if (item.get_kind() == UiMenuItem.MenuKind.UNDO_REDO_COMB){
				MenuItemView txtview = new MenuItemView(_context, item, nest, index, MMJUIMenuStyle.UNDO_REDO_COMBO_MENU);
				txtview.setMenuEventListener(listener);
				_menuContainer.addView(txtview, index);
				
				// An undo/redo combo row whose command the editor's command manager does not
				// report as surely enabled is dimmed to half alpha and disabled;
				// notifyEnableCommand can change this later.
				if(! NtEditorWindowController.getInstance().getCommandManager().isCommandSurelyEnabled((NtCommand)item.get_command())) {
					final float DISABLE_ALPHA=0.5f;
					txtview.setAlpha(DISABLE_ALPHA);	// 無効状態にしておく
					txtview.setEnabled(false);
				}
			} else if (item.get_kind() == UiMenuItem.MenuKind.TOOLS){
				UiMenuToolLayoutView tuv=new UiMenuToolLayoutView(_context, this, false);
				_menuContainer.addView(tuv, index);
			} else if (item.get_kind() == UiMenuItem.MenuKind.F_TOOLS){
				UiMenuToolLayoutView tuv = new UiMenuToolLayoutView(_context, this, true);
				_menuContainer.addView(tuv, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.F_MODES){
				UiMenuModeLayoutView muv =new UiMenuModeLayoutView(_context, this);
				_menuContainer.addView(muv, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.VERSION_INFO){
				UiMenuVersionView vuv = new UiMenuVersionView(_context);
				_menuContainer.addView(vuv, index);
			} else if(item.get_kind() == UiMenuItem.MenuKind.CUSTOM_VIEW){
				_menuContainer.addView(item.get_customView());
			}
			index++;
		}
		return index;
	}

	/**
	 * アクションモードのメニュー表示をする
	 * items メニュー項目
	 * listener メニュー選択時のリスナー
	 * anchorView アンカービュー
	 * anchor アンカーサイズ
	 * dir 表示方向
	 */
	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, View anchorView, Rect anchor, MenuDirection dir) {
		ShowActionMenu(items, listener, null, anchorView, anchor, dir);
	}

	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, View anchorView, Rect anchor, MenuDirection dir) {
		// Only this path records the anchor view that getAnchorView returns.
		_anchorView = anchorView;
		ShowActionMenu(items, listener, closeListener, anchor, dir, -1, -1);
	}

	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, Rect anchor) {
		// Defaults to showing below the anchor.
		ShowActionMenu(items, listener, anchor, MenuDirection.MENU_DOWN);
	}

	/**
	 * アクションモードのメニュー表示をする
	 * items メニュー項目
	 * listener メニュー選択時のリスナー
	 * anchor アンカーサイズ
	 * dir	表示方向
	 */
	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, Rect anchor, MenuDirection dir) {
		ShowActionMenu(items, listener, null, anchor, dir, -1, -1);
	}

	/**
	 * アクションモードのメニュー表示をする
	 * items メニュー項目
	 * listener メニュー選択時のリスナー
	 * anchor アンカーサイズ
	 * dir	表示方向
	 */
	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, Rect anchor, MenuDirection dir, int maxVisibleItemCount, int visibleItemIndex) {
		ShowActionMenu(items, listener, null, anchor, dir, maxVisibleItemCount, visibleItemIndex);
	}

	public void ShowActionMenu(List<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor, MenuDirection dir, int maxVisibleItemCount, int visibleItemIndex) {

		// 機能IDリセット.
		_fxid = FxManagerDef.FxId.FXUIID_NON;

		// Stored for onLayout: the limit caps the frame height, and the index is scrolled to once.
		_maxVisibleItemCount = maxVisibleItemCount;
		_visibleItemIndex = visibleItemIndex;


		_menuDir = dir;
		if(_viewState!=ViewState.CLOSE)
		{
			// An open menu of either kind is closed first. That calls its close listener and sets
			// _menuContainer and _scrollView to null, so both are rebuilt below.
			CloseMenu();
		}

		// スクロール
		if(_scrollView==null) {
			_scrollView = new UiMenuScrollView(_context);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			_scrollView.setLayoutParams(params);
		} else {
			_scrollView.removeAllViews();
		}

		// 子メニュー保持用領域確保
		if(m_menus==null) {
			m_menus=new ArrayList<List<UiMenuItem>>();
		}
		m_menus.clear();
		
		// 外枠生成
		if(_wakuView==null) {
			_wakuView = new UiMenuFrameView(_context);
			_wakuView.setBackgroundResource(R.drawable.menu_frame);
		}
		_scrollView.setBackgroundColor(Color.WHITE);

		// 内枠(ここでカスタムメニューのパーツが作られる)
		if(_menuContainer==null) {
			_menuContainer=new UiContextSubMenuContainer(_context, _mutl);
		} else {
			_menuContainer.removeAllViews();
		}
		// Action rows are stacked with no gap; the context submenu path sets its own margin.
		_menuContainer.setItemMargin(0);
		_menuContainer.setMenuTypeAction(true);

		m_menuIndex=0;
		this.m_titles.clear();
		_menuEventListener = listener;
		_menuCloseEventListener = closeListener;
		// 戻るボタンで前の階層に戻る
		m_backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chgBackMenu(_menuEventListener);
			}
		});

		m_mores.clear();
		// Root rows are built at nest 0, and the root list is stored at m_menus index 0, the
		// bottom level chgBackMenu can return to.
		CreateMenu(items, listener, 0, 0);

		m_menus.add(items);

		// Children are added in the order scroll view, frame, back button, which is also their
		// drawing order.
		_scrollView.addView(_menuContainer);
		_scrollView.setVisibility(VISIBLE);
		_viewgroup.addView(_scrollView);
		_wakuView.setVisibility(VISIBLE);
		_viewgroup.addView(_wakuView);
		m_backButton.setVisibility(GONE);
		_viewgroup.addView(m_backButton);

		Rect pos=new Rect();		// 親ViewのOffsetを求めるだけのためのrect
		this.getGlobalVisibleRect(pos);
		// The anchor moves from screen to this view's coordinates by subtracting its visible
		// top-left; the caller's Rect is shifted in place and kept as _anchor.
		anchor.offset(-pos.left, -pos.top); 
		_anchor=anchor;

		// 表示状態の更新		
		repositionFrame();
		// The state is set last; onLayout reads it to choose the action layout.
		_viewState=ViewState.ACTIONOPEN;
	}

    /**
     * フレームの位置を再び設定する
     *
     * _menuPointはメニュー生成時における、生成起点となる位置とする
     */
    void repositionFrame() {
        // Start point relative to the anchor: MENU_RIGHT uses the space left of the anchor at its
        // vertical centre, every other direction the point below its horizontal centre. The
        // current display area is then handed to MenuUtils.
        switch (_menuDir) {
        case MENU_RIGHT:
            _menuPoint.x = _anchor.left - (int) _mutl.rv(Def.ACT_ANCHOR_SPACE);
            _menuPoint.y = _anchor.centerY();
            break;
        default:
            _menuPoint.x = _anchor.centerX();
            _menuPoint.y = _anchor.bottom + (int) _mutl.rv(Def.ACT_ANCHOR_SPACE);
            break;
        }

        _mutl.set_displayArea(_displayArea);
    }

	/**
	 * メニューを閉じる
	 * @return 閉じた場合true、子ビューが存在していなければfalse
	 */
	public boolean CloseMenu()
	{
		// With no children, nothing is reset and no listener is called.
		boolean rt=false;
		if(_viewgroup.getChildCount()>0)
		{
            // 削除する部品リスト
            ArrayList<View> remove_views;
			// タイニーパレット以外の子要素をリストとして保持しておく
			remove_views = new ArrayList<View>();
			// Children are collected first and removed afterwards, so removal does not shift the
			// indices being walked; UiTinyPalletViewGroup children stay.
			for (int i = 0; i < _viewgroup.getChildCount(); i++) {
				View item = _viewgroup.getChildAt(i);
				if (item instanceof UiTinyPalletViewGroup) {
					// 除外
				} else {
					remove_views.add(item);
				}
			}
			for (View item : remove_views) {
				_viewgroup.removeView(item);
			}
			remove_views.clear();

			_menuDir = MenuDirection.MENU_DOWN;
			// Dropping the container and scroll view makes the next Show create new ones, while
			// the frame view and back button are reused; the direction also returns to MENU_DOWN.
			_menuContainer = null;
			_viewState=ViewState.CLOSE;
			_scrollView=null;
			m_mores.clear();
			if(m_menus!=null) {
				m_menus.clear();
			}

			// 押下状態解除
			setPush(false);

			// The close listener is told before the editor window controller.
			if(_menuCloseEventListener != null){
				_menuCloseEventListener.onClose();
			}
			// NtEditorWindowControllerに通知
			NtEditorWindowController.popupVisibleChanged();
			
			rt=true;
		}
		return rt;
	}

	/**
	 * コマンドの有効状態をメニュー項目に反映する
	 */
    public void notifyEnableCommand(final NtCommand command, final boolean enabled) {
		// 必要な条件を満たすかどうかのチェック
		if (_viewState != ViewState.ACTIONOPEN) {
			// Only action menus are updated, and only once a level exists.
			return;
		}
		if(m_menus==null||m_menus.size() < 1) {
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread and touches only the rows currently in the container. Rows
				// are matched by identity of their NtCommand and get alpha 1 or 0.5 plus the
				// enabled flag.
				if(_menuContainer != null){
					for(int i=0; i< _menuContainer.getChildCount(); i++){
						View v = _menuContainer.getChildAt(i);
						if(v instanceof MenuItemView){
							MenuItemView mi_view = (MenuItemView)v;
							Object cmd = mi_view.get_item().get_command();
							if(cmd instanceof NtCommand){
								if((NtCommand)cmd == command){
									final float ALPHA=enabled?1f:0.5f;
									mi_view.setAlpha(ALPHA);
									mi_view.setEnabled(enabled);
								}
							}
						}
					}
				}
			}
		});
    }

	/////////////////////////////////////////////////////////////////////////
	// コンテキストメニュー
	/////////////////////////////////////////////////////////////////////////

	/** コンテキストメニューを表示する
	 * fxid 機能ID
	 * items メニュー項目
	 * listener リスナー
	 * anchor アンカーサイズ
	 */
	public void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> items, MenuEventListener listener, Rect anchor) {
		ShowContextMenu(fxid, items, listener, null, anchor);
	}

	public void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor) {
		// 機能ID設定.
		_fxid = fxid;

		// コンテキストメニューアイテムのカスタマイズ.
		if(_fxid == FxManagerDef.FxId.FXUIID_DRAW_MENU) {
			// Only the draw-menu feature has its items rebuilt by FxManager into a new list built
			// from the caller's; every other feature shows the list as given.
			ArrayList<UiMenuItem> items2 = new ArrayList<UiMenuItem>();
			FxManager.makeContextMenu(items2, _fxid, items);
			ShowContextMenuBody(items2, listener, closeListener, anchor);
		} else {
			ShowContextMenuBody(items, listener, closeListener, anchor);
		}
	}

	public void ShowContextMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, Rect anchor) {
		ShowContextMenu(items, listener, null, anchor);
	}

    public void ShowContextMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor) {

		// 機能IDリセット.
		_fxid = FxManagerDef.FxId.FXUIID_NON;

		// Clearing the feature id means onTouch closes the menu on an outside touch.
		ShowContextMenuBody(items, listener, closeListener, anchor);
	}

	private void ShowContextMenuBody(ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor)  {
		// メニュー項目が無ければ何もしない
		if(items==null || items.size() == 0)
		{
			// A null or empty list returns before anything changes, leaving any open menu as it
			// is.
			return;
		}
		
		if(_viewState!=ViewState.CLOSE)
		{
			CloseMenu();
		}

		_anchor=anchor;
		_menuEventListener = listener;
		_menuCloseEventListener = closeListener;

		this.m_currentIndex = 0;
		this.m_contexts.clear();

		// Context menus use this view's own size as the display area, with origin 0,0, replacing
		// the bounds from the last layout.
		_displayArea.left=0;
		_displayArea.top=0;
		_displayArea.right=this.getWidth();
		_displayArea.bottom=this.getHeight();
		Rect rect=new Rect(0,0,0,0);

		// 親ViewのOffsetを求める
		this.getGlobalVisibleRect(rect);
		// As in the action path, the caller's anchor is shifted in place into local coordinates.
		_anchor.offset(-rect.left, -rect.top);

		// Arrow領域
		Rect	_arrowRect = new Rect();
		_arrowRect.left=0;
		_arrowRect.bottom=0;
		_arrowRect.right = (int) _mutl.ARROW_W;
		_arrowRect.bottom = (int) _mutl.ARROW_BODY_H;

		// アンカー位置からメニューを上下どちらに出すか決める
		float visibleAreaY1=_displayArea.top+_mutl.CTX_HIGHT+_mutl.ARROW_H+_mutl.ARROW_SPACE;
		float visibleAreaY2=_displayArea.bottom-(_mutl.CTX_HIGHT+_mutl.ARROW_H+_mutl.ARROW_SPACE);
		if(visibleAreaY1 > _anchor.top  && 
			_anchor.bottom < visibleAreaY2   ) 
		{
			m_visibleDirection=MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_UP;
		}else
		{
			m_visibleDirection= MMJUIContextMenuArrowDirection.MMJUI_CONTEXTMENU_DIRECTION_DOWN;
		}

		// メニュー表示位置が非表示領域或いは境界領域にはみ出すのを防ぐ.
		_arrowRect.left=Math.max(Math.min((int)(_anchor.centerX()-_mutl.ARROW_W/2.0f), (int)(_displayArea.right-_mutl.ARROW_W)), _displayArea.left);
		switch(m_visibleDirection) {
		// 上向きの場合 
		case MMJUI_CONTEXTMENU_DIRECTION_UP:
			// UP puts the arrow at the anchor bottom raised by the image offset, never above 0.
			// DOWN puts it above the anchor, or at the display centre when the anchor also lacks
			// room above, matching composeMenu.
			_arrowRect.top=(int)(_anchor.bottom-_mutl.ARROW_IMAGE_OFFSET_Y);
			if(_arrowRect.top < 0)
			{
				_arrowRect.top = 0;
			}
			break;
		default:
			if(visibleAreaY1 > _anchor.top)
			{
				// 画面中央に表示する
				_arrowRect.left=(int)(_displayArea.centerX()-_mutl.ARROW_W/2.0f);
				_arrowRect.top=(int)(_displayArea.centerY()-_mutl.ARROW_H);
			}else
			{
				_arrowRect.top=(int)(_anchor.top-_mutl.ARROW_H);
			}
			break;
		}
		
		// Right and bottom are set from the final left and top, replacing the earlier values.
		_arrowRect.right=_arrowRect.left+((int)_mutl.ARROW_W);
		_arrowRect.bottom=_arrowRect.top+((int)_mutl.ARROW_H);

		_mutl.set_arrowRect(_arrowRect);

		// composeMenu adds every group hidden; the first group is then shown and the state set.
		composeMenu(items);

		UiContextMenuViewGroup v=m_contexts.get(this.m_currentIndex);
		v.setVisibility(View.VISIBLE);
		_viewState = ViewState.CONTEXTOPEN;
		
		// NtEditorWindowControllerに通知
		NtEditorWindowController.popupVisibleChanged();
	}

	public boolean isVisible(){
		return (_viewState!=ViewState.CLOSE)? true:false;
	}
	/*
	 * メニューの配置を決める. 
	 */
	private void composeMenu(ArrayList<UiMenuItem> menuItems)
	{
		MMJUIMenuStyle style=MMJUIMenuStyle.CTX_NORMAL;
		if(null!=menuItems)
		{
			// 「その他-→」のぶんの幅.
			float _ctxMoreWidth = _mutl.CTX_MORE_WIDTH;
			// コンテキストメニューの左右の余白.
			float _ctxMenuMargin = _mutl.CTX_MARGIN;
			// With the mobile setting the side margin is 0, so groups may touch the display edges.
			if(ismobile()) _ctxMenuMargin = 0;

			// Groups of segments; each group becomes one strip, and the More segment at its end
			// switches to the next group.
			ArrayList<ArrayList<MenuItemView>> multis=new ArrayList<ArrayList<MenuItemView>>();		
			ArrayList<MenuItemView> current=new ArrayList<MenuItemView>();
			multis.add(current);

			RectF displayRect=new RectF(_displayArea);
			float _displaywidth=displayRect.width() - 2 * _ctxMenuMargin;
			float ay = _mutl.CTX_HIGHT+_mutl.ARROW_H+_mutl.ARROW_SPACE;

			int w=0;

			for(int ii=0;ii<menuItems.size();ii++)
			{
				UiMenuItem item=menuItems.get(ii);
				MenuItemView v=new MenuItemView(_context,item);
				v.setMenuEventListener(this);
				// Running width of the current group, using CTX_NORMAL widths, because final
				// styles are assigned only later.
				int tw=v.desiredSizeByStyle(MMJUIMenuStyle.CTX_NORMAL);
				w+=tw;

				// 最後の項目が画面幅に収まる単発領域の場合以外は、Moreを追加して次のグループへ
				if(w>=( _displaywidth - _ctxMoreWidth) && (ii+1 != menuItems.size() || w >= _displaywidth || multis.size()>1))
				{
					// A group closes when the running width reaches the display width less the
					// More width. The exception is the last item when the whole line still fits
					// and no group has closed yet. Example: display 1000, More 100, items 300
					// wide: with four or more items, the third reaches 900, so items 1–2 plus More
					// form a group and the third starts the next; with exactly three items no More
					// appears.
					MenuItemView more=new MenuItemView(_context,null);	// null →「more」
					more.setMenuEventListener(this);
					m_mores.add(more);
					current.add(more);

					current=new ArrayList<MenuItemView>();
					multis.add(current);

					// The new group's width starts with the item that caused the break, which is
					// added to it below.
					w=tw;
				}
				current.add(v);
			}

			int realwidth = 0;
			// With several groups the last one also ends in More, so tapping it wraps back to the
			// first group.
			if( 1 < multis.size()) // Moreがあるときは、Moreの分を忘れずに
			{
				// 最後のグループにMoreを追加
				MenuItemView more = new MenuItemView(_context,null);
				more.setMenuEventListener(this);
				m_mores.add(more);
				current.add(more);
				for(int ii = 0; ii < multis.size(); ii++){
					ArrayList<MenuItemView> ls = multis.get(ii);
					int iSize = ls.size();
					float widthreal = 0;
					// 各ImageCapの実際の描画に必要な幅を加算する
					for(int jj = 0; jj < iSize; jj++){
						int cw = ls.get(jj).get_realrect().width();
						widthreal += cw;
					}
					// 一番短い幅を変数に収める
					if(realwidth > widthreal)
					{
						realwidth = (int)widthreal;
					}
				}
			}

			// Group count used by showMore's wrap-around.
			m_contextcount=multis.size();
			for(int ii=0;ii<multis.size();ii++)
			{
				int x=0;

				final UiContextMenuViewGroup svg = new UiContextMenuViewGroup(_context, _mutl);
				ArrayList<MenuItemView> ls=multis.get(ii);
				int tt = ls.size();
				
				int allwidth=0;

				for(int jj=0; jj<tt;jj++){
					MenuItemView v=ls.get(jj);
					int realw = v.get_realrect().width();
					
					// Each segment's rectangle is moved to its running x inside the group.
					v.set_left(x);
					x+=realw;
					// Style by position: a lone segment is round on both sides, the first is
					// left-round, a last More segment is CTX_MORE, any other last segment is
					// right-round, and the rest are normal.
					if( 0 == jj) { // 最初のViewだったら左を丸く
						if( jj == tt -1 ){ // 最後のViewだったら左右を丸く
							style = MMJUIMenuStyle.CTX_BOTH_ROUND;
						}else{
							style = MMJUIMenuStyle.CTX_LEFT_ROUND;
						}
					}else if ( jj == tt -1) {
						if( v.isMore() ){
							style = MMJUIMenuStyle.CTX_MORE;
						} else {
							style = MMJUIMenuStyle.CTX_RIGHT_ROUND;
						}
					}else {
						style = MMJUIMenuStyle.CTX_NORMAL;
					}
					
					v.layoutByStyle(style);
					allwidth+=realw;
					svg.addView(v);
				}

				// 座標系の位置のみ決定
				// コンテキストのグループ起点にあたる.pt
				Point pt=new Point(0, 0);

				// コンテキストグループ全体の大きさ
				Size _contextMenuGroupSize=new Size(allwidth,(int)_mutl.CTX_HIGHT);

				// 大きさ調整
				if(realwidth != 0)
				{
					pt.x=(int)Math.max(Math.min((_anchor.centerX() - realwidth / 2) , (displayRect.right-realwidth - _ctxMenuMargin)), _ctxMenuMargin);
					pt.x += realwidth - _contextMenuGroupSize.width;
				}else{
					// The group is centred on the anchor, then kept left of the right edge less
					// the margin, and finally kept right of the margin, which wins when the group
					// is wider than the display.
					pt.x=(int)Math.max(Math.min((_anchor.centerX() -_contextMenuGroupSize.width / 2) , (displayRect.right-_contextMenuGroupSize.width - _ctxMenuMargin)), _ctxMenuMargin);
				}

				// 縦位置の調整
				float ArrowIMG_H=_mutl.ARROW_H+_mutl.ARROW_SPACE;
				switch(m_visibleDirection)
				{
				case MMJUI_CONTEXTMENU_DIRECTION_UP:
					// UP places the group below the anchor by the arrow height plus spacing. DOWN
					// places it the same distance above, or centred on the display when the anchor
					// lacks room above, as chosen in ShowContextMenuBody.
					pt.y=(int)(_anchor.bottom+ArrowIMG_H);
					break;
				default:
					if(ay > _anchor.top) // 表示されている領域にアンカーがはみ出ているとき
					{
						pt.x=(int)(displayRect.centerX() - _contextMenuGroupSize.width / 2);
						pt.y=(int)(displayRect.centerY() - _contextMenuGroupSize.height - ArrowIMG_H);
					}else
					{
						pt.y=_anchor.top- _contextMenuGroupSize.height-(int)(ArrowIMG_H);
					}
				break;
				}
				// Never above the view's top.
				if(pt.y < 0){
					pt.y = 0;
				}

				svg.SetPoint(pt.x, pt.y, _anchor.centerX());
				// コンテキストのグループ全体の大きさをセット
				svg.SetSize(allwidth, (int)_mutl.CTX_HIGHT);
				svg.SetEtc();
				// Every group starts hidden; ShowContextMenuBody and showMore make one group
				// visible at a time.
				svg.setVisibility(View.GONE);

				this._viewgroup.addView(svg);
				m_contexts.add(svg);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 子にあたるビューとのやり取り
	/////////////////////////////////////////////////////////////////////////
	/**
	 * コンテキストメニューが選択された
	 * @param rootmenu 選択されたビュー
	 * @param value UiMenuItem
	 * @param options
	 */
	@Override
	public void onSelect(View rootmenu, Object value, Object options)
	{
		// Only context strips route here: segments call it with their item, or null for More. In
		// other states the call is ignored.
		if(_viewState==ViewState.CONTEXTOPEN){
			UiMenuItem item = (UiMenuItem)value;
			if (item == null)
			{
				// もっとボタン
				if (_beforSubMenu != null) {
					// Before switching groups, the open submenu is hidden and its parent segment
					// loses the pressed look.
					_beforSubMenu._ispush_inside = false; // 閉じるのでtouch状態ではなくなる
					if(_scrollView != null) {
						_scrollView.setVisibility(GONE);
					}
					_beforSubMenu = null;
				}
				showMore();
			} 
			else if(item.is_haveSubMenu())
			{
				// 親はMenuItemViewのハズ
				MenuItemView mv = (MenuItemView)rootmenu;
				// A second tap on the segment whose submenu is open does nothing; tapping another
				// segment makes it the submenu parent instead.
				if(_beforSubMenu!=mv)
				{
					if (_beforSubMenu != null) {
						this.setBackgroundColor(Color.TRANSPARENT);
						_beforSubMenu._ispush_inside = false;
						_beforSubMenu.invalidate();
					}
					_beforSubMenu = mv;
					showSubMenus(mv, item); // サブメニューを表示する
				}
			}
			else 
			{
				// Plain items send their command and options with this view as source, then close.
				// Without a listener nothing happens and the menu stays open.
				if(_menuEventListener != null) {
					_menuEventListener.onSelect(this, item.get_command(), item.get_options());
					CloseMenu();
				}
			}
		}
	}

	/**
	 * more項目がクリック
	 * 次のグループを表示する。1->2 2->3 3->1で回す
	 */
	public void showMore() {
		UiContextMenuViewGroup v=m_contexts.get(m_currentIndex);
		// The index wraps modulo the group count, so with 3 groups index 2 becomes 0; the next
		// group is shown before the current one is hidden.
		m_currentIndex=(++m_currentIndex)%m_contextcount;
		m_contexts.get(m_currentIndex).setVisibility(View.VISIBLE);
		// 今表示しているのをおとす
		v.setVisibility(View.GONE);
	}
	
	/**
	 * サブメニューを表示する
	 * @param view 親の項目のビュー
	 * @param btn 親の項目
	 */
	void showSubMenus(MenuItemView view, UiMenuItem btn) {
		// Reuses the container when present; it is null after CloseMenu, so the first submenu
		// after a show creates it.
		if (_menuContainer == null) {
			_menuContainer = new UiContextSubMenuContainer(_context,_mutl);
		} else {
			_menuContainer.removeAllViews();
		}

		// spacing is the frame inset around the rows; items is the gap between rows.
		float spacing = _mutl.rv(Def.CTX_SUB_M_L);
		float items = _mutl.rv(Def.CTX_ITEM_MARGIN);
		_menuContainer.setItemMargin((int) items);
		_menuContainer.setMenuTypeAction(false);

		Rect displayRect = _displayArea;
		float _width = 0;
		
		// The tapped segment's rectangle is moved by its group's body point, giving its place in
		// this view's coordinates.
		Rect subframe=new Rect(view.get_realrect());
		Point pt=((UiContextMenuViewGroup)view.getParent()).GetBodyPoint();
		subframe.offset(pt.x,pt.y);

		ArrayList<UiMenuItem> items2 = btn.get_menus();

		UiMenuItem item = null;
		// With a null child list the container stays empty and nothing is shown.
		if (items2 != null) {
			for (int i = 0; i < items2.size(); i++) {
				item = items2.get(i);
				MenuItemView itemView = new MenuItemView(_context, item, MMJUIMenuStyle.CTX_SUBMENU, i);
				// Rows get the caller's listener, not this view, so a submenu tap goes straight to
				// the caller through MenuItemView.onTouch.
				itemView.setMenuEventListener(_menuEventListener);
				_menuContainer.addView(itemView);

				float width1 = _mutl.getItemW(itemView._item, itemView._style);
				if( _width < width1 ) {
					_width = width1;
				}
			}
			// 大きさの決定
			float subwidth = _width + 2 * spacing;
			// Width is the widest row plus spacing on both sides; height is n rows with n - 1 gaps
			// plus spacing. Rows 60, gap 4, three rows and spacing 10 give 3 × 64 + 20 - 4 = 208.
			float subheight = ((_mutl.CTX_SUB_HIGHT + items) * items2.size())
					+ 2 * spacing - items;

			// 座標系の位置のみ決定
			float frame_x = Math.max(Math.min((subframe.left - spacing), (displayRect.right - subwidth)), displayRect.left);
			// The frame starts spacing left of the segment and just below the strip, clamped into
			// the display with the left and top bounds applied last.
			float frame_y = Math.max(Math.min((subframe.top + _mutl.CTX_HIGHT+ _mutl.CTX_SUB_SPACE - spacing), (displayRect.bottom - subheight)), displayRect.top);

			// 既存の子ビューに被ったらできるだけ上に出す
			if( frame_y < subframe.bottom && (frame_y + subheight)> subframe.top )
			{
				// The overlapping frame moves above the segment by its height plus CTX_SUB_SPACE,
				// again clamped.
				float _t = Math.max(Math.min((subframe.top - subheight - _mutl.CTX_SUB_SPACE),( displayRect.bottom - subheight )), displayRect.top);
				frame_y = _t;			
			}
			// onLayout reads these sizes back through get_contextSubMenuGroupSize to place the
			// scroll view at _menuPoint.
			_mutl.set_contextSubMenuItemSize(new Size((int)subwidth, (int)_mutl.CTX_SUB_HIGHT ));
			_mutl.set_contextSubMenuGroupSize((int)subwidth, (int)subheight );

			_menuPoint.set((int)frame_x, (int)frame_y);
			_mutl.set_displayArea(displayRect);

			// The scroll view is added as a child only when newly created; a reused one is already
			// attached.
			if(_scrollView == null) {
				_scrollView = new UiMenuScrollView(_context);
				_viewgroup.addView(_scrollView);
			} else {
				_scrollView.removeAllViews();
			}

			_scrollView.addView(_menuContainer);
			_scrollView.setVisibility(VISIBLE);
		}
	}

	/**
	 * サブメニューを隠す。
	 */
	void hideSubMenus() {
		if(_scrollView != null) {
			_scrollView.setVisibility(GONE);
		}
	}

	/**
	 * Static wrapper, so the view's listener reference stops reaching the menu after dispose; it
	 * forwards to the private onTouch.
	 */
	private static class OnCustomTouchListener implements OnTouchListener {
		CustomMenuView mOwner;

		OnCustomTouchListener(CustomMenuView owner) {
			mOwner = owner;
		}

		void dispose() {
			mOwner = null;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return (mOwner != null)? mOwner.onTouch(view, event) : false;
		}
	}
	private boolean onTouch(View v, MotionEvent event) {
		// Consumes the touch only in the action-style states; context strips and guidance messages
		// let it reach the views below.
		if(_viewState!=ViewState.CLOSE)
		{
			// コンテキストメニュー表示中はタッチを下に通す
			boolean rt = (_viewState!=ViewState.CONTEXTOPEN && _viewState!=ViewState.GUIDANCEMESSAGEVIEWOPEN)? true : false;

			if(ViewState.ACTIONOPEN==_viewState)
			{
				// 選択肢領域内なら何もしない
				int x=(int)event.getX(),y=(int)event.getY();

				// A touch inside the balloon path's bounding box is consumed without closing.
				RectF temp = new RectF();
				m_balloonPath.computeBounds(temp, false);
				if (temp.contains(x, y)) {
					return true;
				}
			}
			// For any feature other than adding a jump range, a touch outside closes the menu 100
			// ms later through the view's handler; the touch result is still returned at once.
			if(_fxid != FxManagerDef.FxId.FXUIID_JUMP_LOCATION_ADD) {

				// ジャンプ範囲追加以外の場合、メニュー外をタッチしたらメニューを閉じる。
				// ジャンプ範囲追加の場合は、もうどこをタッチしても閉じない。
				getHandler().postDelayed(new Runnable() {
					public void run() {
						CloseMenu();
					}
				}, 100);	// 100ms 遅らせてメニューを閉じる
			}
			return rt;
		}

		// When closed, touches always pass through.
		return false;
	}

	/**
	 * 前の階層のメニューに戻る
	 * @param listener
	 */

	void chgBackMenu(MenuEventListener listener)
	{
		// 戻れる場合だけ戻す
		if(m_menuIndex>0)
		{
			// Levels are kept as parallel stacks: m_menus[k] holds level k and m_titles[k-1] its
			// title. At level 2 with titles [A, B], going back removes B and level 2, rebuilds
			// level 1 from m_menus[1] at nest 1, and measures title A.
			m_titles.remove(m_menuIndex-1);

			_menuContainer.removeAllViews();
			CreateMenu(m_menus.get(m_menuIndex-1),listener,m_menuIndex-1,0);
			m_menus.remove(m_menuIndex);
			// 戻るのでマイナス
			m_menuIndex--;
			if(m_menuIndex==0)
			{
				m_backButton.setVisibility(View.GONE);
			} else {
				// The title width is stored in m_titleRect.right for onLayout's title centring.
				m_titleRect.right = (int)m_titlePaint.measureText(m_titles.get(m_menuIndex-1));
			}
			invalidate();
		}
	}

	/**
	 * 次の階層のメニューを表示する
	 * @param items
	 * @param listener
	 * @param text
	 */
	void chgNextMenu(ArrayList<UiMenuItem> items,MenuEventListener listener,String text)
	{
		// 次でてくるメニュー候補にいれてね
		m_titles.add(text);
		// Pushes the caption as the new level's title and rebuilds the container from the child
		// list at the next nest level, so the rows draw as ACTION_SUBMENU; then the back button is
		// shown.
		_menuContainer.removeAllViews();
		CreateMenu(items,listener,m_menuIndex+1,0);
		m_menus.add(items);

		m_menuIndex++;
		m_backButton.setVisibility(View.VISIBLE);

		m_titleRect.right = (int)m_titlePaint.measureText(m_titles.get(m_menuIndex-1));
		invalidate();
	}

	/////////////////////////////////////////////////////////////////////////
	// その他
	/////////////////////////////////////////////////////////////////////////
	/**
	 * コンテキストメニューが表示中かどうか
	 * 
	 * @return
	 */
	public boolean isCurrentPopupVisible()
	{
		// True only for context strips, not action menus.
		return _viewState==ViewState.CONTEXTOPEN;
	}


	// メニュー項目押下中かどうか
    public boolean isPush() { return _menuPush; }
	/**
	 * Set by an item's ACTION_DOWN and cleared on release, cancel or close; while it is set, no
	 * other item starts a press.
	 */
	public void setPush(boolean p) { _menuPush = p; }

	/**
	 * 表示中のメニューを閉じる
	 */
	public void cancelAllMenus(){
		CloseMenu();

	}

	/**
	 * 現在表示しているアンカーのビュー
	 */
	public View getAnchorView(){
		// Can still hold the view from an earlier action menu, since only one overload sets it and
		// CloseMenu leaves it.
		return _anchorView;
	}
	
	/**
	 * 閉じているかどうか
	 * 
	 * @return
	 */
	public boolean isClosed(){
		return (_viewState == ViewState.CLOSE);
	}
}
