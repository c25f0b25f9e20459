package com.zenvitec.nt;

import com.zenvitec.ctold.CtObjectListener;

/**
 * Gives access to the controller's CtObjectListener.
 */
public interface INtController {
    public CtObjectListener getObjectListener();
}
