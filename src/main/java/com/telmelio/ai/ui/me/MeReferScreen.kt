/*
 * Reads all referral state from MeViewModel's flows and draws the referral page plus up to three
 * overlays: a share-message modal, a poster bottom sheet and a referrer-code modal. Each overlay
 * shows while its flag in the view model is true. Buttons only call view-model toggles, so opening
 * and closing go through that state rather than local variables.
 */
package com.telmelio.ai.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.components.ReferrerCodeModal
import com.telmelio.ai.ui.components.ShareReferralModal
import com.telmelio.ai.ui.components.SharePosterModalColumnContent
import com.telmelio.ai.ui.components.SharePosterPageContent
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Refer friends: the invitation code and rewards, the invited friends, the share message and
 * poster sheets, and entering one's own referrer code while not yet invited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeReferScreen() {
    TrackScreenView("Me_Refer_Screen")
    // No owner is passed, so the nearest ViewModelStoreOwner is used rather than the activity;
    // this instance can differ from the one NavigationGraph and MeScreen obtain.
    val viewModel: MeViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val showShareReferralModal by viewModel.showShareReferralModal.collectAsState()
    val showSharePosterModal by viewModel.showSharePosterModal.collectAsState()
    val showReferrerCodeModal by viewModel.showReferrerCodeModal.collectAsState()
    val shareMessage by viewModel.shareMessage.collectAsState()
    val referrerCodeInput by viewModel.referrerCodeInput.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    // Keyed on Unit, so refreshData runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshData() }

    PageScaffold(backgroundRes = R.drawable.bg_me, onBackClick = { navigationManager.navigateUp() }, title = "Refer Friends") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Invitation code: ${uiState.referrerCode}", fontSize = 18.sp, color = Color(0xFF1C1F25))
            TextButton(onClick = { viewModel.copyReferralLink() }) { Text("Copy code") }
            Text("Rewards ${uiState.claimedRewards} · Points ${uiState.claimedPoints}", color = Color(0xFF1C1F25))
            Text("Invited ${uiState.totalInvitations} · Valid ${uiState.validInvitations}", color = Color(0xFF676C77))
            Button(onClick = { viewModel.shareReferral() }, modifier = Modifier.fillMaxWidth()) { Text("Invite Friends") }
            // Entering a referrer code is offered only while isInvited is false; once the account
            // is invited, the button disappears.
            if (!uiState.isInvited) {
                TextButton(onClick = { viewModel.toggleReferrerCodeModal(true) }) { Text("Enter referrer code") }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(uiState.invitedFriends) { friend ->
                    Text("${friend.name}  ${friend.invitedDate}  +${friend.rewardPoints}", color = Color(0xFF1C1F25))
                }
            }
        }
    }

    // Next closes the message modal before opening the poster sheet, so the two are never shown
    // together, and the edited shareMessage carries over to the posters.
    if (showShareReferralModal) {
        ShareReferralModal(
            onDismiss = { viewModel.toggleShareReferralModal(false) },
            onCopy = { viewModel.copyShareMessage() },
            onNext = {
                viewModel.toggleShareReferralModal(false)
                viewModel.toggleSharePosterModal(true)
            },
            messageValue = shareMessage,
            onMessageValueChange = { viewModel.updateShareMessage(it) }
        )
    }
    if (showSharePosterModal) {
        val posters = uiState.cachedPosterResources
        // The page-count lambda reads posters.size, so the pager follows the current cached list;
        // an empty list gives no pages.
        val pagerState = rememberPagerState { posters.size }
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val onDismiss = { viewModel.toggleSharePosterModal(false) }
        ModalBottomSheet(onDismissRequest = onDismiss) {
            HorizontalPager(state = pagerState) { page ->
                SharePosterPageContent(page, posters, uiState.referrerCode, shareMessage)
            }
            // SharePosterModalColumnContent returns content that is invoked with the sheet's
            // ColumnScope as receiver, which places its controls under the pager in the same
            // sheet.
            SharePosterModalColumnContent(onDismiss, context, shareMessage, scope, posters, pagerState, uiState.referrerCode, shareMessage)(this)
        }
    }
    // Submit only calls submitReferrerCode and does not close the modal; closing follows the view
    // model's showReferrerCodeModal state.
    if (showReferrerCodeModal) {
        ReferrerCodeModal(
            onDismiss = { viewModel.toggleReferrerCodeModal(false) },
            onSubmit = { viewModel.submitReferrerCode() },
            codeValue = referrerCodeInput,
            onCodeValueChange = { viewModel.updateReferrerCodeInput(it) }
        )
    }
}
