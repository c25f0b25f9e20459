/*
 * A one-method callback that takes one typed value and returns nothing.
 */
package com.zenvitec.cm;

/**
 * Handler registered with a {@link CmEventListener}; called with the fired parameter.
 */
public interface ICmEventHandler<T> {
	void invoke(T param);
}
