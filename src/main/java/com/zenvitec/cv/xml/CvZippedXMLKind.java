package com.zenvitec.cv.xml;

/**
 * Kind of zipped XML archive. COMMON marks converters shared by every kind in
 * CvZippedXmlConverterTable; it is not a document kind of its own.
 */
public enum CvZippedXMLKind
{
	//! ノート文書 (.atdoc)
	Hayabusadoc,
	//! パーツ
	Part,
	//! チーム(コラボ)ノート (.btshare)
	AtCollabo,
	//! 全ての種類で使うサブコンバータ
	COMMON,
}
