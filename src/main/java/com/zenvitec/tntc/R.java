package com.zenvitec.tntc;

public final class R {
    private R() {
    }
}
