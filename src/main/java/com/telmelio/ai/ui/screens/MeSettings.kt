/*
 * The Settings screen reads the saved model run mode from MMKV, shows it as a label and icon, and
 * lets the user change it through a chooser modal that writes the new choice back to MMKV. Three
 * Boolean flags and the mode label are held in remembered MutableState objects and handed to
 * MeSettingsContent, so it can set them; the modals composed below read those flags and clear them
 * again. Deleting data or the account always passes through a confirmation modal before the
 * matching MeViewModel call. The helper composables build the version row, two debounced delete
 * buttons and a generic tappable card row.
 */
package com.telmelio.ai.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelio.ai.R
import com.telmelio.ai.ui.components.DeleteAccountModal
import com.telmelio.ai.ui.components.DeleteDataModal
import com.telmelio.ai.ui.components.ModelRunWayChooseModal
import com.telmelio.ai.ui.components.PageScaffold
import com.telmelio.ai.ui.navigation.NavigationManager
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.utils.TrackScreenView
import com.telmelio.ai.viewmodel.MeViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Settings Screen
 */
@Composable
fun MeSettingsScreen() {
    TrackScreenView("Me_Settings_Screen")

    // The activity's MeViewModel, as the Me screen's, so the debug button unlocked here shows there.
    val viewModel: MeViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    // Kept as a State object rather than a delegated value, so MeSettingsContent reads the current
    // value itself when it recomposes.
    val uiState = viewModel.uiState.collectAsState()
    val showDeleteDataModal = remember { mutableStateOf(false) }
    val showDeleteAccountModal = remember { mutableStateOf(false) }
    val showChangeScoreModeModal = remember { mutableStateOf(false) }
    // Maps the stored key to a display label: "tee" or no saved value gives "Tee Cloud", "local"
    // gives "Local", and any other string also falls back to "Tee Cloud". With no key, this block
    // runs once while the screen stays composed, so later changes arrive only through onConfirm
    // below.
    val currentScoreMode = remember {
        val savedOption = MMKVManager.getV("model_runway_selected_option") ?: "tee"
        mutableStateOf(
            when (savedOption) {
                "tee" -> "Tee Cloud"
                "local" -> "Local"
                else -> "Tee Cloud"
            }
        )
    }
    // Keyed on the label, so the icon is recomputed only when the label changes; for example,
    // confirming "local" turns the label into "Local" and the icon into local_model_icon.
    val currentModeIcon = remember(currentScoreMode.value) {
        when (currentScoreMode.value) {
            "Tee Cloud" -> R.drawable.cloud_model_icon
            "Local" -> R.drawable.local_model_icon
            else -> R.drawable.cloud_model_icon
        }
    }

    // Refresh data when screen is shown
    LaunchedEffect(Unit) {
        // A Unit key runs this once each time the screen enters composition, not on recomposition,
        // with refreshData first and resetAboutclick second.
        viewModel.refreshData()
        viewModel.resetAboutclick()
    }

    val navigationManager: NavigationManager = koinInject()
    
    MaterialTheme {
        // The back action pops the navigation stack instead of finishing the activity.
        PageScaffold(
            backgroundRes = R.drawable.bg_data,
            onBackClick = { navigationManager.popBackStack() },
            title = "Settings"
        ) {
            MeSettingsContent(
                currentModeIcon = currentModeIcon,
                viewModel = viewModel,
                currentScoreMode = currentScoreMode,
                showChangeScoreModeModal = showChangeScoreModeModal,
                showDeleteDataModal = showDeleteDataModal,
                uiState = uiState,
                showDeleteAccountModal = showDeleteAccountModal
            )
        }

        // Delete Data Modal
        if (showDeleteDataModal.value) {
            // Composed only while the flag is true; both delete and cancel clear the flag, so the
            // modal leaves composition on either choice, and delete calls deleteUserData first.
            DeleteDataModal(
                onDelete = {
                    viewModel.deleteUserData()
                    showDeleteDataModal.value = false
                },
                onCancel = {
                    showDeleteDataModal.value = false
                }
            )
        }

        // Delete Account Modal
        if (showDeleteAccountModal.value) {
            // Works like the data modal, but confirming calls deleteAccount before the flag is
            // cleared.
            DeleteAccountModal(
                onDelete = {
                    viewModel.deleteAccount()
                    showDeleteAccountModal.value = false
                },
                onCancel = {
                    showDeleteAccountModal.value = false
                }
            )
        }

        // Change Score Mode Modal
        if (showChangeScoreModeModal.value) {
            // Read each time the modal composes, so the chooser opens on the last saved key; a
            // missing key falls back to "tee", matching the label default above.
            val currentKey = MMKVManager.getV("model_runway_selected_option")
            // On confirm, the order is: save the key, set dont_remind_model_runway to true, update
            // the label, then close. The label mapping repeats the one in currentScoreMode, so a
            // new option key needs adding to both places.
            ModelRunWayChooseModal(
                onClose = { 
                    showChangeScoreModeModal.value = false
                },
                onConfirm = { selectedOption, downloadedModel ->
                    MMKVManager.saveKV("model_runway_selected_option", selectedOption)
                    MMKVManager.saveKV("dont_remind_model_runway", true)
                    currentScoreMode.value = when (selectedOption) {
                        "tee" -> "Tee Cloud"
                        "local" -> "Local"
                        else -> "Tee Cloud"
                    }
                    showChangeScoreModeModal.value = false
                },
                isSettingsCall = true,
                currentSelectedOption = currentKey ?: "tee"
            )
        }
    }
}

/**
 * Shows a "Version" label and a green badge holding the installed package's versionName, and calls
 * onClick on any tap on the row.
 */
@Composable
internal fun AboutButton(onClick: () -> Unit) {
    val context = LocalContext.current
    val versionName = remember {
        // getPackageInfo throws when the package name is not found; the catch turns any exception
        // into a null package info instead of crashing composition.
        val pInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
        // The lookup is remembered once, and both a failed lookup and a null versionName leave the
        // badge with an empty string.
        pInfo?.versionName ?: ""
    }
    
    // clip comes before background and clickable, so the fill and the ripple keep the 16dp
    // corners; padding is last, so the 15dp inset sits inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .border(1.dp, Color.White, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(15.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Version",
            color = Color(0xFF1C1F25),
            style = TextStyle(
                fontSize = 16.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight(500)
            )
        )
        // The weighted spacer takes all leftover width, pushing the version badge to the right
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF48C666))
                .padding(horizontal = 10.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = versionName,
                color = Color.White,
                style = TextStyle(
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    fontWeight = FontWeight(500)
                )
            )
        }
    }
}

/**
 * A red-bordered button whose click handler drops taps that come too soon after the last accepted
 * one, and which is disabled with a spinner while isDeleting is true.
 */
@Composable
private fun DeleteDataButton(
    isDeleting: Boolean,
    onClick: () -> Unit
) {
    // Starts at 0, so the first tap always passes, because the wall-clock time is far above 300.
    var lastClickTime by remember { mutableStateOf(0L) }
    val DEBOUNCE_TIME = 300L

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .border(BorderStroke(1.dp, Color(0xFFFF5252)), RoundedCornerShape(12.dp))
            .clickable(enabled = !isDeleting) {
                val currentTime = System.currentTimeMillis()
                // Only accepted taps update lastClickTime. For example, taps at 1000 ms and 1200
                // ms differ by 200, so the second is dropped; a tap at 1301 differs by 301 and
                // passes, while exactly 300 is still dropped.
                if (currentTime - lastClickTime > DEBOUNCE_TIME) {
                    lastClickTime = currentTime
                    onClick()
                }
            }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // spacedBy also puts 10dp between every child, so the spinner, the 8dp Spacer and the text
        // leave 10 + 8 + 10 = 28dp between the spinner and the text.
        if (isDeleting) {
            CircularProgressIndicator(
                color = Color(0xFFFF5252),
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(
            text = if (isDeleting) "Deleting..." else "Delete My Data",
            color = Color(0xFFFF5252),
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight(500)
            )
        )
    }
}


/**
 * Same debounce and layout as DeleteDataButton, with a pure red colour and account labels; each
 * instance keeps its own lastClickTime, so taps on one button never debounce the other.
 */
@Composable
private fun DeleteAccountButton(
    isDeleting: Boolean,
    onClick: () -> Unit
) {
    var lastClickTime by remember { mutableStateOf(0L) }
    val DEBOUNCE_TIME = 300L // Debounce time, unit: milliseconds

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .border(BorderStroke(1.dp, Color(0xFFFF0000)), RoundedCornerShape(12.dp))
            .clickable(enabled = !isDeleting) {
                val currentTime = System.currentTimeMillis()
                // The elapsed time must be strictly greater than 300 ms for onClick to run.
                if (currentTime - lastClickTime > DEBOUNCE_TIME) {
                    lastClickTime = currentTime
                    onClick()
                }
            }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner appears only while isDeleting is true; the clickable above is disabled at
        // the same time, so no debounce check runs during deletion.
        if (isDeleting) {
            CircularProgressIndicator(
                color = Color(0xFFFF0000),
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(
            text = if (isDeleting) "Deleting Account..." else "Delete My Account",
            color = Color(0xFFFF0000),
            style = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight(500)
            )
        )
    }
}

/**
 * This is a tappable row with an icon, a title, an optional subtitle and a right-hand trailing
 * area. While showLoading is true, taps are disabled and a spinner replaces the badge.
 */
@Composable
internal fun FunctionCard(
    iconResId: Int,
    title: String,
    subtitle: String?,
    amountColor: Color = Color(0xFF676C77),
    showLockIcon: Boolean,
    onClick: () -> Unit,
    showLoading: Boolean = false
) {
    // SpaceBetween places the icon and text group at the start and the trailing group at the end;
    // disabling clickable during loading means onClick cannot fire while the spinner is shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.75f))
            .clickable(enabled = !showLoading, onClick = onClick)
            .padding(15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon
            Image(
                painter = painterResource(id = iconResId),
                contentDescription = null,
                modifier = Modifier
                    .size(45.dp)
                    .clip(RoundedCornerShape(12.dp))
            )

            // Text content
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title uses a fixed dark colour; amountColor applies only to the subtitle.
                Text(
                    text = title,
                    color = Color(0xFF1C1F25),
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight(500)
                    )
                )
                // A null subtitle composes no second Text, so the card shows just the title next
                // to the icon.
                subtitle?.let { subtitleText ->
                    Text(
                        text = subtitleText,
                        color = amountColor,
                        style = TextStyle(
                            fontSize = 14.sp
                        )
                    )
                }
            }
        }

        // Right side icon / badge
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Loading takes precedence over showLockIcon. The arrow icon below is shown in every
            // state.
            if (showLoading) {
                CircularProgressIndicator(
                    color = Color(0xFF4CAF50),
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            } else if (showLockIcon) {
                // The orange "Upgrade" badge appears only when showLockIcon is true and
                // showLoading is false.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFF9AD58)
                ) {
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "Upgrade",
                            color = Color.White,
                            style = TextStyle(
                                fontSize = 11.sp,
                                fontWeight = FontWeight(500)
                            )
                        )
                    }
                }
            }
            Icon(
                painter = painterResource(id = R.drawable.arrow_next),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF676C77)
            )
        }
    }
}
