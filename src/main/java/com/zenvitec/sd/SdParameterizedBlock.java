/*
 * Gives an SdBlock one argument slot held in a single field; it starts as null with the
 * no-argument constructor, and setArgument can replace it at any time.
 */
package com.zenvitec.sd;

/**
 * A block that carries one argument, set by the creator or by whoever runs it.
 * @param <V> result type of {@link #call()}
 * @param <A> argument type
 */
public abstract class SdParameterizedBlock<V, A> extends SdBlock<V> {
	private A m_argument;

	public SdParameterizedBlock() {
		this(null);
	}

	public SdParameterizedBlock(A argument) {
		m_argument = argument;
	}

	public A getArgument() {
		return m_argument;
	}

	public void setArgument(A argument) {
		m_argument = argument;
	}
}
