package com.telmelio.ai.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Null-safe field readers for Gson objects: a missing, null or mistyped field gives the default
 * (or null for objects and arrays) instead of throwing.
 */
private fun JsonObject.field(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

private inline fun <T> JsonObject.read(key: String, default: T, get: (JsonElement) -> T): T =
    field(key)?.let { runCatching { get(it) }.getOrNull() } ?: default

fun JsonObject.safeGetString(key: String, default: String = ""): String = read(key, default) { it.asString }

fun JsonObject.safeGetInt(key: String, default: Int = 0): Int = read(key, default) { it.asInt }

fun JsonObject.safeGetDouble(key: String, default: Double = 0.0): Double = read(key, default) { it.asDouble }

fun JsonObject.safeGetBoolean(key: String, default: Boolean = false): Boolean = read(key, default) { it.asBoolean }

fun JsonObject.safeGetJsonObject(key: String): JsonObject? = field(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.safeGetJsonArray(key: String): JsonArray? = field(key)?.takeIf { it.isJsonArray }?.asJsonArray
