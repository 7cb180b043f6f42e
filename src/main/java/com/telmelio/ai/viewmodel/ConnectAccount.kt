/*
 * Holds one connectable account for kotlinx.serialization; every field is read-only except
 * connected, which can change after construction.
 */
package com.telmelio.ai.viewmodel

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, so only id and name are required.
 */
@Serializable
data class ConnectAccount(
    val id: String,
    val name: String,
    val status: AccountStatus = AccountStatus.PENDING,
    val tier: Int = 0,
    val logo: String = "",
    val available: Int = 1,
    val unlock: Int = 0,
    val powerGrowth: String = "",
    val rewardPoints: String = "",
    val authUrl: String = "",
    val codeVerifier: String = "",
    var connected: Int = 0
)
