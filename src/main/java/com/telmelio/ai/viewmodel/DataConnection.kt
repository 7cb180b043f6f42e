package com.telmelio.ai.viewmodel

import com.google.gson.annotations.SerializedName

// API响应的数据类
data class DataConnection(
    @SerializedName("connected") val connected: Int = 0,
    @SerializedName("total") val total: Int = 0
)
