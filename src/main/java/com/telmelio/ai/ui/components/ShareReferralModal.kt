/*
 * Shows a fully expanded bottom sheet where the user edits a referral message and then chooses
 * between copying it and sharing it manually. The text is hoisted: the caller owns messageValue
 * and gets each edit through onMessageValueChange, so the field only shows what the caller passes
 * back. The dismiss, copy and manual-share callbacks are passed straight through, and the only
 * state held here is the sheet state. While the message is empty, a default message is drawn as a
 * placeholder, but it is never written into messageValue.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareReferralModal(
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onNext: () -> Unit,
    messageValue: String,
    onMessageValueChange: (String) -> Unit
) {
    // With skipPartiallyExpanded set to true, the sheet has no half-height stop and moves between
    // hidden and fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // onDismissRequest receives swipe-down, scrim-tap and back-press requests, so closing the
    // sheet is left to the caller's onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = Color(0xFFF8FAFC)
    ) {
        // navigationBarsPadding is applied after the 24dp padding, so the system navigation bar
        // inset is added on top of it and the buttons stay above the bar.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp).navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "Your Message", modifier = Modifier.fillMaxWidth(), color = Color(0xFF1C1F25), fontSize = 24.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(15.dp))
            // The clip comes before background so that the fill follows the 16dp corners. The fill
            // gradient repeats one colour at 50% alpha, so it renders flat, while the border fades
            // from white to transparent along the diagonal.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        brush = Brush.linearGradient(listOf(Color(0xFFEFEBF8).copy(alpha = 0.5f), Color(0xFFEFEBF8).copy(alpha = 0.5f)))
                    )
                    .border(1.dp, Brush.linearGradient(listOf(Color.White, Color.White.copy(alpha = 0.0f))), RoundedCornerShape(16.dp))
                    .padding(15.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // With singleLine false and maxLines 3, the field grows to at most three lines and
                // then scrolls its text internally.
                BasicTextField(
                    value = messageValue,
                    onValueChange = onMessageValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color(0xFF1B1C1F), fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp),
                    singleLine = false,
                    maxLines = 3,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder only appears while messageValue is empty and
                            // disappears on the first typed character. Because it shares a Box
                            // with innerTextField, the cursor is drawn over the placeholder's
                            // start.
                            if (messageValue.isEmpty()) {
                                Text(
                                    text = "Hi, I’m using Pin to catch nasty scam messages & calls. It’s available on Android, and even works on Samsung. Here’s my referral code: 123456789, head over to https://referral.example/app to start securing your personal life.",
                                    color = Color(0xFF0D0E2F),
                                    fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp
                                )
                            }
                            // innerTextField must be invoked inside decorationBox, or the editable
                            // text and cursor are not shown.
                            innerTextField()
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(15.dp))
            // The transparent container and zero contentPadding let the gradient Box fill the
            // whole 45dp button. Passing the 12dp shape to background keeps the gradient's corners
            // matched to the button's shape.
            Button(onClick = onCopy, modifier = Modifier.fillMaxWidth().height(45.dp), shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp, pressedElevation = 0.dp), contentPadding = PaddingValues(0.dp)) {
                Box(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Brush.linearGradient(colors = listOf(Color(0xFF0A3BCC), Color(0xFF083098))), androidx.compose.foundation.shape.RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { Text(text = "Copy", color = Color(0xFFFFFFFF), fontSize = 18.sp, fontWeight = FontWeight.Medium) }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The border gradient runs from pixel (0,0) to (1000,35), so on a button narrower than
            // 1000px only the earlier colours of the run are visible. The shadow comes solely from
            // the shadow modifier, because the button's own elevation is 0dp in both states.
            Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(45.dp).shadow(elevation = 3.dp, shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)), shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF8FAFC)), elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp), border = BorderStroke(1.dp, androidx.compose.ui.graphics.Brush.linearGradient(colors = listOf(Color(0xFF70A8EB), Color(0xFFB38EFF), Color(0xFFE356C5), Color(0xFFE764B5), Color(0xFFF08492), Color(0xFFF9CE58)), start = androidx.compose.ui.geometry.Offset(0f, 0f), end = androidx.compose.ui.geometry.Offset(1000f, 35f)))) {
                // The fillMaxSize Box centres the label across the button's full width and its
                // 45dp height.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text = "I’ll share it manually", color = Color(0xFF1A40D1), fontSize = 18.sp, fontWeight = FontWeight.Medium) }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}
