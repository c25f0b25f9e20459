/*
 * Named events use the String constructor; the no-argument form stores a null name and delegates
 * to it.
 */
package com.zenvitec.df.controller;

/**
 * DfController.broadcastEventToDescendent() で配られるイベント。
 * イベントの種類はサブクラスで表すか、イベント名で表す。
 */
public class BroadcastContext
{
	private String _name;

	public BroadcastContext()
	{
		this(null);
	}

	/**
	 * @param name イベント名
	 */
	public BroadcastContext(String name)
	{
		_name = name;
	}

	/** イベント名（サブクラスで表す場合は null） */
	public String getName()
	{
		return _name;
	}
}
