package com.zenvitec.un.draw2.module.command;

/**
 * How a command (and its directions) is being executed.
 */
public enum DrCommandExecutionType {
	/** 実行されていない */
	NONE,
	/** 正方向の実行 */
	NORMAL,
	/** 逆方向の実行 */
	REVERSE,
	/** 取り消し */
	UNDO,
	/** やり直し */
	REDO,
	/** 実行して Undo に登録する */
	REGISTER,
}
