/*
 * Holds evaluation availability; nextAvailable and reason have no defaults, so every caller must
 * supply them.
 */
package com.telmelio.ai.viewmodel

data class AIStatus(
    val canEvaluate: Boolean = false,
    val nextAvailable: String,
    val reason: String,        // 原因说明
    val lastUpdated: String = ""
)
