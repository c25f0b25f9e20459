/*
 * Describes a tree of WebDAV resources, where each item links to its parent and its children and
 * holds live and dead property maps. Searches walk the subtree depth-first, starting from the item
 * itself. The by-name lookups check only direct children and return the first match.
 */
package com.zenvitec.network

/**
 * WebDAVリソースアイテム
 */
interface NwWebDAVItem {

    /**
     * 親 Item
     *
     * 自身がルートリソースの場合はnull
     */
    val parent: NwWebDAVItem?

    /** 自身の href */
    val href: String

    /** 表示名 */
    val displayName: String

    /** URI として使える名称 */
    val uriName: String

    /** 有効なリソースを示す */
    val isValid: Boolean

    /** コレクションを示す */
    val isCollection: Boolean

    /** ライブプロパティ */
    val liveProperties: Map<String, String>

    /** デッドプロパティ */
    val deadProperties: Map<String, String>

    /** 自身がルートを示す */
    val isRoot: Boolean
        get() = parent == null

    /** 子を持っている場合は true */
    val hasChildren: Boolean
        get() = children.isNotEmpty()

    /** ライブプロパティを持っている場合は true */
    val hasLiveProperty: Boolean
        get() = liveProperties.isNotEmpty()

    /** デッドプロパティを持っている場合は true */
    val hasDeadProperty: Boolean
        get() = deadProperties.isNotEmpty()

    /** 子 */
    val children: List<NwWebDAVItem>

    /**
     * 自身と全ての子孫のうち predicate の条件に適合するものを全て探索して返す
     */
    fun findChildren(predicate: (NwWebDAVItem) -> Boolean): List<NwWebDAVItem> =
        buildList {
            // this@NwWebDAVItem is the starting item and this is the list builder, which the
            // recursive helper appends to.
            findChildren(this@NwWebDAVItem, this, predicate)
        }

    /**
     * 自身と全ての子孫を列挙して返す
     */
    fun listChildren(): List<NwWebDAVItem> = findChildren { true }

    /**
     * Searches only direct children and returns the first match, or null when no child matches.
     */
    fun findChildByDisplayName(displayName: String): NwWebDAVItem? =
        children.firstOrNull { it.displayName == displayName }

    fun findChildByUriName(uriName: String): NwWebDAVItem? =
        children.firstOrNull { it.uriName == uriName }

    /**
     * Pre-order walk: the item is tested before its descendants, and a failed predicate does not
     * skip the children. For a root with children A (which has A1) and B, an always-true predicate
     * yields [root, A, A1, B].
     */
    private fun findChildren(base: NwWebDAVItem, found: MutableList<NwWebDAVItem>, predicate: (NwWebDAVItem) -> Boolean) {
        if (predicate(base)) {
            found.add(base)
        }
        for (child in base.children) {
            findChildren(child, found, predicate)
        }
    }
}
