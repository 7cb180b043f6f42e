/*
 * Holds three string fields that Gson maps from the JSON keys mined, total and percentage.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

data class NetOutput(
    @SerializedName("mined")
    val mined: String,
    @SerializedName("total")
    val total: String,
    @SerializedName("percentage")
    val percentage: String
)
