/*
 * Keeps a product name and version, both empty strings until set, and a lazily created shared
 * instance that any code can fetch and fill in.
 */
package com.zenvitec.df.model;

/** Product name and version written as the creator info of saved model files.
 */
public class ModelModuleInfo {
    private static ModelModuleInfo defaultInfo = null;

    private String productName;
    private String productVersion;

    public ModelModuleInfo() {
        productName = "";
        productVersion = "";
    }

    /** the shared instance, set up at application start */
    public static synchronized ModelModuleInfo getDefaultModelModuleInfo() {
        // The method is synchronized, so concurrent first calls still create only one shared
        // instance. The setters are not synchronized.
        if (defaultInfo == null) {
            defaultInfo = new ModelModuleInfo();
        }
        return defaultInfo;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }
}
