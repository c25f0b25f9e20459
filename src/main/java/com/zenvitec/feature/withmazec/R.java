package com.zenvitec.feature.withmazec;

public final class R {

	private R() {
	}
}
