/*
 * Prediction settings: off by default, with an optional endpoint URL.
 */
package com.telmelio.ai.data

data class PredictionConfig(val enabled: Boolean = false, val url: String? = null)
