/*
 * Groups feature settings; prediction settings are absent unless given.
 */
package com.telmelio.ai.data

data class FeaturesConfig(val prediction: PredictionConfig? = null)
