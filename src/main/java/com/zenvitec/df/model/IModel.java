/*
 * Declares a node of a model tree. It covers identity within its manager, navigation and editing
 * of the tree, typed property access, version handling and memory control. A caller can walk the
 * children either through getChildModels() or by first-child and next-sibling steps. Properties
 * are read through typed getters and written through overloads that are chosen by the static type
 * of the value.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.PointArray;

import java.util.List;
import java.util.Map;

/** A node of the model tree: a set of named properties plus parent, child and sibling links.
 * 
 * Models are created and owned by an {@link IModelManager}.
 */
public interface IModel {

    /** get belonging model manager */
    IModelManager getModelManager();

    /** get model id, unique within the model manager */
    int getModelID();

    /** whether the given model is the same model as this one */
    boolean equalsToModel(IModel model);

    /** Destroy self object and subtree models */
    void destroy();

    // tree
    IModel getParent();
    IModel getFirstChild();
    IModel getLastChild();
    IModel getNextSibling();
    IModel getPrevSibling();
    List<IModel> getChildModels();

    /** add child as the last child of this model */
    void add(IModel child);
    /** add children as the last children of this model */
    void add(List<IModel> children);
    /** insert child before refChild, or at the end when refChild is null */
    void insertBefore(IModel refChild, IModel child);
    /** remove child from this model (the child is not destroyed) */
    void remove(IModel child);

    // properties
    boolean hasProperty(String name);
    Object getPropertyAsObject(String name);
    Number getPropertyAsNumber(String name);
    String getPropertyAsString(String name);
    @SuppressWarnings("rawtypes")
    List getPropertyAsList(String name);
    @SuppressWarnings("rawtypes")
    Map getPropertyAsDictionary(String name);
    PointArray getPropertyAsPointArray(String name);
    Blob getPropertyAsBlob(String name);
    IModel getPropertyAsModel(String name);
    /**
     * These three getters take a default value because a primitive return type cannot use null to
     * signal a missing property.
     */
    boolean getPropertyAsBool(String name, boolean defVal);
    int getPropertyAsInt(String name, int defVal);
    double getPropertyAsDouble(String name, double defVal);

    /**
     * setPropertyWithObject accepts any value. The setProperty overloads below are picked at
     * compile time by the argument's declared type, and none of them takes Object, so a value
     * typed as Object must go through this method.
     */
    void setPropertyWithObject(String name, Object value);
    void setProperty(String name, String value);
    void setProperty(String name, Number value);
    @SuppressWarnings("rawtypes")
    void setProperty(String name, List value);
    @SuppressWarnings("rawtypes")
    void setProperty(String name, Map value);
    void setProperty(String name, PointArray value);
    void setProperty(String name, Blob value);
    void setProperty(String name, IModel value);
    /**
     * These overloads take primitives. An Integer argument binds to the Number overload rather
     * than the int one, because Java prefers a match that needs no unboxing.
     */
    void setProperty(String name, boolean value);
    void setProperty(String name, int value);
    void setProperty(String name, double value);

    void deleteProperty(String name);
    List<String> getAllPropertyNames();

    /** value of the "!type" property */
    String getModelType();
    /** value of the "!version" property, 0 when not set */
    int getVersion();
    void setVersion(int version);

    // memory
    /** free the memory of this model, and of its subtree when isSubtreeNeeded */
    void purgeMemory(boolean isSubtreeNeeded);
    /** whether the content of this model is loaded */
    boolean isOnMemory();
}
