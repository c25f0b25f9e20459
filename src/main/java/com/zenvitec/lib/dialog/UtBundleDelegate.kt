/*
 * Stores fragment property values in a Bundle fetched afresh from source on each access, keyed by
 * the property's name. Each typed delegate reads with a default for a missing key and writes the
 * value back; the factory functions and stringNullable choose the delegate and its default. The
 * companion puts or reads a value of any Bundle-supported type under an arbitrary key.
 */
package com.zenvitec.lib.dialog

import android.os.Bundle
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that keep a fragment's values in its arguments bundle, under the property
 * name, so they survive re-creation of the fragment. Use as
 * `var title: String? by bundle.stringNullable` (or `bundle.stringNullable()`).
 */
class UtBundleDelegate(private val source: () -> Bundle) {
    /**
     * source is called on every read and write, so replacing the fragment's arguments bundle takes
     * effect at once.
     */
    val bundle: Bundle
        get() = source()

    inner class StringNullableDelegate : ReadWriteProperty<Any, String?> {
        // The key is the property name, so renaming a property loses what was stored under the old
        // name, and two properties with the same name on one bundle share a value.
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = bundle.getString(property.name)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            bundle.putString(property.name, value)
        }

        // Returning itself lets both by bundle.stringNullable and by bundle.stringNullable() work.
        operator fun invoke(): StringNullableDelegate = this
    }

    inner class StringDelegate(private val def: String) : ReadWriteProperty<Any, String> {
        /**
         * A missing key, or a stored null, reads as def.
         */
        override fun getValue(thisRef: Any, property: KProperty<*>): String = bundle.getString(property.name) ?: def
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
            bundle.putString(property.name, value)
        }
    }

    inner class StringArrayDelegate : ReadWriteProperty<Any, Array<String>> {
        /**
         * A missing key reads as a new empty array.
         */
        override fun getValue(thisRef: Any, property: KProperty<*>): Array<String> = bundle.getStringArray(property.name) ?: arrayOf()
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Array<String>) {
            bundle.putStringArray(property.name, value)
        }
    }

    inner class BooleanDelegate(private val def: Boolean) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = bundle.getBoolean(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            bundle.putBoolean(property.name, value)
        }
    }

    inner class IntDelegate(private val def: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Int = bundle.getInt(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            bundle.putInt(property.name, value)
        }
    }

    inner class LongDelegate(private val def: Long) : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long = bundle.getLong(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
            bundle.putLong(property.name, value)
        }
    }

    /**
     * Enum stored by its name; a missing or unknown name reads as def.
     */
    inner class EnumDelegate<E : Enum<E>>(private val def: E, private val parse: (String) -> E?) : ReadWriteProperty<Any, E> {
        override fun getValue(thisRef: Any, property: KProperty<*>): E {
            // For example, a stored name that is no longer among the constants makes parse return
            // null, and def is returned.
            val name = bundle.getString(property.name) ?: return def
            return parse(name) ?: def
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: E) {
            // Only the constant's name is stored, so renaming a constant turns earlier stored
            // values into def.
            bundle.putString(property.name, value.name)
        }
    }

    val stringNullable: StringNullableDelegate
        get() = StringNullableDelegate()

    fun string(def: String = ""): ReadWriteProperty<Any, String> = StringDelegate(def)
    fun stringArray(): ReadWriteProperty<Any, Array<String>> = StringArrayDelegate()
    fun booleanFalse(): ReadWriteProperty<Any, Boolean> = BooleanDelegate(false)
    fun booleanTrue(): ReadWriteProperty<Any, Boolean> = BooleanDelegate(true)
    fun boolean(def: Boolean): ReadWriteProperty<Any, Boolean> = BooleanDelegate(def)
    fun intZero(): ReadWriteProperty<Any, Int> = IntDelegate(0)
    fun intNonnull(def: Int): ReadWriteProperty<Any, Int> = IntDelegate(def)
    fun longNonnull(def: Long): ReadWriteProperty<Any, Long> = LongDelegate(def)

    inline fun <reified E : Enum<E>> enum(def: E): ReadWriteProperty<Any, E> {
        // The parser matches constant names exactly and case-sensitively, giving null when none
        // matches.
        return EnumDelegate(def) { name -> enumValues<E>().firstOrNull { it.name == name } }
    }

    companion object {
        /**
         * Puts a value of any type a Bundle can hold; other types are not stored.
         */
        @JvmStatic
        fun putAny(bundle: Bundle, key: String, value: Any?) {
            // Order matters: Bundle is tested before Parcelable because a Bundle is also
            // Parcelable, and Parcelable before Serializable; a value of any unlisted type leaves
            // the bundle unchanged.
            when (value) {
                // null removes the key instead of storing a null, so a typed delegate then reads
                // its default.
                null -> bundle.remove(key)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is android.os.Parcelable -> bundle.putParcelable(key, value)
                is java.io.Serializable -> bundle.putSerializable(key, value)
            }
        }

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getAny(bundle: Bundle?, key: String): Any? = bundle?.get(key)
    }
}
