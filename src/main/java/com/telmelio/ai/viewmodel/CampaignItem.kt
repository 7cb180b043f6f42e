/*
 * Gson-mapped campaign entry whose JSON keys match the property names exactly, keeping type,
 * status and both dates as raw strings.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

data class CampaignItem(
    @SerializedName("id") val id: String,
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("title") val title: String,
    @SerializedName("type") val type: String,
    @SerializedName("description") val description: String,
    @SerializedName("startDate") val startDate: String,
    @SerializedName("endDate") val endDate: String,
    @SerializedName("location") val location: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("url") val url: String,
    @SerializedName("canViewDetail") val canViewDetail: Boolean = true
)
