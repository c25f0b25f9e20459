/*
 * Model creator that builds an SqlModelImpl only when the category equals
 * SqlDef.SQL_MODELTYPE_SQLDB and returns null for any other category.
 */
package com.zenvitec.sqldb;

import com.zenvitec.df.model.IModelCreator;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;

public class SqlModelCreator implements IModelCreator {
	public Model newModel(String category, ModelManager modelManager, int modelId) {
		return category.equals(SqlDef.SQL_MODELTYPE_SQLDB) ? new SqlModelImpl(modelManager,modelId) : null;
	}
}
