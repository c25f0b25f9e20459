/*
 * Lets controllers reach their host: adding the root controller's view, getting the Android
 * context and getting the viewport.
 */
package com.zenvitec.df.controller;

import android.content.Context;

import com.zenvitec.df.sprite.Viewport;

/**
 * ドキュメントを表示するビューの持ち主。
 */
public interface IOwnerView
{
	/** ルートコントローラーのビューを表示に加える。 */
	public void addMainView(DfNoteController rootController);

	public Context getAndroidContext();

	/** 表示に使うビューポート */
	public Viewport getViewport();
}
