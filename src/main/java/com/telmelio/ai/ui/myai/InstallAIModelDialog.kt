/*
 * Shows a bottom-sheet dialog that downloads a local AI model and then lets the user choose how to
 * run it. InstallAIModelDialog keeps the download state and percentage in Compose state. It seeds
 * them from ModelDownloadManager's stored DownloadInfo for the view model's modelId, then
 * registers a DownloadListener whose callbacks rewrite that state so the sheet recomposes. The
 * state picks which single action button appears and whether ProgressBar is drawn. The buttons
 * call into MyAIViewModel to start or pause, and the manager's callbacks report the outcome; once
 * finished, the button opens ModelRunWayChooseModal, whose confirmation saves the choice through
 * MMKVManager and closes both the chooser and the dialog.
 */
package com.telmelio.ai.ui.myai

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telmelio.ai.mnn.download.DownloadInfo
import com.telmelio.ai.mnn.download.DownloadListener
import com.telmelio.ai.mnn.download.ModelDownloadManager
import com.telmelio.ai.ui.components.ModelRunWayChooseModal
import com.telmelio.ai.utils.MMKVManager
import com.telmelio.ai.viewmodel.MyAIViewModel

/**
 * Draws a fixed 239 dp track, a filled bar over it and the percentage as text. The fill width is
 * progress*239/100 with integer division, so progress 50 gives 11950/100 = 119 dp. Progress is not
 * clamped, so a value above 100 draws past the track.
 */
@Composable
fun ProgressBar(progress: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Gives both bars the same required size and aligns them to the start, so the fill grows
        // from the left edge over the track.
        Box(
            modifier = Modifier
                .requiredWidth(239.dp)
                .requiredHeight(10.dp)
        ) {
            // The half-alpha background track is declared first, so the solid fill Box declared
            // after it paints on top.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(
                        x = 0.dp,
                        y = 0.109375f.dp
                    )
                    .requiredWidth(239.dp)
                    .requiredHeight(10.dp)
                    .clip(shape = RoundedCornerShape(80.dp))
                    .background(color = Color(0xFFF784FF).copy(alpha = 0.5f))
            )

            // 进度
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(
                        x = 0.dp,
                        y = (-0.109375f).dp
                    )
                    .requiredWidth((progress * 239 / 100).dp)
                    .requiredHeight(10.dp)
                    .clip(shape = RoundedCornerShape(80.dp))
                    .background(color = Color(0xFFE15CE6))
            )
        }

        // Shows the raw number, so 42 reads "42%". wrapContentWidth lets the text take only its
        // own width beside the fixed-width track.
        Text(
            text = "$progress%",
            modifier = Modifier.wrapContentWidth(),
            color = Color(0xFF1C1F25),
            style = TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            ),
            lineHeight = 1.83.em
        )
    }
}

/**
 * Draws a full-screen scrim with a white sheet pinned to the bottom, and tapping the scrim calls
 * onDismiss. The download state lives only in this composable, so it is rebuilt from the manager
 * each time the dialog enters composition.
 */
@Composable
fun InstallAIModelDialog(
    viewModel: MyAIViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Set only by the finished-state button and cleared when the chooser is dismissed or
    // confirmed. While it is true, the chooser is composed over the dialog.
    var showRunWayChooser by remember { mutableStateOf(false) }
    // Holds a whole percent converted from DownloadInfo.progress, which is read as a 0..1
    // fraction. For example, 0.427 becomes 42 because toInt truncates.
    var downloadProgress by remember { mutableStateOf(0) }
    // 0: 未下载, 1: 下载中, 2: 已下载, 3: 下载失败, 4: 已暂停
    var downloadState by remember { mutableStateOf(0) }
    // Filled on a failed download with the exception's message, or "Unknown error" when that
    // message is null.
    var downloadErrorMessage by remember { mutableStateOf("") }

    // 获取ModelDownloadManager实例
    val downloadManager = remember {
        // If getting the manager throws, the error is logged and the value becomes null. The
        // dialog still shows, with the Install button, and the effect below falls back to state 0.
        try {
            ModelDownloadManager.getInstance(viewModel.getApplication())
        } catch (e: Exception) {
            Log.e("InstallAIModelDialog", "Error getting ModelDownloadManager instance", e)
            null
        }
    }
    
    // 获取当前模型ID
    val modelId = remember { viewModel.modelId }

    // 初始化下载状态并设置下载回调
    DisposableEffect(downloadManager) {
        // Keyed on the remembered manager, so this runs once per entry into composition. It first
        // reads the stored record and then registers the listener. The remembered modelId is
        // captured at first composition and is not re-read if the view model's value changes
        // later.
        try {
            if (downloadManager != null) {
                // Seeds the UI from the manager's current record before any callback arrives.
                // Reopening the dialog mid-download therefore shows the running or paused state
                // and its percentage at once.
                val downloadInfo = downloadManager.getDownloadInfo(modelId)
                downloadState = downloadInfo.downlodaState
                downloadProgress = (downloadInfo.progress * 100).toInt()

                // The callbacks never compare their modelId argument with the remembered one, so
                // every event the manager reports moves this dialog's state. The argument appears
                // only in log text.
                downloadManager.setListener(object : DownloadListener {
                    override fun onDownloadStart(modelId: String) {
                        Log.d("InstallAIModelDialog", "Download started for model: $modelId")
                        // A fresh start resets the bar to 0 until the first progress event
                        // arrives.
                        downloadState = 1
                        downloadProgress = 0
                    }

                    override fun onDownloadFailed(modelId: String, exception: Exception) {
                        Log.e("InstallAIModelDialog", "Download failed for model: $modelId", exception)
                        // State 3 has no branch of its own in the button switch, so a failure
                        // shows the Install button again, and a tap calls startModelDownload.
                        downloadState = 3
                        downloadErrorMessage = exception.message ?: "Unknown error"
                    }

                    override fun onDownloadProgress(modelId: String, progress: DownloadInfo) {
                        // Takes the state from each event as well as the percentage, so progress
                        // reports alone can move the dialog between states.
                        downloadState = progress.downlodaState
                        downloadProgress = (progress.progress * 100).toInt()
                        Log.d("InstallAIModelDialog", "Download progress for model: $modelId, progress: ${downloadProgress}%")
                    }

                    override fun onDownloadFinished(modelId: String, path: String) {
                        Log.d("InstallAIModelDialog", "Download finished for model: $modelId, path: $path")
                        // Sets 100 directly rather than relying on the last progress event, then
                        // hands the file path to the view model. State 2 hides the bar and shows
                        // "Start Using AI".
                        downloadState = 2
                        downloadProgress = 100
                        // 通知ViewModel下载完成
                        viewModel.onModelDownloaded(modelId, path)
                    }

                    override fun onDownloadPaused(modelId: String) {
                        Log.d("InstallAIModelDialog", "Download paused for model: $modelId")
                        // Leaves the progress untouched, so the bar shown in state 4 stays at the
                        // last percentage.
                        downloadState = 4
                    }

                    override fun onDownloadFileRemoved(modelId: String) {
                        Log.d("InstallAIModelDialog", "Download file removed for model: $modelId")
                        // Returns to the not-downloaded state, which shows Install and no bar.
                        downloadState = 0
                        downloadProgress = 0
                    }
                })

                if (downloadState == 1) {
                    downloadProgress = (downloadInfo.progress * 100).toInt()
                }
            } else {
                // 没有下载管理器，设置默认值
                downloadState = 0
                downloadProgress = 0
            }
        } catch (e: Exception) {
            // Any exception while reading the record or registering the listener leaves state 0
            // with no progress. If it was thrown after setListener, that listener stays registered
            // until onDispose clears it.
            Log.e("InstallAIModelDialog", "Error initializing download state", e)
            downloadState = 0
            downloadProgress = 0
        }

        onDispose {
            // The manager no longer holds this dialog once it is gone.
            downloadManager?.setListener(null)
        }
    }

    // Half-black scrim covering the whole screen; any tap that reaches it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onDismiss() }
    ) {
// The empty clickable without indication consumes taps on the sheet, so they never fall through to
// the scrim's dismiss handler. The caller's modifier is applied to the sheet here, not to the
// scrim.
Column(
    modifier = modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .align(Alignment.BottomCenter)
        .clip(shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
        .background(color = Color.White)
        .padding(20.dp)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
    verticalArrangement = Arrangement.spacedBy(25.dp, alignment = Alignment.Top),
    horizontalAlignment = Alignment.CenterHorizontally
) {
            Text(
                text = "Install AI Model",
                modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(31.dp)
                    .wrapContentHeight(align = Alignment.CenterVertically),
                color = Color(0xFF1C1F25),
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Text(
                text = "To build your own personal AI, please install this local model package—it's a simple step to get started! 😊",
                modifier = Modifier
                    .requiredWidth(301.dp)
                    .requiredHeight(95.dp)
                    .wrapContentHeight(align = Alignment.CenterVertically),
                color = Color(0xFF1C1F25),
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                lineHeight = 1.28.em
            )
            // The bar shows only while running (1) or paused (4). The finished, failed and
            // not-downloaded states hide it.
            if (downloadState == 1 || downloadState == 4) {
                ProgressBar(progress = downloadProgress)
            }

            // 底部按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 20.dp)
            ) {
                // Exactly one button is drawn per state: 1 pauses, 2 starts using, 4 resumes, and
                // 0, 3 or any other value fall through to Install.
                when (downloadState) {
                    1 -> {
                        // 下载中按钮 - 暂停下载
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFCACFDB))
                                .clickable { viewModel.pauseModelDownload() }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp, alignment = Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Pause Download",
                                color = Color(0xFF4F5865),
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    }
                    2 -> {
                        // 下载完成按钮 - 启动使用
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF43C6A7))
                                .clickable { 
                                    // Only opens the chooser; the dialog itself closes after the
                                    // chooser confirms.
                                    showRunWayChooser = true 
                                }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp, alignment = Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Start Using AI",
                                color = Color.White,
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    }
                    // Resume calls the same startModelDownload as Install and passes no paused
                    // position. Whether the download continues or restarts is decided outside this
                    // dialog.
                    4 -> {
                        // 暂停状态按钮 - 恢复下载
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    Brush.linearGradient(
                                        0.03f to Color(0xFF70A8EB),
                                        0.13f to Color(0xFFB38EFF),
                                        0.38f to Color(0xFFE356C5),
                                        0.58f to Color(0xFFE764B5),
                                        0.74f to Color(0xFFF08492),
                                        0.99f to Color(0xFFF9CE58)
                                    )
                                )
                                .clickable { viewModel.startModelDownload() }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp, alignment = Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Resume Download",
                                color = Color.White,
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    }
                    else -> {
                        // 无下载/下载失败 - 开始安装
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    Brush.linearGradient(
                                        0.03f to Color(0xFF70A8EB),
                                        0.13f to Color(0xFFB38EFF),
                                        0.38f to Color(0xFFE356C5),
                                        0.58f to Color(0xFFE764B5),
                                        0.74f to Color(0xFFF08492),
                                        0.99f to Color(0xFFF9CE58)
                                    )
                                )
                                .clickable { viewModel.startModelDownload() }
                                .padding(horizontal = 24.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp, alignment = Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Install",
                                color = Color.White,
                                style = TextStyle(
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    // 运行方式选择弹窗
    if (showRunWayChooser) {
        // Confirm stores the selected option under "model_runway_selected_option". It stores the
        // do-not-remind flag only when it is checked, so an earlier true is never cleared here. It
        // then closes the chooser and this dialog through onDismiss. onModelInstalled asks the
        // view model to recheck installation.
        ModelRunWayChooseModal(
            onDismiss = { showRunWayChooser = false },
            onConfirm = { selectedOption, doNotRemindAgain ->
                MMKVManager.saveKV("model_runway_selected_option", selectedOption)
                if (doNotRemindAgain) {
                    MMKVManager.saveKV("dont_remind_model_runway", true)
                }
                showRunWayChooser = false
                onDismiss()
            },
            onModelInstalled = {
                // 检查模型是否已安装
                viewModel.checkIfModelInstalled()
            }
        )
    }
}
