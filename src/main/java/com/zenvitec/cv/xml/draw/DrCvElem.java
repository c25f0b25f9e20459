package com.zenvitec.cv.xml.draw;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the group tree built while writing v3 draw contents in the older v2 layout: a group
 * (type 2) with its children, or an element (type 0) with its model.
 */
public class DrCvElem
{
	//! 要素ID またはグループID
	public DrUtId id;
	//! 0: 要素, 2: グループ
	public int type;
	//! 要素のモデル (要素のときのみ)
	public IModel model;
	//! 子ノード (グループのときのみ)
	public List<DrCvElem> children = new ArrayList<DrCvElem>();
}
