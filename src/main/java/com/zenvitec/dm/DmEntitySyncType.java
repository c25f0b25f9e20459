package com.zenvitec.dm;

/**
 * エンティティの同期種別. 同期データの syncType 列に名前で保存される.
 */
public enum DmEntitySyncType {
	/** 端末で新規作成され、まだサーバに無い */
	New,
	/** 端末で更新され、サーバへの送信待ち */
	Update,
	/** 端末で削除され、サーバからの削除待ち */
	Delete,
	/** サーバと同じ状態 */
	Synced,
}
