/*
 * Carries per-run state for CvModelConverter: the model manager, options, an optional progress
 * reporter and, while an item converts, the converter itself. The converter asks it for each
 * item's subconverter lookup key and calls its begin and end hooks around each convert.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;

import java.util.Map;

//! 変換処理を管理するコンテキスト
public class CvConvertContext extends CmContext
{
	public static final String MMJCV_CONVERT_OPTION_UPLOAD_REQUIRED_MEDIAS = "uploadRequiredMedias";
		//!< 処理対象のメディアモデルをアップロードしておく (optional: boolean)
	
    //! 処理に必要なモデルマネージャ
    private IModelManager modelManager;
    
	public CvModelConverter converter;
		//!< 処理主体

	public Map<String,Object> options;
		//!< 処理オプション (optional: Map<String,Object>)

    public CvConvertProgress progress;
    	//!< 進捗通知

	public CvConvertContext(IModelManager modelManager)
	{
        this.modelManager = modelManager;
		converter = null;
		options = null;
		progress = null;
	}
	
	public String subconverterKeyOfItem(CvConvertItem item)
	{
		// Outgoing items are keyed by their model's type and incoming ones by the string form of
		// their external object; anything else yields null, which the converter reports as CV0046.
		if (CvConvertType.Outgoing == item.convertType) {
			if (item.model != null) {
				return item.model.getModelType();
			}
		}
		else if (CvConvertType.Incoming == item.convertType) {
			if (item.externalRef != null) {
				return CmUtils.toString(item.externalRef);
			}
		}
		return null;
	}
	
	public void beginSubconverting(CvConvertItem item)
	{
	}
	
	public void endSubconverting(CvConvertItem item)
	{
		// 取り込み時は変換結果をStateDataへ保存する
		if (CvConvertType.Incoming == item.convertType) {
			// Each incoming item's results are saved to state data right after it converts, using
			// a cramped save context.
			ModelManagerSaveContext ctx = new ModelManagerSaveContext();
			ctx.setCramped(true);
			modelManager.ensureSavedToStateData(ctx);
		}
	}
	
	public void updateProgress()
	{
		if (progress != null) {
			progress.update();
		}
	}
	
	public void fillProgress()
	{
		if (progress != null) {
			progress.fill();
		}
	}
    //! 処理に必要なモデルマネージャを返す．
    public IModelManager getModelManager() {
        return modelManager;
    }
}
