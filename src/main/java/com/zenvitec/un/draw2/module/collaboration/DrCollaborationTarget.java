package com.zenvitec.un.draw2.module.collaboration;

/**
 * Who receives a shared command (stored by ordinal in command models).
 */
public enum DrCollaborationTarget {
	/** 送信しない */
	NONE,
	/** 自分以外 */
	OTHERS,
	/** 全員 */
	EVERYONE,
}
