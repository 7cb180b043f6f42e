/*
 * Shows a full-height bottom sheet that asks for a referrer code and then either submits it or
 * cancels. It keeps no state of its own: the caller owns the text, passes it in as codeValue and
 * gets each edit back through onCodeValueChange. Submit calls onSubmit with no argument, so the
 * caller reads the code from that same state. Swiping down, tapping outside and pressing Cancel
 * all call onDismiss, and the sheet closes only when the caller stops composing it.
 */
package com.telmelio.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferrerCodeModal(
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    codeValue: String,
    onCodeValueChange: (String) -> Unit,
) {
    // With skipPartiallyExpanded = true the sheet opens straight to full height, with no half-open
    // stop, so the field and both buttons are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val primaryText = Color(0xFF1C1F25)
    // This is the accent colour: it tints the two highlighted spans in the body text and the
    // field's focused border, cursor and label.
    val secondaryText = Color(0xFFE15CE6)
    // Used only for the Cancel button's 1dp border.
    val cancelGrey = Color(0xFFE680FF)

    // onDismissRequest fires when the user swipes the sheet down or taps the scrim, and it uses
    // the same callback as Cancel.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Order matters here. navigationBarsPadding keeps content above the system navigation bar.
        // verticalScroll lets the column scroll when the keyboard or a short screen leaves less
        // room than the content needs. The padding comes after the scroll, so it lies inside the
        // scrolled content instead of shrinking the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            
            // Title: "Enter Referrer Code"
            Text(
                text = "Enter Referrer Code",
                color = primaryText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            
            Spacer(modifier = Modifier.height(25.dp))
            
            // Body text
            val bodyText = buildAnnotatedString {
                append("Bind an invitation code or ")
                withStyle(style = SpanStyle(color = secondaryText)) {
                    append("PIN ID")
                }
                append(" to get ")
                withStyle(style = SpanStyle(color = secondaryText)) {
                    append("extra 20 AI Credits ")
                }
                append("upon creating your PIN ID. \nThe referrer will receive additional 30 AI Credits.")
            }
            
            // The color argument applies only to unstyled runs, because span colours set in
            // bodyText take precedence.
            Text(
                text = bodyText,
                color = primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
            
            Spacer(modifier = Modifier.height(25.dp))
            
            // Text Input
            OutlinedTextField(
                value = codeValue,
                onValueChange = onCodeValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                textStyle = TextStyle(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
                label = {
                    Text(text = "Referrer Code")
                },
                placeholder = {
                    Text(
                        text = "Enter referrer invitation code or referer’s PIN ID",
                        color = Color(0xFF70757F),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = secondaryText,
                    unfocusedBorderColor = Color(0xFFE0E0E0),
                    cursorColor = secondaryText,
                    focusedLabelColor = secondaryText,
                    unfocusedLabelColor = Color(0xFF676C77),
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            )
            
            Spacer(modifier = Modifier.height(25.dp))
            
            // Submit Button (gradient)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF70A8EB),
                                Color(0xFFB38EFF),
                                Color(0xFFE356C5),
                                Color(0xFFE764B5),
                                Color(0xFFF08492),
                                Color(0xFFF9CE58)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(1000f, 35f)
                        )
                    )
                    .clickable { onSubmit() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Submit",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            
            Spacer(modifier = Modifier.height(15.dp))
            
            // Cancel Button
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .shadow(
                        elevation = 3.dp,
                        shape = RoundedCornerShape(12.dp),
                        ambientColor = Color(0x26CCCFCF),
                        spotColor = Color(0x26CCCFCF)
                    ),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF8FAFC)
                ),
                border = BorderStroke(1.dp, cancelGrey),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp)
            ) {
                // The explicit colour overrides the content colour that ButtonDefaults would
                // otherwise apply to the label.
                Text(
                    text = "Cancel",
                    color = Color(0xFF070707),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
