package com.telmelio.ai.utils

import com.telmelio.ai.data.PredictionConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Feature switches the server sends with /app/config; prediction stays off until it says so.
 */
object FeatureConfigManager {
    private val _predictionConfig = MutableStateFlow(PredictionConfig())
    val predictionConfig: StateFlow<PredictionConfig> = _predictionConfig

    fun getPredictionUrl(): String = _predictionConfig.value.url ?: ""

    fun updatePredictionConfig(config: PredictionConfig?) {
        _predictionConfig.value = config ?: PredictionConfig()
    }
}
