/*
 * Holds a tag's name and color, created only through beanWithTagName because the constructor is
 * private.
 */
package com.zenvitec.dvm.fw.bean;

public class DvmTagBean extends DvmBean
{
	private String m_name;
	private Integer m_color;
	
	public static DvmTagBean beanWithTagName(String name, Integer color){
		DvmTagBean bean;
		bean = new DvmTagBean();
		bean.m_name = name;
		// A null color is stored as 0, so getColor returns a non-null value until setColor(null)
		// is called.
		if (color == null) {
			bean.m_color = Integer.valueOf(0);
		} else {
			bean.m_color = color;	
		}
		return bean;
	}
	
	private DvmTagBean() {
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		this.m_name = name;
	}
	
	public Integer getColor() {
		return m_color;
	}
	
	public void setColor(Integer color) {
		this.m_color = color;
	}
}
