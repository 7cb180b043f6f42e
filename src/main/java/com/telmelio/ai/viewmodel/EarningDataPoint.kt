package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

/**
 * 单个收益数据点
 */
data class EarningDataPoint(
    @SerializedName("label")
    val label: String,

    @SerializedName("value")
    val value: Float,

    @SerializedName("str_amount")
    val strAmount: String = ""
)
