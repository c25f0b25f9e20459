/*
 * Popup window that shows an input-method menu over a given view, with subclasses supplying the
 * inflated content through loadView and the item spacing through arrange. The constructor gets the
 * content from loadView and wires the input mode and recognition filter selectors to the service.
 * It hides the language, mushroom and input method items, shows or hides settings, and sets
 * padding that depends on keyboard mode. A touch on the content root dismisses the popup, while
 * touches on the inner top layout are consumed. popup places the window over the attached view's
 * visible rectangle, and selections dismiss it either at once or after a short delay.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 虫メニューを表示するウィンドウクラス
 */
public abstract class MenuPopupWindow extends PopupWindow {

	/**
	 * A single shared task lets delayedDismiss remove a pending post and then reschedule the same
	 * instance.
	 */
	private Runnable mDismissExecuter = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

    /**
     * インスタンスを生成します。
     *
     * @param ims IME に渡すためのインスタンス
     * @param curText 編集ウィンドウ内のテキスト
     */
    public MenuPopupWindow(final MazecIms ims, final String curText) {
        super(ims);
        // loadView is called from the base constructor, before any subclass field initialisers
        // run, so implementations can rely only on the ims argument and locals.
        View view = loadView(ims);
        // Touches that reach the content root without being consumed by a child close the menu;
        // returning true ends the event there.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

		// レイアウトのタッチイベントを消費
        View linearLayoutTop = view.findViewById(RHelper.getResource("id.linearLayoutTop"));
        if (linearLayoutTop != null) {
        	// Returning true swallows touches on the inner panel, so taps on its empty areas do
        	// not fall through to the root listener and dismiss the menu.
        	linearLayoutTop.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

		MazecPreferences pref = MazecIms.getInstance().getPrefs();

        LangResouceManager langManager = LangResouceManager.getInstance(ims);
        List<String> langList = langManager.getAvailableLanguages(true, true);
        List<String> langNameList = new ArrayList<String>();
        for (String l : langList){
            langNameList.add(l);
        }
        MenuSelectLanguageArranger msla = (MenuSelectLanguageArranger) view.findViewById(RHelper.getResource("id.im_menu_select_language_arranger"));
        // The language selector is hidden whatever languages are available.
        msla.setVisibility(View.GONE);

        MenuSelectInputMode mim = (MenuSelectInputMode) view.findViewById(RHelper.getResource("id.menu_select_input_mode"));
        if (mim != null) {
            mim.initView(ims.getInputMode());
            mim.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
                @Override
                public void onSelect(int val) {
                    // Choosing an input mode closes the menu at once, unlike the filter, line and
                    // pen choices, which go through delayedDismiss.
                    dismiss();
                    ims.setInputMode(val);
                }
            });
        }

        MenuSelectFilter msf = (MenuSelectFilter) view.findViewById(RHelper.getResource("id.menu_select_filter"));
        if (msf != null) {

            // The filter selector is offered only in text input mode; in other modes it is removed
            // from the layout.
            if (ims.getInputMode() == MazecIms.INPUT_MODE_TEXT) {
                String lang = ims.getLanguage();
                msf.initView(pref.getFilter(lang), lang);
                msf.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
                    @Override
                    public void onSelect(int val) {
                        // getSelectedFilter returns mSelected, which MenuSelectBase.onSelect
                        // assigns before it calls this listener.
                        ims.setRecognizeFilter(msf.getSelectedFilter());
                        // The popup stays open for 300 ms after the choice is made.
                        delayedDismiss();
                    }
                });
            }else{
            	msf.setVisibility(View.GONE);
            }
        }

        // 設定
        View menuSettings = view.findViewById(RHelper.getResource("id.menu_settings"));
        if (menuSettings != null) {
        	if(ims.isSettingsEnabled()) {
        		menuSettings.setVisibility(View.VISIBLE);
	        	menuSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						ims.showSettings();
					}});
        	} else {
        		// INVISIBLE rather than GONE keeps the space of the settings item in the layout.
        		menuSettings.setVisibility(View.INVISIBLE);
        	}
        }

        // 虫
        View menuMushroom = view.findViewById(RHelper.getResource("id.menu_mushroom"));
        if (menuMushroom != null) {
        	MushProxyActivity.hasMushIntents(MazecIms.getInstance());
        	// The item is hidden whatever hasMushIntents reports.
        	menuMushroom.setVisibility(View.GONE);
        }

        // IMS切り替え
        View menuInputMethod = view.findViewById(RHelper.getResource("id.menu_input_method"));
        if (menuInputMethod != null) {
        	menuInputMethod.setVisibility(View.GONE);
        }

        // 入力モードに応じて padding を設定する
        Resources resource = ims.getResources();
        int paddingRight = 0;
        int paddingTop = resource.getDimensionPixelSize(RHelper.getResource("dimen.menu_popup_padding_top"));
        int paddingBottom;
        // Keyboard mode uses its own bottom padding resource, and the left and right padding stay
        // zero.
        if( ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD ){
        	paddingBottom = resource.getDimensionPixelSize(RHelper.getResource("dimen.menu_popup_padding_bottom_keyboard"));
        } else {
        	paddingBottom = resource.getDimensionPixelSize(RHelper.getResource("dimen.menu_popup_padding_bottom"));
        }
        view.setPadding(0, paddingTop, paddingRight, paddingBottom);

        setContentView(view);
        setBackgroundDrawable(null);
		setTouchable(true);
        setOutsideTouchable(true);
        // With clipping disabled, the window can be positioned and sized without being kept inside
        // the screen bounds.
        setClippingEnabled(false);
    }

    /**
     * 表示前に各メニューの配置を調整する。
     */
    protected abstract void arrange();

    /**
     * レイアウトをロードして返す。
     *
     * @param ims IME に渡すためのインスタンス
     * @return ロードしたレイアウト
     */
    protected abstract View loadView(final MazecIms ims);

    /**
     * The service's shared handler is used, and removing any pending run first means repeated
     * calls produce a single dismiss 300 ms after the last call.
     */
    protected void delayedDismiss() {
    	final Handler handler = MazecIms.getInstance().getHandler();
    	handler.removeCallbacks(mDismissExecuter);
    	handler.postDelayed(mDismissExecuter, 300);
	}

	public void popup(View attachedView) {
		WindowManager manager = (WindowManager)MazecIms.getInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int screenW = display.getWidth();
		int screenH = display.getHeight();
		Rect apprVisible = new Rect();
		attachedView.getWindowVisibleDisplayFrame(apprVisible);
		int apprH = apprVisible.height();
		Rect visible = new Rect();
		// The menu is shown only when the attached view has a visible area; arrange runs first,
		// then the window is placed at the top-left reported by getGlobalVisibleRect.
		if (attachedView.getGlobalVisibleRect(visible)) {
			arrange();
			showAtLocation(attachedView, Gravity.NO_GRAVITY, visible.left, visible.top);
			// The size is applied after showing, through update, so the window matches the
			// attached view's visible width and height.
			update(visible.width(), visible.height());
		}
	}

}
