/*
 * Shows an update prompt as a full-window dialog, with a dimmed backdrop and a centered white card
 * whose body is drawn by UpdateModalContent. UpdateInfo.force_update decides whether the prompt
 * can be dismissed. Back press, outside taps and backdrop taps reach onCancel only when the update
 * is not forced and a cancel callback was given.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telmelio.ai.data.UpdateInfo

/**
 * onCancel defaults to null, and then no dismissal path does anything, even for an optional
 * update; onUpdate is only passed through to the card content.
 */
@Composable
fun UpdateModal(
    updateInfo: UpdateInfo,
    onUpdate: () -> Unit,
    onCancel: (() -> Unit)? = null
) {
    // 强制更新时不能通过返回键或点击外部来取消
    // 只有当不是强制更新且提供了取消回调时，才允许用户点击取消按钮来关闭对话框
    Dialog(
        onDismissRequest = {
            // 仅在非强制更新且提供了取消回调时才取消
            if (!updateInfo.force_update && onCancel != null) {
                // When force_update is true, the DialogProperties below already block back and
                // outside dismissal, so this check is a second guard.
                onCancel()
            }
            // 强制更新时完全忽略取消尝试
        },
        properties = DialogProperties(
            // 强制更新时禁止通过back键取消
            dismissOnBackPress = !updateInfo.force_update,
            // 强制更新时禁止点击外部区域取消
            dismissOnClickOutside = !updateInfo.force_update,
            // 不使用平台默认宽度
            usePlatformDefaultWidth = false
        )
    ) {
        // 使用Box作为根容器，添加点击事件拦截器，防止点击穿透
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    // 非强制更新时，点击背景可以取消
                    if (!updateInfo.force_update && onCancel != null) {
                        // The root Box fills the window, so most taps around the card land here
                        // rather than on the dialog's outside-dismissal, which is why this handler
                        // repeats the same check.
                        onCancel()
                    }
                    // 强制更新时，点击背景不做任何事，完全阻止点击穿透
                },
            contentAlignment = Alignment.Center
        ) {
            // 添加半透明背景
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // The card takes 85% of the dialog's width, for example 340dp in a 400dp-wide
                // window, and its height follows its content.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .wrapContentHeight()
                        // 阻止点击卡片时触发背景的点击事件
                        .clickable { /* 空实现，阻止事件传递 */ },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // The content receives the same onCancel as the dismissal paths above.
                    UpdateModalContent(updateInfo, onUpdate, onCancel)
                }
            }
        }
    }
}
