package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;

import java.util.List;

/**
 * コンテナユニットに、子ユニットの種類ごとのコマンドを追加する。
 * NtUnitController.registerUnitContainerExtender で登録する。
 */
public interface INtUnitContainerExtender {
	/**
	 * 子ユニットに対して使えるコマンド
	 * @param childUnit 選択されている子ユニット
	 * @return コマンドのリスト (無ければ null)
	 */
	public List<NtUnitCommandInfo> commandsForChildUnit(NtUnitController childUnit);

	/**
	 * コマンドを実行する
	 * @param command コマンド
	 * @param context オプション (null 可)
	 * @param container コマンドを受けたコンテナユニット
	 * @return 処理したら true
	 */
	public boolean performCommand(NtCommand command, CmContext context, NtUnitController container);
}
