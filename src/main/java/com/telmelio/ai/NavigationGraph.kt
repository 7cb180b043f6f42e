package com.telmelio.ai

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.telmelio.ai.data.UpdateInfo
import com.telmelio.ai.ui.components.ReferrerCodeModal
import com.telmelio.ai.ui.components.UpdateModal
import com.telmelio.ai.ui.navigation.AppBottomNavigation
import com.telmelio.ai.utils.GlobalLoadingManager
import com.telmelio.ai.viewmodel.DashboardViewModel
import com.telmelio.ai.viewmodel.MeViewModel
import com.telmelio.ai.viewmodel.UpdateViewModel
import org.koin.androidx.compose.KoinAndroidContext
import org.koin.androidx.compose.koinViewModel

/**
 * MainActivity's content: the bottom navigation with its NavHost, and over it the update modal
 * and the referrer-code modal shown after a fresh login, and the global loading overlay. The view models are the activity's own,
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
    // The Koin context of this Application, so compositions never keep one from an earlier start.
    KoinAndroidContext {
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
            // The app-wide loading overlay (GlobalLoadingManager.showLoading / hideLoading).
            GlobalLoadingManager.loading.collectAsState().value?.let { message ->
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Text(message, color = Color.White)
                }
            }
        }
    }
}
