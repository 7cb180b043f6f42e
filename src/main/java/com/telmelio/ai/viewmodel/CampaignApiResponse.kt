/*
 * One page of campaigns read from JSON, where nextPageToken maps from the key next_page_token and
 * is null when that key is absent.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

data class CampaignApiResponse(
    @SerializedName("campaigns") val campaigns: List<CampaignItem> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("next_page_token") val nextPageToken: String? = null
)
