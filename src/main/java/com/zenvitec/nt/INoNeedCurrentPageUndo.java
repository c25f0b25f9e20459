package com.zenvitec.nt;

/**
 * 編集コンテキストの extraInfo がこれを実装していると、カレントページのアンドゥ記録をしない。
 */
public interface INoNeedCurrentPageUndo {
}
