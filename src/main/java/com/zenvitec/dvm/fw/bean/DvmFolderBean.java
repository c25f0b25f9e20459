/*
 * Holds a folder's rebuilt path, its name and its child order; the private constructor forces
 * creation through beanWithAbsPath.
 */
package com.zenvitec.dvm.fw.bean;

import com.zenvitec.sd.SdUtils;

import java.util.List;

//! SDから取得されるフォルダデータをラップしたBeanクラス
public class DvmFolderBean extends DvmBean
{
	private String m_absPath;
	private String m_folderName;
	private List<String> m_childrenOrder;
	
	/**
	 * Returns null when the path yields no tags; otherwise it stores the path rebuilt from its
	 * tags, takes the last tag as the folder name, and keeps childrenOrder by reference.
	 */
	public static DvmFolderBean beanWithAbsPath(String absPath, List<String> childrenOrder){
		DvmFolderBean bean;
		bean = new DvmFolderBean();
		List<String> tags;
		
		tags = SdUtils.tagsFromPath(absPath);
		
		if(tags.size()==0){
			return null;
		}
		
		bean.m_absPath = SdUtils.pathFromTags(tags);
		bean.m_folderName = tags.get(tags.size()-1);
		bean.m_childrenOrder = childrenOrder;
		
		return bean;
	}
	
	private DvmFolderBean() {
	}
	
	public String getAbsPath(){
		return m_absPath;
	}
	
	public String getFolderName(){
		return m_folderName;
	}
	
	public List<String> getChildrenOrder(){
		return m_childrenOrder;
	}
}
