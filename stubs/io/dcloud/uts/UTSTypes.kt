// Stand-in for the host runtime (no registry serves it): only what this project calls.
// Numbers follow JS: arithmetic is done in Double, and equal values are equal whatever their boxed type.
package io.dcloud.uts

open class UTSObject

annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): T = super.get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }

/** A JS Map built from [key, value] pairs; forEach visits the values. */
open class Map<K, V>() {
    private val items = LinkedHashMap<Any?, V>()

    constructor(pairs: List<List<Any?>>) : this() {
        @Suppress("UNCHECKED_CAST")
        pairs.forEach { set(it[0] as K, it[1] as V) }
    }

    private fun keyOf(key: K): Any? = if (key is Number) key.toDouble() else key

    fun get(key: K): V? = items[keyOf(key)]

    fun set(key: K, value: V): Map<K, V> {
        items[keyOf(key)] = value
        return this
    }

    fun delete(key: K): Boolean = items.keys.remove(keyOf(key))

    fun clear() = items.clear()

    fun forEach(callback: (value: V) -> Unit) = items.values.toList().forEach(callback)
}

open class Set<T> {
    private val items = LinkedHashSet<T>()

    fun has(value: T): Boolean = items.contains(value)

    fun add(value: T): Set<T> {
        items.add(value)
        return this
    }
}

/** A JS object literal as the host hands it over. */
open class UTSJSONObject(vararg entries: Pair<String, Any?>) {
    private val items = linkedMapOf(*entries)

    fun get(key: String): Any? = items[key]

    fun hasOwnProperty(key: String): Boolean = items.containsKey(key)
}

/** A JS function as the host hands it over; fnJS caches the native wrapper made for it. */
open class UTSCallback(private val fn: (args: Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    fun invoke(vararg args: Any?): Any? = fn(args)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = toDouble() + 1

/** JS Number.prototype.toString(radix): whole values print without a fraction. */
fun Number.toString(radix: Number): String {
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

/** JS parseInt: the leading digits of the radix, or NaN when there are none. */
fun parseInt(text: String, radix: Number): Number {
    val trimmed = text.trim()
    val negative = trimmed.startsWith("-")
    val body = if (negative || trimmed.startsWith("+")) trimmed.substring(1) else trimmed
    val digits = body.takeWhile { Character.digit(it, radix.toInt()) >= 0 }
    if (digits.isEmpty()) {
        return Double.NaN
    }
    val value = java.lang.Long.parseLong(digits, radix.toInt()).toDouble()
    return if (negative) -value else value
}

fun String.toLowerCase(): String = lowercase()
