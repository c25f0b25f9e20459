/*
 * Model is one node of a model tree whose links, storage and lock belong to a ModelManager. The
 * object itself keeps only its id in the manager's table and a lazily loaded map of properties.
 * Property names that the manager treats as preloaded are read and written through the manager.
 * All other properties live in props. readyContent fills props from the manager's byte data using
 * PlainValueSerializer, setters mark the content modified, and ensureSavedToStateData serializes
 * props back. Subclasses add their own data after the property map in the same bytes through the
 * load, save, import, cleanup and unload hooks.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.Structured;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Model base class
 */
public class Model implements IModel{

    /**
     * A new model starts unloaded, with props null, so no data is read until a property is first
     * accessed.
     */
    public Model(ModelManager manager, int index) {
        this.manager = manager;
        this.index = index;
        
        contentLoaded = false;
        contentModified = false;
        props = null;
        childModelCache = null;
    }
    
    /** destruct object
     * 
     */
    public void destruct() {
        // The child cache and content are dropped while the manager is still set. Setting the
        // index to -1 marks the object destructed, and didReceiveMemoryWarning checks that value
        // to skip freeing memory.
        childModelCache = null;
        unloadContent();
        manager = null;
        this.index = -1;
    }
    
    /** content of the model was modified.
     * 
     */
    protected void rememberContentModified() {
        // The flag is set and the manager is told of the change under one lock, so the manager's
        // record of modified models matches the flag.
        manager.lock();
        try {
            contentModified = true;
            manager.rememberModelContentModified(this);
        }
        finally {
            manager.unlock();
        }
    }
    
    /** get list of property names
     * 
     * preloaded properties is included.
     * "!type" is included.
     * 
     * @return list of property names
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<String> getAllPropertyNamesCore() {
        
        // Preloaded names come first, then the keys of props. Nothing removes duplicates. The
        // caller must have run readyContent first, or the props keys will be missing.
        List<String>preloadedPropertyNames = manager.getAllPreloadedPropertyNames(index);
        Set<String>names = null;
        int propnum = 0;
        if (null != props) {
            names = props.keySet();
            propnum = names.size();
        }
        
        // The capacity is the exact sum of both name counts, so filling the list never grows it.
        List<String>list = new ArrayList<String>(preloadedPropertyNames.size() + propnum);
        list.addAll(preloadedPropertyNames);
        if (null != names) {
            list.addAll(names);    
        }
        
        return list;
    }
    /**
     * The cast is unchecked: neither the key types nor the value types are verified.
     */
    private Map<String, Object>castStringToObjectMap(Object obj) {
        @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
        Map<String, Object>m = (Map)obj;
        return m;
    }
    private Set<Object>castObjectSet(Object o) {
        @SuppressWarnings({"unused", "unchecked", "rawtypes"})
        Set<Object>s = (Set)o;
        return s;
    }
    
    /** make sure object content is ready, if it is not ready yet.
     * 
     * may called from multiple threads.
     * 
     * @return true if readied, false if already ready
     */
    protected boolean readyContent() {
        // The lock makes concurrent first accesses load only once. The second caller sees
        // contentLoaded and returns false.
        manager.lock();
        try {
            if (contentLoaded) {
                return false;
            }
            
            try {
                // A null result means no stored content. props then stays null, yet the model is
                // still marked loaded below.
                byte[] data = manager.readModelData(index);
                if (null != data) {
                    PlainValueSerializer serializer = new PlainValueSerializer(manager);
                    int offset = 0;
                    Object ret = null;
                    try {
                        // readValue advances moffset past the property map. That end offset is
                        // handed to loadAdditionalContent, so subclass data is read from the bytes
                        // that follow the map.
                        MutableInt moffset = new MutableInt(0);
                        ret = serializer.readValue(data, moffset);
                        offset = moffset.getValue();
                    }
                    catch(Exception e) {
                        CmLog.debug("properties deserialization was failed: %s", e);
                        throw new CmException("MD0018", "properties deserialization was failed", e);
                    }
                    
                    // The root value must be a Map. Any other type aborts the load through the
                    // catch below.
                    if (ret == null || false == (ret instanceof Map) ) {
                        throw new CmException("MD0019", "properties should be Map");
                    }
                    
                    props = castStringToObjectMap(ret);
                    
                    loadAdditionalContent(data, offset);
                }
                
            }
            catch(Exception e) {
                // props is set to an empty map, but contentLoaded stays false. The next
                // readyContent call therefore tries the load again and replaces this map.
                CmLog.error(e, "An error occured in loading model content.");
                props = new HashMap<String, Object>();
                if (e instanceof RuntimeException) {
                    throw (RuntimeException)e;
                }
                throw new RuntimeException(e);
            }
    
            // Reached only when loading succeeded; a failed load is rethrown above and is tried
            // again on the next access.
            contentLoaded = true;
        }
        finally {
            manager.unlock();
        }
        
        return true;
    }
    
    /** unload content of the model, if it is ready.
     * 
     * may called from multiple threads.
     * 
     */
    private void unloadContent() {
        // This does nothing when content is not loaded. It discards props whether or not it holds
        // unsaved changes, so callers save first or check contentModified.
        if (contentLoaded) {
            props = null;
            unloadAdditionalContent();
            
            contentLoaded = false;
        }
    }
    
    /** called when child model added
     * 
     * @param childModel child model
     */
    public void childModelAdded(int childModel) {
        
        // Clearing the cache makes the next getChildModels call rebuild the list from the
        // manager's sibling links.
        childModelCache = null;
        
    }
    
    /** called before child model will be removed from parent
     * 
     * @param childModel  child model will be removed
     */
    public void childModelWillBeRemoved(int childModel) {

        childModelCache = null;
    }
    
    /** imported model data from importModel()
     * 
     * @param srcModel source model
     * @param context model manager import context
     */
    @SuppressWarnings("unchecked")
    public void importModelData(Model srcModel, ModelManagerImportContext context) {

        // The destination drops its own content first. readied records whether this call loaded
        // the source's content, so that it can be unloaded again at the end and the source keeps
        // its prior memory state.
        unloadContent();
        boolean readied = srcModel.readyContent();
        
        if (null != srcModel.props) {
            Map<String, Object>m = srcModel.props;
            for(Map.Entry<String, Object> entry : m.entrySet()) {
                String key = entry.getKey();

                // The ignore list is checked for every key. A listed key is skipped entirely,
                // including the "!version" report.
                List<String> ignorePropNames = context.getIgnorePropNames();
                if (ignorePropNames != null) { // 除外指定リストに存在したら、何もせずにこのまま次へ
                    if (ignorePropNames.contains(key)) {
                        continue;
                    }
                }

                
                Object value = entry.getValue();
                
                // The value is deep-copied by importValue before it is stored, so the two models
                // share no containers.
                value = importValue(value, context);
                
                // Routing uses the destination manager's preload set. A key preloaded in the
                // source manager may therefore land in props here, or the other way round.
                if (manager.isPreloadProperty(key)) {
                    manager.setPreloadedProperty(value, key, index);
                }
                else {
                    if (props == null) {
                        props = new HashMap<String, Object>();
                    }
                    props.put(key, value);
                    // Only writes into props mark the content modified. Preloaded values are left
                    // to the manager.
                    rememberContentModified();
                }
                
                // A "!version" key, in either storage, is reported to the manager as a used
                // version.
                if (key.equals("!version")) {
                    manager.addUsedVersionInfo(this);
                }
            }
        }
        
        // The second pass covers the source's preloaded properties, which never appear in
        // srcModel.props.
        ModelManager srcManager = srcModel.manager;
        List<String> propNames = srcManager.getAllPreloadedPropertyNames(srcModel.index);
        for(String key : propNames) {
            
            List<String> ignorePropNames = context.getIgnorePropNames();
            if (ignorePropNames != null) { // ignoreListに存在したら、何もせずにこのまま次へ
                if (ignorePropNames.contains(key)) {
                    continue;
                }
            }
            
            Object value = srcManager.getPreloadedProperty(key, srcModel.index);
            value = importValue(value, context);
            
            if (manager.isPreloadProperty(key)) {
                manager.setPreloadedProperty(value, key, index);
            }
            else {
                if (props == null) {
                    props = new HashMap<String, Object>();
                }
                props.put(key, value);
                rememberContentModified();
            }
            
            if (key.equals("!version")) {
                manager.addUsedVersionInfo(this);
            }
        }
        
        importAdditionalContent(srcModel, context);
        
        // Content counts as loaded even if props stayed null, so a later readyContent will not
        // overwrite the imported values with stored data.
        contentLoaded = true;

        // The source is unloaded only if this call loaded it. A source that was already in memory
        // is left as it was.
        if (readied) {
            srcModel.unloadContent();
        }
    }
    
    /**
     * importValue copies a value recursively. Lists, maps and sets are rebuilt with imported
     * elements, and a model is imported into this manager through importModel(child, true,
     * context). A Blob is rebuilt from the same data and MIME type, a PointArray is cloned, and
     * any other value is returned unchanged. For example, [ {"a": m} ] becomes a new list holding
     * a new map whose "a" entry is the imported model of m.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object importValue(Object value, ModelManagerImportContext context ) {
        
        if (value instanceof List) {
            List l = (List)value;
            List outputList = new ArrayList();
            for(Object o : l) {
                o = importValue(o, context);
                outputList.add(o);
            }
            return outputList;
        }
        
        if (value instanceof Map) {
            Map<String,Object>m = castStringToObjectMap(value);
            Map<String, Object>outputMap = new HashMap<String, Object>();
            for(Map.Entry<String, Object> pair : m.entrySet()) {
                Object o = pair.getValue();
                o = importValue(o, context);
                outputMap.put(pair.getKey(), o);
            }
            return outputMap;
        }
        
        if (value instanceof IModel) {
            IModel childModel = (IModel)value;
            return manager.importModel(childModel, true, context);
        }
        
        if (value instanceof Blob) {
            Blob blob = (Blob)value;
            return new Blob(blob.getData(), blob.getMimeType());
        }
        
        if (value instanceof PointArray) {
            PointArray pa = (PointArray)value;
            return pa.clone();
        }
        
        if (value instanceof Set) {
            Set<Object>s = castObjectSet(value);
            Set<Object> outputSet = new HashSet();
            for(Object o: s) {
                o = importValue(o, context);
                outputSet.add(o);
            }
            return outputSet;
        }
        
        return value;
    }
    
    /** model separation
     * 
     * @param context model manager cleanup context
     */
    @SuppressWarnings("unchecked")
    public void cleanupModel(ModelManagerCleanupContext context) {
        
        // For a skippable type, pending changes are saved and the content unloaded without
        // scanning references. getModelType reads "!type" through the normal property path, so it
        // may load the content itself.
        List<String> skipModelTypes = context.getSkippableModelTypes();
        if (skipModelTypes != null && skipModelTypes.contains(getModelType())) {
            if (contentModified) {
                manager.ensureSavedToStateData(context);
            }
            unloadContent();
            return;
        }
        

        readyContent();
        
        if (null != context.getDropPropertyNames()) {
            List<String> dropPropertyNames = context.getDropPropertyNames();
            for(String key : dropPropertyNames) {
                if (key.equals("!type")) { //!typeは強制的に削除しない！！
                    continue;
                }
                // A preloaded deletion goes to the manager without setting contentModified. A
                // props removal marks the model modified only if the removed value was non-null.
                if (manager.isPreloadProperty(key)) {
                    manager.deletePreloadedProperty(key, index);
                }
                else {
                    if (props != null) {
                        if (props.remove(key) != null) {
                            rememberContentModified();
                        }
                    }
                }
            }
        }
        
        // References are gathered from both props and the preloaded properties into the context's
        // set of referenced models.
        if (props != null) {
            for(Object value : props.values()) {
                cleanupModelPropertyValue(value, context);
            }
        }
         
        List<String>propNames = manager.getAllPreloadedPropertyNames(index);
        for(String key : propNames) {
            Object value = manager.getPreloadedProperty(key, index);
            cleanupModelPropertyValue(value, context);
        }

        cleanupAdditionalContent(context);
        
        // Changes are written before unloading, because unloadContent would otherwise discard
        // them.
        if (contentModified) {
            manager.ensureSavedToStateData(context);
        }
        unloadContent();
        
    }
    /**
     * cleanupModelPropertyValue walks lists and map values and adds each model it finds to
     * context.getRefModels(). Sets and all other values add nothing.
     */
    @SuppressWarnings("unchecked")
    private void cleanupModelPropertyValue(Object value, ModelManagerCleanupContext context) {
        
        if (value instanceof List) {
            List l = (List)value;
            for(Object o : l) {
                cleanupModelPropertyValue(o, context);
            }
            return;
        }
        
        if (value instanceof Map) {
            Map<String, Object>m = castStringToObjectMap(value);
            for(Object o : m.values()) {
                cleanupModelPropertyValue(o, context);
            }
            return;
        }
        
        if (value instanceof IModel) {
            IModel m = (IModel)value;
            Set<IModel>ss = context.getRefModels();
            ss.add(m);
        }
        
    }
    
    /** system sent memory warning
     * 
     * free up memory if this object is caching some ojects. 
     */
    public void didReceiveMemoryWarning() {
        
        // An index of -1 means destruct has already run.
        if (-1 != index) { 
            freeUpMemory();
        }
        
    }
    
    /** Destroy self object and subtree models
     *
     */
    @Override
    public void destroy() {
        // destruct() clears the field, so keep the manager to unlock
        ModelManager lockedManager = manager;
        // A null manager means the model was already destroyed, so a second destroy call returns
        // at once.
        if (null == lockedManager) {
            return;
        }
        
        lockedManager.lock();
        try {
            // The model is detached from its parent before its children are destroyed.
            int parent = manager.getModelItem(index).get(ModelTableItem.parent);
            if (-1 != parent) {
                manager.removeModelFromParent(index);
            }
            
            IModel child = getFirstChild();
            while(null != child) {
                // The next sibling is read before the child is destroyed, because destroying the
                // child unlinks it from the sibling chain.
                IModel nextChild = child.getNextSibling();
                child.destroy();
                child = nextChild;
            }
            
            // Copies are kept because destruct sets the manager to null and the index to -1, and
            // both are still needed to destroy the table entry.
            ModelManager tmpManager = manager;
            int tmpIndex = index;
            
            destruct();
            
            tmpManager.destroyModel(tmpIndex);
        }
        finally {
            lockedManager.unlock();
        }
    }
    
    // IModel implementation
    @Override
    public IModel getParent() {
        manager.lock();
        try {
            // getModel reads the named link from this model's table item, and a -1 link returns
            // null.
            return getModel(ModelTableItem.parent);
        }
        finally{
            manager.unlock();
        }
    }
    
    @Override
    public IModel getFirstChild() {
        manager.lock();
        try {
            return getModel(ModelTableItem.firstChild);
        }
        finally{
            manager.unlock();
        }
    }

    @Override
    public IModel getLastChild() {
        manager.lock();
        try {
            return getModel(ModelTableItem.lastChild);
        }
        finally{
            manager.unlock();
        }
    }

    @Override
    public IModel getNextSibling() {
        manager.lock();
        try {
            return getModel(ModelTableItem.nextSibling);
        }
        finally{
            manager.unlock();
        }
    }

    
    @Override
    public IModel getPrevSibling() {
        manager.lock();
        try {
            return getModel(ModelTableItem.prevSibling);
        }
        finally{
            manager.unlock();
        }
    }

    @Override
    public List<IModel>getChildModels() {
        manager.lock();
        try {
            // The list is built by following nextSibling from the first child. The cached list
            // itself is returned to every caller until childModelAdded, childModelWillBeRemoved or
            // freeUpMemory clears it.
            if (childModelCache == null) {
                childModelCache = new ArrayList<IModel>();
                IModel child = getFirstChild();
                while (child != null) {
                    childModelCache.add(child);
                    child = child.getNextSibling();
                }
            }
            return childModelCache;
        }
        finally {
            manager.unlock();
        }
    }
    
    private void checkManager(IModel proposedChild) {
        // Managers are compared by identity, so a model from any other manager instance is
        // rejected.
        if (manager != proposedChild.getModelManager()) {
            throw new CmException("MD0020", "Passed model is in different model tree");
        }
    }
    
    @Override
    public void add(IModel child) {
        checkManager(child);
        
        // add does not lock here itself. The list overload holds the manager lock across every
        // add, so the whole batch happens under one lock.
        manager.addChildModel(child.getModelID(), index);
    }
        
    public void add(List<IModel>children) {
        manager.lock();
        try {
            for(IModel child : children){
                add(child);
            }
        }
        finally {
            manager.unlock();
        }
    }
    
    @Override
    public void insertBefore(IModel refChild, IModel child) {
        checkManager(child);
        if (null != refChild) {
            checkManager(refChild);
        }
        
        // A null refChild is passed to the manager as -1.
        int refChildID = - 1;
        if (null != refChild) {
            refChildID = refChild.getModelID();
        }
        manager.insertChildModel(child.getModelID(), index, refChildID);
    }
    
    @Override
    public void remove(IModel child) {
        
        checkManager(child);
        
        manager.lock();
        try {
            int childID = child.getModelID();
            int childParent = manager.getModelItem(childID).get(ModelTableItem.parent);
            // A model that is not a child of this one is ignored without an error.
            if (childParent != index) {
                return; 
            }

            manager.removeModelFromParent(childID);
        }
        finally {
            manager.unlock();
        }
    }
    
    @Override
    public boolean hasProperty(String name) {
        manager.lock();
        try {
            // Preloaded names are answered by the manager without loading props.
            if (manager.isPreloadProperty(name)) {
                return manager.hasPreloadedProperty(name, index);
            }
            else {
                boolean ret = false;
                readyContent();
                if (props != null) {
                    ret = props.containsKey(name);
                }
                return ret;
            }
        }
        finally {
            manager.unlock();
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object getPropertyRaw(String name) {
        Object ret = null;
        
        manager.lock();
        try {
            // Reading a preloaded property never triggers readyContent.
            if (manager.isPreloadProperty(name)) {
                ret = manager.getPreloadedProperty(name, index);
            }
            else {
                readyContent();
                if (props != null) {
                    ret = props.get(name);
                }
            }
        }
        finally {
            manager.unlock();
        }
        
        return ret;
    }
    @Override
    public Object getPropertyAsObject(String name) {
        return getPropertyRaw(name);
    }
    
    @Override
    public Number getPropertyAsNumber(String name) {
        Object value = getPropertyRaw(name);
        // Each typed getter returns null when the stored value has a different type, and no
        // conversion is tried. For example, the String "5" gives null from getPropertyAsNumber.
        if (value instanceof Number){
            return (Number)value;
        }
        return null;
    }
    
    @Override
    public String getPropertyAsString(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof String) {
            return (String)value;
        }
        return null;
    }
    
    @Override
    public List getPropertyAsList(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof java.util.List) {
            return (List)value;
        }
        return null;
    }
    
    @Override
    public Map getPropertyAsDictionary(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof java.util.Map) {
            return (Map)value;
        }
        return null;
    }
    
    @Override
    public PointArray  getPropertyAsPointArray(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof PointArray) {
            return (PointArray)value;
        }
        return null;
    }
    
    @Override
    public Blob getPropertyAsBlob(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof Blob) {
            return (Blob)value;
        }
        return null;
    }
    
    @Override
    public IModel getPropertyAsModel(String name) {
        Object value = getPropertyRaw(name);
        if (value instanceof IModel) {
            return (IModel)value;
        }
        return null;
    }
    
    @Override
    public boolean getPropertyAsBool(String name, boolean defVal) {
        boolean ret = defVal;
        Object value = getPropertyRaw(name);
        // Only a Boolean is accepted. A number such as 1 yields defVal.
        if (value instanceof Boolean) {
            Boolean bo = (Boolean)value;
            ret = bo;
        }
        return ret;
    }
    
    @Override
    public int getPropertyAsInt(String name, int defVal) {
        int ret = defVal;
        Object value = getPropertyRaw(name);
        if (value instanceof Number) {
            // intValue truncates, so 2.9 becomes 2. A long outside the int range wraps around.
            ret = ((Number)value).intValue();
        }
        return ret;
    }
    
    @Override
    public double getPropertyAsDouble(String name, double defVal) {
        double ret = defVal;
        Object value = getPropertyRaw(name);
        if (value instanceof Number) {
            ret = ((Number)value).doubleValue();
        }
        return ret;
    }

    private void setPropertyRaw(String name, Object value){
        manager.lock();
        try {
            // Content is loaded before the write. Otherwise a later save would replace the stored
            // properties with a map holding only this one value.
            readyContent();
            if (name.equals("!type")) {  // !type property must not be changed,,,
                throw new CmException("MD0021", "type property must not be changed.");
            }
            
            boolean isPreloadProperty = manager.isPreloadProperty(name);
            
            // The map is created only for non-preloaded names. Preloaded writes never touch props.
            if (isPreloadProperty == false && props == null) {
                props = new HashMap<String, Object>();
            }
            
            
            if (isPreloadProperty) {
                // A preloaded write does not set contentModified. The manager holds that value
                // itself.
                manager.setPreloadedProperty(value, name, index);
            }
            else {
                props.put(name, value);
                rememberContentModified();
            }
            
            if (name.equals("!version")) {
                manager.addUsedVersionInfo(this);
            }
        }
        finally {
            manager.unlock();
        }
    }
    
    @Override
    public void setPropertyWithObject(String name, Object value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, String value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, Number value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, List value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, Map value) {
        setPropertyRaw(name, value);
    }

    @Override
    public void	setProperty(String name, PointArray value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void	setProperty(String name, Blob value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void	setProperty(String name, IModel value) {
        setPropertyRaw(name, value);
    }

    @Override
    public void setProperty(String name, boolean value){
        // The primitive overloads autobox the value to Boolean, Integer or Double before storing
        // it in the same maps.
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, int value) {
        setPropertyRaw(name, value);
    }
    
    @Override
    public void setProperty(String name, double value) {
        setPropertyRaw(name, value);
    }
    
    
    @Override
    public void deleteProperty(String name) {
        
        // "!type" is rejected before the lock is taken and before any content is loaded.
        if(name.equals("!type")){
            throw new CmException("MD0022", "type property must not be deleted.");
        }
        
        manager.lock();
        try {
            readyContent();
            
    
            if (manager.isPreloadProperty(name)) {
                Object preloadedValue = manager.getPreloadedProperty(name, index);
                // A preloaded property is deleted only when the manager reports a non-null value
                // for it.
                if (preloadedValue != null) {
                    manager.deletePreloadedProperty(name, index);
                }
            }
            else {
                // containsKey is used so that a key mapped to null is still removed and marked
                // modified.
                if (props != null && props.containsKey(name)) {
                    props.remove(name);
                    rememberContentModified();
                }
            }
        }
        finally {
            manager.unlock();
        }
        
    }
    
    @Override
    public List<String> getAllPropertyNames() {
        manager.lock();
        try {
            // readyContent must run before getAllPropertyNamesCore, which reads props without
            // loading it.
            readyContent();
            return getAllPropertyNamesCore();
        }
        finally {
            manager.unlock();
        }
    }

    @Override
    public String getModelType() {
    	return getPropertyAsString("!type");
    }

    /**
     * Gets the number of model version.
     * @return Version number.
     */
    @Override
    public int getVersion() {
    	// A missing or non-numeric "!version" gives 0.
    	return getPropertyAsInt("!version", 0);
    }
    
    @Override
    public void setVersion(int version) {
        setProperty("!version", version);
    }

    /**
     * make sure stateData is updated
     * if the content was modified.
     * @param context context object
     */
    public void ensureSavedToStateData(ModelManagerSaveContext context) {
        // The written layout is the serialized property map, with an empty map if props is null,
        // followed by the subclass data from saveAdditionalContent. The flag is cleared only after
        // writeModelData returns, so a failed write leaves the model marked modified.
        if (contentModified) {
            ByteData data = new ByteData();
    
            PlainValueSerializer serializer = new PlainValueSerializer(manager);
            try {
                if (props == null) {
                    props = new HashMap<String, Object>();
                }
                serializer.writeValue(props, data);
            }
            catch(Exception e) {
                CmLog.debug("properties serialization was failed: %s", e);
                throw new CmException("MD0023", "properties serialization was failed", e);
            }
            
            saveAdditionalContent(data);
            
            manager.writeModelData(data, index, context);
            
            contentModified = false;
        }
    }
    
    /** Free up the model memory for memory warning
     *
     */
    public void freeUpMemory() {
        // Content is unloaded only when it holds no unsaved changes. Modified properties stay in
        // memory.
        if (null != childModelCache) {
            childModelCache = null;
        }
        if (contentModified == false) {
            unloadContent();
        }
    }

    @Override
    public void purgeMemory(boolean isSubtreeNeeded) {
        // Purging is handed entirely to the manager, with this model's id.
        manager.purgeModelMemory(index, isSubtreeNeeded);
    }
    
    @Override
    public boolean isOnMemory() {
        manager.lock();
        try {
            return contentLoaded;
        }
        finally {
            manager.unlock();
        }
    }


    
    /** get belonging model manager
     * 
     */
    public IModelManager getModelManager() {
        return manager;
    }
    
    /** get model id
     * 
     * @return model id
     */
    public int getModelID() {
        return index;
    }

    /** whether the given model is the same model as this one
     * 
     */
    @Override
    public boolean equalsToModel(IModel model) {
        
        boolean ret = false;
        
        if (model == null) {
            return false;
        }
        // Two distinct objects count as the same model when they share the manager instance and
        // the id.
        if (this.manager == model.getModelManager() && this.index == model.getModelID()) {
            ret = true;
            
        }
        
        return ret;
    }
    
    /**
     * The local index holds the linked id, while this.index is this model's own row, and -1 in the
     * link yields null.
     */
    private IModel getModel(Structured.SInt32LEMember member) {
        IModel ret = null;

        int index = manager.getModelItem(this.index).get(member);
        if (-1 != index) {
            ret = manager.getModel(index);
        }

        return ret;
    }
    
    /** load additional data of model from state data
     * 
     * order to model: called front of subclass's loadAdditionalContent() first and then properties data.
     * 
     * @param data blob data
     * @param offset offset of additional content
     */
    protected void loadAdditionalContent(byte[]data, int offset) {} // Override
    
    /**
     * This is a subclass hook called from importModelData after the properties are copied and
     * before the model is marked loaded.
     */
    protected void importAdditionalContent(Model srcModel, ModelManagerImportContext context) {} // Override
    
    /**
     * This is a subclass hook called from cleanupModel after property references are collected and
     * before the save.
     */
    protected void cleanupAdditionalContent(ModelManagerCleanupContext context) {} // Override
    
    /** write additional data to prepare writing to state data.
     * 
     * order of writing: called front of properties data and then subclass's saveAdditionalContent(),
     * 
     * @param data blob data
     */
    protected void saveAdditionalContent(ByteData data) {} // Override
    
    /** get rid of additional data.
     * 
     */
    protected void unloadAdditionalContent() {} // To be overridden
    
    
    /**
     * This is true once readyContent succeeds or an import finishes, and false again after
     * unloadContent.
     */
    private boolean contentLoaded;
    private boolean contentModified; //props が変更されたことを表す
    /**
     * props is null when the model is unloaded or has no stored content. It never holds names the
     * manager treats as preloaded.
     */
    private Map<String, Object>props; // plainvalue, model,,,
    /**
     * childModelCache is null until getChildModels builds the list, and it is reset on child
     * changes and on memory warnings.
     */
    private List<IModel>childModelCache;
    /**
     * index is this model's row in the manager's table, and it is -1 after destruct.
     */
    private int index;
    
    /**
     * manager supplies the lock, the tree links and the storage. It is null after destruct.
     */
    private ModelManager manager;
        
    
}
