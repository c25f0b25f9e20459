/*
 * Shows a six-character participation code for a drive, one character per box, under a title built
 * from the drive name, with a button that fetches a new code. Sizing needs real view sizes, so
 * onActivityCreated and onConfigurationChanged each install a one-shot global-layout listener that
 * schedules recalcSize. recalcSize shrinks the message font until it fits the upper area, sizes
 * six square boxes to fit the lower area's width, fills in the characters and shrinks the box font
 * until a "9" fits. The code, drive name and drive id are saved in the Bundle and read back in
 * onCreateDialog. _dlg is set in onCreateDialog and cleared in onDismiss.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

public class CabinetBoxParticipationCodeDialog extends UiDialog {
	public String participationCode = null;
	public String driveId = null;
	public String driveName = null;
	
	TextView _inviteToMessage = null;
	LinearLayout _upperLayout = null;
	ViewGroup _lowerLayout = null;
	TextView _box1 = null;
	TextView _box2 = null;
	TextView _box3 = null;
	TextView _box4 = null;
	TextView _box5 = null;
	TextView _box6 = null;
	UiButton _updateButton = null;
	/**
	 * Kept in a field so the listener can unregister itself from inside its own callback.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = null;
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Depends on _dlg having been set by onCreateDialog before this callback runs.
		final LinearLayout layout = (LinearLayout)_dlg.findViewById(R.id.control_dialog_body);

        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // recalcSize is posted through the task manager instead of being called inside the
                // layout callback.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

                    @Override
                    public void run() {
                        recalcSize();
                    }
                }, 1);
                
                // Removing the listener after its first call stops recalcSize's own layout-param
                // changes from triggering it again in a loop.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
            }
        };
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
    }
	
	Dialog _dlg = null;
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
		    participationCode = savedInstanceState.getString("participationCode");
		    driveName = savedInstanceState.getString("driveName");
		    driveId = savedInstanceState.getString("driveId");
		}
        mViewId = R.layout.dialog_participation_code;
        mDone = false;
        mClose = true;
        mCancel = false;
        mModal = true;
        
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        _dlg = dlg;
        
        final Resources resources = this.getResources();
        
        TextView Title = (TextView) dlg.findViewById(R.id.dlg_title);
        final String patternTitle = resources.getString(R.string.MMJNT_LSTR_CLASSROOM_PARTICIPATION_CODE);
        // "%@" placeholders in the resource are turned into "%s" so that String.format can insert
        // the drive name.
        Title.setText(String.format(patternTitle.replaceAll("%@", "%s"), driveName));
        
        _upperLayout = (LinearLayout)dlg.findViewById(R.id.upperLayout);
        _inviteToMessage = (TextView)dlg.findViewById(R.id.inviteToMessage);
        
        _lowerLayout = (ViewGroup)dlg.findViewById(R.id.lowerLayout);
        
        _box1 = (TextView)dlg.findViewById(R.id.box1);
        _box2 = (TextView)dlg.findViewById(R.id.box2);
        _box3 = (TextView)dlg.findViewById(R.id.box3);
        _box4 = (TextView)dlg.findViewById(R.id.box4);
        _box5 = (TextView)dlg.findViewById(R.id.box5);
        _box6 = (TextView)dlg.findViewById(R.id.box6);
        
        _updateButton = (UiButton)dlg.findViewById(R.id.updateButton);
        _updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUpdateParticipationCodeButtonTouchUp();
            }
        });
        
        restoreInstanceStateIfAvailable(dlg);
                
		return dlg;
	}
	
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Same one-shot scheme as onActivityCreated, so that sizes are recomputed after the new
        // configuration has been laid out.
        final LinearLayout layout = (LinearLayout)this._dlg.findViewById(R.id.control_dialog_body);

        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

                    @Override
                    public void run() {
                        recalcSize();
                    }
                }, 1);
                
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
            }
        };
        layout.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("participationCode", participationCode);
            outState.putString("driveName", driveName);
            outState.putString("driveId", driveId);
            // Marks the dialog to be rebuilt after recreation; driveId is saved so updating the
            // code after recreation targets the same drive.
            outState.putBoolean(Key_ReconstructDialogFlag, true);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
		_dlg = null;
        super.onDismiss(dialog);
    }

    void handleUpdateParticipationCodeButtonTouchUp() {
        final CabinetBoxParticipationCodeDialog dlg = this;
        
        MainActivity.updateDriveAllowToParticipateBoxCache(UiCurrentActivityManager.getInstance().getCurrentActivity(), this.driveId, true, new MainActivity.IUpdateDriveAllowToParticipateBoxCacheCompletionAction()
        {
            @Override
            public void onCompletion(final String participationCode)
            {
                // The new code is stored first; recalcSize then writes it into the boxes on the UI
                // thread, since the completion may arrive on another thread.
                dlg.participationCode = participationCode;
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        recalcSize();
                    }
                });
            }
        });
    }
    
    private void recalcSize()
    {
        // Content area of the upper section, excluding padding, which the message must fit in both
        // directions.
        double upperAreaHeight = _upperLayout.getHeight() - _upperLayout.getPaddingTop() - _upperLayout.getPaddingBottom();
        double upperAreaWidth = _upperLayout.getWidth() - _upperLayout.getPaddingLeft() - _upperLayout.getPaddingRight();
        
        // メッセージ
        float candidateTextSize1 = _inviteToMessage.getTextSize();
        String text1 = _inviteToMessage.getText().toString();
        StaticLayout sl1 = measure(_inviteToMessage.getPaint(), text1, (int)upperAreaWidth);
        double w1 = getMaxLineWidth(sl1);
        int h1 = sl1.getHeight();
        // Steps the font down by one per pass and re-measures at the area's width until both the
        // widest line and the total height fit.
        while ((upperAreaWidth < w1) || (upperAreaHeight < h1)) {
            // テキストが描画領域に入り切らない場合は、テキストサイズを小さくして収まるまで繰り返す
            candidateTextSize1 -= 1.0f;
            _inviteToMessage.setTextSize(candidateTextSize1);
            sl1 = measure(_inviteToMessage.getPaint(), text1, (int)upperAreaWidth);
            w1 = getMaxLineWidth(sl1);
            h1 = sl1.getHeight();
        }
        _inviteToMessage.setVisibility(View.VISIBLE);
        
        double lowerAreaHeight = _lowerLayout.getHeight() - _lowerLayout.getPaddingTop() - _lowerLayout.getPaddingBottom();
        double lowerAreaWidth = _lowerLayout.getWidth() - _lowerLayout.getPaddingLeft() - _lowerLayout.getPaddingRight();
        // With the margin at a tenth of the box width, the six boxes and eight margins need 8.8
        // times the box width. Starting from the full area width always overflows a positive area,
        // so the loop shrinks by 1 until it fits. Example: an area of 440 gives a box of 50 and a
        // margin of 5.
        double candidateWidth = lowerAreaWidth;
        double candidateMarginH = candidateWidth / 10;
        double requestWidth = candidateWidth * 6 + candidateMarginH * 6 + candidateMarginH * 2;
        if (requestWidth > lowerAreaWidth) {
            // 6個のボックスと余白が幅に収まるまで縮小する
            candidateWidth = lowerAreaWidth;
            while(requestWidth > lowerAreaWidth) {
                candidateWidth -= 1.0f;
                candidateMarginH = candidateWidth / 10;
                requestWidth = candidateWidth * 6 + candidateMarginH * 6 + candidateMarginH * 2;
            }
        }
        
        // Boxes 1 and 4 get left and right margins and the others only a right margin, which gives
        // the eight margins counted above.
        setSize(_box1, (int)candidateWidth, (int)candidateWidth, (int)candidateMarginH, (int)candidateMarginH);
        setSize(_box2, (int)candidateWidth, (int)candidateWidth, 0, (int)candidateMarginH);
        setSize(_box3, (int)candidateWidth, (int)candidateWidth, 0, (int)candidateMarginH);
        setSize(_box4, (int)candidateWidth, (int)candidateWidth, (int)candidateMarginH, (int)candidateMarginH);
        setSize(_box5, (int)candidateWidth, (int)candidateWidth, 0, (int)candidateMarginH);
        setSize(_box6, (int)candidateWidth, (int)candidateWidth, 0, (int)candidateMarginH);
        
        // Copies the first six characters one per box; a null code leaves the boxes' text as it
        // was.
        if (participationCode != null) {
            _box1.setText(participationCode.subSequence(0, 1));
            _box2.setText(participationCode.subSequence(1, 2));
            _box3.setText(participationCode.subSequence(2, 3));
            _box4.setText(participationCode.subSequence(3, 4));
            _box5.setText(participationCode.subSequence(4, 5));
            _box6.setText(participationCode.subSequence(5, 6));
        }
        
        // `9' できるだけ幅の広い数値として9のサイズでサイズを調整する
        StaticLayout sl2;
        // "9" is measured on an unbounded single line, starting at 550 and stepping down by one
        // until its width and height both fit the box width. After the first pass the height is
        // ascent to descent only.
        float candidateTextSize2 = 550.0f;
        _box1.setTextSize(candidateTextSize2);
        sl2 = measure(_box1.getPaint(), "9", null);
        double w2 = getMaxLineWidth(sl2);
        double h2 = sl2.getHeight();
        while (candidateWidth < w2 || (candidateWidth < h2)) {
            candidateTextSize2 -= 1.0f;
            _box1.setTextSize(candidateTextSize2);
            sl2 = measure(_box1.getPaint(), "9", null);
            w2 = getMaxLineWidth(sl2);
            h2 = -sl2.getLineAscent(0) + sl2.getLineDescent(0); // アセントからディセントまでの高さ
        }
        // それ以外のテキストも同じ値に変更する
        _box1.setTextSize(candidateTextSize2);
        _box2.setTextSize(candidateTextSize2);
        _box3.setTextSize(candidateTextSize2);
        _box4.setTextSize(candidateTextSize2);
        _box5.setTextSize(candidateTextSize2);
        _box6.setTextSize(candidateTextSize2);

        _box1.setVisibility(View.VISIBLE);
        _box2.setVisibility(View.VISIBLE);
        _box3.setVisibility(View.VISIBLE);
        _box4.setVisibility(View.VISIBLE);
        _box5.setVisibility(View.VISIBLE);
        _box6.setVisibility(View.VISIBLE);
   }
    
    private void setSize(View view, int width, int height, int marginLeft, int marginRight) {
        // Assumes each box sits directly in a GridLayout; the cast fails otherwise.
        GridLayout.LayoutParams lp = (GridLayout.LayoutParams)view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.leftMargin = marginLeft;
        lp.rightMargin = marginRight;
        view.setLayoutParams(lp);

    }

    private StaticLayout measure(TextPaint textPaint, String text, Integer width) {
        int measureWidth;
        // A null or non-positive width becomes Integer.MAX_VALUE, so the text is laid out without
        // wrapping.
        if ((width == null) || (width.intValue() <= 0)) {
            measureWidth = Integer.MAX_VALUE;
        } else {
            measureWidth = width.intValue();
        }
        
        // Line spacing multiplier 1, no extra spacing and no font padding, so the height reflects
        // only the text lines.
        return new StaticLayout(
                text,
                textPaint,
                measureWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        );
    }
    
    private float getMaxLineWidth(StaticLayout staticLayout)
    {
        // Returns the widest line; an empty layout gives 0.
        int lineCount = staticLayout.getLineCount();
        float maxLineWidth = 0.0f;
        for(int i = 0; i < lineCount; ++i) {
            if(staticLayout.getLineWidth(i) > maxLineWidth) {
                maxLineWidth = staticLayout.getLineWidth(i);
            }
        }
        return maxLineWidth;
    }
}
