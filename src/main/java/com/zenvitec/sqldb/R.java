package com.zenvitec.sqldb;

public final class R {
private R() {}
}
