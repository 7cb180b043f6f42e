package com.telmelio.ai.domain.keyboard.service

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 推荐请求数据类 - 发送给后端的请求参数
 */
data class RecommendationRequest(
    @SerializedName("original_content")
    val originalContent: String? = null,    // 上下文内容
    
    @SerializedName("app_name")  
    val appName: String? = null,            // 应用名称
    
    @SerializedName("package")
    val packageName: String? = null,        // 包名
    
    @SerializedName("full_content")
    val fullContent: String? = null,        // 完整内容
    
    @SerializedName("clipboard_text")
    val clipboardText: String? = null       // 剪贴板内容
) : Serializable
