/*
 * Turns an unknown number of steps into a rising fraction that creeps toward 1 ever more slowly
 * until fill reports 100%.
 */
package com.zenvitec.cv;

import com.zenvitec.nt.INtProgressUI;

public class CvConvertProgress
{
	final float _total = 100.0f;
	final float _div = 10.0f;
	INtProgressUI _progress;
	float _remain;
	float _current;
    
	public CvConvertProgress(INtProgressUI prog)
	{
		_progress = prog;
		_remain = _total;
		_current = 0.0f;
	}
	
	double threshold()
	{
		return _remain * 0.8;
	}
	
	public void update()
	{
		// Each step adds a tenth of the remaining span: from 0 it goes 10, 20 … 80; then 90 would
		// pass the threshold 80, so the remainder becomes 20 and the step 2, giving 82.
		double inc = _remain / _div;
		if ((_current + inc) > threshold()) {
			// threshold を超えていたら、残りを現在位置から再計算する
			inc = (_remain = _total - _current) / _div;
		}
		_current += inc;
		_progress.progress(_current / _total);
	}
	
	public void fill() {
		// 調整用に100%の通知をする
		_remain = 0.0f;
		_current = _total;
		_progress.progress(_current / _total);
	}
}
