/*
 * Callback that a line table's owner implements so the table can be rebuilt on demand.
 */
package com.zenvitec.un.text.model.linetable;

/**
 * Owner of a LineTable, asked to rebuild it when its lines no longer match the text.
 */
public interface ILineTableDelegate {
	void reconstructLineTable();
}
