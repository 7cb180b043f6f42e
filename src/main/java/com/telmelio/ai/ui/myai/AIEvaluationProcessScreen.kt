/*
 * Shows AIEvaluationViewModel's processing text and run status, with a link to the results route.
 * Starting the service is guarded by a saved flag, so it happens once per entry even when the
 * screen is recreated.
 */
package com.telmelio.ai.ui.myai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.AIEvaluationViewModel
import com.telmelio.ai.viewmodel.GodNodeRunStatus
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * The running evaluation. In "run" mode the GodNodeService is started once for this entry; it
 * answers the questions and submits them. "view" only shows the state of the last run.
 */
@Composable
fun AIEvaluationProcessScreen(godnodeMode: String) {
    TrackScreenView("Myai_EvaluationProcess_Screen")
    val viewModel: AIEvaluationViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    // rememberSaveable keeps the flag through configuration changes and saved-state restoration,
    // so rotating the device does not start the service a second time.
    var started by rememberSaveable { mutableStateOf(false) }
    // Keyed on godnodeMode, so a change of mode reruns the check; once started is true, nothing is
    // started again.
    LaunchedEffect(godnodeMode) {
        if (godnodeMode == "run" && !started) {
            started = true
            viewModel.startGodNodeService()
        }
    }

    PageScaffold(backgroundRes = R.drawable.bg_blue, onBackClick = { navigationManager.navigateUp() }, title = "AI Evaluation") {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(uiState.processingStatus, color = Color(0xFF1C1F25))
            // The bar is indeterminate and shows only for RUNNING; every other status hides it.
            if (uiState.runStatus == GodNodeRunStatus.RUNNING) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Navigates to the results whatever the run status, so results can be opened while a
            // run is still going.
            Button(onClick = { navigationManager.navigate("myai_evaluation_result_category") }, modifier = Modifier.fillMaxWidth()) {
                Text("View Results")
            }
        }
    }
}
