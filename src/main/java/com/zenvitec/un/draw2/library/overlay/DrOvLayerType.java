/*
 * The five layer kinds that DrOvLayer.type() reports.
 */
package com.zenvitec.un.draw2.library.overlay;

/**
 * Kind of an overlay layer, as reported by DrOvLayer.type().
 */
public enum DrOvLayerType {
	DRAWER,
	EFFECT,
	GRAPHICS,
	MASK,
	RUBBER_BAND,
}
