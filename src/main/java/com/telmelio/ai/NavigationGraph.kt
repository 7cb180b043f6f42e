package com.telmelio.ai

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.telmelio.ai.data.UpdateInfo
import com.telmelio.ai.ui.components.ReferrerCodeModal
import com.telmelio.ai.ui.components.UpdateModal
import com.telmelio.ai.ui.navigation.AppBottomNavigation
import com.telmelio.ai.viewmodel.DashboardViewModel
import com.telmelio.ai.viewmodel.MeViewModel
import com.telmelio.ai.viewmodel.UpdateViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * MainActivity's content: the bottom navigation with its NavHost, and over it the update modal
 * and the referrer-code modal shown after a fresh login. The view models are the activity's own,
 * so the update modal acts on the instance that checked for the update.
 */
@Composable
fun NavigationGraph(
    navController: NavHostController,
    activity: ComponentActivity,
    modifier: Modifier = Modifier,
    showUpdateModal: Boolean,
    updateInfo: UpdateInfo?,
    showAttributionModal: Boolean,
    attributionCode: String,
    onAttributionCodeChange: (String) -> Unit,
    onAttributionModalDismiss: (skip: Boolean) -> Unit,
    onUpdateModalDismiss: () -> Unit
) {
    val dashboardViewModel: DashboardViewModel = koinViewModel(viewModelStoreOwner = activity)
    val updateViewModel: UpdateViewModel = koinViewModel(viewModelStoreOwner = activity)
    val meViewModel: MeViewModel = koinViewModel(viewModelStoreOwner = activity)
    Box(modifier = modifier.fillMaxSize()) {
        AppBottomNavigation(dashboardViewModel, navController)
        if (showUpdateModal && updateInfo != null) {
            UpdateModal(updateInfo = updateInfo, onUpdate = { updateViewModel.startUpdate() }, onCancel = onUpdateModalDismiss)
        }
        if (showAttributionModal) {
            ReferrerCodeModal(
                onDismiss = { onAttributionModalDismiss(true) },
                onSubmit = {
                    meViewModel.updateReferrerCodeInput(attributionCode)
                    meViewModel.submitReferrerCode()
                    onAttributionModalDismiss(false)
                },
                codeValue = attributionCode,
                onCodeValueChange = onAttributionCodeChange
            )
        }
    }
}
