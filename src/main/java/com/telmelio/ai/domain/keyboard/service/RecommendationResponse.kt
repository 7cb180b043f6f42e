/*
 * Gson model of the recommendations reply: snake_case JSON keys map to Kotlin fields, and
 * remainingDuration stays null when the reply omits it.
 */
package com.telmelio.ai.domain.keyboard.service

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecommendationResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("commands")
    val commands: List<RecommendationCommand>,

    @SerializedName("message")
    val message: String,

    @SerializedName("remaining_duration")
    val remainingDuration: Int? = null
) : Serializable
