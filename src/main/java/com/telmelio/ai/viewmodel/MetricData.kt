/*
 * Gson-mapped metric record; each field defaults to null when missing from the JSON.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

/**
 * Every field is a String, so numeric values arrive as text.
 */
data class MetricData(
    @SerializedName("value") val value: String? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("percentage_change") val percentageChange: String? = null,
    @SerializedName("last_updated") val lastUpdated: String? = null
)
