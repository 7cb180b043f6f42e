/*
 * Immutable record of one invited friend; reward points default to zero.
 */
package com.telmelio.ai.viewmodel

data class InvitedFriend(
    val name: String,
    val walletAddress: String,
    val invitedDate: String,
    val isVerified: Boolean,
    val avatar: String,
    val rewardPoints: Double = 0.0
)
