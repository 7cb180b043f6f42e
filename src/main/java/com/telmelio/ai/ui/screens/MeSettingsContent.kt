/*
 * Renders the settings tab as a column of three FunctionCard rows and an AboutButton. The scoring
 * and delete cards do not do their work here. A click only sets the matching caller-owned
 * MutableState flag to true, so the caller must watch those flags to open its modals and reset
 * them. The About click goes to the view model instead. The delete cards show loading from the
 * passed uiState, and the scoring subtitle reads currentScoreMode, so the column recomposes when
 * those change.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelio.ai.R
import com.telmelio.ai.viewmodel.MeViewModel
import com.telmelio.ai.viewmodel.ReferUiState

// Content for the Settings tab
@Composable
fun MeSettingsContent(
    currentModeIcon: Int,
    viewModel: MeViewModel,
    currentScoreMode: androidx.compose.runtime.MutableState<String>,
    showChangeScoreModeModal: androidx.compose.runtime.MutableState<Boolean>,
    showDeleteDataModal: androidx.compose.runtime.MutableState<Boolean>,
    uiState: androidx.compose.runtime.State<ReferUiState>,
    showDeleteAccountModal: androidx.compose.runtime.MutableState<Boolean>
) {
    // remember has no key, so this lambda is built once. It stays current because it captures the
    // MutableState holder rather than its value, but a different holder passed on a later
    // recomposition would not be picked up.
    val onScoringModeClick = remember {
        {
            showChangeScoreModeModal.value = true
        }
    }

    val onDeleteDataClick = remember {
        {
            showDeleteDataModal.value = true
        }
    }

    val onDeleteAccountClick = remember {
        {
            showDeleteAccountModal.value = true
        }
    }

    // Keyed on viewModel, so passing a new view model instance builds a fresh lambda instead of
    // calling the old one.
    val onAboutClick = remember(viewModel) {
        {
            viewModel.onAboutClick()
        }
    }


    Column(
        modifier = Modifier
            .fillMaxSize()
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Change Scoring Mode
        FunctionCard(
            iconResId = currentModeIcon,
            title = "Change Scoring Mode",
            subtitle = "Current: ${currentScoreMode.value}",
            amountColor = Color(0xFFE15CE6),
            showLockIcon = false,
            onClick = onScoringModeClick,
            showLoading = false
        )

        // The cards are spaced 10 dp apart, with 20 dp before the About button to set it apart.
        Spacer(modifier = Modifier.height(10.dp))

        // Delete My Data
        FunctionCard(
            iconResId = R.drawable.delete_data,
            title = "Delete My Data",
            subtitle = "Remove all your personal data",
            showLockIcon = false,
            onClick = onDeleteDataClick,
            showLoading = uiState.value.isDeleting
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Delete My Account
        FunctionCard(
            iconResId = R.drawable.delete_account,
            title = "Delete My Account",
            subtitle = "Permanently delete your account",
            showLockIcon = false,
            onClick = onDeleteAccountClick,
            showLoading = uiState.value.isDeletingAccount
        )

        Spacer(modifier = Modifier.height(20.dp))

        // About button
        AboutButton(onClick = onAboutClick)
    }
}
