/*
 * Avatar changes run as a chain: the picked content URI is uploaded, the returned URL is saved to
 * the profile, and the profile is then reloaded. A failure at the upload or save step stops the
 * chain and shows its message as a toast. The screen itself only renders uiState and navigates.
 */
package com.telmelio.ai.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Profile edit: a picked image is uploaded and its URL saved as the avatar; the nickname row opens
 * nickname_edit, which shares this destination's MeViewModel.
 */
@Composable
fun ProfileEditScreen() {
    TrackScreenView("Profile_Edit_Screen")
    val viewModel: MeViewModel = koinViewModel()
    val uiState by viewModel.uiState.collectAsState()
    val navigationManager: NavigationManager = koinInject()
    val context = LocalContext.current
    // This one lambda is the error handler for both the upload and the profile update.
    val toast = { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    // GetContent returns null when the user cancels, and then nothing is uploaded.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // Each step starts only in the previous step's success callback, so the profile never
            // gets an avatar URL that was not returned.
            viewModel.uploadAvatar(it, onSuccess = { url ->
                viewModel.updateProfile(avatar = url, onSuccess = { viewModel.refreshProfile() }, onError = toast)
            }, onError = toast)
        }
    }

    PageScaffold(backgroundRes = R.drawable.bg_me, onBackClick = { navigationManager.popBackStack() }, title = "Edit Profile") {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Coil loads whatever uiState.avatar holds into a 96 dp circle.
            AsyncImage(model = uiState.avatar, contentDescription = "Avatar", modifier = Modifier.size(96.dp).clip(CircleShape))
            if (uiState.isUploadingAvatar) CircularProgressIndicator()
            // The button is disabled while an upload runs, so a second pick cannot start during
            // it.
            Button(onClick = { pickImage.launch("image/*") }, enabled = !uiState.isUploadingAvatar) { Text("Change Avatar") }
            // The whole nickname row is tappable.
            Text(
                "Nickname: ${uiState.nickname}",
                fontSize = 16.sp,
                color = Color(0xFF1C1F25),
                modifier = Modifier.fillMaxWidth().clickable { navigationManager.navigate("nickname_edit") }
            )
        }
    }
}
