/*
 * Describes one dashboard metric as Gson-mapped strings, one per JSON key, covering title, value,
 * unit, change, update time and subtitle styling.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

/**
 * All fields stay raw strings defaulting to null; nothing here parses numbers, dates or colours.
 */
data class DashboardMetricItem(
    @SerializedName("title") val title: String? = null,
    @SerializedName("value") val value: String? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("percentage_change") val percentageChange: String? = null,
    @SerializedName("last_updated") val lastUpdated: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("subtitle_color") val subtitleColor: String? = null
)
