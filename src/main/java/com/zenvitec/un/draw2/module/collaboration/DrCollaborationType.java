package com.zenvitec.un.draw2.module.collaboration;

/**
 * How a command is shared with collaborators (stored by ordinal in command models).
 */
public enum DrCollaborationType {
	/** 共同作業しない */
	NONE,
	/** その場限り（相手の画面にだけ反映） */
	AD_HOC,
	/** 恒久的（相手のデータに反映） */
	PERMANENT,
}
