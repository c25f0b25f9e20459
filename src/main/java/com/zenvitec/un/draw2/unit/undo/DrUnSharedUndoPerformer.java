/*
 * Checks that an undo model matches the model type, version and revision configured through the
 * setters before it is replayed. checkUndoModelVersion tests these in a fixed order and returns
 * false at the first mismatch, logging a distinct error code from 0 to 3. Model type and revision
 * property key have to be set beforehand or every check fails.
 */
package com.zenvitec.un.draw2.unit.undo;

import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

//Undo用modelのデータの検査を行う。モデルタイプ、バージョン、リビジョンが適正かどうかを調べる。
public class DrUnSharedUndoPerformer extends NtControllerUndoPerformer
{
	// Attribute
	private String m_modelType;
	
    public String modelType() {return m_modelType;}
    public void setModelType(String inModelType){m_modelType = inModelType;}

	private int  m_unitVersion;
    public int  unitVersion() { return  m_unitVersion; }
    public void setUnitVersion( int inUnitVersion) { m_unitVersion = inUnitVersion;}
    
    private int m_unitRevision;
    public int  unitRevision() { return  m_unitRevision; }
    public void setUnitRevision( int inUnitRevision ) {m_unitRevision = inUnitRevision;}

    private String m_unitRevisionProperty;
    //Undoモデル上のリビジョンプロパティのキー
    public String unitRevisionProperty() { return m_unitRevisionProperty;}
    /**
     * Names the integer property on the undo model that is compared with unitRevision.
     */
    public void  setUnitRevisionProperty(String inUnitRevisionProperty) {m_unitRevisionProperty = inUnitRevisionProperty;}

	//Override
	@Override
	public boolean checkUndoModelVersion(IModel inModel)
	{
//		モデルタイプまたはリビジョンプロパティが未設定
		if (modelType() == null || unitRevisionProperty() == null)
		{
			DrUtLogger.error(0, null);			
			// Without these two settings nothing can be compared, so the model is rejected.
			return false;
		}
		//モデルタイプを比べる。
		String mdl_type = DrAcModel.type(inModel);
		// Called on the configured type, so a model with no type fails the comparison instead of
		// throwing.
		if (!modelType().equals(mdl_type) )
		{
			DrUtLogger.error(1, null);
			return false;
		}
		

		//		Version属性をunitVersionと比べる。
		int mdl_version = DrAcModel.version(inModel);
				if (mdl_version != unitVersion() )
				{
					DrUtLogger.error(2, null);
					return false;
				}
				
		//unitRevisionプロパティと比べる。
		Number obj = DrAcModel.intPropertyForName(unitRevisionProperty(), inModel);
		 // A missing revision property counts as a mismatch as well; with unitRevision 3, the
		 // model passes only if the property holds exactly 3.
		 if ( obj == null ||  unitRevision() != obj.intValue ())
		{
			DrUtLogger.error(3, null);
			return false;
		}

		return true;
	}

}
