package com.zenvitec.sd;

import java.util.concurrent.Callable;

/**
 * A unit of work handed to a managed object context or used as a completion callback.
 * @param <V> result type of {@link #call()}
 */
public abstract class SdBlock<V> implements Callable<V> {
}
