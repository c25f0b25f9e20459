/*
 * Tracks successive taps to tell a multi-tap from a lone tap, and to tell whether a new tap hits
 * the same text spot as the saved one. incrementTap is called once per tap and updates a run count
 * from the gap since the previous tap. isWaitStateNextTap reads that count and time to say whether
 * another tap in the run can still arrive. setPointRange saves the tap point and text range that
 * isEqualToSavePointRange later compares against, and clear resets all of this state.
 */
package com.zenvitec.un.text;

import android.graphics.PointF;

import com.zenvitec.un.text.model.ITextInput;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;

import java.util.Calendar;

/*! \brief タップ情報監視
 */
public class UnTextUnitTapObserver {

    /*! \brief タップ判定閾値(ミリ秒)
     */
    public static int UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL = 300;

    /*! \brief タップ箇所判定閾値(幅) pixels
     */
    public static int UNTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_WIDTH = 10;

    /*! \brief タップ箇所判定閾値(高さ) pixels
     */
    public static int UNTTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_HEIGHT = 10;

    /*! \brief 最終のタップ日時
     */
    private Calendar _tapDate;

    /*! \brief 前回のタップ位置の文字範囲
     */
    private TextRange _tapTextRange;

    /*! \brief 前回のタップ位置
     */
    private PointF _tapPoint;

    /*! \brief 連続タップ数
     */
    private short _continuousTapCount;

    /*! \brief コンストラクタ
     */
    public UnTextUnitTapObserver ()
    {
        // init
        this.clear();
    }

    /*! \brief 連続タップ回数
     *  \return short 連続タップ回数
     */
    public short getContinuousTapCount ()
    {
        // Counts the taps after the first in the current run: a lone tap leaves 0 and a second
        // quick tap makes it 1.
        return this._continuousTapCount;
    }

    /*! \brief 破棄
     */
    public void clear ()
    {
        // A null date marks that no tap has been seen, so the next incrementTap starts a new run
        // without timing it.
        this._tapDate = null;
        this._tapTextRange = null;
        this._tapPoint = new PointF(0.0f, 0.0f);
        this._continuousTapCount = 0;
    }

    /*! \brief タップ通知
     */
    public void incrementTap ()
    {
        // process
        Calendar currentDate = Calendar.getInstance();
        // Kept so the code can tell afterwards whether this tap extended the run.
        short preContinuousTapCount = this._continuousTapCount;
        if (this._tapDate != null)
        {
            // The interval is added to the stored date in place, which does no harm because the
            // field is replaced by the current time at the end. With a 300 ms interval, taps at 0,
            // 200 and 400 ms give counts 0, 1 and 2. A tap at 800 ms, later than 400+300, drops
            // back to 0, because each tap is timed against the one just before it.
            try {
                // 連続判定
                this._tapDate.add(Calendar.MILLISECOND,  UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL);
                // 現在日時と比較
                if (currentDate.compareTo(this._tapDate) < 0) {
                    // 連続とみなす
                    this._continuousTapCount++;
                }

            } catch (Throwable e) {
                // On any failure the count is restored, and the equality test below then resets it
                // to 0.
                this._continuousTapCount = preContinuousTapCount;
            }
        }
        // Any tap that did not extend the run, the first tap included, starts a new run at count
        // 0.
        if (preContinuousTapCount == this._continuousTapCount) {
            this._continuousTapCount = 0;
        }
        this._tapDate = currentDate;
    }

    /*! \brief Range判定 保持
     *  @param tapPointer タップポインタ
     *  @param target     対象のrange
     */
    public void setPointRange(PointF tapPointer, TextRange target) {
        // No copies are made, so the stored point and range are the caller's own objects.
        this._tapPoint = tapPointer;
        this._tapTextRange = target;
    }

    /*! \brief 保持しているタップ位置・範囲と同じとみなせるか判定
     *  @param tapPointer タップポインタ
     *  @param target     対象のrange
     *  @param owner      テキスト入力
     *  @return 判定結果
     */
    public boolean isEqualToSavePointRange(PointF tapPointer, TextRange target, ITextInput owner)
    {
        // result
        boolean isEqual = false;

        // With no saved range the result is false; once a range is saved, target must not be null
        // because its start is read.
        if (this._tapTextRange != null)
        {
            // TextRangeの開始位置が同じ かつ 終了位置が同じ か判定
            if (this._tapTextRange.getStart().compareTo(target.getStart()) == 0 && this._tapTextRange.getEnd().compareTo(target.getEnd()) == 0 &&
                    this._tapTextRange.isEmpty() == target.isEmpty() &&
                    this._tapTextRange.isSelectedAll() == target.isSelectedAll())
            {
                isEqual = true;
            }
            else {

                // すぐ近くのpointなのかを判定
                if (Math.abs(this._tapPoint.x - tapPointer.x) <= UNTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_WIDTH &&
                        Math.abs(this._tapPoint.y - tapPointer.y) <= UNTTEXTUNIT_TAPOBSERVER_SAMEPOINT_RANGE_HEIGHT)
                {
                    // Reached only when the ranges differ but the new point is within 10 px of the
                    // saved one on both axes, e.g. (100,50) then (108,59); (111,50) fails on x.
                    // For two empty ranges, they match when the new end is exactly one position
                    // before or after the saved end, as stepped by owner.
                    if (this._tapTextRange.isEmpty() == true && target.isEmpty() == true) {
                        // 双方とも、1rangeな場合
                        if (target.getEnd().compareTo(owner.positionFromPosition(this._tapTextRange.getEnd(), 1)) == 0 ||
                                target.getEnd().compareTo(owner.positionFromPosition(this._tapTextRange.getEnd(), -1)) == 0)
                        {
                            isEqual = true;
                        }
                    }
                    else if (this._tapTextRange.isEmpty() == false && target.isEmpty() == false) {
                        // Two non-empty ranges near the same point count as the same spot even if
                        // their bounds differ.
                        isEqual = true;
                    }
                    else {
                        // 1文字選択している側に、他方のposition文字範囲がある場合 true とする
                        TextRange smallRange = this._tapTextRange;
                        // One side is empty: the non-empty range is tested for containing the
                        // empty side's end position.
                        TextPosition compareTarget = target.getEnd();
                        if (this._tapTextRange.isEmpty() == true)
                        {
                            smallRange = target;
                            compareTarget = this._tapTextRange.getEnd();
                        }
                        if (smallRange.contains(compareTarget) == true) {
                            isEqual = true;
                        }
                    }
                }
            }
        }

        return isEqual;
    }

    /*! \brief 次のタップ待ち状態か判定
     *  @return 判定結果
     */
    public boolean isWaitStateNextTap()
    {
        // result
        boolean result = false;

        // process
        try {
            // A count above zero means at least two quick taps have been seen; the date is cloned
            // so that this check leaves the stored tap time unchanged.
            if (this._continuousTapCount > 0 && this._tapDate != null)
            {
                // タップ回数が１以上
                // 前回タップ日時に、制限時間を足す
                Calendar compareDate = (Calendar) this._tapDate.clone();
                compareDate.add(Calendar.MILLISECOND, UNTEXTUNIT_TAPOBSERVER_CONTINUOUS_TAP_INTERVAL);
                // 現在日時と比較
                if (Calendar.getInstance().compareTo(compareDate) < 0)
                {
                    // 連続とみなす
                    result = true;
                }
            }
        } catch (Throwable e) {
        }

        return result;
    }

}
