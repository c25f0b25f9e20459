/*
 * Shows a busy overlay with an optional cancel button for a background collaboration task
 * identified by m_taskId. onCreateDialog looks the task up, registers this fragment with it
 * through setWaitView and inflates a guard layout. That layout either fills the dialog and
 * swallows touches (m_uiGuard true) or is added over the current activity's content while the
 * dialog is hidden again. onDestroyView unregisters the fragment, and if the task cannot be found
 * at creation the view hides itself. The public fields are saved to and restored from the Bundle,
 * and while resumed CmTaskManager's general wait screen is suppressed.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

/**
 * セッション参加時等のビジー表示、キャンセルボタン用View
 */
public class NsCollaboWaitView extends DialogFragment {
    
    // リストア用データ
    public boolean m_displayView = false;
    /**
     * m_messageId 0 means no message; m_taskId is the key for NsCollaboBgTaskBase.getTask;
     * m_uiGuard picks between the dialog-hosted and the activity-hosted guard layout.
     */
    public int m_messageId = 0;
    public int m_taskId = 0;
    public boolean m_uiGuard = true;

    // インスタンス
    View m_guardView;
    /**
     * Built in onCreateDialog from the guard layout; null before that, and m_guardView is null
     * again after removeGuardView.
     */
    TextView m_messageText;
    UiButton m_cancenBtn;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("m_displayView", m_displayView);
        outState.putInt("m_messageId", m_messageId);
        outState.putInt("m_taskId", m_taskId);
        outState.putBoolean("m_uiGuard", m_uiGuard);
        
        // Button visibility is stored so a restore shows or hides cancel as before; its click
        // listener is attached again in onCreateDialog.
        boolean btnVisible = false;
        if(m_cancenBtn != null && m_cancenBtn.getVisibility() == View.VISIBLE) {
            btnVisible = true;
        }
        outState.putBoolean("cancenBtnVisibility", btnVisible);
        
        //  m_guardViewを保持せずremoveする
        removeGuardView();      
    }
    
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        // Without a dialog there is no window to animate.
        if (dialog == null)
            return;
        
        Window window = dialog.getWindow();
        
        // ウィンドウのアニメーションをUiDialogFadeに設定
        window.setWindowAnimations(R.style.UiDialogFade);
    }

    @Override
    public void onDestroyView() {
      
      // retainInstance時はdismissメッセージをクリア
      if (getDialog() != null && getRetainInstance())
          getDialog().setDismissMessage(null);
      
      super.onDestroyView();

        // With setRetainInstance(true) this also runs when the view is recreated, and
        // onCreateDialog then registers the view again with the same task; a task that is already
        // gone is skipped.
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null) {
            task.setWaitView(null);
        }
    }

    @Override
    public void onResume() {
        // Paired with onPause, so the suppression lasts only while this view is resumed.
        super.onResume();

        // 外部からWaitScreen表示の抑制を行う
        CmTaskManager.getInstance().suppressWaitScreen(true);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // 外部からWaitScreen表示の抑制を解除
        CmTaskManager.getInstance().suppressWaitScreen(false);
    }
    
    /**
     * 表示
     */
    public void show() {
        final UiCurrentActivityManager activityManager = UiCurrentActivityManager.getInstance();
        final FragmentActivity activity = activityManager.getCurrentActivityOrNull();
        // Without a current activity nothing is shown and the fragment is never added.
        if (activity == null)
            return;
            
        show(activity.getSupportFragmentManager(), "NsCollaboWaitView");
    }

    /**
     * 非表示
     */
    public void hide() {
        // Dismissal allows state loss so hide() can be called after the activity has saved its
        // state. A view that show() skipped (no activity) has no fragment manager and nothing to dismiss.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
        removeGuardView();
    }

    /**
     * Detaches the guard layout from whichever parent it has, the dialog content or the activity
     * content, and drops the reference; a second call does nothing.
     */
    private void removeGuardView() {
        if (m_guardView != null) {
            ViewParent parent = m_guardView.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(m_guardView);
            }
        }
        m_guardView = null;
    }

    /**
     * 表示するメッセージをセット
     * @param messageid
     */
    public void setMessage(final int messageid) {
        // Stored first so the id is saved and restored even before the text view exists; the text
        // update itself runs on the UI thread.
        m_messageId = messageid;
        final CmTaskManager taskManager = CmTaskManager.getInstance();
        taskManager.safeRunOnUIThread(new Runnable() {
            
            @Override
            public void run() {
                if (m_messageText != null) {
                    m_messageText.setText(m_messageId);
                }
            }
        });
    }

    /**
     * キャンセルボタンの表示・非表示を設定
     * @param cancelable true:有効
     */
    public void cancelable(final boolean cancelable) {

        final CmTaskManager taskManager = CmTaskManager.getInstance();
        taskManager.safeRunOnUIThread(new Runnable() {
            
            @Override
            public void run() {
                if (m_cancenBtn != null) {
                    boolean btnVisible = false;
                    // The button is shown only when the task can still be found and cancelable is
                    // true; for example, cancelable(true) after the task is gone hides it.
                    NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
                    if (task != null) {
                        if (cancelable == true) {
                            btnVisible = true;
                        }
                    }
    
                    if (btnVisible == true) {
                        m_cancenBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        m_cancenBtn.setVisibility(View.GONE);
                    }
                    m_cancenBtn.setOnClickListener(new View.OnClickListener() {
                
                        @Override
                        public void onClick(View v) {
                            handleCancelButtonTap();
                        }
                    });
                }
            }
        });
        
    }

    /**
     * Cancelタップ時の処理
     */
    void handleCancelButtonTap() {
        // The task is looked up by id at tap time; if it is no longer found the tap does nothing.
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * 進行状況表示
     */
    public void setProgress(final float progress) {
    }
    float progress() {
        return 0f;
    }

    void setAutoLinearProgressFrom(final float lower, final float upper, final float speedInRatioPerSecond) {
    }

    public void setShowProgress(final boolean show) {
    }
    boolean showProgress() {
        return false; 
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retained so the instance and its fields carry over when the view is recreated; the
        // restore branch below still reads the Bundle values.
        setRetainInstance(true);
        
        // Every key-down and key-up is consumed, not only BACK, so no key press reaches the
        // dialog's default key handling.
        final Dialog dialog = new Dialog(this.getActivity(), R.style.UiProgressRingTheme) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // BACKキー無視
                return true;
            }
            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // BACKキー無視
                return true;
            }
        };
        
        /******************************************************
         * リストアの場合
         ******************************************************/
        if(savedInstanceState != null)
        {
            m_displayView = savedInstanceState.getBoolean("m_displayView");
            m_messageId = savedInstanceState.getInt("m_messageId");
            m_taskId = savedInstanceState.getInt("m_taskId");
            m_uiGuard = savedInstanceState.getBoolean("m_uiGuard");
        }

        /******************************************************
         * 共通の場合
         ******************************************************/
        
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null) {
            // マネージャに登録
            task.setWaitView(this);
            
            // WaitIndicator状態取得
            NtUserDefaults def = NtUserDefaults.getInstance();
            // The HideWaitIndicator preference overrides any requested display, so the guard
            // layout is removed below while the task stays registered.
            if (def.getBoolValue("HideWaitIndicator", false)) {
                m_displayView = false;
            }            
            
            Window window = dialog.getWindow();
            // Alpha 0 makes the dialog window background fully transparent, so only the guard
            // layout draws anything.
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
            dialog.setCancelable(false); 
            
            
            m_guardView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_collabo_waitview, null);
            // UiDialog(modal)上に追加しなければタッチをトラップ可能
            if (m_uiGuard) {
                // With the guard on, the layout is the dialog content and its touch listener
                // consumes every touch, blocking input to the activity below.
                dialog.setContentView(m_guardView);
                
                m_guardView.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;        
                    }
                });
            }
            else {
                // Without the guard, the layout is laid over the current activity at full size; if
                // there is no current activity it is not attached anywhere.
                UiCurrentActivityManager activityManager = UiCurrentActivityManager.getInstance();
                FragmentActivity activity = activityManager.getCurrentActivity();
                if (activity != null) {
                    activity.addContentView(m_guardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
            
            // ダイアログ領域にタッチした場合にトラップ
            LinearLayout panel = (LinearLayout)m_guardView.findViewById(R.id.panel);
            if (panel != null) {
                // Touches on the panel are consumed in both modes so taps on it do not reach the
                // views below.
                panel.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;        
                    }
                });
            }
    
            m_messageText = (TextView)m_guardView.findViewById(com.zenvitec.video.R.id.message);
            if(m_messageText != null) {            
                // リストア・・・メッセージ
                if(m_messageId != 0){
                    m_messageText.setText(m_messageId);
                }
            }

            m_cancenBtn = (UiButton)m_guardView.findViewById(R.id.button_cancel);
            if (m_cancenBtn != null) {
                
                m_cancenBtn.setOnClickListener(new View.OnClickListener() {
    
                    @Override
                    public void onClick(View v) {
                        handleCancelButtonTap();
                    }
                });
                
                // On a fresh creation the layout's own visibility for the button stands.
                if (savedInstanceState != null) {
                    // リストア・・・ボタンを表示するかどうか
                    boolean isVisible = savedInstanceState.getBoolean("cancenBtnVisibility");
                    m_cancenBtn.setVisibility(isVisible == true ? View.VISIBLE : View.GONE);
                }
            }

            // The whole guard layout is detached, so neither message nor cancel button is visible,
            // while the task registration remains.
            if(m_displayView == false) {
                
                // 画面表示しない場合はremove
                removeGuardView();
            }

            dialog.show();
            
            // UIガードしない場合はダイアログを非表示にする
            if (m_uiGuard == false) {
                // With the guard off, the hide is passed through CmTaskManager's background and
                // async UI-thread calls rather than made inline here.
                final CmTaskManager taskManager = CmTaskManager.getInstance();
                taskManager.ensureRunOnBackground(new Runnable() {
                    public void run() {
                        final CmTaskManager taskManager = CmTaskManager.getInstance();
                        taskManager.safeRunOnUIThreadAsync(new Runnable() {
                            public void run() {
                                dialog.hide();
                            }
                        });
                    }
                }, null, null);
            }
            
            return dialog;
        }
        else {
            // No task with m_taskId: hide() dismisses the fragment and removes any guard view, and
            // the bare dialog is still returned.
            hide();
            return dialog;
        }
    }

}
