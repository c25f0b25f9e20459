package com.zenvitec.dm.impl.sync.library.common.indexxml;

import com.zenvitec.dm.impl.sync.common.DmNotEditContentsUploadIntentService;

/**
 * ライブラリのインデックスXMLのうち、クライアントで編集されていないものを扱う IntentService の基底.
 * サーバから消えたものはクライアントからも消し、リカバリ時は新規としてアップロードする.
 * 処理は DmNotEditContentsUploadIntentService のまま、通知とプロキシを種別ごとのサブクラスが決める.
 */
public abstract class DmNotEditLibraryIndexXMLUploadIntentService extends DmNotEditContentsUploadIntentService
{
}
