/*
 * Holds the dashboard figures read from JSON, with each property bound to its snake_case key by
 * Gson's SerializedName annotation, so the Kotlin names can differ from the wire names. Most
 * single figures share the MetricData type, while the three series (by day, by app and mined by
 * data) are all lists of EarningDataPoint.
 */
package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin callers can build the class with any subset of arguments
 * and get null objects and empty lists for the rest.
 */
data class DashboardMetrics(
    @SerializedName("earnings_today")
    val earningsToday: MetricData? = null,

    @SerializedName("lifetime_earnings")
    val lifetimeEarnings: MetricData? = null,

    @SerializedName("hashrate")
    val hashrate: MetricData? = null,

    @SerializedName("hashrate_ranking")
    val hashrateRanking: MetricData? = null,

    @SerializedName("data_connected")
    val dataConnected: DataConnection? = null,

    @SerializedName("ai_evaluation")
    val aiEvaluation: AiEvaluation? = null,

    @SerializedName("ai_ranking")
    val aiRanking: MetricData? = null,

    @SerializedName("earnings_by_day")
    val earningsByDay: List<EarningDataPoint> = emptyList(),

    @SerializedName("earnings_by_app")
    val earningsByApp: List<EarningDataPoint> = emptyList(),

    @SerializedName("ai_evaluation_details")
    val aiEvaluationDetails: AiEvaluationDetails? = null,

    @SerializedName("net_output")
    val netOutput: NetOutput? = null,

    // 网络统计数据
    @SerializedName("global_data_pin")
    val globalDataPin: MetricData? = null,

    @SerializedName("global_data")
    val globalData: MetricData? = null,

    @SerializedName("net_tee_nodes")
    val netTeeNodes: MetricData? = null,

    @SerializedName("net_total_score")
    val netTotalScore: MetricData? = null,

    // 被挖矿的数据
    @SerializedName("mined_by_data")
    val minedByData: List<EarningDataPoint> = emptyList()
)
