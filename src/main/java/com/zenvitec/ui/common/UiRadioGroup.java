/*
 * Registers itself as its own RadioGroup checked-change listener; on each new id it sets the
 * checked state of every UiRadioButton child, keeps the id in mCheckedId and then calls an outer
 * listener set through the overridden setOnCheckedChangeListener. The enabled state and click
 * listeners are passed down to UiRadioButton children. When justifyWidth is on, from XML or the
 * setter, each measure pass gives narrower buttons the widest button's title as a dummy title and
 * posts a forced relayout on CmTaskManager's handler. Instance state holds only the checked id,
 * wrapped in UiIntParcelable.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;

/**
 * 規定の方法でUiRadioButtonを複数生成すれば、それらをグループとして設定することができるUIコンポーネント。
 */
public class UiRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    /**
     * The caller's listener; RadioGroup's own listener slot always holds this group.
     */
    private RadioGroup.OnCheckedChangeListener _outerCheckChangedListener = null;
    private boolean mJustfyWidth = false;

    /**
     * -1 means nothing checked.
     */
    private int mCheckedId = -1;

    public UiRadioGroup(Context context) {
        this(context, null);
    }

    public UiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiRadioGroup);
        try {
            // The TypedArray is always recycled, even if the read throws.
            mJustfyWidth = a.getBoolean(R.styleable.UiRadioGroup_justifyWidth, false);
        } finally {
            a.recycle();
        }

        // Must go through super, because this class's override only stores the outer listener.
        super.setOnCheckedChangeListener(this);
    }

    /**
     * 子供である各RadioButtonのサイズ幅を、最大のものに合わせるかどうか
     * @param val
     */
    public void setJustifyWidthWithLargestChild(boolean val) {
        mJustfyWidth = val;
    }

    @Override
    public void setEnabled(boolean val) {
        // Only UiRadioButton children change; other children are left as they are.
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v instanceof UiRadioButton) {
                ((UiRadioButton)v).setEnabled(val);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the state of the first UiRadioButton child, or false when there is none.
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v instanceof UiRadioButton) {
                return ((UiRadioButton)v).isEnabled();
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A repeated id stops here, so neither the children nor the outer listener see it twice.
        if (mCheckedId == checkedId) {
            return;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v instanceof UiRadioButton) {
                ((UiRadioButton) v).setChecked(v.getId() == checkedId);
                if (v.getId() == checkedId) {
                    // If no UiRadioButton child has checkedId, for example -1 on clear, every
                    // button is unchecked but mCheckedId keeps its old value.
                    mCheckedId = checkedId;
                }
            }
        }
        if (null != _outerCheckChangedListener) {
            _outerCheckChangedListener.onCheckedChanged(group, checkedId);
        }
    }

    @Override
    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        _outerCheckChangedListener = listener;
    }

    public void setOnClickListener(UiRadioButton.OnClickedListener listener) {
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (v instanceof UiRadioButton) {
                ((UiRadioButton) v).setOnClickListener(listener);
            }
        }
    }

    public void setCurrentButton(int buttonId) {
        View v = findViewById(buttonId);
        if (v instanceof UiRadioButton) {
            // check lets RadioGroup record the id and may call onCheckedChanged; mCheckedId and
            // the button are then set directly, so the state holds even when that callback
            // returned early on a repeated id.
            check(buttonId);
            mCheckedId = buttonId;
            ((UiRadioButton)v).setChecked(true);
        }
    }

    public int getCurrentButton() {
        return mCheckedId;
    }

    public void setCurrentButtonIndex(int index) {
        // Indexes count every child, not only radio buttons; out-of-range indexes are ignored.
        if (0 <= index && index < getChildCount()) {
            View v = getChildAt(index);
            if (null != v) {
                setCurrentButton(v.getId());
            }
        }
    }

    public int getCurrentButtonIndex() {
        if (mCheckedId < 0) {
            return -1;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            // The result is a position among all children, so a non-button child before the
            // checked one raises it by one.
            if (null != v && v.getId() == mCheckedId) {
                return i;
            }
        }
        return -1;
    }

    public int getButtonIndex(int buttonId) {
        // Negative ids, such as -1 for no id, return -1 without a scan.
        if (buttonId < 0) {
            return -1;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            if (null != v && v.getId() == buttonId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super has measured, so getRadioButtonWidth reflects this pass.
        if (mJustfyWidth) justifyWidthWithLargestChild();
    }

    /**
     * ボタン幅を最大幅に揃える
     */
    private void justifyWidthWithLargestChild() {
        // Example: buttons 80, 120 and 100 wide give maxwRadio 120 and the title of the 120-wide
        // button.
        int maxwRadio = 0;
        CharSequence maxTitle = null;

        for (int i = 0; i < getChildCount(); ++i) {
            View vi = getChildAt(i);
            if (null != vi && vi instanceof UiRadioButton) {
                UiRadioButton rbi = (UiRadioButton)vi;
                int wrbi = rbi.getRadioButtonWidth();
                if (maxwRadio < wrbi) {
                    CharSequence titlei = rbi.getDummyTitle();
                    CharSequence mainTitle = rbi.getMainTitle();
                    // A button without a main title is skipped even if it is the widest; its dummy
                    // title is used when non-empty, otherwise its main title.
                    if (null != mainTitle) {
                        if (null == titlei || titlei.length() <= 0) {
                            titlei = mainTitle;
                        }
                        maxTitle = titlei;
                        maxwRadio = wrbi;
                    }
                }
            }
        }

        boolean needToBeRequestLayout = false;
        if (null != maxTitle) {
            // 長さが最大のタイトルを各ボタンのダミータイトルとして設定する
            for (int i = 0; i < getChildCount(); ++i) {
                View vi = getChildAt(i);
                if (null != vi && vi instanceof UiRadioButton) {
                    UiRadioButton rbi = (UiRadioButton)vi;
                    int wrbi = rbi.getRadioButtonWidth();
                    // Buttons already at the maximum width, ties included, keep their dummy
                    // titles.
                    if (maxwRadio > wrbi) {
                        // ボックスが最大のものより小さいボタンは、そのボックス幅になるようにダミータイトルを
                        // 設定値得る
                        rbi.setDummyTitle(maxTitle);
                        needToBeRequestLayout = true;
                    }
                }
            }

            if (needToBeRequestLayout) {
                // Deferred to the handler so the layout flags are set after the current measure
                // pass, not during it.
                CmTaskManager.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < getChildCount(); ++i) {
                            getChildAt(i).forceLayout();
                        }
                        forceLayout();
                    }
                });
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // onSaveInstanceState() / onRestoreInstanceState()
    // --------------------------------------------------------------------------------------------
    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        // Stores RadioGroup's own checked id rather than mCheckedId; the state returned by super
        // above is dropped.
        return new UiIntParcelable(getCheckedRadioButtonId());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any Parcelable other than UiIntParcelable makes this cast throw ClassCastException.
        UiIntParcelable bp = (UiIntParcelable)state;
        // null is passed because the saved state holds no parent state.
        super.onRestoreInstanceState(null);

        // check calls onCheckedChanged, which syncs the UiRadioButton children and mCheckedId.
        check(bp.value);
    }
}
