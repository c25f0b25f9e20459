package com.zenvitec.un.draw2.module;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

/**
 * Owns no managers itself: every manager lives on the shared context, so code holding the context
 * sees the same instances this module builds and destroys.
 */
public class DrModule {
	
private DrModuleContext m_context;
	
//////////////////////////////////////////////////////////////////////////////
//	Creators/Destructors
//////////////////////////////////////////////////////////////////////////////
	
/**
 * Creates a new module.
 * @param context The context for the module.
 */
public DrModule(DrModuleContext context) {
	// initialize
	super();
	
	// save the context
	m_context = context;

    // if interval manager not specified than create a new one
    if (m_context.intervalManager() == null) {
    	m_context.setIntervalManager(new DrInIntervalManager());
    }
    
    // check mesh manager
    if (m_context.meshManager() != null) {
    } else {
    	m_context.setMeshManager(new DrMsMeshManager(null));
    }

    // early return if the initialization is cancelled
    if(m_context.cancelInitialization()) {
    	// Interval and mesh managers are always set before the first cancellation check, so even a
    	// cancelled module has both and destroy() can release them.
    	return;
    }

    // if style manager not specified (NOT RESTORING)
    if (m_context.styleManager() == null) {

    	// get the model of style manager
    	IModel modelOfStyleManager = null;
    	// With no context model the style manager is built on a null model and nothing is stored
    	// under "SM".
    	if (m_context.model() != null) {
    		// check if style manager exists
    		modelOfStyleManager = DrAcModel.modelPropertyForName(
    				"SM", m_context.model());
    		// if not create a new one and set it to model
    		if (modelOfStyleManager == null) {
    			modelOfStyleManager = DrStStyleManager.newEmptyStyleManagerModelWithFamily(m_context.model());
    			// Storing the new model under "SM" lets a later module on the same model find and
    			// reuse it instead of creating another.
    			DrAcModel.setModelPropertyForName("SM", modelOfStyleManager, m_context.model());
    		}
    	}

    	// create new
    	m_context.setStyleManager(
    			new DrStStyleManager(modelOfStyleManager, m_context.idPrefix()));
    	// Outside collaboration, unreferenced style items are removed on create; while
    	// collaborating the flag is left as the style manager sets it.
    	if (!m_context.isCollaborating()) {
        	// Remove unreferenced items on create
        	m_context.styleManager().setCleanAlways(true);
    	}
    }
    
    // early return if the initialization is cancelled
    if(m_context.cancelInitialization()) {
    	return;
    }

    // if element manager not specified (NOT RESTORING)
    if (m_context.elementManager() == null) {

    	// get the model of element manager
    	IModel modelOfElementManager = null;
    	if (m_context.model() != null) {
    		// check if element manager exists
    		modelOfElementManager = DrAcModel.modelPropertyForName(
    				"EM", m_context.model());
    		// if not create a new one and set it to model
    		if (modelOfElementManager == null) {
    			modelOfElementManager = DrElementManager.newEmptyElementManagerModelWithFamily(m_context.model());
    			DrAcModel.setModelPropertyForName("EM", modelOfElementManager, m_context.model());
    		}
    	}
    	
    	// create new
    	m_context.setElementManager(
    			new DrElementManager(modelOfElementManager, m_context, m_context.idPrefix()));
    }
    
    // early return if the initialization is cancelled
    if(m_context.cancelInitialization()) {
    	// Cleaning needs both managers, so it stays after element manager setup; a style manager
    	// passed in while restoring is cleaned here too.
    	return;
    }
    
    // remove unreferenced items
    m_context.styleManager().clean();

    // if group manager not specified (NOT RESTORING)
    if (m_context.groupManager() == null) {

    	// get the model of group manager
    	IModel modelOfGroupManager = null;
    	if (m_context.model() != null) {
    		// check if group manager exists
    		modelOfGroupManager = DrAcModel.modelPropertyForName(
    				"GM", m_context.model());
    		// if not create a new one and set it to model
    		if (modelOfGroupManager == null) {
    			modelOfGroupManager = DrGrGroupManager.newEmptyGroupManagerModelWithFamily(m_context.model());
    			DrAcModel.setModelPropertyForName("GM", modelOfGroupManager, m_context.model());
    		}
    	}
    	
    	// create new
    	m_context.setGroupManager(
    			new DrGrGroupManager(modelOfGroupManager, m_context.idPrefix()));
    }

    // early return if the initialization is cancelled
    if(m_context.cancelInitialization()) {
    	return;
    }

    // if command manager not specified (NOT RESTORING)
    if (m_context.commandManager() == null) {
    	// Command and selection managers take the whole context, so they are built last, after the
    	// other managers it holds are set.
    	m_context.setCommandManager(
    			new DrCommandManager(m_context));
    }    
    			
    // if selection manager not specified (NOT RESTORING)
    if (m_context.selectionManager() == null) {
    	m_context.setSelectionManager(
    			new DrSelectionManager(m_context, m_context.idPrefix()));    				
    }
	
}


/** Destroys the module. */
public void destroy() {
	// destroy managers in turn
	if (m_context.commandManager() != null) {
    	// Managers are torn down in this order and each slot is cleared after destroy, so a second
    	// call to destroy() finds nothing left to destroy.
    	m_context.commandManager().destroy();    	
    	m_context.setCommandManager(null);
	}
	if (m_context.selectionManager() != null) {
		m_context.selectionManager().destroy();
		m_context.setSelectionManager(null);		
	}
	if (m_context.elementManager() != null) {
		m_context.elementManager().destroy();
		m_context.setElementManager(null);		
	}

	if (m_context.meshManager() != null) {
		m_context.meshManager().destroy();
		m_context.setMeshManager(null);		
	}
	if (m_context.groupManager() != null) {
		m_context.groupManager().destroy();
		m_context.setGroupManager(null);
	}
	if (m_context.styleManager() != null) {
				m_context.styleManager().destroy();
				m_context.setStyleManager(null);		
	}
	if (m_context.intervalManager() != null) {
		m_context.intervalManager().destroy();
		m_context.setIntervalManager(null);		
	}
	
	// set all properties to nil
    m_context = null;
}


//////////////////////////////////////////////////////////////////////////////
//	File Interfaces
//////////////////////////////////////////////////////////////////////////////

public static final String	MODEL_TYPE =		"M";				// type string


/**
 * Create a new module model with the given element manager, style manager and group manager models.
 * @param elementManagerModel Element manager model.
 * @param styleManagerModel Style manager model.
 * @param groupManagerModel Group manager model.
 * @param family Family of the model.
 * @return New module model or null if an error occurs.
 */
public static IModel newModuleModelWithElementManagerModel(
		IModel elementManagerModel,
		IModel styleManagerModel,
		IModel groupManagerModel,
		IModel family)
{
	// create an empty module model
	IModel creator = newEmptyModuleModelWithFamily(family);
	if (creator == null) {
		// Failure to build the empty module model is logged and passed on as null; no manager
		// models are attached.
		DrUtLogger.error(0, null);
		return null;
	}

	// set elementManager model to creator
	if (elementManagerModel != null && DrAcModel.checkModel(elementManagerModel)) {	
		// A manager model that is null or fails checkModel is skipped silently, so the result may
		// lack "EM", "SM" or "GM" entries.
		DrAcModel.setModelPropertyForName("EM", elementManagerModel, creator);
	}

	// set styleManager model to creator
	if (styleManagerModel != null && DrAcModel.checkModel(styleManagerModel)) {
		DrAcModel.setModelPropertyForName("SM", styleManagerModel, creator);
	}

	// set groupManager model to creator
	if (groupManagerModel != null && DrAcModel.checkModel(groupManagerModel)) {
		DrAcModel.setModelPropertyForName("GM", groupManagerModel, creator);
	}

    // return creator
    return creator;
}
/**
 * Returns null, after logging, when a model of MODEL_TYPE cannot be made for the family.
 */
public  static IModel newEmptyModuleModelWithFamily(IModel family) {
	IModel model = DrAcModel.newModelWithType(MODEL_TYPE, family);
	if(model == null){
		DrUtLogger.error(0,null);
	}
	return model;
}



}
