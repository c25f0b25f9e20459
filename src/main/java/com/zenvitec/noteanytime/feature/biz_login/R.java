package com.zenvitec.noteanytime.feature.biz_login;

public final class R {
	private R() {}
}
