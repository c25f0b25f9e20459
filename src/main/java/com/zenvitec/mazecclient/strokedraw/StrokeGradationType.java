package com.zenvitec.mazecclient.strokedraw;

/**
 * Kind of gradation a stroke is filled with.
 */
public enum StrokeGradationType {
	Linear
}
