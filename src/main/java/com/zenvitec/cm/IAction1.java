/*
 * A callback that receives one value and returns nothing.
 */
package com.zenvitec.cm;

/**
 * An action taking one argument.
 */
public interface IAction1<T1> {
	void perform(T1 arg1);
}
