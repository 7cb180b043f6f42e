/*
 * Renders the Data PIN tab from MyAIViewModel's uiState and refreshes that state once each time
 * the screen enters composition. Taps either call a view model method or navigate through
 * NavigationManager to a named route. Three dialogs are drawn over the scrolling page: the model
 * install dialog, which is local to this screen; the error alert, which follows the view model's
 * alert methods; and the syncing reminder, which follows a uiState flag.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.BackgroundImage
import com.telmelio.ai.ui.components.PagePadding
import com.telmelio.ai.ui.myai.InstallAIModelDialog
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MyAIViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The Data PIN tab: score and rank, PIN ID (create when allowed), the data categories with their
 * unlocked counts, the local model install and the evaluation.
 */
@Composable
fun MyAIScreen() {
    // DisposableEffect is keyed on this constant name, so enter and exit are logged once per
    // visit, not on every recomposition.
    TrackScreenView("MyAI_Screen")
    val viewModel: MyAIViewModel = koinViewModel()
    // Each new state the view model emits recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    // This uses plain remember, so the dialog flag is lost on a configuration change or when the
    // screen leaves composition.
    var showInstallDialog by remember { mutableStateOf(false) }

    // The Unit key runs this once per entry into composition; recompositions do not refresh again.
    LaunchedEffect(Unit) { viewModel.refreshData() }

    BackgroundImage(imageRes = R.drawable.bg_data) {
        // Padding comes after verticalScroll, so the page margins scroll with the content.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = PagePadding.horizontal, top = PagePadding.top, end = PagePadding.horizontal, bottom = PagePadding.bottom),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Data PIN", fontSize = 24.sp, color = Color(0xFF1C1F25))
            // The whole score block is one click target.
            Column(Modifier.fillMaxWidth().clickable { navigationManager.navigate("myai_score_detail") }) {
                Text("Score: ${uiState.score}", fontSize = 20.sp, color = Color(0xFF1C1F25))
                // The rank is shown as a percentile, so a rank of 5 reads "Rank: top 5%".
                Text("Rank: top ${uiState.rank}%", color = Color(0xFF676C77))
                if (uiState.lastUpdated.isNotEmpty()) Text("Updated ${uiState.lastUpdated}", color = Color(0xFF676C77))
            }
            val idInfo = uiState.idInfo
            // A null idInfo and a null or empty pinId both count as having no ID. An existing ID
            // wins over the create button, and the button shows only when canCreatePINID is
            // exactly true.
            if (!idInfo?.pinId.isNullOrEmpty()) {
                Text("PIN ID: ${idInfo?.pinId}", color = Color(0xFF1C1F25))
            } else if (idInfo?.canCreatePINID == true) {
                // The button is disabled while a creation is in progress, so repeated taps cannot
                // start a second one.
                Button(onClick = { viewModel.handleCreatePINID() }, enabled = !uiState.isCreatingPinId) { Text("Create PIN ID") }
            }
            // The subtitle shows in either branch, but only when it is non-empty.
            idInfo?.subTitle?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFF676C77)) }
            // The lambda form reads the progress fraction (0 to 1) when drawing.
            if (uiState.showCreatePinIdAnimation) LinearProgressIndicator(progress = { uiState.createPinIdProgress }, modifier = Modifier.fillMaxWidth())

            // A null status disables evaluation, the same as canEvaluate being false.
            Button(onClick = { viewModel.fetchQuestions() }, enabled = uiState.status?.canEvaluate == true, modifier = Modifier.fillMaxWidth()) {
                Text("Run AI Evaluation")
            }
            uiState.status?.reason?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color(0xFF676C77)) }
            OutlinedButton(onClick = { navigationManager.navigate("myai_evaluation_process?godnodeMode=view") }, modifier = Modifier.fillMaxWidth()) {
                Text("View Evaluation")
            }
            OutlinedButton(onClick = { showInstallDialog = true }, modifier = Modifier.fillMaxWidth()) { Text("Local AI Model") }
            OutlinedButton(onClick = { navigationManager.navigate("myai_data_connector_list") }, modifier = Modifier.fillMaxWidth()) { Text("Connect Data") }

            // Each header shows unlocked over total items; for example, 3 unlocked of 5 reads
            // "Name  3/5". Tapping a header toggles that group by its name.
            uiState.categories.forEach { group ->
                Text(
                    "${group.name}  ${viewModel.getUnlockedCount(group.items)}/${group.items.size}",
                    fontSize = 16.sp,
                    color = Color(0xFF1C1F25),
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.toggleCategoryExpansion(group.name) }
                )
                // Items are listed only under expanded groups.
                if (group.isExpanded) group.items.forEach { item ->
                    Text("  ${item.name}  +${item.rewardPoints}", color = Color(0xFF676C77))
                }
            }
        }
    }

    // The dialog shares this screen's view model, and dismissing it only clears the local flag.
    if (showInstallDialog) InstallAIModelDialog(viewModel = viewModel, onDismiss = { showInstallDialog = false })
    // Dismissing the alert and tapping OK both call dismissAlert. Copy calls copyError and leaves
    // the alert open.
    if (viewModel.isShowingAlert()) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissAlert() },
            text = { Text(viewModel.errorMessage()) },
            confirmButton = { TextButton(onClick = { viewModel.dismissAlert() }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { viewModel.copyError() }) { Text("Copy") } }
        )
    }
    // Both ways of closing the reminder clear it through the view model.
    if (uiState.showDataSyncingReminderModal) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDataSyncingReminderModal() },
            text = { Text("Your data is still syncing. The evaluation can run once syncing is done.") },
            confirmButton = { TextButton(onClick = { viewModel.dismissDataSyncingReminderModal() }) { Text("OK") } }
        )
    }
}
