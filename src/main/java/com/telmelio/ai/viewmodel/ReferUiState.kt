/*
 * Holds one immutable snapshot of the referral, profile, wallet and account screen state in a
 * single data class. Each field has a default, so a bare constructor call gives zero counts, empty
 * lists and strings, false flags, and a free plan. A new state comes from copy() with only the
 * changed fields, and the structural equality of a data class lets two snapshots be compared field
 * by field.
 */
package com.telmelio.ai.viewmodel

import com.telmelio.ai.R

/**
 * Nullable fields such as error, shareInfo, survey and both accounts use null for no value.
 * cachedPosterResources starts with two local drawables, so it is not empty before any update.
 * showBalance is the only flag that defaults to true. Progress and success flags, such as
 * isDeleting and deleteSuccess, are separate booleans, and nothing here keeps them consistent with
 * each other.
 */
data class ReferUiState(
    val claimedRewards: Int = 0,
    val claimedPoints: Int = 0,
    val totalInvitations: Int = 0,
    val validInvitations: Int = 0,
    val invitedFriends: List<InvitedFriend> = emptyList(),
    val isLoading: Boolean = false,
    val isInvited: Boolean = false,
    val error: String? = null,
    val shareInfo: ShareInfo? = null,
    val cachedPosterResources: List<PosterResource> = listOf(
        PosterResource.Local(R.drawable.share_background_voice),
        PosterResource.Local(R.drawable.share_background_voice1),
    ),
    val isPosterLoading: Boolean = false,
    val isViewMemoryButtonVisible: Boolean = false, // To control "View memory" button visibility
    val aboutClickCount: Int = 0, // To count clicks on "About" section
    val isDeleting: Boolean = false,
    val deleteSuccess: Boolean = false,
    val isDeletingAccount: Boolean = false,
    val deleteAccountSuccess: Boolean = false,
    val userId: Long = 0L,
    val binanceWallet: String = "",
    val aiCredit: Int = 0,
    val planType: String = "Free",
    val hipinPoints: Long = 0L,
    val incompleteTasks: Int = 0,
    val taskAvailable: Boolean = false,
    val totalEarnings: Double = 0.0,
    val isRefreshing: Boolean = false,
    val isLoadingProfile: Boolean = false,
    val survey: Survey? = null,
    val walletTotalBalance: String = "$0.00",
    val walletTokens: List<WalletToken> = emptyList(),
    val avatar: String = "",
    val nickname: String = "",
    val pinId: String = "",  // 当前用户的PIN ID
    val referrerCode: String = "",  // 当前用户的邀请码
    // 多账户数据
    val currentLoginAccount: AccountInfo? = null, // 当前登录的账户
    val primaryAccount: AccountInfo? = null, // 主账户
    val isUploadingAvatar: Boolean = false, // 是否正在上传头像
    val showBalance: Boolean = true, // 控制金额显示/隐藏
)
