/*
 * Wraps another progress UI and maps a step's own 0 to 1 progress into the slice between a minimum
 * and a maximum of the wrapped one. Text updates and finish pass through unchanged. With this,
 * several steps can share one progress display, each through a shifter with its own range.
 */
package com.zenvitec.nt;

import javax.annotation.Nonnull;

/**
 * 進捗状況に対して範囲指定を行うクラス。
 * 複数の処理と組み合わせて、進捗表示を流し込むクラス。
 */
public class NtProgressableRangeShifter implements INtProgressUI
{
	//-----------------------------------------------------------------------------------------------------
	@Nonnull
	private final INtProgressUI m_progress;
	
	//-----------------------------------------------------------------------------------------------------
	/**
	 * 最小許容値を取得します。
	 */
	public float getMinValue()
	{
		return m_minValue;
	}
	private final float m_minValue;
	
	//-----------------------------------------------------------------------------------------------------
	/**
	 * 最大許容値を取得します。
	 */
	public float getMaxValue()
	{
		return m_maxValue;
	}
	private final float m_maxValue;
	
	//-----------------------------------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 */
	public NtProgressableRangeShifter(@Nonnull final INtProgressUI progress,final float minValue, final float maxValue)
	{
		this.m_progress = progress;
		this.m_minValue = minValue;
		this.m_maxValue = maxValue;
	}

	//-----------------------------------------------------------------------------------------------------
	//== インターフェース [INtProgressUI]
	//		進捗状況のUI
	//-----------------------------------------------------------------------------------------------------
	/**
	 * 進捗表示を設定します。
	 * @param message
	 */
	public void setProgressText(final String message)
	{
		m_progress.setProgressText(message);
	}
	/**
	 * 進捗状況を指定します。
	 * PについてはこのProgressのRangeに沿ってProgressの範囲が内部的にマッピングされ、
	 * 実際のProgressは変換されたものになります。
	 * @param p	進捗状況 0 ~ 1
	 */
	public void progress(final float p)
	{
		// No clamping is done. With min 0.2 and max 0.6, p = 0.5 gives 0.2 + 0.4 × 0.5 = 0.4,
		// while p = 1.5 gives 0.8, beyond the range. If min is greater than max, the direction is
		// reversed.
		float m_range = m_maxValue - m_minValue;
		float result = m_minValue + m_range*p;

		m_progress.progress(result);
	}
	/**
	 * 進捗を終了します。
	 */
	public void finish()
	{
		// Finish is forwarded as is, so calling it on any one shifter finishes the shared wrapped
		// UI for all steps.
		m_progress.finish();
	}
}
