// Stand-in for the MMKV key-value store (com.tencent:mmkv), whose native library only loads on an
// Android device. Only the members MMKVManager calls; each store keeps its typed values in a
// properties file named after its id under <files dir>/mmkv, so they outlast a restart.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /**
     * Every write rewrites the whole properties file at once, unlike MMKV, which appends to a
     * memory-mapped file.
     */
    private fun put(key: String, type: Char, value: Any): Boolean = synchronized(values) {
        values.setProperty(key, "$type$value")
        file.outputStream().use { values.store(it, null) }
        true
    }

    /**
     * A key written as another type reads as absent here, unlike MMKV, which stores no type and
     * decodes the bytes as asked.
     */
    private fun get(key: String, type: Char): String? =
        values.getProperty(key)?.takeIf { it.firstOrNull() == type }?.substring(1)

    fun encode(key: String, value: String): Boolean = put(key, 's', value)
    fun encode(key: String, value: Int): Boolean = put(key, 'i', value)
    fun encode(key: String, value: Long): Boolean = put(key, 'l', value)
    fun encode(key: String, value: Float): Boolean = put(key, 'f', value)
    fun encode(key: String, value: Double): Boolean = put(key, 'd', value)
    fun encode(key: String, value: Boolean): Boolean = put(key, 'b', value)

    fun decodeString(key: String): String? = get(key, 's')
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = get(key, 'b')?.toBoolean() ?: defaultValue
    fun decodeInt(key: String, defaultValue: Int): Int = get(key, 'i')?.toInt() ?: defaultValue
    fun decodeLong(key: String, defaultValue: Long): Long = get(key, 'l')?.toLong() ?: defaultValue

    fun removeValueForKey(key: String) = synchronized(values) {
        values.remove(key)
        file.outputStream().use { values.store(it, null) }
    }

    fun clearAll() = synchronized(values) {
        values.clear()
        file.delete()
    }

    fun allKeys(): Array<String>? = values.stringPropertyNames().toTypedArray().takeIf { it.isNotEmpty() }

    companion object {
        private var root: File? = null
        private val stores = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            synchronized(stores) { if (root != dir) stores.clear() }
            root = dir
            return dir.path
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = synchronized(stores) {
            val dir = checkNotNull(root) { "MMKV.initialize has not run" }
            stores.getOrPut(mmapID) { MMKV(File(dir, mmapID)) }
        }
    }
}
