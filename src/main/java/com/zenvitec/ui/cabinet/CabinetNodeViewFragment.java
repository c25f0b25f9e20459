/*
 * Base fragment for cabinet node views: update just stores the tree item returned by
 * getCabinetTreeItem, getCommandManager returns null, and subclasses must implement reloadAllView.
 */
package com.zenvitec.ui.cabinet;

import androidx.fragment.app.Fragment;

import com.zenvitec.nt.NtCommandManager;

public abstract class CabinetNodeViewFragment extends Fragment {

	private CabinetTreeItem _treeItem;

	public void update(CabinetTreeItem pTreeitem, boolean isForce)
	{
		_treeItem = pTreeitem;
	}
	
	public CabinetTreeItem getCabinetTreeItem()
	{
		return _treeItem;
	}
	
	public abstract void reloadAllView();
	
	public NtCommandManager getCommandManager()
	{
		return null;
	}
}
