// Stand-in for the Firebase Realtime Database SDK: a copy of the value at one path.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    fun exists() = value != null && value != emptyMap<String, Any?>()

    fun child(path: String) = splitPath(path).let { DataSnapshot(it.lastOrNull(), valueAt(value, it)) }

    fun <T> getValue(type: Class<T>): T? = type.cast(value)
}
