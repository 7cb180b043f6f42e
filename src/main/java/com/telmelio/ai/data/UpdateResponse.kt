/*
 * Wraps required update info with an optional features config that defaults to null.
 */
package com.telmelio.ai.data

data class UpdateResponse(
    val update: UpdateInfo,
    val features: FeaturesConfig? = null
)
