/*
 * Defines the reserved property names and tests whether a name is one of them.
 */
package com.zenvitec.df.model;

/** Names of the system properties of a model.
 */
public class ModelProperty {
    /** model type */
    public static final String TYPE = "!type";
    /** model data version */
    public static final String VERSION = "!version";
    /** do not pass inner events to the parent */
    public static final String STOP_PROPERGATION = "!stopPropergation";

    /** whether name is a preloaded property (kept in the model manager's tables, not in the model data)
     * 
     * @param name property name
     * @return true for a preloaded property
     */
    public static boolean isPreloadProperty(String name) {
        // Matching is exact, so any other name starting with "!" is not preloaded. A null name
        // returns false because equals is called on the constants.
        return TYPE.equals(name) || VERSION.equals(name) || STOP_PROPERGATION.equals(name);
    }
}
