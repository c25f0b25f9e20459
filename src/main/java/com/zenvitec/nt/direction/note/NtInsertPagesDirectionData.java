/*
 * Records page insertions on an IModel direction as one flat list of alternating reference page id
 * and page-model list, mirrored into the model's "il" property. The constructor takes a working
 * copy of any existing list, and insertPageModels appends a pair and then writes the whole list
 * back. hidePrivateLayers and restoreHiddenPrivateLayers pull every "system:private" layer out of
 * the inserted pages and later put each one back in its old position.
 * resolvePageModelCompatibility runs each page-model list through the compatibility check and
 * conversion, stopping at the first failure.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.nt.NtFactoryMaps;

import java.util.ArrayList;
import java.util.List;

public class NtInsertPagesDirectionData extends NsDirectionData {
	public static NtInsertPagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager){
		// Unlike the map-based directions, this one is a real model from the manager, with its
		// version set on the model.
		IModel direction = modelManager.newModel(MMJNT_MODELTYPE_INSERTPAGESDIRECTION);
		direction.setVersion(MMJNT_MODELPROPVALUE_INSERTPAGESDIRECTION_VERSION_LATEST);
		return new NtInsertPagesDirectionData(direction);
	}

	public NtInsertPagesDirectionData(IModel model)
	{
		super(model);
		// get a copy so we don't modify the model's list needlessly
		if(null!=model){
			// Copying leaves the model's own list untouched until insertPageModels writes the
			// working list back; a null model or a missing property starts the list empty.
			List list = model.getPropertyAsList(MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST);
			if(null!=list){
				m_pageInsertionList = new ArrayList<Object>(list);
			}
		}
		if(null==m_pageInsertionList){
			m_pageInsertionList = new ArrayList<Object>();
		}
		// Null means no layers are currently hidden.
		m_hiddenPrivateLayerList = null;
	}
	
	public void destroy(){
		// After destroy, any call that touches the insertion list throws NullPointerException.
		m_pageInsertionList = null;
		m_hiddenPrivateLayerList = null;
		super.destroy();
	}
	
	public void insertPageModels(List pageModels, String refPageID){
		// copy list to avoid modifying out-from-under the list
		m_pageInsertionList.add(refPageID);
		m_pageInsertionList.add(new ArrayList(pageModels));
		// Puts the whole working list back each time; if the direction is not an IModel,
		// getDirection returns null and this throws.
		this.getDirection().setProperty(MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST, m_pageInsertionList);
	}
	
	/** removes private layers from the page models, remembering them for restoreHiddenPrivateLayers */
	public void hidePrivateLayers(){
		if(null!=m_hiddenPrivateLayerList){
			// A second hide first puts back the layers from the earlier hide, so none are lost or
			// recorded twice.
			this.restoreHiddenPrivateLayers();
		}
		m_hiddenPrivateLayerList = new ArrayList<IModel>();
		int count = this.insertionCount();
		for(int ii=0; ii<count; ++ii){
			List<IModel> pageModels = this.pageModelsAtIndex(ii);
			for(IModel pageModel : pageModels){
				// Walks children from last to first and fetches the previous sibling before any
				// removal, because removing the layer would break that link.
				IModel layerModel = pageModel.getLastChild();
				while(null!=layerModel){
					IModel nextLayerModel = layerModel.getPrevSibling();
					if("$layer".equals(layerModel.getModelType())
							&& "system:private".equals(layerModel.getPropertyAsString("layerType"))){
						// save for later undo
						m_hiddenPrivateLayerList.add(pageModel);
						m_hiddenPrivateLayerList.add(nextLayerModel);
						m_hiddenPrivateLayerList.add(layerModel);
						pageModel.remove(layerModel);
					}
					layerModel = nextLayerModel;
				}
			}
		}
	}
	
	/** puts back the layers removed by hidePrivateLayers */
	public void restoreHiddenPrivateLayers(){
		if(null==m_hiddenPrivateLayerList){
			// nothing to do
			return;
		}
		// Replays the triples newest first, so each recorded predecessor is already back when its
		// follower is reinserted: hiding [A, P1, P2] records (P1 before P2) then (A before P1),
		// and restoring puts P1 back after A before P2 goes back after P1.
		for(int ii=m_hiddenPrivateLayerList.size()/3-1; 0<=ii; --ii){
			IModel pageModel = m_hiddenPrivateLayerList.get(3*ii+0);
			IModel nextLayerModel = m_hiddenPrivateLayerList.get(3*ii+1);
			IModel layerModel = m_hiddenPrivateLayerList.get(3*ii+2);
			if(null==nextLayerModel){
				// A null predecessor means the layer was the first child, so it goes back in front
				// of the current first child.
				nextLayerModel = pageModel.getFirstChild();
			} else {
				nextLayerModel = nextLayerModel.getNextSibling();
			}
			pageModel.insertBefore(nextLayerModel, layerModel);
		}
		// Clearing the record makes a repeated restore a no-op.
		m_hiddenPrivateLayerList = null;
	}
	
	// base class overrides
	public IModel getDirection(){
		// Yields null whenever the wrapped direction is not an IModel.
		IModel model = null;
		if(null!=m_direction && m_direction instanceof IModel){
			model = (IModel)m_direction;
		}
		return model;
	}
	
	public static boolean isTargetDirection(Object direction){
		return NsDirectionData.isModelDirection(direction, MMJNT_MODELTYPE_INSERTPAGESDIRECTION);
	}
	
	public List<IModel> pageModelsAtIndex(int index){
		// Odd slots hold page-model lists; an index at or beyond insertionCount throws
		// IndexOutOfBoundsException.
		return (List<IModel>)m_pageInsertionList.get(2*index+1);
	}

	public int insertionCount(){
		// Integer division counts whole pairs only.
		return m_pageInsertionList.size() / 2;
	}
	
	public String refPageIDAtIndex(int index){
		return (String)m_pageInsertionList.get(2*index);
	}
	
	/** ensure page models are compatible,
	 * 	converting if necessary
	 */
	public boolean resolvePageModelCompatibility(){
		ModelCompatibility compat = NtFactoryMaps.createModelCompatibility();
		ModelTraverser traverser = NtFactoryMaps.createModelCompatibilityTraverser();
		int pageCount = insertionCount();
		for(int ii=0; ii<pageCount; ++ii){
			List<IModel> pageModels = pageModelsAtIndex(ii);
			ModelCompatibilityResultWrapper wrapper = compat.checkCompatibility(pageModels, traverser);
			// NeedConvert passes only if the conversion reports Compatible, CantRead fails at
			// once, and any other result lets the loop continue.
			if (wrapper.result == ModelCompatibility.Result.NeedConvert) {
				if(compat.convert(pageModels, traverser).result != ModelCompatibility.Result.Compatible){
					return false;
				}
			} else if (wrapper.result == ModelCompatibility.Result.CantRead) {
				return false;
			}
		}
		return true;
	}
	
	private static final String MMJNT_MODELTYPE_INSERTPAGESDIRECTION="insertpagesdirection";
	private static final String MMJNT_MODELPROP_INSERTPAGESDIRECTION_INSERTION_LIST="il";
	private static final int MMJNT_MODELPROPVALUE_INSERTPAGESDIRECTION_VERSION_LATEST = 1;
	
	private static final String MMJNT_MODELPROP_INSERTPAGESDIRECTION_PAGE_ID="pid";	
	
	/**
	 * Working copy of the insertion pairs; the model property is replaced with it on each
	 * insertion.
	 */
	private List<Object> m_pageInsertionList = null;
	private List<IModel> m_hiddenPrivateLayerList; // for undo
}
