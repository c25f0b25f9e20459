/*
 * Lazily created single LbShare subclass that fills in the item data MIME type, the item-index
 * MIME type, model type and version 1, and the title "ItemIndex". With these, the inherited
 * listing and index-saving methods work on item documents.
 */
package com.zenvitec.lb;

class LbShareItem extends LbShare {

	private static LbShareItem _instanceItem = null;
	
	public static LbShareItem getInstance() { 
		// Created on the first call and returned on every later one.
		if (_instanceItem == null) {
			_instanceItem = new LbShareItem();
		} 
		return _instanceItem;
	}
	//
	//override
	//
	
	@Override
	public String
	getDataMimeType(){return dataMimeType();};
	
	@Override
	public String
	getIndexMimeType(){return indexMimeType();};
	
	@Override
	public String
	getIndexModelType(){return indexModelType();};
	
	@Override
	public int
	getIndexModelVer(){return indexModelVer();};
	
	@Override
	public String
	getIndexTitle(){
		return indexTitle();
	}
	//
	//static
	//		
	public static String
	dataMimeType(){return "application/vnd.zenvitec.model.item.cr"; };
	
	public static String
	dataModelType(){return "$item.cr"; };
	
	public static int
	dataModelVer(){return 1; };
	
	public static String
	indexMimeType(){return "application/vnd.zenvitec.model.item-index.cr"; };
	
	public static String
	indexModelType(){return "$itemidx.cr"; };
	
	public static int
	indexModelVer(){return 1; };
	
	private static String
	indexTitle(){ return "ItemIndex";};
}
