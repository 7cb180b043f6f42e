/*
 * Gson-mapped score out of a total, plus per-key float evaluations that are an empty map when
 * absent.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

data class AiEvaluationDetails(
    @SerializedName("score") val score: Int = 0,
    @SerializedName("total") val total: Int = 100,
    @SerializedName("evaluations") val evaluations: Map<String, Float> = emptyMap()
)
