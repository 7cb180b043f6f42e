/*
 * Holds a dashboard API response as parsed by Gson, mapping eight snake_case JSON keys onto
 * properties that all share the DashboardMetricItem shape.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so a key absent from the JSON leaves that metric
 * null and callers must check before reading it.
 */
data class DashboardApiResponse(
    @SerializedName("pin_points") val pinPoints: DashboardMetricItem? = null,
    @SerializedName("referral_rewards") val referralRewards: DashboardMetricItem? = null,
    @SerializedName("app_test_points") val appTestPoints: DashboardMetricItem? = null,
    @SerializedName("hipin_points") val hipinPoints: DashboardMetricItem? = null,
    @SerializedName("global_data_pin") val globalDataPin: DashboardMetricItem? = null,
    @SerializedName("global_data") val globalData: DashboardMetricItem? = null,
    @SerializedName("registered_users") val registeredUsers: DashboardMetricItem? = null,
    @SerializedName("pin_id_holders") val pinIdHolders: DashboardMetricItem? = null
)
