package com.zenvitec.nt;

/**
 * 編集コンテキストの extraInfo がこれを実装していると、アンドゥ/リドゥでページサムネイルを更新しない。
 */
public interface INoNeedUpdatePageThumbnailUndo {
}
