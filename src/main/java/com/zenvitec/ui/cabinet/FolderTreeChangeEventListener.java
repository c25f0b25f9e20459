/*
 * Two callbacks: one that gives no detail about what changed, and one that carries the opened
 * folder item.
 */
package com.zenvitec.ui.cabinet;

/**
 * Told when the cabinet's folders change (made, renamed, moved, deleted) and when a folder is
 * opened, so that the folder tree and the note list can follow.
 */
public interface FolderTreeChangeEventListener {
	void onFolderChanged();
	void onFolderOpened(CabinetTreeItem folder);
}
