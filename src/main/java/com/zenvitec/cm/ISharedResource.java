/*
 * Manual reference counting: each addRef must be matched by exactly one release.
 */
package com.zenvitec.cm;

/**
 * A reference-counted resource; the creator holds the first reference.
 */
public interface ISharedResource {
	void addRef();
	void release();
}
