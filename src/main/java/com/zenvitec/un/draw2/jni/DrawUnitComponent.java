/*
 * Loads the native library named after this class when the class is first initialized; calling
 * use() does nothing except trigger that loading.
 */
package com.zenvitec.un.draw2.jni;

final public class DrawUnitComponent {

    public static final String moduleName = "DrawUnitComponent";

    static {
        System.loadLibrary(DrawUnitComponent.class.getSimpleName());
    }

    private DrawUnitComponent() {
    }

    public static void use() {
    }
}
