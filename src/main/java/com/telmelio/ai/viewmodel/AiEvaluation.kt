/*
 * Gson-mapped evaluation where missing fields default to a score of 0, a total of 100 and a null
 * description.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

data class AiEvaluation(
    @SerializedName("score") val score: Int = 0,
    @SerializedName("total") val total: Int = 100,
    @SerializedName("description") val description: String? = null
)
