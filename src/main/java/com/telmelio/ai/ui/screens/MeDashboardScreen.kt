package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.AppTestPointsInfoModal
import com.telmelio.ai.ui.components.HiPinPointsInfoModal
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.PinPointsInfoModal
import com.telmelio.ai.ui.components.ReferralRewardsModal
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeDashboardViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun MeDashboardScreen() {
    // Injected here so the back action can pop the navigation stack.
    val navigationManager = koinInject<NavigationManager>()

    // The title is empty because section headings are drawn by DashboardTopBar inside the content.
    PageScaffold(
        backgroundRes = R.drawable.bg_main_dashboard,
        onBack = {
            navigationManager.navigateUp()
        },
        title = ""
    ) {
        DashboardContent()
    }
}

@Composable
fun DashboardContent() {
    // This is called from the content composable rather than from the outer screen, with a fixed
    // screen name.
    TrackScreenView("Me_Dashboard_Screen")

    // Provided through Koin and scoped to the current view model store owner, so the same instance
    // is returned across recompositions.
    val viewModel: MeDashboardViewModel = koinViewModel()
    // uiState.dashboardData is nullable, so every field below is read with ?. and each section
    // receives null until data has loaded.
    val uiState by viewModel.uiState.collectAsState()
    // The same refreshTrigger value goes to both sections below, so a new emission from the view
    // model reaches the earnings and ecosystem cards together.
    val refreshTrigger by viewModel.refreshTrigger.collectAsState()
    
    // Pull-to-refresh state
    val isRefreshing = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition from isRefreshing.value, so the indicator follows whatever
    // that state holds when this body recomposes.
    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing.value)

    // Modal states
    var showPinPointsInfoModal by remember { mutableStateOf(false) }
    var showReferralRewardsModal by remember { mutableStateOf(false) }
    var showAppTestPointsModal by remember { mutableStateOf(false) }
    var showHiPinPointsModal by remember { mutableStateOf(false) }
    var showGlobalDataPinModal by remember { mutableStateOf(false) }
    var showGlobalDataModal by remember { mutableStateOf(false) }
    var showRegisteredUsersModal by remember { mutableStateOf(false) }
    // The flags are independent. Nothing here clears one when another is set.
    var showPinIdHoldersModal by remember { mutableStateOf(false) }
    
    SwipeRefresh(
        state = swipeRefreshState,
        onRefresh = { 
            isRefreshing.value = true
            viewModel.refresh(forceRefresh = true)
            isRefreshing.value = false
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 0.dp, end = 0.dp, top = 0.dp, bottom = 0.dp) // Remove padding
        ) {
            // My Earnings Section
            DashboardTopBar(title = "My Earnings")
            Spacer(modifier = Modifier.height(16.dp))
            // All four values may be null at once, before the first load or when dashboardData is
            // absent.
            MyEarningsSection(
                pinPoints = uiState.dashboardData?.pinPoints,
                referralRewards = uiState.dashboardData?.referralRewards,
                appTestPoints = uiState.dashboardData?.appTestPoints,
                hipinPoints = uiState.dashboardData?.hipinPoints,
                refreshTrigger = refreshTrigger,
                onInfoClick = { showPinPointsInfoModal = true },
                onReferralRewardsClick = { showReferralRewardsModal = true },
                onAppTestPointsClick = { showAppTestPointsModal = true },
                onHiPinPointsClick = { showHiPinPointsModal = true }
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Ecosystem Overview Section
            DashboardTopBar(title = "Ecosystem Overview")
            Spacer(modifier = Modifier.height(16.dp))
            EcosystemOverviewSection(
                globalDataPin = uiState.dashboardData?.globalDataPin,
                globalData = uiState.dashboardData?.globalData,
                registeredUsers = uiState.dashboardData?.registeredUsers,
                pinIdHolders = uiState.dashboardData?.pinIdHolders,
                refreshTrigger = refreshTrigger,
                onGlobalDataPinInfoClick = { showGlobalDataPinModal = true },
                onGlobalDataInfoClick = { showGlobalDataModal = true },
                onRegisteredUsersInfoClick = { showRegisteredUsersModal = true },
                onPinIdHoldersInfoClick = { showPinIdHoldersModal = true }
            )

            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // Show modals
    if (showPinPointsInfoModal) {
        // Both dismiss paths clear the same flag, so the modal is removed whichever way it is
        // closed.
        PinPointsInfoModal(
            onDismiss = { showPinPointsInfoModal = false },
            onClose = { showPinPointsInfoModal = false }
        )
    }
    
    if (showReferralRewardsModal) {
        ReferralRewardsModal(
            onDismiss = { showReferralRewardsModal = false },
            onClose = { showReferralRewardsModal = false }
        )
    }
    
    if (showAppTestPointsModal) {
        AppTestPointsInfoModal(
            onDismiss = { showAppTestPointsModal = false },
            onClose = { showAppTestPointsModal = false }
        )
    }
    
    if (showHiPinPointsModal) {
        HiPinPointsInfoModal(
            onDismiss = { showHiPinPointsModal = false },
            onClose = { showHiPinPointsModal = false }
        )
    }
    
    if (showGlobalDataPinModal) {
        // The four ecosystem info dialogs share InfoModal with identical text styling. Only the
        // message differs.
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showGlobalDataPinModal = false },
            content = {
                Text(
                    text = "Global Data PIN represents the Daily PIN issuance by the PinCoin Engine, which is globally auto-distributed to users across the ecosystem. \n\nClaim 1 Global Data PIN daily from Claim Data.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showGlobalDataModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showGlobalDataModal = false },
            content = {
                Text(
                    text = "User-specific organic data converted based on real usage participation in ecosystem. \n\nIt is not auto-claimable and must be received and converted by users.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showRegisteredUsersModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showRegisteredUsersModal = false },
            content = {
                Text(
                    text = "The number of users registered on the VallaNix platform using a unique referral code.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    
    if (showPinIdHoldersModal) {
        com.telmelio.ai.ui.components.InfoModal(
            onDismiss = { showPinIdHoldersModal = false },
            content = {
                Text(
                    text = "The number of users with an active PIN ID linked to their account.",
                    color = Color(0xFFE8E6E3),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}
