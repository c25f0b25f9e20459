package com.zenvitec.un.draw.jni;

public final class R {

    private R() {
        // voluntarily empty.
    }
}
