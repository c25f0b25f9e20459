package com.zenvitec.mazecclient.stroke;

/**
 * Pen and ink IDs a stroke was written with; either may be null.
 */
public interface IStrokePenInfo {

	String getPenID();

	String getInkID();
}
