/*
 * Checks and converts a model tree against per-type checkers registered by model type string. Each
 * public method builds a context whose visitor asks the checker for the visited model's type, then
 * hands that context to a ModelTraverser, which calls the visitor once per model. The visitor
 * stores any non-compatible result in the context and cancels the walk on CantRead. On the
 * manager-based paths the visitors also collect the set of versions seen for each model type. That
 * map is written back to the manager only when the final result is Compatible.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelCompatibility {
	
	/**
	 * Only CantRead cancels traversal. NeedConvert is stored but the walk goes on, so a later
	 * non-compatible result replaces it.
	 */
	public enum Result {
		Compatible,
		NeedConvert,
		CantRead,
	}
	
	/**
	 * Visit context that carries the running result and an optional map from model type to the
	 * versions seen; when the map is null, addToUsedVersionInfo records nothing.
	 */
	private class ModelCompatibilityContext extends ModelVisitContext {
		ModelCompatibilityResultWrapper result;
		public ModelCompatibilityResultWrapper getResult() { return result; }
		public void setResult(ModelCompatibilityResultWrapper result) { this.result = result; }

		Map<String, Set<Integer>> outUsedVersionInfo;
		public Map<String, Set<Integer>> getOutUsedVersionInfo() { return outUsedVersionInfo; }
		public void setOutUsedVersionInfo(Map<String, Set<Integer>> outUsedVersionInfo) { this.outUsedVersionInfo = outUsedVersionInfo; }

		public ModelCompatibilityContext(IModelVisitor visitor) {
			super(visitor);
		}
	}

	/**
	 * Checkers keyed by model type; installing a second checker for the same type replaces the
	 * first.
	 */
	private Map<String, IModelCompatibilityChecker> _checkers = new HashMap<String, IModelCompatibilityChecker>();

    public void installHandler(IModelCompatibilityChecker checker, String modelType) {
        _checkers.put(modelType, checker);
    }

    
	/**
	 * Runs the plain check from the manager's root with a fresh result and version map. Only on
	 * Compatible do the collected versions replace the manager's used-version info; for example, a
	 * type T seen at versions 1 and 2 is stored as T to {1, 2}.
	 */
	public ModelCompatibilityResultWrapper checkCompatibility(IModelManager manager, ModelTraverser traverser) {
        ModelCompatibilityContext context = newCheckContext();
        context.setOutUsedVersionInfo(new HashMap<String, Set<Integer>>());
        context.result = new ModelCompatibilityResultWrapper();
        traverser.traverse(manager.getRootModel(), context);
        if(context.getResult().result == Result.Compatible) {
        	manager.setUsedVersionInfo(context.getOutUsedVersionInfo());
        }
        return context.getResult();
	}
	
	/**
	 * The detail pass runs only when the plain check returns Compatible, and it uses its own
	 * context, so only its result is returned; a failed first pass is returned as is.
	 */
	public ModelCompatibilityResultWrapper checkCompatibilityDetail(IModelManager manager, ModelTraverser traverser) {
		ModelCompatibilityResultWrapper wrapper = checkCompatibility(manager, traverser);
		if(wrapper.result == Result.Compatible) {
	        // No version map is set here; the detail visitor does not record versions anyway.
	        ModelCompatibilityContext context = newDetailCheckContext();
	        context.result = new ModelCompatibilityResultWrapper();
	        traverser.traverse(manager.getRootModel(), context);
			return context.result;
		} else {
			return wrapper;
		}
	}
	/**
	 * Works like checkCompatibility but calls each checker's convertModel, and on Compatible it
	 * also sets isSaveOnEnd on the returned wrapper.
	 */
	public ModelCompatibilityResultWrapper convert(IModelManager manager, ModelTraverser traverser) {
        ModelCompatibilityContext context = newConvertContext();
        context.result = new ModelCompatibilityResultWrapper();
        context.setOutUsedVersionInfo(new HashMap<String, Set<Integer>>());
        traverser.traverse(manager.getRootModel(), context);
        if(context.getResult().result == Result.Compatible) {
        	manager.setUsedVersionInfo(context.getOutUsedVersionInfo());
        	context.result.isSaveOnEnd = true;
        }
        return context.getResult();
	}


	/**
	 * A null or empty list counts as Compatible without visiting anything. Null entries are
	 * skipped, and one context is shared across the entries.
	 */
	public ModelCompatibilityResultWrapper checkCompatibility(List<IModel> models, ModelTraverser traverser) {
		if(models == null || models.size() == 0) {
			return new ModelCompatibilityResultWrapper(Result.Compatible);
		}

        // No version map is set on this context, so versions are not collected on this path.
        ModelCompatibilityContext context = newCheckContext();
        
        context.result = new ModelCompatibilityResultWrapper();
        int size = models.size();
        for(int i = 0; i < size; ++i) {
        	IModel model = models.get(i);
        	if(model != null) {
                traverser.traverse(model, context);
                // Stops at the first entry whose walk ended in cancellation, i.e. a CantRead.
                if(context.isCancelled()) {
                	break;
                }
        	}
        }
        
        return context.getResult();
	}


	/**
	 * The list and its entries must be non-null. One shared context is used, no versions are
	 * collected and isSaveOnEnd is not set.
	 */
	public ModelCompatibilityResultWrapper convert(List<IModel> models, ModelTraverser traverser) {
        ModelCompatibilityContext context = newConvertContext();
        context.result = new ModelCompatibilityResultWrapper();
        for (IModel model : models) {
            traverser.traverse(model, context);
            if(context.isCancelled()) {
            	break;
            }
        }
        return context.getResult();
	}
	
	

	/**
	 * Visitor for the plain check; it reads the running state from the context it is given, so one
	 * visitor serves a whole traversal.
	 */
	private ModelCompatibilityContext newCheckContext() {
        IModelVisitor visitor = new IModelVisitor(){

            @Override
            public void visit(IModel model, ModelVisitContext context) {
                ModelCompatibilityContext compatContext = (ModelCompatibilityContext)context;
                
                try {
                	String modelType = model.getModelType();
                	IModelCompatibilityChecker checker = _checkers.get(modelType);
                	if(checker != null) {
                        ModelCompatibilityResultWrapper wrapper = checker.checkCompatibilityOfModel(model);
                        // A non-compatible answer replaces the stored result, but only CantRead
                        // also cancels; NeedConvert lets the remaining models still be checked.
                        if(wrapper.result != Result.Compatible) {
                        	CmLog.warn("[checkCompatibility] not compatible. (handler returns %s on type '%s')", wrapper.toString(), modelType);
                        	compatContext.setResult(wrapper);
                        	compatContext.setCancelled(wrapper.result == Result.CantRead);
                        }
                        // A wrapper flagged isSaveOnEnd is stored even when it is Compatible,
                        // replacing whatever result was held before.
                        if(wrapper.isSaveOnEnd) {
                        	compatContext.setResult(wrapper);
                        }
                	} else {
                		// An unknown type starting with '$' is treated as unreadable and stops the
                		// walk, while other unknown types pass without a result.
                		if(modelType.charAt(0) == '$') {
                			CmLog.warn("[checkCompatibility] not compatible.(handler not installed for type '%s')", modelType);
                			compatContext.setResult(new ModelCompatibilityResultWrapper(Result.CantRead));
                			compatContext.setCancelled(true);
                		}
                	}
                }
                
                finally {
                	// Kept in finally so the version is recorded even when a checker throws, and
                	// also for the model that caused cancellation.
                	addToUsedVersionInfo(compatContext.getOutUsedVersionInfo(), model);
                }
            }};
            
        return new ModelCompatibilityContext(visitor);
	}

	/**
	 * Detail visitor: handles results like the plain check but through
	 * checkDetailCompatibilityOfModel, with no '$' rule, no isSaveOnEnd handling and no version
	 * recording.
	 */
	private ModelCompatibilityContext newDetailCheckContext() {
        IModelVisitor visitor = new IModelVisitor(){

            @Override
            public void visit(IModel model, ModelVisitContext context) {
                ModelCompatibilityContext compatContext = (ModelCompatibilityContext)context;
                
            	String modelType = model.getModelType();
            	IModelCompatibilityChecker checker = _checkers.get(modelType);
            	if(checker != null) {
            		ModelCompatibilityResultWrapper wrapper = checker.checkDetailCompatibilityOfModel(model);
            		if(wrapper.result != Result.Compatible) {
                		CmLog.warn("[checkDetailCompatibility] not compatible. (handler returns %s on type '%s')", wrapper.toString(), modelType);
                		compatContext.setResult(wrapper);
                    	compatContext.setCancelled( wrapper.result == Result.CantRead);
                    }
            	}
            }};
            
        return new ModelCompatibilityContext(visitor);
	}

	/**
	 * Convert visitor: mirrors the plain check visitor, with convertModel in place of the check
	 * call and without logging or isSaveOnEnd handling.
	 */
	private ModelCompatibilityContext newConvertContext() {
        IModelVisitor visitor = new IModelVisitor(){

            @Override
            public void visit(IModel model, ModelVisitContext context) {
                ModelCompatibilityContext compatContext = (ModelCompatibilityContext)context;
                
                try {
                	String modelType = model.getModelType();
                	IModelCompatibilityChecker checker = _checkers.get(modelType);
                	if(checker != null) {
                        ModelCompatibilityResultWrapper wrapper = checker.convertModel(model);
                        if(wrapper.result != Result.Compatible) {
                        	compatContext.setResult(wrapper);
                        	compatContext.setCancelled(wrapper.result == Result.CantRead);
                        }
                	} else {
                		if(modelType.charAt(0) == '$') {
                			compatContext.setResult(new ModelCompatibilityResultWrapper(Result.CantRead));
                			compatContext.setCancelled(true);
                		}
                	}
                }
                
                finally {
                	addToUsedVersionInfo(compatContext.getOutUsedVersionInfo(), model);
                }
            }};
            
        return new ModelCompatibilityContext(visitor);
	}
	
	
	/**
	 * Adds the model's version to the set for its type, creating the set on first use. Negative
	 * versions are skipped and the set drops repeats, so versions 2, 2, 3 for one type give {2,
	 * 3}.
	 */
	void addToUsedVersionInfo(Map<String, Set<Integer>> usedVersionInfo, IModel model) {
		if(usedVersionInfo == null) {
			return;
		}
		String modelType = model.getModelType();
		int version = model.getVersion();
		if(version < 0) {
			return;
		}
		Set<Integer> set = usedVersionInfo.get(modelType);
		if(set == null) {
			set = new HashSet<Integer>();
			usedVersionInfo.put(modelType, set);
		}
		set.add(version);
	}
			
}
