/*
 * Bundles an ORMLite where clause with the map from SelectArg placeholders to their values,
 * optionally built from a search condition and an id list. Managers clear and refill the where
 * clause and add bindings, then hand the predicate to fetch requests.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;

public class DmPredicate {
	Where<?, Integer> m_predicate;
	HashMap<SelectArg, String> m_bindings;
	DmSearchCondition m_searchCondition;
	ArrayList<String> m_idList;
	
	@SuppressWarnings("unchecked")
	public <T extends DmManagedObjectBase> DmPredicate(Where<T, Integer> predicate) {
		m_predicate = predicate;
		m_bindings = new HashMap<SelectArg, String>();
		m_searchCondition = null;
		m_idList = null;
	}
	
	/**
	 * @param docIdList searchCondition.createConditionのパラメータ
	 */
	@SuppressWarnings("unchecked")
	public <T extends DmManagedObjectBase> DmPredicate(Where<T, Integer> predicate, DmSearchCondition searchCondition, ArrayList<String> docIdList) {
		this(predicate);
		m_searchCondition = searchCondition;
		m_idList = docIdList;
		// The search condition writes its clauses into the given where clause and into this
		// predicate's bindings map.
		searchCondition.createCondition(docIdList, predicate, m_bindings);
	}
	
	/**
	 * The where clause, typed as the caller needs it.
	 */
	@SuppressWarnings("unchecked")
	public <T, ID> Where<T, ID> getPredicate() {
		// Unchecked cast: the caller picks the type parameters, and a wrong choice shows up only
		// when the clause is used.
		return (Where<T, ID>)m_predicate;
	}
	
	public HashMap<SelectArg, String> getBindings() {
		return m_bindings;
	}
}
