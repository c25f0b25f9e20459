package com.zenvitec.cv;

//! 変換の向き
public enum CvConvertType
{
	//! モデル → 外部形式 (書き出し)
	Outgoing,
	//! 外部形式 → モデル (取り込み)
	Incoming,
}
