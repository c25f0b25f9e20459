package com.zenvitec.cv;

//! サブコンバータ: 1種類のモデル(またはファイル)を変換する
public interface ICvSubconverter
{
	//! 登録キー. Outgoing はモデルタイプ, Incoming は外部参照名の先頭部分
	String getKey();

	//! 変換を引き受けるかどうか. 引き受ける場合は item の出力先やモデルを準備する
	boolean accept(CvConvertItem item);

	//! 変換を実行する
	void convert(CvConvertItem item);
}
