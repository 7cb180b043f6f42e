/*
 * Information dialogs: InfoModal provides the frame and the Close button, and PointsInfoModal
 * fills it with a title and centred text for the four points explanations.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * A dark card dialog holding the caller's content and a Close button; both close paths call
 * onDismiss.
 */
@Composable
fun InfoModal(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The dialog stays shown while it is composed; onDismiss runs on back press or outside tap,
    // and the caller must then stop showing it.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1C1F25))
        ) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                content()
                Spacer(Modifier.height(12.dp))
                // Close calls the same onDismiss as back or outside tap, so callers see a single
                // event for every close path.
                TextButton(onClick = onDismiss) { Text("Close", color = Color.White) }
            }
        }
    }
}

@Composable
private fun PointsInfoModal(title: String, text: String, onDismiss: () -> Unit, onClose: () -> Unit) {
    // Every close path runs onClose and then onDismiss, in that order, so callers can rely on
    // either one or both.
    InfoModal(onDismiss = { onClose(); onDismiss() }) {
        Text(title, color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        Text(text, color = Color(0xFFE8E6E3), fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The four public modals differ only in their title and text.
 */
@Composable
fun PinPointsInfoModal(onDismiss: () -> Unit, onClose: () -> Unit) =
    PointsInfoModal("PIN Points", "Points earned from your data and activity in the ecosystem.", onDismiss, onClose)

@Composable
fun ReferralRewardsModal(onDismiss: () -> Unit, onClose: () -> Unit) =
    PointsInfoModal("Referral Rewards", "Rewards earned when friends join with your referral code.", onDismiss, onClose)

@Composable
fun AppTestPointsInfoModal(onDismiss: () -> Unit, onClose: () -> Unit) =
    PointsInfoModal("App Test Points", "Points earned by testing the app and its features.", onDismiss, onClose)

@Composable
fun HiPinPointsInfoModal(onDismiss: () -> Unit, onClose: () -> Unit) =
    PointsInfoModal("HiPIN Points", "Points earned from tasks and campaigns.", onDismiss, onClose)
