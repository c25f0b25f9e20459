/*
 * Immutable handle to a taggable object of a document. The constructor is package-private, so
 * outside this package CtObjectReferenceFactory is the way to create one. The object key is
 * computed once from type, id and owner. Equality and hashing use only that key and the document
 * id, so a copy made with new bounds or a new thumbnail still equals the original.
 */
package com.zenvitec.ctold.object;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ctold.CtTagUtil;
import com.zenvitec.ctold.CtUtils;

/**
 * 文書内のタグ付け対象オブジェクトへの参照 (種類, ID, オーナーID, ページID, 矩形, サムネイル, 文書ID).
 * 生成と更新は CtObjectReferenceFactory が行い、インスタンスは変更されない.
 */
public final class CtObjectReference {

	/**
	 * Package-private, so code in other packages has to go through the factory.
	 */
	CtObjectReference(CtObjectType objectType, String objectId, String ownerId, String pageId,
			RectEx objectBounds, Blob thumbnail, String documentId) {
		this.objectType = objectType;
		this.objectId = objectId;
		this.ownerId = ownerId;
		this.pageId = pageId;
		this.objectBounds = objectBounds;
		this.thumbnail = thumbnail;
		this.documentId = documentId;
		// The key leaves out page, bounds, thumbnail and document, so the same object in two
		// documents has the same key.
		this.objectKey = CtTagUtil.toObjectKey(objectType, objectId, ownerId);
	}

	public CtObjectType getObjectType() {
		return objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	/**
	 * The id of the unit the object belongs to; null for a page or an object placed on the page.
	 */
	public String getOwnerId() {
		return ownerId;
	}

	public String getPageId() {
		return pageId;
	}

	/**
	 * Bounds in the page's paper coordinates; null when not stored.
	 */
	public RectEx getObjectBounds() {
		return objectBounds;
	}

	public Blob getThumbnail() {
		return thumbnail;
	}

	public String getDocumentId() {
		return documentId;
	}

	/**
	 * The key built by CtTagUtil.toObjectKey from type, id and owner.
	 */
	public String getObjectKey() {
		return objectKey;
	}

	/**
	 * Two references are equal when they name the same object of the same document; bounds and
	 * thumbnail are left out.
	 */
	@Override
	public boolean equals(Object that) {
		// Only key and document id are compared, so references to the same key in different
		// documents are unequal.
		if (that == this) {
			return true;
		}
		if (!(that instanceof CtObjectReference)) {
			return false;
		}
		CtObjectReference ref = (CtObjectReference) that;
		return CtUtils.objectEquals(objectKey, ref.objectKey) &&
				CtUtils.objectEquals(documentId, ref.documentId);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping the pair consistent for
		// hash-based collections.
		return CtUtils.objectHashCode(objectKey, documentId);
	}

	@Override
	public String toString() {
		// The document id, bounds and thumbnail are not printed, so two unequal references can
		// print the same text.
		return "CtObjectReference[" + objectType + " " + objectId + " owner=" + ownerId + " page=" + pageId + "]";
	}

	/**
	 * All fields are final and set only in the constructor, so changes go through
	 * CtObjectReferenceFactory.update, which builds a new reference.
	 */
	private final CtObjectType objectType;
	private final String objectId;
	private final String ownerId;
	private final String pageId;
	private final RectEx objectBounds;
	private final Blob thumbnail;
	private final String documentId;
	private final String objectKey;
}
