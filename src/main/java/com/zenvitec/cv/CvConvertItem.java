/*
 * Holds one unit of conversion work: direction, context, the model or external object, the chosen
 * subconverter, and the queue ordering fields that CvModelConverter sets.
 */
package com.zenvitec.cv;

import com.zenvitec.df.model.IModel;

public class CvConvertItem
{
	public int itemId;
	public CvConvertType convertType;
	public CvConvertContext context;
	public IModel model;
	public Object externalRef;
	public ICvSubconverter subconverter;

	// 処理優先度
	// 値が大きいものほど先に処理される
	public int priority;

	public CvConvertItem()
	{
		itemId = 0;
		convertType = CvConvertType.Outgoing;
		context = null;
		model = null;
		externalRef = null;
		subconverter = null;
		priority = 10000;
	}
}
