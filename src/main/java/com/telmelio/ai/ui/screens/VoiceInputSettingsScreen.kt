/*
 * Holds two voice input screens, and both get their view models from androidx viewModel() rather
 * than Koin. The settings screen loads the stored settings on entry and shows one radio row per
 * transcriber. Taps change the selection in the view model, and Done saves and then leaves. The
 * second screen shows the transcription result or error text and hands the Context to the
 * recording and transcription calls.
 */
package com.telmelio.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telmelio.ai.R
import com.telmelio.ai.domain.keyboard.viewmodel.VoiceInputSettingsViewModel
import com.telmelio.ai.domain.keyboard.viewmodel.VoiceInputViewModel
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import org.koin.compose.koinInject

/**
 * The speech-to-text choice of the voice keyboard: one radio row per transcriber service.
 */
@Composable
fun VoiceInputSettingsScreen(onNavigateBack: () -> Unit) {
    TrackScreenView("Voice_Input_Settings_Screen")
    // This uses the default androidx factory, not Koin as the other screens do.
    val viewModel: VoiceInputSettingsViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    // Settings are loaded once per entry into composition.
    LaunchedEffect(Unit) { viewModel.loadSettings() }

    PageScaffold(backgroundRes = R.drawable.bg_data, onBackClick = onNavigateBack, title = "Voice Input Settings") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            uiState.availableTranscribers.forEach { service ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A row is selected when its id matches the stored choice. Services whose
                    // isAvailable is false cannot be picked.
                    RadioButton(selected = service.id == uiState.selectedTranscriber, onClick = { viewModel.selectTranscriber(service.id) }, enabled = service.isAvailable)
                    Column {
                        Text(service.name, color = Color(0xFF1C1F25))
                        Text(service.description, color = Color(0xFF676C77))
                    }
                }
            }
            // Resetting calls resetToDefaults only; it is not saved until Done.
            OutlinedButton(onClick = { viewModel.resetToDefaults() }) { Text("Reset") }
            OutlinedButton(onClick = { navigationManager.navigate("ai_voice_input") }) { Text("AI Voice Input") }
            // Only Done calls saveSettings before leaving. The scaffold's back arrow calls
            // onNavigateBack alone.
            Button(onClick = {
                viewModel.saveSettings()
                onNavigateBack()
            }) { Text("Done") }
        }
    }
}

/**
 * File-based voice input; the view model now only explains that the keyboard's real-time
 * transcription replaces it.
 */
@Composable
fun AIVoiceInputScreen(onNavigateBack: () -> Unit) {
    TrackScreenView("AI_Voice_Input_Screen")
    // Like the settings screen, this view model comes from androidx viewModel().
    val viewModel: VoiceInputViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    // The Context is passed through to the recording and transcription calls.
    val context = LocalContext.current

    PageScaffold(backgroundRes = R.drawable.bg_data, onBackClick = onNavigateBack, title = "AI Voice Input") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Empty strings hide both the result line and the error line; the error is drawn in
            // red.
            if (uiState.transcriptionResult.isNotEmpty()) Text(uiState.transcriptionResult, color = Color(0xFF1C1F25))
            if (uiState.errorMessage.isNotEmpty()) Text(uiState.errorMessage, color = Color(0xFFF15555))
            Button(onClick = { viewModel.startRecording(context) }) { Text("Record") }
            OutlinedButton(onClick = { viewModel.startTranscription(context) }) { Text("Transcribe") }
            // Clear calls only clearError, and any result text stays.
            OutlinedButton(onClick = { viewModel.clearError() }) { Text("Clear") }
        }
    }
}
