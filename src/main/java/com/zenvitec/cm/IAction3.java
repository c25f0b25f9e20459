/*
 * A callback that receives three values and returns nothing.
 */
package com.zenvitec.cm;

/**
 * An action taking three arguments.
 */
public interface IAction3<T1, T2, T3> {
	void perform(T1 arg1, T2 arg2, T3 arg3);
}
