package com.zenvitec.un.draw2.unit.proxy;

/**
 * What the touches fed to a DrUnExternalInteractionProxy do.
 */
public enum DrUnExternalInteractionType {
	/** 何もしない */
	NONE,
	/** ペンで描く */
	DRAW,
	/** 消しゴムで消す */
	ERASE,
}
