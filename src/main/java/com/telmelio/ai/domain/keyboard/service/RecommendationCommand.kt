package com.telmelio.ai.domain.keyboard.service

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 推荐命令数据类 - 后端返回的命令结构
 */
data class RecommendationCommand(
    @SerializedName("command_id")
    val commandId: String,             // 命令ID

    @SerializedName("name")
    val name: String,                  // 命令名称

    @SerializedName("description")
    val description: String,           // 命令描述

    @SerializedName("icon")
    val icon: String,                  // 命令图标

    @SerializedName("prompt")
    val prompt: String,                // 命令提示

    @SerializedName("command_type")
    val commandType: String = "builtin", // 命令类型，默认为 builtin

    @SerializedName("sort_order")
    val sortOrder: Int = 0,            // 排序顺序

    @SerializedName("is_active")
    val isActive: Boolean = true,      // 是否激活（是否可用）

    @SerializedName("created_at")
    val createdAt: String? = null,     // 创建时间 (可选)

    @SerializedName("updated_at")
    val updatedAt: String? = null      // 更新时间 (可选)
) : Serializable
