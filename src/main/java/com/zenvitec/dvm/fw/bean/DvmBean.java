/*
 * Empty base class that the document, drive, folder and tag beans extend.
 */
package com.zenvitec.dvm.fw.bean;

public class DvmBean
{
}
