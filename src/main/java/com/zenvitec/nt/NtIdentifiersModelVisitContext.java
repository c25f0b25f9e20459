/*
 * Visit context for model traversal that carries a command telling the visitor what to do and an
 * id table keyed by string. Building it without a command selects RenewID, and a null table is
 * replaced by an empty HashMap.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelVisitContext;

import java.util.HashMap;
import java.util.Map;

public class NtIdentifiersModelVisitContext extends ModelVisitContext {
	public enum Command {
		RenewID,
		CollectModel,	// modelを集める
		SearchModel,	// idからmodelを探す
		RenewIDForSchool
	};
	private Command _command;
	private Map<String, ?> _idTable;
	public String userId;

	public <V> NtIdentifiersModelVisitContext(IModelVisitor visitor, Map<String, V> idTable) {
		this(visitor, idTable, Command.RenewID);
	}
	public <V> NtIdentifiersModelVisitContext(IModelVisitor visitor, Map<String, V> idTable, Command command) {
		super(visitor);
		_command = command;
		_idTable = idTable == null ? new HashMap<String, Object>() : idTable;
	}
	public Command getCommand() { return _command; }
	/**
	 * Unchecked cast: the caller picks V and must match the value type of the table passed in, or
	 * reads fail with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <V> Map<String, V> getIdTable() {
		return (Map<String, V>)_idTable;
	}
}
