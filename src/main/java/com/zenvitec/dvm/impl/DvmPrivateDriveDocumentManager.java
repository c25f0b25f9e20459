/*
 * Declares a subclass of DvmZenvitecCloudDocumentManager that adds no members and inherits all of
 * its behavior.
 */
package com.zenvitec.dvm.impl;

public class DvmPrivateDriveDocumentManager extends DvmZenvitecCloudDocumentManager {


}
