package com.zenvitec.noteanytime.feature.recording;

public final class R {
	private R() {}
}
